// Stand-in for Google Play services maps, which is not served here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng m_Position;
	String m_szTitle;
	String m_szSnippet;

	public MarkerOptions position(LatLng position) {
		m_Position = position;
		return this;
	}

	public MarkerOptions title(String szTitle) {
		m_szTitle = szTitle;
		return this;
	}

	public MarkerOptions snippet(String szSnippet) {
		m_szSnippet = szSnippet;
		return this;
	}
}
