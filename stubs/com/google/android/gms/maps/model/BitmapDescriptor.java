// Stand-in for a map marker icon: the default marker in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
