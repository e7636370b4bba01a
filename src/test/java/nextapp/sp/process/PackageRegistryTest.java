/*
 * Installs fake packages: two share uid 10100 and the user id com.example.shared, and one is a
 * system package. It then checks what PackageRegistry reports about labels, uids and process
 * names, and what ArchiveManager.queryPackages returns for the user scope.
 */
package nextapp.sp.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import nextapp.sp.apps.AppData;
import nextapp.sp.apps.AppIdentity;
import nextapp.sp.apps.ArchiveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageRegistryTest {

    /**
     * Each package gets versionCode 7, versionName 1.7, the INTERNET permission and the label
     * "Label of " plus its name, so expected values follow from the name. flags carries
     * FLAG_SYSTEM for system packages.
     */
    static PackageInfo install(Context context, String packageName, int uid, String sharedUserId, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = 7;
        pi.versionName = "1.7";
        pi.sharedUserId = sharedUserId;
        pi.requestedPermissions = new String[] {"android.permission.INTERNET"};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.flags = flags;
        pi.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        shadowOf(context.getPackageManager()).installPackage(pi);
        return pi;
    }

    @Test
    public void installedPackagesAreDescribed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.one", 10100, "com.example.shared", 0);
        install(context, "com.example.two", 10100, "com.example.shared", 0);
        install(context, "com.example.system", 1000, null, ApplicationInfo.FLAG_SYSTEM);

        PackageRegistry registry = new PackageRegistry(context);
        assertEquals("Label of com.example.one", registry.getAppLabel("com.example.one"));
        // Both packages on uid 10100 are counted, and the uid maps back to their shared user id.
        assertEquals(2, registry.getPackageCount(10100));
        assertEquals("com.example.shared", registry.getSharedUserId(10100));
        // A process name with a ":remote" suffix resolves to the package name before the colon.
        assertEquals("com.example.one", registry.resolvePackageName("com.example.one:remote"));
        assertTrue(registry.isSystemPackage("com.example.system"));
        assertFalse(registry.isSystemPackage("com.example.one"));

        ArchiveManager.PackageQueryResult result = new ArchiveManager(context)
                .queryPackages(AppIdentity.createForScope(AppIdentity.Scope.USER), false);
        AppData app = null;
        for (AppData a : result.list) {
            assertFalse(a.systemFlag);
            if (a.packageName.equals("com.example.two")) app = a;
        }
        // The second sharing package keeps its own label, version code, shared user id and first
        // requested permission.
        assertEquals("Label of com.example.two", app.label);
        assertEquals(7, app.versionCode);
        assertEquals("com.example.shared", app.sharedUserId);
        assertEquals("android.permission.INTERNET", app.permissions[0].name);
    }
}
