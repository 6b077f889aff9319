package telsavan.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A place to search venues around: latitude, longitude, accuracy in metres and the time of the
 * fix. It travels in bundles, as a parcel or serialized.
 */
public class SearchLocation implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public final double latitude;
	public final double longitude;
	public final float accuracy;
	public final long time;

	public SearchLocation(Location location) {
		this(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
	}

	public SearchLocation(double latitude, double longitude, float accuracy, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.time = time;
	}

	/** "latitude,longitude", as venue searches take it. */
	public String toLatLng() {
		return latitude + "," + longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeFloat(accuracy);
		out.writeLong(time);
	}

	public static final Parcelable.Creator<SearchLocation> CREATOR = new Parcelable.Creator<SearchLocation>() {
		@Override
		public SearchLocation createFromParcel(Parcel in) {
			return new SearchLocation(in.readDouble(), in.readDouble(), in.readFloat(), in.readLong());
		}

		@Override
		public SearchLocation[] newArray(int size) {
			return new SearchLocation[size];
		}
	};
}
