// Stand-in for Google Play services maps, which is not served here: a support Fragment that the
// layout's <fragment> tag inflates, showing a plain grey panel in place of the map.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap m_Map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	/**
	 * Never null here, unlike the real getMap, which can return null.
	 */
	public final GoogleMap getMap() {
		return m_Map;
	}
}
