/*
 * Wipes and rebuilds the app's database from a bundled asset, doing all its work in the
 * constructor. It first drops and re-creates the tables with raw SQL, stamps the version and
 * closes that handle. It then reads the asset line by line through a DBAdapter to fill routes,
 * stops and route-stop links.
 */
package syrilia.ckbustransit.ca;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Re-creates the four tables DBAdapter reads, at DATABASE_VERSION, and fills routes and stops from
 * assets/ckstops.txt: one tab-separated line per route-stop, in route order, holding route number,
 * route name, stop number, stop name, latitude, longitude and the feed's stop id for that route.
 */
public class DbInitHelper {

	private static final String DATA_FILE = "ckstops.txt";

	public DbInitHelper(Context ctx) {
		SQLiteDatabase db = ctx.openOrCreateDatabase(DBAdapter.DATABASE_NAME, 
				Context.MODE_PRIVATE, null);
		
		db.execSQL("DROP TABLE IF EXISTS tbl_favorites");
		db.execSQL("DROP TABLE IF EXISTS tbl_routes");
		db.execSQL("DROP TABLE IF EXISTS tbl_stops");
		db.execSQL("DROP TABLE IF EXISTS tbl_routes_stops");
		
		db.execSQL("CREATE TABLE tbl_favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"stop_num TEXT, alias_name TEXT, count INTEGER)");
		db.execSQL("CREATE TABLE tbl_routes (route_num TEXT, route_name TEXT)");
		db.execSQL("CREATE TABLE tbl_stops (stop_num TEXT, stop_name TEXT, " +
				"gps_lat REAL, gps_lng REAL, stop_url TEXT)");
		db.execSQL("CREATE TABLE tbl_routes_stops (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"route_num TEXT, stop_num TEXT)");
		db.setVersion(DBAdapter.DATABASE_VERSION);
		db.close();
		
		// The tables now stand at DATABASE_VERSION, so this DBAdapter neither builds nor rebuilds.
		DBAdapter dbAdapter = new DBAdapter(ctx);
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(ctx.getAssets().open(DATA_FILE), "UTF-8"));
			
			String szLine;
			while((szLine = br.readLine()) != null) {
				// Indexes 0 to 6 are read, so every line must hold at least seven tab-separated
				// fields.
				String[] szarItem = szLine.split("\t");
				
				// For stop 2002 on routes 001 and 004, its first line inserts the stop with nw2002
				// and its later line calls UpdateStopItem with sw2002, giving stop_url
				// nw2002@sw2002.
				dbAdapter.InsertRouteNum(szarItem[0], szarItem[1]);
				// A stop met again on a later route gets that route's feed id appended to stop_url.
				if(dbAdapter.GetStopURL(szarItem[2]).isEmpty())
					dbAdapter.InsertStopItem(szarItem[2], szarItem[3], Double.parseDouble(szarItem[4]),
							Double.parseDouble(szarItem[5]), szarItem[6]);
				else
					dbAdapter.UpdateStopItem(szarItem[2], szarItem[6]);
				// Every line adds one route-stop link, including lines whose stop was already
				// stored.
				dbAdapter.InsertRSItem(szarItem[0], szarItem[2]);
			}
			br.close();
		} catch (IOException e) {
			// A failed read is only printed, so the tables keep whatever rows were inserted before
			// it.
			e.printStackTrace();
		}
	}
}
