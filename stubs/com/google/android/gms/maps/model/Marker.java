// Stand-in for Google Play services maps, which is not served here: keeps what the marker was given.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions m_Options;
	private BitmapDescriptor m_Icon;
	private boolean m_bInfoWindowShown = false;

	public Marker(MarkerOptions options) {
		m_Options = options;
	}

	public LatLng getPosition() {
		return m_Options.m_Position;
	}

	public String getTitle() {
		return m_Options.m_szTitle;
	}

	public String getSnippet() {
		return m_Options.m_szSnippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		m_Icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return m_Icon;
	}

	/**
	 * Only sets a flag, whereas the real marker opens its info window.
	 */
	public void showInfoWindow() {
		m_bInfoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return m_bInfoWindowShown;
	}
}
