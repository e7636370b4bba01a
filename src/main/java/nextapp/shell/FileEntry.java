/*
 * Holds one listed file's path, name, type, ownership, size and modification time, and carries it
 * across process boundaries as a Parcelable. An entry may refer to a linked entry, whose
 * permission flag then takes precedence, and to the ShellCommand that owns it.
 */
package nextapp.shell;

import android.os.Parcel;
import android.os.Parcelable;

public class FileEntry implements Parcelable {

	private final boolean permitted;
	
	public final String path;
	public final String name;
	public final FileType type;
	public final FileOwnership permission;
	public final long size;
	public final long modified;

	private FileEntry linked;
	private ShellCommand owner;

	FileEntry(String path, String name, FileType type, boolean permitted, FileOwnership permission, long size, long modified) {
		this.path = path;
		this.name = name;
		this.type = type;
		this.permission = permission;
		this.size = size;
		this.modified = modified;
		this.permitted = permitted;
	}

	void setOwner(ShellCommand owner) {
		this.owner = owner;
	}
	
	/**
	 * Follows the chain of linked entries, so a link reports the permission of the entry it points
	 * to.
	 */
	public boolean isPermitted() {
		if (linked != null) {
			return linked.isPermitted();
		} else {
			return permitted; 
		}
	}

	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString() {
		return path + "," + size + "," + modified + "," + permitted + "," + (permission == null ? "<noperm>" : permission.toString());
	}

	/**
	 * The field order here must match the Parcel constructor exactly. Reordering or adding a field
	 * on one side only misreads every field after it.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(name);
		dest.writeParcelable(type, flags);
		dest.writeInt(permitted ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(modified);
		dest.writeParcelable(permission, flags);
		// A null linked entry or owner is written as a null marker and reads back as null.
		dest.writeParcelable(linked, flags);
		dest.writeParcelable(owner, flags);
	}
	
	public static final Parcelable.Creator<FileEntry> CREATOR
	= new Parcelable.Creator<FileEntry>() {
		public FileEntry createFromParcel(Parcel in) {
			return new FileEntry(in);
		}
		
		public FileEntry[] newArray(int size) {
			return new FileEntry[size];
		}
	};

	private FileEntry(Parcel in) {
		path = in.readString();
		name = in.readString();
		type = in.readParcelable(FileType.class.getClassLoader());
		permitted = in.readInt() != 0;
		size = in.readLong();
		modified = in.readLong();
		permission = in.readParcelable(FileOwnership.class.getClassLoader());
		linked = in.readParcelable(FileEntry.class.getClassLoader());
		owner = in.readParcelable(ShellCommand.class.getClassLoader());
	}
}
