// Stand-in for a map marker icon; the stand-in map draws none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
