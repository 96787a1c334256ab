// Stand-in for Google Play services maps, which is not served here: names the drawable an icon uses.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int m_iResId;

	BitmapDescriptor(int iResId) {
		m_iResId = iResId;
	}

	public int getResourceId() {
		return m_iResId;
	}
}
