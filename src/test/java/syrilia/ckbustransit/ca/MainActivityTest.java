/*
 * Robolectric tests that launch MainActivity from the package's launch intent and drive it through
 * its views: the route spinner, text and nearby searches, taps that start BusInfoActivity, and the
 * favorite long-press dialogs. Helpers read list contents back from the adapters' row maps and
 * fire clicks directly, and started activities are only recorded, not run. Favorites are planted
 * through a DBAdapter before launch, or through MainActivity.mDBAdapter afterwards, which then
 * needs a pause and resume to show.
 */
package syrilia.ckbustransit.ca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context m_Ctx = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> m_Controller;
	private MainActivity m_Activity;

	@After
	public void tearDown() {
		// Every test calls launch, which sets m_Controller.
		m_Controller.destroy();
	}

	// Starts the app as the launcher does, from the manifest's launcher activity
	private void launch() {
		Intent intent = m_Ctx.getPackageManager().getLaunchIntentForPackage(m_Ctx.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		m_Controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		m_Activity = m_Controller.get();
	}

	private ListView list(int iId) {
		return m_Activity.findViewById(iId);
	}

	@SuppressWarnings("unchecked")
	private List<String> column(int iId, String szKey) {
		List<String> values = new ArrayList<String>();
		// Each item is a row map built by StopItem, so szKey reads one field per row.
		for (int i = 0; i < list(iId).getAdapter().getCount(); i++)
			values.add((String) ((HashMap<String, Object>) list(iId).getAdapter().getItem(i)).get(szKey));
		return values;
	}

	private void search(int iRoute, String szText) {
		((Spinner) m_Activity.findViewById(R.id.sp_Routes)).setSelection(iRoute);
		((EditText) m_Activity.findViewById(R.id.et_Search)).setText(szText);
		m_Activity.findViewById(R.id.btn_Search).performClick();
	}

	private Intent tap(int iListId, int iPosition) {
		ListView lv = list(iListId);
		// Fires the activity's OnItemClickListener with a freshly built row view.
		lv.performItemClick(lv.getAdapter().getView(iPosition, null, lv), iPosition, iPosition);
		// Robolectric records the started intent instead of launching the activity.
		return shadowOf(m_Activity).getNextStartedActivity();
	}

	@Test
	public void launchShowsRoutePickerAndFavorites() {
		new DBAdapter(m_Ctx).InsertFavorite("2009", "Park");
		launch();

		Spinner spinner = m_Activity.findViewById(R.id.sp_Routes);
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) spinner.getAdapter();
		// Five rows: the all-routes entry and four named routes.
		assertEquals(5, adapter.getCount());
		SpinnerModel model = (SpinnerModel) adapter.getItem(2);
		assertEquals("Northeast", model.getRouteName());
		// The route number slot holds the resolved drawable id, not the route text.
		assertEquals(R.drawable.route002, (int) model.getRouteNum());
		// The name shows only in the open drop-down
		assertEquals(View.INVISIBLE, adapter.getView(2, null, spinner).findViewById(R.id.tv_RouteName).getVisibility());
		assertEquals(View.VISIBLE, adapter.getDropDownView(2, null, spinner).findViewById(R.id.tv_RouteName).getVisibility());

		View row = list(R.id.lv_Favorites).getAdapter().getView(0, null, list(R.id.lv_Favorites));
		assertEquals("Park", ((TextView) row.findViewById(R.id.tv_AliasName)).getText().toString());
		assertEquals("Tecumseh Park", ((TextView) row.findViewById(R.id.tv_StopName)).getText().toString());
		// tvRoute1 is the second badge, and Tecumseh Park's routes are 003 and 004.
		assertEquals(R.drawable.route004, shadowOf(row.findViewById(R.id.tvRoute1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void searchesStopsByTextOnSelectedRoute() {
		launch();
		// Route index 0 searches all routes, and the spaces around the text still match.
		search(0, " park ");
		assertEquals(Arrays.asList("Park Ave W & Keil Dr", "Queen St & Park Ave", "Tecumseh Park"),
				column(R.id.lv_Stops, "StopName"));
		search(3, "park");
		// On route 003 only Tecumseh Park matches.
		assertEquals(Arrays.asList("2009"), column(R.id.lv_Stops, "StopNum"));
		search(2, "");
		// Empty text on route 002 lists all five of its stops.
		assertEquals(5, list(R.id.lv_Stops).getAdapter().getCount());
		search(0, "2013");
		// A stop number matches as well as a name.
		assertEquals(Arrays.asList("Park Ave W & Keil Dr"), column(R.id.lv_Stops, "StopName"));
	}

	@Test
	public void nearbyListsStopsAroundLastLocationOrAsksForLocation() {
		launch();
		LocationManager lm = (LocationManager) m_Ctx.getSystemService(Context.LOCATION_SERVICE);
		// With permission granted and the network provider on, ChkGpsService passes; switching the
		// provider off below makes it show the settings prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(42.4031);
		location.setLongitude(-82.1830);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		((Spinner) m_Activity.findViewById(R.id.sp_Routes)).setSelection(4);
		m_Activity.findViewById(R.id.btn_NearBy).performClick();
		// Route 004 is selected, and only 2009 and 2001 lie near the fix.
		assertEquals(Arrays.asList("2009", "2001"), column(R.id.lv_Stops, "StopNum"));

		// With network location off, the settings prompt shows and the list stays
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		m_Activity.findViewById(R.id.btn_NearBy).performClick();
		assertEquals(m_Ctx.getString(R.string.utils_locationset_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The list keeps the two earlier rows because SearchNearBy returned early.
		assertEquals(2, list(R.id.lv_Stops).getAdapter().getCount());
	}

	@Test
	public void tapOnStopOrFavoriteOpensArrivals() {
		new DBAdapter(m_Ctx).InsertFavorite("2004", "Hospital");
		launch();
		search(0, "Tecumseh");
		Intent intent = tap(R.id.lv_Stops, 0);
		assertEquals(BusInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Tecumseh Park", intent.getStringExtra("StopName"));
		assertEquals("2009", intent.getStringExtra("StopNum"));
		String[] szarBuses = new String[16];
		Arrays.fill(szarBuses, "");
		szarBuses[0] = "003";
		szarBuses[1] = "004";
		// Padded to 16 just as StopItem does.
		assertArrayEquals(szarBuses, intent.getStringArrayExtra("Buses"));

		intent = tap(R.id.lv_Favorites, 0);
		assertEquals("2004", intent.getStringExtra("StopNum"));
		assertEquals("Health Alliance Hospital", intent.getStringExtra("StopName"));
		assertEquals("002", intent.getStringArrayExtra("Buses")[1]);
		// The favorite's use is counted first
		android.database.Cursor c = MainActivity.mDBAdapter.GetFavorites();
		c.moveToFirst();
		// One tap has raised the count to 1.
		assertEquals(1, c.getInt(3));
	}

	// Long-presses favorite iPosition and picks Rename (0) or Remove (1)
	private void favoriteAction(int iPosition, int iAction) {
		ListView lv = list(R.id.lv_Favorites);
		// Called directly with a null view; the activity's listener uses only the position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, iPosition, iPosition);
		// Picks the dialog item by index, 0 for Rename and 1 for Remove.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(iAction);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void rename(String szAlias) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_alias)).setText(szAlias);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favoritesOrderByUseAndRenameOrRemove() {
		launch();
		assertEquals(0, list(R.id.lv_Favorites).getAdapter().getCount());
		// Added elsewhere, they show once the screen resumes
		MainActivity.mDBAdapter.InsertFavorite("2001", "Home");
		MainActivity.mDBAdapter.InsertFavorite("2009", "Park");
		// Pause then resume runs onResume, which reloads favorites.
		m_Controller.pause().resume();
		// Position 1 is Park; its raised count puts it first after the next resume.
		tap(R.id.lv_Favorites, 1);
		m_Controller.pause().resume();
		assertEquals(Arrays.asList("Park", "Home"), column(R.id.lv_Favorites, "AliasName"));

		// Position 1 is now Home; both refused renames leave it unchanged.
		favoriteAction(1, 0);
		rename("");
		assertEquals(m_Ctx.getString(R.string.mainact_empty_alias), ShadowToast.getTextOfLatestToast());
		favoriteAction(1, 0);
		rename("Park");
		assertEquals(m_Ctx.getString(R.string.mainact_same_alias), ShadowToast.getTextOfLatestToast());
		favoriteAction(1, 0);
		rename("Downtown");
		assertEquals(Arrays.asList("Park", "Downtown"), column(R.id.lv_Favorites, "AliasName"));

		// Removing position 0, Park, leaves only Downtown.
		favoriteAction(0, 1);
		assertEquals(Arrays.asList("Downtown"), column(R.id.lv_Favorites, "AliasName"));
		assertFalse(MainActivity.mDBAdapter.IsFavorite("2009"));
	}
}
