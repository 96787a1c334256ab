/*
 * Main screen: a route picker, a search box with a nearby button, a list of matching stops and a
 * list of favorites, all read through the static DBAdapter. Text and nearby searches return
 * cursors that ShowStops turns into row maps through StopItem, and favorites are rebuilt the same
 * way on every resume. Tapping a row sends its name, number and padded route array to
 * BusInfoActivity. A long-press on a favorite opens rename or remove dialogs, which write to the
 * database and reload the list. The spinner rows and m_arlsRoutes share indexes, so the selected
 * position picks the route filter.
 */
package syrilia.ckbustransit.ca;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MainActivity extends Activity {

	/**
	 * Static, so tests reach them through the class; onCreate replaces both each time the activity
	 * is created.
	 */
	public static Utils mUtils;
	public static DBAdapter mDBAdapter;

	// Degrees of latitude and longitude around the last known location that count as nearby
	private static final double NEARBY_RADIUS = 0.01;
	/**
	 * Number of route badges per row; the key and view arrays and each row's Buses array are all
	 * sized from it.
	 */
	private int m_iItemCount = 16; // ROUTE_COLUMN_SIZE

	private Spinner m_spRoutes;
	private EditText m_etSearch;
	private ArrayList<String> m_arlsRoutes; // route numbers, index-aligned with the spinner rows

	/**
	 * Both lists are handed to their adapters once and then only cleared and refilled in place,
	 * because the adapters hold these same objects.
	 */
	private ArrayList<HashMap<String, Object>> m_arlsStopItems = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> m_arlsFavItems = new ArrayList<HashMap<String, Object>>();
	private lvStopsAdapter m_adtStops;
	private lvFavoritesAdapter m_adtFavorites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The first DBAdapter builds the database
		mDBAdapter = new DBAdapter(this);
		mUtils = new Utils(this);

		// Route picker: index 0 is all routes
		m_arlsRoutes = mDBAdapter.GetRoutes();
		ArrayList<String> arlsRouteNames = mDBAdapter.GetRouteNames();
		ArrayList<SpinnerModel> arlsSpinnerItems = new ArrayList<SpinnerModel>();
		for (int i = 0; i < m_arlsRoutes.size(); i++) {
			SpinnerModel item = new SpinnerModel();
			// Resolves the drawable named after the route, e.g. route002 for route 002;
			// getIdentifier returns 0 when no such drawable exists.
			item.setRouteNum(getResources().getIdentifier("route" + m_arlsRoutes.get(i), "drawable", getPackageName()));
			item.setRouteName(arlsRouteNames.get(i));
			arlsSpinnerItems.add(item);
		}
		m_spRoutes = findViewById(R.id.sp_Routes);
		m_spRoutes.setAdapter(new ImgTextAdapter(this, R.layout.spinner_rows, arlsSpinnerItems));

		m_etSearch = findViewById(R.id.et_Search);

		// Row keys and views: alias, stop name, stop number, then the route badges
		String[] szarKeys = new String[3 + m_iItemCount];
		int[] iarViews = new int[3 + m_iItemCount];
		szarKeys[0] = "AliasName";
		iarViews[0] = R.id.tv_AliasName;
		szarKeys[1] = "StopName";
		iarViews[1] = R.id.tv_StopName;
		szarKeys[2] = "StopNum";
		iarViews[2] = R.id.tv_StopNum;
		// Badge i binds key Routei to view tvRoutei, e.g. Route0 to tvRoute0 at array index 3.
		for (int i = 0; i < m_iItemCount; i++) {
			szarKeys[i + 3] = String.format("Route%d", i);
			iarViews[i + 3] = getResources().getIdentifier(String.format("tvRoute%d", i), "id", getPackageName());
		}

		// Stop rows take the same keys and views without the alias
		m_adtStops = new lvStopsAdapter(this, m_arlsStopItems, R.layout.lvitem_search,
				Arrays.copyOfRange(szarKeys, 1, szarKeys.length), Arrays.copyOfRange(iarViews, 1, iarViews.length));
		m_adtFavorites = new lvFavoritesAdapter(this, m_arlsFavItems, R.layout.lvitem_favorites, szarKeys, iarViews);

		ListView lvStops = findViewById(R.id.lv_Stops);
		lvStops.setAdapter(m_adtStops);
		lvStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OpenStop(m_arlsStopItems.get(position));
			}
		});

		ListView lvFavorites = findViewById(R.id.lv_Favorites);
		lvFavorites.setAdapter(m_adtFavorites);
		lvFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> map = m_arlsFavItems.get(position);
				// The use count is raised before opening, so this favorite moves up when the list
				// reloads on the next resume.
				mDBAdapter.countUpdateFavorite((String) map.get("StopNum"));
				OpenStop(map);
			}
		});
		lvFavorites.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				FavoriteDialog((String) m_arlsFavItems.get(position).get("StopNum"));
				// Returning true consumes the long-press so a plain click is not also delivered.
				return true;
			}
		});

		findViewById(R.id.btn_Search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowStops(mDBAdapter.SearchByInputText(GetSelectedRoute(), m_etSearch.getText().toString()));
			}
		});

		findViewById(R.id.btn_NearBy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchNearBy();
			}
		});
	} // End - onCreate

	@Override
	public void onResume() {
		super.onResume();
		// mUtils is static and shared, so it is pointed back at the resumed activity.
		mUtils.setContext(this);
		// A favorite added on BusInfoActivity shows on return
		RefreshFavorites();
	}

	/**
	 * Relies on the spinner rows and m_arlsRoutes both being built in GetRoutes order.
	 */
	private String GetSelectedRoute() {
		return m_arlsRoutes.get(m_spRoutes.getSelectedItemPosition());
	}

	private void SearchNearBy() {
		// When ChkGpsService reports false, the current results are left as they are.
		if (!mUtils.ChkGpsService())
			return;

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// This tap ends after the request; the search runs on a later tap once permission is
			// granted.
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
			return;
		}

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix is preferred and a network fix is the fallback; with neither, the list is not
		// touched.
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null)
			loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (loc != null)
			ShowStops(mDBAdapter.GetNearBy(GetSelectedRoute(), NEARBY_RADIUS, loc.getLatitude(), loc.getLongitude()));
	}

	// Lists the stops of a cursor holding stop_num and stop_name; GetNearBy may give null
	private void ShowStops(Cursor c) {
		// Cleared even when c is null, so a refused nearby lookup empties the list.
		m_arlsStopItems.clear();
		if (c != null) {
			while (c.moveToNext()) {
				m_arlsStopItems.add(StopItem(c.getString(c.getColumnIndex("stop_name")),
						c.getString(c.getColumnIndex("stop_num"))));
			}
			// The cursor is closed here, so callers hand it over and must not reuse it.
			c.close();
		}
		m_adtStops.notifyDataSetChanged();
	}

	private void RefreshFavorites() {
		m_arlsFavItems.clear();
		// Null when there are none, most used first otherwise
		Cursor c = mDBAdapter.GetFavorites();
		if (c != null) {
			while (c.moveToNext()) {
				String szStopNum = c.getString(c.getColumnIndex("stop_num"));

				// One extra query per favorite; a stop number with no matching name row gives an
				// empty name instead of failing.
				Cursor cName = mDBAdapter.SearchByRefStopName(szStopNum);
				String szStopName = cName.moveToFirst() ? cName.getString(0) : "";
				cName.close();

				HashMap<String, Object> map = StopItem(szStopName, szStopNum);
				// Only favorite rows carry AliasName, the extra first key the favorites adapter
				// binds.
				map.put("AliasName", c.getString(c.getColumnIndex("alias_name")));
				m_arlsFavItems.add(map);
			}
			c.close();
		}
		m_adtFavorites.notifyDataSetChanged();
	}

	// A stop row: its name, number and routes, one per badge and padded with "" as Buses
	private HashMap<String, Object> StopItem(String szStopName, String szStopNum) {
		String[] szarBuses = new String[m_iItemCount];
		Arrays.fill(szarBuses, "");
		ArrayList<String> arlsRoutes = mDBAdapter.GetRoutesAtStop(szStopNum);
		// Routes beyond m_iItemCount are dropped; stop 2009 on routes 003 and 004 gives 003, 004
		// and then fourteen empty strings.
		for (int i = 0; i < arlsRoutes.size() && i < m_iItemCount; i++)
			szarBuses[i] = arlsRoutes.get(i);

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("StopName", szStopName);
		map.put("StopNum", szStopNum);
		// The same array the RouteN keys copy from, later passed whole to BusInfoActivity.
		map.put("Buses", szarBuses);
		for (int i = 0; i < m_iItemCount; i++)
			map.put(String.format("Route%d", i), szarBuses[i]);

		return map;
	}

	private void OpenStop(HashMap<String, Object> map) {
		Intent intent = new Intent(this, BusInfoActivity.class);
		intent.putExtra("StopName", (String) map.get("StopName"));
		intent.putExtra("StopNum", (String) map.get("StopNum"));
		intent.putExtra("Buses", (String[]) map.get("Buses"));
		startActivity(intent);
	}

	// Long-press on a favorite: rename or remove
	private void FavoriteDialog(final String szStopNum) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(mDBAdapter.getAliasName(szStopNum));
		ab.setItems(new String[] { "Rename", "Remove" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped item's index: 0 renames and any other value removes.
				if (which == 0) {
					// A new dialog is built on each pick, so the alias field always starts empty.
					RenameDialog(szStopNum).show();
				} else {
					mDBAdapter.RemoveFavorite(szStopNum);
					RefreshFavorites();
				}
			}
		});
		ab.create().show();
	}

	private AlertDialog RenameDialog(final String szStopNum) {
		final View innerView = getLayoutInflater().inflate(R.layout.dialog_favorite, null);

		final EditText etAliasName = innerView.findViewById(R.id.et_alias);
		etAliasName.setFilters(new InputFilter[] { Utils.getInputFilter() });

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Rename Favorite");
		ab.setView(innerView);

		ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Checks run in order: empty first, then an alias already held by a favorite,
				// matched case-sensitively, so with Park stored park is accepted.
				String szAliasName = etAliasName.getText().toString();

				// The same checks as adding a favorite on BusInfoActivity
				if (szAliasName.isEmpty()) {
					Toast.makeText(getApplicationContext(), getString(R.string.mainact_empty_alias),
							Toast.LENGTH_SHORT).show();
				} else if (mDBAdapter.IsSameAliasName(szAliasName)) {
					Toast.makeText(getApplicationContext(), getString(R.string.mainact_same_alias),
							Toast.LENGTH_SHORT).show();
				} else {
					mDBAdapter.updateFavorite(szStopNum, szAliasName);
					RefreshFavorites();
				}
			}
		});
		// A null listener makes Cancel just dismiss the dialog.
		ab.setNegativeButton("Cancel", null);

		// Returned unshown; the caller shows it.
		return ab.create();
	}
}
