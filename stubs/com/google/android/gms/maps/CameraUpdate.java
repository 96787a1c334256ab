// Stand-in for Google Play services maps, which is not served here: holds the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition m_Position;

	CameraUpdate(CameraPosition position) {
		m_Position = position;
	}
}
