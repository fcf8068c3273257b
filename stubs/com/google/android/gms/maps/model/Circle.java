// Stand-in for a circle added to a map.
package com.google.android.gms.maps.model;

public final class Circle {

	private final LatLng center;
	private final double radius;
	private final int strokeColor;
	private final int fillColor;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}
}
