// Stand-in for Google Play services maps, which is not served here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int iResId) {
		return new BitmapDescriptor(iResId);
	}
}
