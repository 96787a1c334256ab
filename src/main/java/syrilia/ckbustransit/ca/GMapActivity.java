/*
 * Shows one bus stop on a Google map. The stop number and name come from the launching Intent, and
 * the stop's coordinates are looked up through DBAdapter. The camera is animated to that point at
 * zoom 16, and a marker is added with the number as its title and the name as its snippet. The
 * marker uses a drawable resolved by name, and its info window is opened.
 */
package syrilia.ckbustransit.ca;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GMapActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gmap);
		
		DBAdapter mDBAdapter = new DBAdapter(GMapActivity.this);
		
		Intent intent = getIntent();
		String szStopNum = intent.getStringExtra("StopNum");
		String szStopName = intent.getStringExtra("StopName");		
		
		// An unknown stop number gives coordinates 0,0, so the map centres there.
		double[] dbLatLng = mDBAdapter.GetLatLng(szStopNum);
    	LatLng loc = new LatLng(dbLatLng[0], dbLatLng[1]);
    	CameraPosition cp = new CameraPosition.Builder().target(loc).zoom(16).build();
    	MarkerOptions marker = new MarkerOptions().position(loc).title(szStopNum).snippet(szStopName);
    	
    	GoogleMap mGoogleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap(); 
    	mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    	
    	Marker mMarker = mGoogleMap.addMarker(marker);
    	
    	Utils mUtils = new Utils(GMapActivity.this);
    	// The drawable is looked up by name in the package reported by Utils, and its resource id
    	// is passed to BitmapDescriptorFactory.
    	int resID = getResources().getIdentifier("stopsign_g15", "drawable", mUtils.GetPackageName());
    	mMarker.setIcon(BitmapDescriptorFactory.fromResource(resID));
    	
    	mMarker.showInfoWindow();
    	mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}
}
