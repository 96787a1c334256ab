/*
 * Checks Utils against the local prediction feed and Robolectric's shadows. JUnit builds a fresh
 * instance for each test, so every test gets its own activity and its own Utils bound to it. The
 * feed tests start TestFeed at 8:03, and tearDown stops it afterwards. Because of that,
 * feedDownGivesOnlyFixedEntryAndNoTimes, which starts no feed, finds nothing listening. Dialog and
 * toast checks read Robolectric's shadows, and awaitMain gives background work time to post back
 * to the main thread before asserting.
 */
package syrilia.ckbustransit.ca;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.text.SpannedString;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * setup drives the activity through its create, start and resume steps, so Utils gets a live
	 * activity to show dialogs and toasts on.
	 */
	private final Activity m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Utils m_Utils = new Utils(m_Activity);

	/**
	 * Runs even after a failing test, so no server stays bound to the port for the next test.
	 */
	@After
	public void tearDown() {
		TestFeed.stop();
	}

	@Test
	public void readsFeedRoutesAndStops() throws Exception {
		TestFeed.start(8, 3);

		ArrayList<String> arlsRoutes = m_Utils.GetRouteInfo();
		// One fixed entry plus one per route, so the feed lists four routes.
		assertEquals(5, arlsRoutes.size());
		assertEquals("0@CK Transit@", arlsRoutes.get(0));
		// The third @ field is the stop-page link that GetStopInfo is given below.
		assertEquals("2@Northeast@adaStop.jsp?a=ck-transit&r=2_northeast", arlsRoutes.get(2));

		// Names come back with &amp; and &#39; decoded
		assertEquals(Arrays.asList("Downtown Terminal@ne2001", "Queen St & Park Ave@ne2006",
				"St. Clair College@ne2007", "McNaughton's Corner@ne2008", "Health Alliance Hospital@ne2004"),
				m_Utils.GetStopInfo("002", arlsRoutes.get(2).split("@")[2]));
		// A route code with no link prefix, such as the feed's own "2", finds no stops
		assertTrue(m_Utils.GetStopInfo("2", arlsRoutes.get(2).split("@")[2]).isEmpty());
	}

	@Test
	public void busInfoReadsArrivingAndSkipsLetterOnlyCells() throws Exception {
		TestFeed.start(8, 3);

		// Empty routes add nothing; "Arriving" is 0 and the "Minutes" heading takes no slot
		ArrayList<int[]> arlsInfo = m_Utils.GetBusInfo(new String[] { "001", "002", "", "" }, "nw2001@ne2001");
		assertEquals(2, arlsInfo.size());
		// At 8:03 (483) the feed's formula for a route's first stop gives floorMod(3 - 483, 20) =
		// 0 for route 1, then every 20 minutes: 0, 20, 40. For route 2 it gives floorMod(6 - 483,
		// 30) = 3, then 33 and 63.
		assertArrayEquals(new int[] { 0, 20, 40 }, arlsInfo.get(0));
		assertArrayEquals(new int[] { 3, 33, 63 }, arlsInfo.get(1));
		// A stop the feed does not know leaves every slot at -1
		assertArrayEquals(new int[] { -1, -1, -1 }, m_Utils.GetBusInfo(new String[] { "003" }, "xx").get(0));
	}

	@Test
	public void feedDownGivesOnlyFixedEntryAndNoTimes() {
		// Nothing listens on the ckt.base port here, because this test starts no feed and tearDown
		// stopped any earlier one.
		assertEquals(Arrays.asList("0@CK Transit@"), m_Utils.GetRouteInfo());
		assertTrue(m_Utils.GetStopInfo("001", "adaStop.jsp?a=ck-transit&r=1_northwest").isEmpty());
		assertArrayEquals(new int[] { -1, -1, -1 }, m_Utils.GetBusInfo(new String[] { "001" }, "nw2001").get(0));
	}

	@Test
	public void converTimeShowsHoursMinutesOrArriving() {
		// 75 minutes is 1 hour and 15 minutes, and a whole hour still shows "0m". Anything under
		// an hour uses "min".
		assertEquals("1h 15m", m_Utils.ConvertTime(75));
		assertEquals("1h 0m", m_Utils.ConvertTime(60));
		assertEquals("5 min", m_Utils.ConvertTime(5));
		assertEquals("Arriving", m_Utils.ConvertTime(0));
	}

	@Test
	public void calBusTimeGivesTwelveHourClockTime() {
		// -1 is the empty-slot value that GetBusInfo returns, and it gives an empty string.
		assertEquals("", m_Utils.calBusTime(-1));
		// Minutes from now to 1:50 pm, or to 11:59 pm once that has passed: carries and pm both apply
		String szResult;
		String szExpected;
		LocalTime now;
		// The loop repeats if the clock minute changed during the call. Expected and actual then
		// come from the same minute, and the test cannot fail at a minute boundary.
		do {
			now = LocalTime.now();
			int iNow = now.getHour() * 60 + now.getMinute();
			// At 10:20 iNow is 620, so calBusTime(210) must give 1:50 pm. After 13:50 the target
			// moves to 23:59, which stays ahead until midnight.
			int iTarget = iNow <= 13 * 60 + 50 ? 13 * 60 + 50 : 23 * 60 + 59;
			szExpected = iTarget == 13 * 60 + 50 ? "1:50 pm" : "11:59 pm";
			szResult = m_Utils.calBusTime(iTarget - iNow);
		} while (LocalTime.now().getMinute() != now.getMinute());
		assertEquals(szExpected, szResult);
	}

	@Test
	public void inputFilterRejectsTrailingApostrophe() {
		// Returning "" replaces the inserted text with nothing, so the input is dropped. The range
		// 0 to 4 covers all of "Bob'".
		assertEquals("", Utils.getInputFilter().filter("Bob'", 0, 4, new SpannedString(""), 0, 0));
		assertEquals(m_Activity.getString(R.string.util_input_error), ShadowToast.getTextOfLatestToast());
		// Only the last character of the inserted text is checked
		assertNull(Utils.getInputFilter().filter("O'Neil", 0, 6, new SpannedString(""), 0, 0));
	}

	@Test
	public void progressDialogStopsOnlyOnItsOwnMessage() throws Exception {
		m_Utils.StartProgress("Arrivals", "Loading");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A second start while one shows is ignored
		m_Utils.StartProgress("", "Other");
		assertSame(dialog, ShadowDialog.getLatestDialog());

		// "Step" does not match the start message "Loading", so stopping with it must leave the
		// dialog showing.
		m_Utils.StepProgress("Step");
		m_Utils.StopProgress("Step");
		// Without this wait, the check could pass before a dismissal posted to the main thread had
		// run.
		awaitMain(300);
		assertTrue(dialog.isShowing());

		m_Utils.StopProgress("Loading");
		awaitMain(300);
		assertFalse(dialog.isShowing());

		// A second wait while the first sleeps: each spinner is dismissed, the first one too
		m_Utils.WaitProgress(1);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		m_Utils.WaitProgress(0);
		ProgressDialog wait2 = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Long enough for both waits to end and for their dismissals to run on the main looper.
		awaitMain(2000);
		assertFalse(wait.isShowing());
		assertFalse(wait2.isShowing());
	}

	// Gives background threads time, then runs what they posted to the main thread
	static void awaitMain(long lMillis) throws InterruptedException {
		// Rounds up to whole 50 ms steps, so 300 gives six sleeps and six idles. idle runs only
		// tasks already posted, which is why it repeats.
		for (long l = 0; l < lMillis; l += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
