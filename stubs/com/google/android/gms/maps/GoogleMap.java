// Stand-in for Google Play services maps, which is not served here: draws nothing, and keeps the
// camera position and the markers it is given, where a run can read them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private CameraPosition m_CameraPosition;
	private final List<Marker> m_Markers = new ArrayList<Marker>();

	/**
	 * Sets the position at once, whereas the real map moves the camera gradually.
	 */
	public void animateCamera(CameraUpdate update) {
		m_CameraPosition = update.m_Position;
	}

	public CameraPosition getCameraPosition() {
		return m_CameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		m_Markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return m_Markers;
	}

	/**
	 * Ignored, unlike the real map.
	 */
	public void setMapType(int iType) {
	}
}
