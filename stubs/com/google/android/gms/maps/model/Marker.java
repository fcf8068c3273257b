// Stand-in for a marker added to a map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
