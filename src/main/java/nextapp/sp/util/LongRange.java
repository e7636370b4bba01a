/*
 * Immutable pair of long bounds that can be sent through an Android Parcel, compared by value and
 * printed as "(start - end)".
 */
package nextapp.sp.util;

import android.os.Parcel;
import android.os.Parcelable;

public class LongRange implements Parcelable {
    public static final Parcelable.Creator<LongRange> CREATOR = new Parcelable.Creator<LongRange>() {
        @Override
        public LongRange createFromParcel(final Parcel in) {
            return new LongRange(in);
        }

        @Override
        public LongRange[] newArray(final int size) {
            return new LongRange[size];
        }
    };

    public final long start;
    public final long end;

    public LongRange(final long start, final long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads start then end, the same order writeToParcel writes them; changing either order would
     * swap the bounds.
     */
    private LongRange(final Parcel in) {
        start = in.readLong();
        end = in.readLong();
    }

    /**
     * Difference of the bounds, e.g. (10, 25) gives 15; the constructor does not check their
     * order, so end below start gives a negative length.
     */
    public long length() {
        return end - start;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LongRange)) {
            return  false;
        }
        final LongRange longRange = (LongRange) o;
        return start == longRange.start &&
                end == longRange.end;
    }

    @Override
    public int hashCode() {
        // Combines both fields, so ranges equal under equals also hash alike.
        return  Long.valueOf(start).hashCode() ^
                Long.valueOf(end).hashCode();
    }

    @Override
    public String toString() {
        return "(" + start + " - " + end + ")";
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeLong(start);
        out.writeLong(end);
    }
}
