// Stand-in for a map camera move; the stand-in map draws nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
