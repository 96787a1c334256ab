/*
 * Robolectric tests of DBAdapter's build and rebuild path and of its queries, opening the same
 * database file directly to plant old tables or a different version. Each test starts with no
 * database, so the first DBAdapter builds from the data file. A later DBAdapter rebuilds only when
 * the stored version differs from DATABASE_VERSION, and then keeps the favorites across the
 * rebuild.
 */
package syrilia.ckbustransit.ca;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private final Context m_Ctx = RuntimeEnvironment.getApplication();

	private SQLiteDatabase rawDb() {
		// The name must match the adapter's database file for these raw edits to reach it.
		return m_Ctx.openOrCreateDatabase("ckbus.db", Context.MODE_PRIVATE, null);
	}

	@Test
	public void firstLaunchBuildsTablesFromDataFile() {
		DBAdapter db = new DBAdapter(m_Ctx);

		assertEquals(Arrays.asList("000", "001", "002", "003", "004"), db.GetRoutes());
		assertEquals(Arrays.asList("", "Northwest", "Northeast", "Southeast", "Southwest"), db.GetRouteNames());
		// A stop on two routes: one feed id per route, in route order
		assertEquals(Arrays.asList("001", "004"), db.GetRoutesAtStop("2002"));
		// One feed id per route, joined with @ in route order.
		assertEquals("nw2002@sw2002", db.GetStopURL("2002"));
		assertEquals("nw2001@ne2001@se2001@sw2001", db.GetStopURL("2001"));
		assertArrayEquals(new double[] { 42.4048, -82.1854 }, db.GetLatLng("2001"), 1e-9);
		assertEquals(DBAdapter.DATABASE_VERSION, rawDb().getVersion());

		// The next DBAdapter finds the expected version and rebuilds nothing
		db.InsertFavorite("2001", "Home");
		assertTrue(new DBAdapter(m_Ctx).IsFavorite("2001"));
	}

	@Test
	public void otherVersionRebuildsTablesAndKeepsFavorites() {
		DBAdapter db = new DBAdapter(m_Ctx);
		db.InsertFavorite("2001", "Home");
		db.InsertFavorite("2009", "Park");
		db.countUpdateFavorite("2009");
		SQLiteDatabase raw = rawDb();
		// Emptying the links proves the rebuild refills them, since GetRoutesAtStop below reads
		// them.
		raw.execSQL("DELETE FROM tbl_routes_stops");
		// Any version other than DATABASE_VERSION triggers the rebuild; here it is three above.
		raw.setVersion(DBAdapter.DATABASE_VERSION + 3);
		raw.close();

		DBAdapter rebuilt = new DBAdapter(m_Ctx);
		assertEquals(Arrays.asList("003", "004"), rebuilt.GetRoutesAtStop("2009"));
		assertEquals(DBAdapter.DATABASE_VERSION, rawDb().getVersion());
		// Listed by use count, so Park, used once, comes before Home.
		assertFavorites(rebuilt, "2009@Park@1", "2001@Home@0");

		// InitTables takes the same save, rebuild and restore path, without doubling any row
		rebuilt.InitTables(true);
		assertEquals(5, rebuilt.GetRoutes().size());
		assertEquals("nw2002@sw2002", rebuilt.GetStopURL("2002"));
		assertFavorites(rebuilt, "2009@Park@1", "2001@Home@0");

		// A backup file that cannot be opened rebuilds without crashing, with no favorites to restore
		assertTrue(new File("/sdcard/DCIM/tbl_favorites.csv").mkdirs());
		raw = rawDb();
		raw.setVersion(DBAdapter.DATABASE_VERSION + 1);
		raw.close();
		assertEquals(5, new DBAdapter(m_Ctx).GetRoutes().size());
		assertEquals(DBAdapter.DATABASE_VERSION, rawDb().getVersion());
	}

	@Test
	public void favoritesWithoutCountColumnComeBackWithCountZero() {
		SQLiteDatabase raw = rawDb();
		// A favorites table without the count column, stamped version 1, so the first DBAdapter
		// must rebuild and carry both rows over.
		raw.execSQL("CREATE TABLE tbl_favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, stop_num TEXT, alias_name TEXT)");
		raw.execSQL("INSERT INTO tbl_favorites (stop_num, alias_name) VALUES ('2001', '')");
		raw.execSQL("INSERT INTO tbl_favorites (stop_num, alias_name) VALUES ('2004', 'Hospital')");
		raw.setVersion(1);
		raw.close();

		// An empty alias comes back too, and does not cost the favorites after it
		DBAdapter db = new DBAdapter(m_Ctx);
		assertFavorites(db, "2001@@0", "2004@Hospital@0");
		assertEquals(Arrays.asList("001", "002"), db.GetRoutesAtStop("2004"));
	}

	private static void assertFavorites(DBAdapter db, String... szarExpected) {
		Cursor c = db.GetFavorites();
		String[] szarFound = new String[c.getCount()];
		// Columns 1 to 3 are stop number, alias and count, joined as stop@alias@count.
		for (int i = 0; c.moveToNext(); i++)
			szarFound[i] = c.getString(1) + "@" + c.getString(2) + "@" + c.getInt(3);
		c.close();
		assertArrayEquals(szarExpected, szarFound);
	}

	@Test
	public void publicQueriesOnBuiltDatabase() throws Exception {
		DBAdapter db = new DBAdapter(m_Ctx);
		// With no favorites, GetFavorites gives null rather than an empty cursor.
		assertNull(db.GetFavorites());
		db.InsertFavorite("2009", "Park");

		Cursor c = db.SearchByStopNum("2009");
		// 2009 lies on two routes, and the search returns two rows for it; column 0 holds the stop
		// name.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Tecumseh Park", c.getString(0));
		assertEquals("Park", db.getAliasName("2009"));
		// A stop that is not a favorite gives an empty alias, not null.
		assertEquals("", db.getAliasName("2001"));
		assertTrue(db.IsFavorite("2009"));
		assertFalse(db.IsFavorite("2001"));
		assertTrue(db.IsSameAliasName("Park"));
		assertFalse(db.IsSameAliasName("park"));

		// All routes over a radius of 1 is refused; one route keeps to its own stops
		assertNull(db.GetNearBy("000", 1, 42.403, -82.1828));
		Cursor near = db.GetNearBy("003", 0.005, 42.403, -82.1828);
		assertEquals(2, near.getCount());

		// SQL built with numbers stays valid whatever the device's language
		Locale def = Locale.getDefault();
		try {
			// French formats 0.005 with a decimal comma, which would break SQL built from the
			// default locale.
			Locale.setDefault(Locale.CANADA_FRENCH);
			assertEquals(2, db.GetNearBy("003", 0.005, 42.403, -82.1828).getCount());
			// Arabic can format digits in another script, and countUpdateFavorite must still
			// update the row.
			Locale.setDefault(Locale.forLanguageTag("ar"));
			db.countUpdateFavorite("2009");
		} finally {
			Locale.setDefault(def);
		}
		assertFavorites(db, "2009@Park@1");

		db.CheckDataBase();
		// CheckDataBase writes the tables as tab-separated files under /sdcard/DCIM; the links
		// file holds 20 lines.
		assertEquals(20, Files.readAllLines(new File("/sdcard/DCIM/tbl_routes_stops.csv").toPath()).size());
		assertTrue(Files.readAllLines(new File("/sdcard/DCIM/tbl_routes.csv").toPath()).contains("001\tNorthwest"));
	}
}
