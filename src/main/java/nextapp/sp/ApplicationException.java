/*
 * Wraps a cause in an exception whose message is fixed by the static factory that built it; the
 * private constructor leaves the factories as the only way to create one. The not-found factory
 * adds the missing package name to its message.
 */
package nextapp.sp;

import android.content.pm.PackageManager;

/**
 * A failure of an operation that the user asked for, made through its static factories.
 */
public class ApplicationException extends Exception {

    private ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ApplicationException forFailure(Exception ex) {
        return new ApplicationException("Operation failed.", ex);
    }

    public static ApplicationException forDatabase(Exception ex) {
        return new ApplicationException("Database error.", ex);
    }

    public static ApplicationException forNotFound(PackageManager.NameNotFoundException ex, String packageName) {
        return new ApplicationException("Package not found: " + packageName, ex);
    }

    public static ApplicationException forInternal(Throwable t) {
        return new ApplicationException("Internal error.", t);
    }
}
