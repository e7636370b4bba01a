/*
 * Exercises the app archive flow end to end under Robolectric. A fake package with a small APK and
 * a data folder is registered with the shadow package manager. ArchiveManager then copies the APK
 * into an archive and lists it with its label and icon. AppDataExporter packs the data folder into
 * a gzip tar placed beside the archive, and finally the archived version is erased. The later
 * checks build on the archive createArchive made: the tarball is read from its folder, and the
 * erase targets its version 3.
 */
package nextapp.sp.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveManagerTest {

    @Test
    public void apkIsArchivedListedAndErasedAndAppDataExported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getFilesDir(), "base.apk");
        // The APK content is nine ASCII bytes, and the archive must be a byte-for-byte copy of
        // them.
        Files.write(apk.toPath(), "apk bytes".getBytes());
        File dataDir = new File(context.getFilesDir(), "data");
        // The data tree has a shared_prefs folder holding one XML file, which must come back out
        // of the tarball unchanged.
        new File(dataDir, "shared_prefs").mkdirs();
        Files.write(new File(dataDir, "shared_prefs/prefs.xml").toPath(), "<map/>".getBytes());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.archived";
        // Version 3 is the one that archiveVersionExists and eraseArchiveVersion address at the
        // end.
        pi.versionCode = 3;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        pi.applicationInfo.dataDir = dataDir.getAbsolutePath();
        // listArchives must report this label for the archive.
        pi.applicationInfo.nonLocalizedLabel = "Archived App";
        // Registering the package lets ArchiveManager find sourceDir, dataDir and the label from
        // the package name alone.
        shadowOf(context.getPackageManager()).installPackage(pi);

        ArchiveManager am = new ArchiveManager(context);
        File archived = am.createArchive("com.example.archived");
        assertArrayEquals("apk bytes".getBytes(), Files.readAllBytes(archived.toPath()));
        List<NamedEntry> archives = am.listArchives();
        assertEquals(1, archives.size());
        assertEquals("Archived App", archives.get(0).getLabel());
        assertNotNull(ArchiveManager.getArchiveIcon(context, "com.example.archived"));

        AppDataExporter.exportAppData(context, am, "com.example.archived");
        Map<String, String> tar = new HashMap<String, String>();
        // The export is expected as data.tgz in the same folder as the archived APK.
        TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(
                new FileInputStream(new File(archived.getParentFile(), "data.tgz"))));
        // Entries are keyed by base name only, so the check does not depend on how the exporter
        // lays out paths inside the tar. IOUtils reads the current entry's content to its end
        // before the next header is fetched.
        for (TarArchiveEntry e = in.getNextTarEntry(); e != null; e = in.getNextTarEntry()) {
            tar.put(new File(e.getName()).getName(), new String(IOUtils.toByteArray(in)));
        }
        in.close();
        assertEquals("<map/>", tar.get("prefs.xml"));

        assertTrue(am.archiveVersionExists("com.example.archived", 3));
        // The erase must report true, and afterwards the version must no longer be found.
        assertTrue(am.eraseArchiveVersion("com.example.archived", 3));
        assertFalse(am.archiveVersionExists("com.example.archived", 3));
    }
}
