/*
 * Describes an action to open and can be passed between components as a Parcelable. fromUri treats
 * an openAction-scheme URI as JSONP, parsing its scheme-specific part into attributes that supply
 * the service name, action and URL. Any other URI becomes a plain URL action with empty name,
 * service and action and an empty attribute map. Parcel writing and reading use the same field
 * order.
 */
package com.drarivio.android.ui.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.sdk.entities.DrarivioMap;

public class OpenAction implements Parcelable {
  private final String mName;
  private final String mServiceName;
  private final String mAction;
  private final String mUrl;
  private final DrarivioMap mAttributes;

  private static final String OPEN_ACTION_SERVICE_NAME = "serviceName";
  private static final String OPEN_ACTION_ACTION = "action";
  private static final String OPEN_ACTION_URL = "url";

  public static OpenAction fromUri(Uri uri) {
    String scheme = uri.getScheme();
    // Scheme match ignores case, so both "openAction:" and "OPENACTION:" take the JSONP branch,
    // while an http URI falls through to the URL branch.
    if (scheme != null && scheme.equalsIgnoreCase("openAction")) {
      // Jsonp data
      return new OpenAction("", uri.getSchemeSpecificPart());
    } else {
      // Assume URL
      return new OpenAction("", "", "", uri.toString(), new DrarivioMap(null));
    }
  }

  /**
   * Used only for the plain-URL case, where the fields are set directly instead of being read from
   * attributes.
   */
  private OpenAction(String name, String serviceName, String action, String url, DrarivioMap attr) {
    mName = name;
    mServiceName = serviceName;
    mAction = action;
    mUrl = url;
    mAttributes = attr;
  }

  /** Constructs a new OpenAction object from a JSONP string **/
  public OpenAction(String name, String jsonp) {
    mAttributes = new DrarivioMap(jsonp);
    mName = nonnull(name);

    // Missing keys give "" for the service name and action but null for the URL.
    mServiceName = mAttributes.getString(OPEN_ACTION_SERVICE_NAME, "");
    mAction = mAttributes.getString(OPEN_ACTION_ACTION, "");
    mUrl = mAttributes.getString(OPEN_ACTION_URL, null);
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; changing one order without the
   * other corrupts the restored object.
   */
  private OpenAction(Parcel in) {
    mName = in.readString();
    mServiceName = in.readString();
    mAction = in.readString();
    mUrl = in.readString();
    mAttributes = in.readParcelable(DrarivioMap.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mName);
    dest.writeString(mServiceName);
    dest.writeString(mAction);
    dest.writeString(mUrl);
    dest.writeParcelable(mAttributes, 0);
  }

  public String getName() {
    return mName;
  }

  public String getServiceName() {
    return mServiceName;
  }

  public String getAction() {
    return mAction;
  }

  public String getUrl() {
    return mUrl;
  }

  public boolean hasAttribute(String key) {
    return mAttributes.containsKey(key);
  }

  public String getAttribute(String key) {
    // Returns null when the key is absent; hasAttribute tells absence apart from other values.
    return mAttributes.getString(key, null);
  }

  private String nonnull(String text) {
    return text == null ? "" : text;
  }

  public static final Parcelable.Creator<OpenAction> CREATOR = new Parcelable.Creator<OpenAction>() {
    @Override
    public OpenAction createFromParcel(Parcel in) {
      return new OpenAction(in);
    }

    @Override
    public OpenAction[] newArray(int size) {
      return new OpenAction[size];
    }
  };
}
