/*
 * Holds the map screen's state so it can travel in a Parcel: camera position, layer type, operator
 * ids and the selected operator. The loaded operators list is not written, so it comes back empty
 * and has to be loaded again from operatorIds.
 */
package com.brilevex.viewer.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

class State implements Parcelable {

	CameraPosition cameraPosition;
	LayerType layerType;
	List<Integer> operatorIds;
	List<Operator> operators;
	Operator selectedOperator;

	State() {
		this.cameraPosition = null;
		this.layerType = LayerType.COVERAGE;
		this.operatorIds = new ArrayList<>();
		this.operators = new ArrayList<>();
		this.selectedOperator = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(cameraPosition, flags);
		// Reads in the parcel constructor must follow this exact write order; the layer type
		// travels by name and is rebuilt with LayerType.fromName.
		dest.writeString(layerType.getName());
		dest.writeList(operatorIds);
		dest.writeParcelable(selectedOperator, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
		public State createFromParcel(Parcel in) {
			return new State(in);
		}

		public State[] newArray(int size) {
			return new State[size];
		}
	};

	private State(Parcel in) {
		this.cameraPosition = in.readParcelable(CameraPosition.class.getClassLoader());

		this.layerType = LayerType.fromName(in.readString());

		this.operatorIds = new ArrayList<>();
		in.readList(operatorIds, Integer.class.getClassLoader());

		this.operators = new ArrayList<>();
		this.selectedOperator =  in.readParcelable(Operator.class.getClassLoader());
	}
}
