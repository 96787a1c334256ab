/*
 * Robolectric tests for the arrival screen. Each test starts a local TestFeed, opens
 * BusInfoActivity with the extras MainActivity sends, and waits for the downloads to fill the
 * static arrival list. It then checks sorting, time labels, refresh triggers, offline toasts, the
 * favorite menu and the map hand-off. BusInfoActivity exposes its list, views, utilities and
 * database as statics, which the tests read and overwrite directly. setUp starts the feed before
 * any activity exists, and tearDown destroys the activity before stopping the feed.
 */
package syrilia.ckbustransit.ca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusInfoActivityTest {
	private final Context m_Ctx = RuntimeEnvironment.getApplication();
	private ActivityController<BusInfoActivity> m_Controller;

	@Before
	public void setUp() throws Exception {
		TestFeed.start(8, 3);
	}

	@After
	public void tearDown() {
		// m_Controller is only set by open, so every test must call open or this throws a
		// NullPointerException.
		m_Controller.destroy();
		TestFeed.stop();
	}

	// Opens the stop as a tap on the main screen does
	private BusInfoActivity open(String szStopNum, String szStopName, String... szarRoutes) {
		// Sixteen slots padded with empty strings, the same shape as MainActivity's StopItem;
		// passing more than 16 routes would overflow arraycopy.
		String[] szarBuses = new String[16];
		Arrays.fill(szarBuses, "");
		System.arraycopy(szarRoutes, 0, szarBuses, 0, szarRoutes.length);
		Intent intent = new Intent(m_Ctx, BusInfoActivity.class).putExtra("StopName", szStopName)
				.putExtra("StopNum", szStopNum).putExtra("Buses", szarBuses);
		m_Controller = Robolectric.buildActivity(BusInfoActivity.class, intent).setup();
		// Runs the main-thread work posted during setup before the test inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return m_Controller.get();
	}

	// Waits for the downloads to fill the list, then lets any still running land too
	private static List<HashMap<String, Object>> awaitList() throws InterruptedException {
		// Polls up to 100 rounds of awaitMain(50) and returns whatever is there, even an empty
		// list; the final wait lets later responses add their rows.
		for (int i = 0; i < 100 && BusInfoActivity.m_arlsBusInfoItems.isEmpty(); i++)
			UtilsTest.awaitMain(50);
		UtilsTest.awaitMain(300);
		return BusInfoActivity.m_arlsBusInfoItems;
	}

	private static int[] busTimes(List<HashMap<String, Object>> items) {
		// Each row's BusTime is cast from Integer, giving the minutes in list order.
		return items.stream().mapToInt(map -> (Integer) map.get("BusTime")).toArray();
	}

	@Test
	public void listsFeedPredictionsSoonestFirst() throws Exception {
		BusInfoActivity activity = open("2001", "Downtown Terminal", "001", "002", "003", "004");
		assertEquals("Downtown Terminal", ((TextView) activity.findViewById(R.id.tvStopName)).getText().toString());
		// tvRoute1 is the second badge, so it shows route 002; tvRoute4 has no background because
		// the fifth Buses entry is empty.
		assertEquals(R.drawable.route002, shadowOf(activity.findViewById(R.id.tvRoute1).getBackground()).getCreatedFromResId());
		assertNull(activity.findViewById(R.id.tvRoute4).getBackground());

		List<HashMap<String, Object>> items = awaitList();
		// Twelve predictions from four routes, merged and sorted ascending across routes.
		assertArrayEquals(new int[] { 0, 3, 6, 9, 20, 33, 36, 40, 49, 63, 66, 89 }, busTimes(items));
		assertEquals("Northwest", items.get(0).get("RouteName"));
		// 0 minutes reads Arriving, 3 reads 3 min and 63 reads 1h 3m.
		assertEquals("Arriving", items.get(0).get("LeftBusTime"));
		assertEquals("002", items.get(1).get("RouteNum"));
		assertEquals("3 min", items.get(1).get("LeftBusTime"));
		assertEquals("1h 3m", items.get(9).get("LeftBusTime"));

		TextView tvBusTime = (TextView) BusInfoActivity.m_lvBus.getAdapter().getView(1, null, BusInfoActivity.m_lvBus)
				.findViewById(R.id.tv_BusTime);
		assertEquals(BusInfoActivity.mUtils.calBusTime(3), tvBusTime.getText().toString());
	}

	@Test
	public void refreshSortsTiesInArrivalOrderAndShowsNoFurtherService() throws Exception {
		open("2009", "Tecumseh Park", "003", "004");
		awaitList();

		// Each int[] holds one route's minutes in Buses order, the first for 003 and the second
		// for 004, with -1 meaning no bus; the tied 5s keep array order, so 003 comes before 004.
		BusInfoActivity.m_arlsCurBusInfo = new ArrayList<int[]>(Arrays.asList(new int[] { 5, 9, -1 }, new int[] { 5, 2, -1 }));
		BusInfoActivity.refreshBusInfo();
		List<HashMap<String, Object>> items = BusInfoActivity.m_arlsBusInfoItems;
		assertArrayEquals(new int[] { 2, 5, 5, 9 }, busTimes(items));
		assertEquals("003", items.get(1).get("RouteNum"));
		assertEquals("004", items.get(2).get("RouteNum"));

		// No arrays, or only negative times, leave the single placeholder row
		BusInfoActivity.m_arlsCurBusInfo = new ArrayList<int[]>();
		BusInfoActivity.refreshBusInfo();
		// items is the same list object, so it shows the refresh without reading the static again.
		assertEquals("No Further Service", items.get(0).get("RouteName"));
		BusInfoActivity.m_arlsCurBusInfo.add(new int[] { -1, -1, -1 });
		BusInfoActivity.refreshBusInfo();
		assertEquals(1, items.size());
		assertEquals("No Further Service", items.get(0).get("RouteName"));
	}

	@Test
	public void pullAndMinuteTickDownloadAgain() throws Exception {
		BusInfoActivity activity = open("2009", "Tecumseh Park", "003", "004");
		awaitList();

		// Cleared so awaitList waits for new rows instead of returning the old ones at once.
		BusInfoActivity.m_arlsBusInfoItems.clear();
		activity.onRefresh();
		// Stop 2009 with routes 003 and 004 gives six rows from the feed.
		assertEquals(6, awaitList().size());

		BusInfoActivity.m_arlsBusInfoItems.clear();
		// ACTION_TIME_TICK is the system's once-a-minute broadcast, which the activity answers
		// with a new download.
		m_Ctx.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals(6, awaitList().size());
	}

	@Test
	public void offlineShowsToastOnOpenAndPull() {
		ConnectivityManager cm = (ConnectivityManager) m_Ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked disconnected so no network counts as online.
		for (int iType : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(iType, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					iType, 0, true, NetworkInfo.State.DISCONNECTED));

		BusInfoActivity activity = open("2009", "Tecumseh Park", "003", "004");
		String szOffline = m_Ctx.getString(R.string.util_online_off);
		assertEquals(szOffline, ShadowToast.getTextOfLatestToast());

		// Reset so the next assertion proves onRefresh raised its own toast.
		ShadowToast.reset();
		activity.onRefresh();
		assertEquals(szOffline, ShadowToast.getTextOfLatestToast());
	}

	// Types into the alias dialog that is showing and presses OK
	private static void enterAlias(String szAlias) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_alias)).setText(szAlias);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Menu optionsMenu(BusInfoActivity activity) {
		// RoboMenu lets the activity's own onCreateOptionsMenu fill a menu without an action bar.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuAddsFavoriteAfterAliasChecks() {
		BusInfoActivity activity = open("2009", "Tecumseh Park", "003", "004");
		// A stored Home alias makes the duplicate-alias branch reachable below.
		BusInfoActivity.mDBAdapter.InsertFavorite("2001", "Home");
		MenuItem item = optionsMenu(activity).findItem(R.id.action_favorite);
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);

		// An apostrophe typed last is dropped, leaving the alias empty
		enterAlias("Park'");
		assertEquals(m_Ctx.getString(R.string.mainact_empty_alias), ShadowToast.getTextOfLatestToast());
		enterAlias("Home");
		assertEquals(m_Ctx.getString(R.string.mainact_same_alias), ShadowToast.getTextOfLatestToast());
		// Neither refused attempt stores 2009 as a favorite.
		assertFalse(BusInfoActivity.mDBAdapter.IsFavorite("2009"));

		enterAlias("Park");
		assertEquals("Park", BusInfoActivity.mDBAdapter.getAliasName("2009"));
		// Once 2009 is a favorite, a newly built menu hides the add item.
		assertFalse(optionsMenu(activity).findItem(R.id.action_favorite).isVisible());
	}

	@Test
	public void arrivalTapShowsStopOnMap() throws Exception {
		BusInfoActivity activity = open("2001", "Downtown Terminal", "001", "002", "003", "004");
		awaitList();
		// Whichever row is tapped, the map centres on the stop itself, so the expected position
		// matches stop 2001's stored latitude and longitude.
		BusInfoActivity.m_lvBus.performItemClick(
				BusInfoActivity.m_lvBus.getAdapter().getView(2, null, BusInfoActivity.m_lvBus), 2, 2);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GMapActivity.class.getName(), intent.getComponent().getClassName());
		GMapActivity map = Robolectric.buildActivity(GMapActivity.class, intent).setup().get();
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		assertEquals(42.4048, googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-82.1854, googleMap.getCameraPosition().target.longitude, 1e-9);
		Marker marker = googleMap.getMarkers().get(0);
		assertEquals("2001", marker.getTitle());
		assertEquals("Downtown Terminal", marker.getSnippet());
		assertEquals(R.drawable.stopsign_g15, marker.getIcon().getResourceId());
		assertTrue(marker.isInfoWindowShown());
	}
}
