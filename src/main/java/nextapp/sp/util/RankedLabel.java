/*
 * Pairs an integer rank with an optional label; ordering, equality and hashing use the rank alone,
 * while the label is only for display and parceling.
 */
package nextapp.sp.util;

import android.os.Parcel;
import android.os.Parcelable;

public class RankedLabel implements Parcelable, Comparable {
    private final int rank;

    private final String label;

    public RankedLabel(int rank, String label) {
        this.label = label;
        this.rank = rank;
    }

    protected RankedLabel(Parcel in) {
        label = in.readString();
        rank = in.readInt();
    }

    public int compareRank(RankedLabel another) {
        // The sign of the difference gives the order; rank 2 against rank 5 returns -3.
        return rank - another.rank;
    }

    public String getLabel() {
        return label;
    }

    public int getRank() {
        return rank;
    }

    public int compareTo(Object o) {
        // Any argument that is not a RankedLabel throws ClassCastException from the cast.
        return compareRank((RankedLabel) o);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RankedLabel)) {
            return false;
        }
        RankedLabel rl = (RankedLabel) o;
        // Labels are ignored, so two instances with the same rank and different labels are equal,
        // consistent with hashCode.
        return (rank == rl.rank);
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(rank).hashCode();
    }

    @Override
    public String toString() {
        // A null label falls back to the rank's digits.
        if (label == null) {
            return String.valueOf(rank);
        } else {
            return label;
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Label is written before rank, and the Parcel constructor reads them in that same order,
        // so both must change together.
        dest.writeString(label);
        dest.writeInt(rank);
    }

    public static final Parcelable.Creator<RankedLabel> CREATOR = new Parcelable.Creator<RankedLabel>() {

        public RankedLabel createFromParcel(Parcel in) {
            return new RankedLabel(in);
        }

        public RankedLabel[] newArray(int size) {
            return new RankedLabel[size];
        }
    };
}
