/*
 * Bundles speed-test results with a name, network type and detail text so the set can pass through
 * a Parcel and be rebuilt later.
 */
package com.brilevex.viewer.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

class State implements Parcelable {

    SpeedTestResults results = null;
    String name = "";
    NetworkType networkType = NetworkType.OTHER;
    String detail = "";

    State(){
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would hand one
     * field's data to another.
     */
    private State(Parcel in) {
        results = in.readParcelable(SpeedTestResults.class.getClassLoader());
        name = in.readString();
        networkType = in.readParcelable(NetworkType.class.getClassLoader());
        detail = in.readString();
    }

    public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
        public State createFromParcel(Parcel in) {
            return new State(in);
        }

        public State[] newArray(int size) {
            return new State[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(results, flags);
        out.writeString(name);
        out.writeParcelable(networkType, flags);
        out.writeString(detail);
    }

}
