/*
 * A Parcelable pair of a string and a boolean, with the boolean sent as int 1 or 0. The Parcel
 * constructor reads both fields in the order writeToParcel writes them. FileLister fills it with a
 * mount's filesystem type and read-only flag.
 */
package nextapp.shell;

import android.os.Parcel;
import android.os.Parcelable;

public class ShellCommand
implements Parcelable {

    public static final Parcelable.Creator<ShellCommand> CREATOR = new Parcelable.Creator<ShellCommand>(){
        public ShellCommand createFromParcel(Parcel in) {
            return new ShellCommand(in);
        }

        public ShellCommand[] newArray(int size) {
            return new ShellCommand[size];
        }};
    
    public final String command;
    public final boolean background;
    
    private ShellCommand(Parcel in) {
        this.command = in.readString();
        // Any non-zero int reads back as true.
        this.background = in.readInt() != 0;
    }
    
    public ShellCommand(String command, boolean background) {
        this.command = command;
        this.background = background;
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeInt(background ? 1 : 0);
    }
}
