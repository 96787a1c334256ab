// Stand-in for Google Play services maps, which is not served here.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {
		private LatLng m_Target;
		private float m_fZoom;

		public Builder target(LatLng target) {
			m_Target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			m_fZoom = zoom;
			return this;
		}

		public CameraPosition build() {
			// Accepts a null target, which the real class rejects.
			return new CameraPosition(m_Target, m_fZoom);
		}
	}
}
