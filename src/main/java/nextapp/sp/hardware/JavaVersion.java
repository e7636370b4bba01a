package nextapp.sp.hardware;

public final class JavaVersion {

    /**
     * Returns the Java runtime version as a formatted string.
     * @return The Java runtime version.
     */
    public static String getJavaVersion() {
    	// Class-file major versions 49 to 51 are labeled, and any other or unparseable value is
    	// returned as is. For example, "50.0" gives "50 (Java 6.0)".
    	String cv = System.getProperty("java.class.version");
    	String out;
    	try {
    		float vn = Float.parseFloat(cv);
    		int vi = (int) Math.floor(vn);
    		switch (vi) {
    		case 51:
    			out = vi + " (Java 7)";
    			break;
    		case 50:
    			out = vi + " (Java 6.0)";
    			break;
    		case 49:
    			out = vi + " (Java 5.0)";
    			break;
    		default:
    			out = cv;
    		}
    	} catch (NumberFormatException e) {
    		out = cv;
    	}
    	return out;
    }

}
