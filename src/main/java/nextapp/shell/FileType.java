/*
 * Enumerates file kinds by a one-character code. A flag marks every kind except plain files,
 * directories and unknown as special. A code lookup map also drives the parcel round-trip, which
 * writes only the code.
 */
package nextapp.shell;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum FileType implements Parcelable {
	FILE('-', false),
	DIRECTORY('d', false),
	SYMBOLIC_LINK('l', true),
	NAMED_PIPE('p', true),
	BLOCK_DEVICE('b', true),
	CHARACTER_DEVICE('c', true),
	DOOR('D', true),
	/**
	 * UNKNOWN's code is also in the lookup map, so fromCode('\0') returns it.
	 */
	UNKNOWN('\0', false);
	
	private static final Map<Character, FileType> byCode;
	
	static {
		Map<Character, FileType> codeMap = new HashMap<Character, FileType>();
		for (FileType ft: values()) {
			codeMap.put(ft.code, ft);
		}
		
		byCode = Collections.unmodifiableMap(codeMap);
	}

	public final char code;
	public final boolean special;
	
	FileType(char code, boolean special) {
		this.code = code;
		this.special = special;
	}

	/**
	 * Codes are case-sensitive: 'D' maps to DOOR and 'd' maps to DIRECTORY. Any unmapped character
	 * yields UNKNOWN.
	 */
	public static FileType fromCode(char code) {
		FileType ft = byCode.get(code);
		if (ft == null) {
			return UNKNOWN;
		}
		
		return ft;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
	}
	
	public static final Parcelable.Creator<FileType> CREATOR
	= new Parcelable.Creator<FileType>() {
		public FileType createFromParcel(Parcel in) {
			return fromCode((char) in.readInt());
		}
		
		public FileType[] newArray(int size) {
			return new FileType[size];
		}
	};

}
