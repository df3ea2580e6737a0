/*
 * Holds String pairs parsed from text such as "a,1;b,2" and carries them through an Android
 * Parcel. The text constructor splits on semicolons, then splits each piece at its first comma.
 * The Parcel constructor and writeToParcel share a size-then-pairs layout. Lookups read the one
 * map, with defaults for missing or non-numeric values.
 */
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of String keys to String values, read from a "key,value;key,value" string
 */
public class DrarivioMap implements Parcelable {
    /**
     * The entries; each value is the text after the first comma of its pair
     */
    private final HashMap<String, String> map = new HashMap<>();

    public DrarivioMap(String text) {
        if (text == null) {
            return;
        }
        // Example: "a, 1;b,2,3;c" gives a="1" and b="2,3"; "c" has no comma and is dropped, and a
        // repeated key keeps its last value.
        for (String pair : text.split(";")) {
            int comma = pair.indexOf(',');
            if (comma >= 0) {
                map.put(pair.substring(0, comma).trim(), pair.substring(comma + 1).trim());
            }
        }
    }

    protected DrarivioMap(Parcel in) {
        // Reads the count that writeToParcel writes first, then that many key and value strings in
        // the same order.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DrarivioMap> CREATOR
            = new Parcelable.Creator<DrarivioMap>() {
        public DrarivioMap createFromParcel(Parcel in) {
            return new DrarivioMap(in);
        }

        public DrarivioMap[] newArray(int size) {
            return new DrarivioMap[size];
        }
    };

    /**
     * Returns the backing map itself, so changes made through it show in every later lookup.
     */
    public Map<String, String> map() {
        return map;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public String getString(String key, String defaultValue) {
        String value = map.get(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key gives null, which Integer.parseInt also rejects with
            // NumberFormatException, so both cases return defaultValue.
            return Integer.parseInt(map.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
