// Stand-in for the settings of a map marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
