/*
 * Converts WakeLockEvent objects to and from a Parcel as numbered fields. The static writer emits
 * fields 1, 2, 4, 5, 6, 8 and 10 through 16 from the event. The reader loops over incoming fields,
 * stores each known number in a local and builds the event from those locals. createFromParcel and
 * newArray delegate to the two a overloads, and field numbers must match on both sides.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class h implements Parcelable.Creator {
  static void a(WakeLockEvent object, Parcel dest, int flags) {
		int start = SafeParcelWriter.a(dest);
		SafeParcelWriter.a(dest, 1, object.a);
		SafeParcelWriter.a(dest, 2, object.a());
		SafeParcelWriter.a(dest, 4, object.c(), false);
		SafeParcelWriter.a(dest, 5, object.e());
		SafeParcelWriter.b(dest, 6, object.f(), false);
		SafeParcelWriter.a(dest, 8, object.h());
		SafeParcelWriter.a(dest, 10, object.d(), false);
		SafeParcelWriter.a(dest, 11, object.b());
		SafeParcelWriter.a(dest, 12, object.g(), false);
		SafeParcelWriter.a(dest, 13, object.k(), false);
		SafeParcelWriter.a(dest, 14, object.j());
		SafeParcelWriter.a(dest, 15, object.m());
		SafeParcelWriter.a(dest, 16, object.n());
		SafeParcelWriter.a(dest, start);
	}
	
	public WakeLockEvent a(Parcel in) {
		int start = SafeParcelReader.b(in);
		// A local keeps its default when its field is absent. For example, a parcel without field
		// 8 yields timeoutMillis 0.
		long timeNanos = 0;
		int initialFlags = 0;
		String name = null;
		int version = 0;
		ArrayList<String> hostPackages = null;
		String packageName = null;
		long timeoutMillis = 0;
		int refCount = 0;
		int wakeLockType = 0;
		String checkinTag = null;
		String activity = null;
		float elapsedRealtime = 0;
		long loggedTimestamp = 0;
		// start is used as the end bound: fields are read while the position is below it.
		while (in.dataPosition() < start) {
			int fields = SafeParcelReader.a(in);
			// The number extracted from each field header picks the local, for example 11 goes to
			// refCount and 15 to the float elapsedRealtime.
			switch (SafeParcelReader.a(fields)) {
			case 1:
				version = SafeParcelReader.f(in, fields);
				break;
			case 2:
				timeNanos = SafeParcelReader.h(in, fields);
				break;
			case 4:
				name = SafeParcelReader.n(in, fields);
				break;
			case 5:
				initialFlags = SafeParcelReader.f(in, fields);
				break;
			case 6:
				hostPackages = SafeParcelReader.A(in, fields);
				break;
			case 8:
				timeoutMillis = SafeParcelReader.h(in, fields);
				break;
			case 10:
				checkinTag = SafeParcelReader.n(in, fields);
				break;
			case 11:
				refCount = SafeParcelReader.f(in, fields);
				break;
			case 12:
				packageName = SafeParcelReader.n(in, fields);
				break;
			case 13:
				activity = SafeParcelReader.n(in, fields);
				break;
			case 14:
				wakeLockType = SafeParcelReader.f(in, fields);
				break;
			case 15:
				elapsedRealtime = SafeParcelReader.k(in, fields);
				break;
			case 16:
				loggedTimestamp = SafeParcelReader.h(in, fields);
				break;
			default:
				SafeParcelReader.b(in, fields);
			}
		}
		// The loop exits only once the position reaches the bound, so a mismatch means reading
		// went past it. In that case parsing fails instead of returning an event.
		if (in.dataPosition() != start) {
			throw new SafeParcelReader.ParseException(
					"Overread allowed size end=" + start, in);
		}
		// The argument order differs from the field order: refCount, field 11, comes third, right
		// after timeNanos.
		return new WakeLockEvent(version, timeNanos, refCount, name, initialFlags, hostPackages,
				packageName, timeoutMillis, wakeLockType, checkinTag, activity, elapsedRealtime,
				loggedTimestamp);
	}
	
	public WakeLockEvent[] a(int size) {
		return new WakeLockEvent[size];
	}
	
	@Override
	public Object createFromParcel(Parcel in) {
		return this.a(in);
	}
	
	@Override
	public Object[] newArray(int size) {
		return this.a(size);
	}
}
