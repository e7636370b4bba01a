/*
 * Holds the owner and group labels and the numeric mode of a file, and moves them across Android
 * Parcels. The Parcel constructor reads owner, group and mode in the same order writeToParcel
 * writes them.
 */
package nextapp.shell;

import android.os.Parcel;
import android.os.Parcelable;

import nextapp.sp.util.RankedLabel;

public class FileOwnership 
implements Parcelable {

    public static final Parcelable.Creator<FileOwnership> CREATOR = new Parcelable.Creator<FileOwnership>(){
        public FileOwnership createFromParcel(Parcel in) {
            return new FileOwnership(in);
        }
        
        public FileOwnership[] newArray(int size) {
            return new FileOwnership[size];
        }
    };
    
    public final RankedLabel owner;
    public final RankedLabel group;
    public final int mode;
    
    private FileOwnership(Parcel in) {
        this.owner = (RankedLabel) in.readParcelable(RankedLabel.class.getClassLoader());
        this.group = (RankedLabel) in.readParcelable(RankedLabel.class.getClassLoader());
        this.mode = in.readInt();
    }
    
    FileOwnership(RankedLabel owner, RankedLabel group, int mode) {
        this.owner = owner;
        this.group = group;
        this.mode = mode;
    }
    
    /**
     * Keeps the low twelve bits and pads the result to four octal digits: 0755 gives "0755", 05750
     * gives "5750" and 0 gives "0000".
     */
    public static String formatMode(int mode) {
        String octal = Integer.toString(mode & 07777, 8);
        return "0000".substring(octal.length()) + octal;
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }

    public String toString() {
        return owner + "/" + group + "/" + formatMode(mode);
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Labels are written as Parcelables, so the reading side needs RankedLabel's class loader
        // to find their creator.
        dest.writeParcelable(owner, mode);
        dest.writeParcelable(group, mode);
        dest.writeInt(mode);
    }
}
