// Stand-in for a circle added to a map.
package com.google.android.gms.maps.model;

public final class Circle {

	private final LatLng center;
	private final double radius;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
