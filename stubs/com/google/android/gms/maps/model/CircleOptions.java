// Stand-in for the settings of a map circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	/**
	 * Both colours are ignored here, unlike in the real options.
	 */
	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}
}
