/*
 * Reads Android system properties by calling Build's static getString(String) through reflection.
 * The method is looked up once with getDeclaredMethod and made accessible.
 */
package nextapp.sp.hardware;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BuildProperties {

    private final Method getStringMethod;
    
    public BuildProperties() {
        Method gsm = null;
        try {
            gsm = Build.class.getDeclaredMethod("getString", String.class);
            gsm.setAccessible(true);
        } catch (Exception e) {
            // Failed to get method for reflection
        }
        // A null here marks a failed lookup, and getSystemProperty then returns null for every
        // property.
        getStringMethod = gsm;
    }
    
    public String getSystemProperty(String property) {
        if (getStringMethod == null) {
            return null;
        }
        
        try {
            // The null receiver works because the reflected method is static.
            Object result = getStringMethod.invoke(null, property);
            if (result == null) {
                return null;
            } else {
                return result.toString();
            }
        } catch (IllegalAccessException e) {
            // Access and invocation failures return null, the same as a missing property.
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
        
    }
}
