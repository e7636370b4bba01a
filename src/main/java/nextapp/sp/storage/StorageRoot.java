/*
 * Describes one storage location as a consumption type, an absolute path and an optional display
 * name, and carries it across Android parcels. Identity rests on type and path only: equals and
 * hashCode ignore the name, so two roots with different labels for the same mount compare equal.
 * The parcel layout is name, then the type's ordinal, then path, and the parcel constructor reads
 * the fields back in exactly that order.
 */
package nextapp.sp.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageRoot implements Parcelable {
    
    /**
     * Enumerated indicative of the variety of storage roots found on Android.
     */
    public enum ConsumptionType {
        SYSTEM_ROOT(0),
        USER_INTERNAL(1),
        USER_EXTERNAL(3),
        USER_EXTERNAL_USB(11),
        BOOKMARK(5);
        
        private final int code;
        
        private ConsumptionType(int code) {
            this.code = code;
        }
    }
    
    private final ConsumptionType consumptionType;
    private final String name;
    private final String path;
    
    /**
     * Reads fields in the order writeToParcel wrote them; reordering either side would shift name,
     * type and path into the wrong fields.
     */
    private StorageRoot(Parcel in) {
        name = in.readString();

        // The stored int is an enum ordinal, matched against each constant's ordinal; a value with
        // no match, such as 9 with five constants, falls back to USER_EXTERNAL.
        ConsumptionType value = ConsumptionType.USER_EXTERNAL;
        int code = in.readInt();
        for (ConsumptionType t : ConsumptionType.values()) {
            if (t.ordinal() == code) {
                value = t;
                break;
            }
        }
        consumptionType = value;
        
        path = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // Writes the ordinal, not the code field, so the reading constructor must match by
        // ordinal.
        out.writeInt(consumptionType.ordinal());
        out.writeString(path);
    }
    
    /**
     * Name may be null and is then left out of toString; type and path are required and rejected
     * with IllegalArgumentException when null.
     */
    StorageRoot(String name, ConsumptionType consumptionType, String path) {
        if (consumptionType == null) throw new IllegalArgumentException("ConsumptionType cannot be null.");
        if (path == null) throw new IllegalArgumentException("Path cannot be null.");
        
        this.consumptionType = consumptionType;
        this.path = path;
        this.name = name;
    }
    
    public String getPath() {
        return path;
    }
    
    public ConsumptionType getConsumptionType() {
        return consumptionType;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof StorageRoot)) return false;
        
        StorageRoot d = (StorageRoot) obj;
        return consumptionType.equals(d.consumptionType) && path.equals(d.path);
    }
    
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal roots always hash alike.
        return consumptionType.hashCode() ^ path.hashCode(); 
    }
    
    @Override
    public String toString() {
        // Produces for example "USER_EXTERNAL_USB:/storage/usb1 (USB-1)", or "SYSTEM_ROOT:/" when
        // the name is null.
        StringBuilder sb = new StringBuilder();
        sb.append(consumptionType);
        sb.append(':');
        sb.append(path);
        if (name != null) {
            sb.append(" (");
            sb.append(name);
            sb.append(')');
        }
        return sb.toString();
    }
    
    public static final Parcelable.Creator<StorageRoot> CREATOR = new Parcelable.Creator<StorageRoot>() {

        @Override
        public StorageRoot createFromParcel(Parcel in) {
            return new StorageRoot(in);
        }

        @Override
        public StorageRoot[] newArray(int size) {
            return new StorageRoot[size];
        }
    };
}
