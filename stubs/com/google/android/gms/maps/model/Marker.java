// Stand-in for a marker added to a map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}
}
