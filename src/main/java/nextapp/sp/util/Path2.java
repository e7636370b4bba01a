/*
 * Holds a path as an array of elements, split from a slash-separated string or supplied directly,
 * and passes through a Parcel by writing and reading that array. Equality compares the elements in
 * order, and toString joins them back with slashes.
 */
package nextapp.sp.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Path2 implements Parcelable {
	
	public static final Parcelable.Creator<Path2> CREATOR
		= new Parcelable.Creator<Path2>() {

	    public Path2 createFromParcel(Parcel config) {
	        return new Path2(config);
	    }
	
	    public Path2[] newArray(int size) {
	        return new Path2[size];
	    }
	};
	
	private final Object[] elements;
	
	private Path2(Parcel in) {
		ClassLoader cl = Path2.class.getClassLoader();
		// readArray needs a class loader to rebuild element types, and it pairs with the
		// writeArray call in writeToParcel.
		elements = in.readArray(cl);
	}
	
	public Path2(String path) {
		this(tokenize(path));
	}

	public Path2(Object[] elements) {
		// The given array is stored as is, so changing it afterwards changes this path.
		this.elements = elements;
	}
	
	private static Object[] tokenize(String path) {
		StringTokenizer st = new StringTokenizer(path, "/");
		List<String> l = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String element = st.nextToken();
			// Empty runs never become elements, so "/a//b/" yields [a, b] and "" yields an empty
			// path.
			if (element.length() > 0) {	
				l.add(element);
			}
		}
		Object[] elements = new Object[l.size()];
		l.toArray(elements);
		return elements;
	}
	
	public int size() {
		return elements.length;
	}
	
	public Object get(int index) {
		return elements[index];
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Path2)) {
			return false;
		}
		Path2 target = (Path2) o;
		
		// Lengths are checked first so the loop can index both arrays at the same positions.
		if (elements.length != target.elements.length) {
			return false;
		}
		for (int i = 0; i < elements.length; i++) {
			if (!elements[i].equals(target.elements[i])) {
				return false;
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int code = 0;
		for (Object element : elements) {
			// XOR ignores order, so [a, b] and [b, a] share a hash code even though equals tells
			// them apart.
			code ^= element.hashCode();
		}
		return code;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// No leading slash is written, so a path built from "/a/b" prints as "a/b".
		for (Object element : elements) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(element);
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeArray(elements);
	}
}
