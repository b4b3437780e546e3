// Stand-in for Play services' GoogleMapOptions (not served): a real Parcelable, as fragment arguments are
// saved and read back on recreation.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
    public int mapType = 1;
    public boolean zoomControlsEnabled = true;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the map type and zoom-control flag are written; the SDK's options also carry camera,
     * compass and lite mode, which this stub lacks.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mapType);
        dest.writeInt(zoomControlsEnabled ? 1 : 0);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            return new GoogleMapOptions().mapType(in.readInt()).zoomControlsEnabled(in.readInt() != 0);
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
