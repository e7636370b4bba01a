/*
 * Pairs a Scope with up to three optional names, built through the two factories or read back from
 * a Parcel by CREATOR. CREATOR expects the scope ordinal followed by the three names as strings.
 * hasAlias reports whether the secondary or the tertiary name is present.
 */
package nextapp.sp.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds an application's scope and names.
 */
public class AppIdentity {
  
  public enum Scope {
    SYSTEM,
    USER
  }
  
  /**
   * All names are null, so hasAlias returns false.
   */
  public static AppIdentity createForScope(Scope scope) {
    return new AppIdentity(scope, null, null, null);
  }
  
  /**
   * The primary name falls back to the label, and the label is also kept as the tertiary name, so
   * hasAlias is true whenever applicationLabel is non-null.
   */
  public static AppIdentity createWithNames(Scope scope, String primaryName, String applicationLabel) {
    String name = primaryName == null ? applicationLabel : primaryName;
    return new AppIdentity(scope, name, null, applicationLabel);
  }
  
  public static final Parcelable.Creator<AppIdentity> CREATOR = new Parcelable.Creator<AppIdentity>() {

    @Override
    public AppIdentity createFromParcel(Parcel source) {
      return read(source);
    }

    @Override
    public AppIdentity[] newArray(int size) {
      return newTypedArray(size);
    }
    
    private AppIdentity read(Parcel in) {
      // An ordinal that matches no Scope leaves scope null instead of failing.
      int ord = in.readInt();
      Scope scope = null;
      for(Scope s: Scope.values()) {
        if(s.ordinal() == ord) {
          scope = s;
          break;
        }
      }
      
      String primaryName = in.readString();
      String secondaryName = in.readString();
      String tertiaryName = in.readString();
      return new AppIdentity(scope, primaryName, secondaryName, tertiaryName);
    }
    
    public AppIdentity[] newTypedArray(int size) {
      return new AppIdentity[size];
    }
  };

  private final Scope scope;
  private final String primaryName;
  private final String secondaryName;
  private final String tertiaryName;

  private AppIdentity(Scope scope, String primaryName, String secondaryName, String tertiaryName) {
    super();
    this.scope = scope;
    this.primaryName = primaryName;
    this.secondaryName = secondaryName;
    this.tertiaryName = tertiaryName;
  }

  public String getSecondaryName() {
    return secondaryName;
  }

  public String getTertiaryName() {
    return tertiaryName;
  }

  public Scope getScope() {
    return scope;
  }
  
  public boolean hasAlias() {
    return secondaryName != null || tertiaryName != null;
  }
}
