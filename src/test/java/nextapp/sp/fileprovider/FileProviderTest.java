/*
 * Checks that handing an archived APK to the installer goes through the app's content provider.
 * The installer intent must carry a content URI of the nextapp.sp.FileProvider authority with read
 * permission granted. That URI must stream the APK bytes and answer a query with the file's name
 * and size.
 */
package nextapp.sp.fileprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import nextapp.sp.apps.ArchiveManager;

import org.apache.commons.compress.utils.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void installerReadsTheArchivedApkThroughTheProvider() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getFilesDir(), "base.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.archived";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(pi);
        // The app details screen hands the archived APK to the installer.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArchiveManager am = new ArchiveManager(activity);
        am.installApk(am.createArchive("com.example.archived"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("nextapp.sp.FileProvider", intent.getData().getAuthority());
        // Without the read grant, the installer could not open the provider URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        InputStream in = context.getContentResolver().openInputStream(intent.getData());
        // Not closed: closing a descriptor stream needs --add-opens java.base/java.io on Java 17.
        assertArrayEquals("apk bytes".getBytes(), IOUtils.toByteArray(in));
        // The query asks for default columns: column 0 must be the name and column 1 the size.
        Cursor c = context.getContentResolver().query(intent.getData(), null, null, null, null);
        assertTrue(c.moveToFirst());
        // The name is the package name plus ".apk", not the name of the source file base.apk.
        assertEquals("com.example.archived.apk", c.getString(0));
        // 9 is the length of the "apk bytes" content.
        assertEquals(9L, c.getLong(1));
        c.close();
    }
}
