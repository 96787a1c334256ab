/*
 * Wraps the app's private SQLite database of bus routes, stops, route-stop links and favorites,
 * opening it once in the constructor and keeping the handle in mDb for every other method. When
 * tbl_favorites cannot be queried, or the stored schema version differs from DATABASE_VERSION, the
 * constructor runs DbInitHelper and reopens the database. Favorites are carried across a rebuild
 * through an '@@'-separated backup file: saveFavorites must run before the rebuild and
 * recoverFavorites after it. The remaining methods are single parameterized queries or inserts,
 * and most of them close their cursor before returning. GetNearBy, SearchByStopNum,
 * SearchByInputText, GetFavorites and SearchByRefStopName instead hand an open cursor to the
 * caller.
 */
package syrilia.ckbustransit.ca;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class DBAdapter {
	
	static final String DATABASE_NAME = "ckbus.db";
	/**
	 * The constructor compares this with mDb.getVersion(); any mismatch, higher or lower, triggers
	 * the save, rebuild and restore sequence.
	 */
	static final int DATABASE_VERSION = 0;
	
	private final Context mCtx;
	/**
	 * Replaced each time the database is reopened after DbInitHelper runs, so no caller should
	 * keep an older handle.
	 */
	private SQLiteDatabase mDb;
	
	/**
	 * Opens or creates the database, then decides whether it needs rebuilding; the work runs
	 * synchronously on the calling thread.
	 */
	public DBAdapter(Context ctx) {
		this.mCtx = ctx;
		this.mDb = mCtx.openOrCreateDatabase(DATABASE_NAME, 
				Context.MODE_PRIVATE, null);
		
		// isDBEmpty is true only when querying tbl_favorites throws, so an existing but empty
		// table counts as not empty.
		if(this.isDBEmpty()) {
			new DbInitHelper(mCtx);
			this.mDb = mCtx.openOrCreateDatabase(DATABASE_NAME, 
					Context.MODE_PRIVATE, null);
		} else {
			int iCurDBVersion = this.mDb.getVersion();
			if(iCurDBVersion != DATABASE_VERSION) {
				// table_info returns one row per column, so the row count is the number of columns
				// in tbl_favorites.
				Cursor c = this.mDb.rawQuery("pragma table_info('tbl_favorites')", null);
				boolean bNew = false;
				// Exactly four columns selects the layout whose backup and restore include count;
				// any other count uses stop_num and alias_name only.
				if(c.getCount() == 4) bNew = true;
				c.close();
				// The backup must be written before DbInitHelper runs, and it is read back only
				// after mDb has been reopened.
				this.saveFavorites(bNew);
				
				new DbInitHelper(mCtx);
				this.mDb = mCtx.openOrCreateDatabase(DATABASE_NAME, 
						Context.MODE_PRIVATE, null);
				
				this.recoverFavorites(bNew);
			}
		}
	}
	
	/**
	 * Forces the same backup, rebuild and restore sequence as the constructor; the backup is
	 * skipped only when tbl_favorites cannot be queried, and recoverFavorites then does nothing
	 * unless an older backup file exists.
	 */
	public void InitTables(boolean bNew) {
		if(!this.isDBEmpty()) this.saveFavorites(bNew);
		new DbInitHelper(this.mCtx);
		this.mDb = mCtx.openOrCreateDatabase(DATABASE_NAME, 
				Context.MODE_PRIVATE, null);
		
		this.recoverFavorites(bNew);
	}
	
	// DB tbl_favorites 백업
	public void saveFavorites(boolean bNew) {
        // The backup location is a fixed external path shared with recoverFavorites and
        // CheckDataBase.
        String dirPath = "/sdcard/DCIM";
        File file = new File(dirPath);
        
        if( !file.exists() ) {
            // 원하는 경로에 폴더를 만들어 보아요. 
            file.mkdirs();
        }
        File savefile = new File(dirPath + "/tbl_favorites.csv");
        FileOutputStream fos = null;
        // If the file cannot be opened, nothing is written and no backup file is produced, so the
        // later recoverFavorites restores nothing.
        try {
			fos = new FileOutputStream(savefile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
        
        String szQuery;
        // bNew must match the flag later given to recoverFavorites, because the restore expects
        // the same number of fields per line.
        if(bNew)
        	szQuery = "SELECT stop_num, alias_name, count FROM tbl_favorites";
        else
        	szQuery = "SELECT stop_num, alias_name FROM tbl_favorites";
		Cursor c = this.mDb.rawQuery(szQuery, null);
		if(c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				String szData;
				
				if(bNew)
					szData = String.format("%s@@%s@@%d\n", c.getString(0), c.getString(1), c.getInt(2));
				else
					szData = String.format("%s@@%s\n", c.getString(0), c.getString(1));
				
				try {
					fos.write(szData.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				c.moveToNext();
			}
		}
        c.close();
        
        try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// DB tbl_favorites 복구
	public void recoverFavorites(boolean bNew) {
		// Reads the backup written by saveFavorites and inserts one tbl_favorites row per usable
		// line. Any exception ends the loop silently and keeps the rows already inserted.
		String filePath = "/sdcard/DCIM/tbl_favorites.csv";
        
		File savefile = new File(filePath);
		if(savefile.exists()) { 
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(savefile); 
				
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
				
				String szData;
				while((szData = bufferReader.readLine()) != null) {
					// -1 keeps an empty alias or count; a line short of fields is skipped.
					String[] szarData = szData.split("@@", -1);
					if(szarData.length < (bNew ? 3 : 2))
						continue;

					ContentValues cv = new ContentValues();
					cv.put("stop_num", szarData[0]);
					cv.put("alias_name", szarData[1]);
					// In the new layout, count is taken from the file as text; a line from the old
					// layout starts at 0.
					if(bNew)
						cv.put("count", szarData[2]);
					else
						cv.put("count", 0);
					
					this.mDb.insert("tbl_favorites", "null", cv);
				}
				
			} catch (Exception e) { 
				
			} finally {
				try {
					if(fis != null) fis.close();
				} catch (IOException e) {
				}
			}
		}
		// The backup is deleted whether or not it existed or was fully restored, so a second
		// restore call finds nothing.
		savefile.delete();
	}
	
	// 초기화 및 업데이트시 DB 테이블이 비어있는지 확인
	public boolean isDBEmpty() {
		// Starts as true and becomes false as soon as rawQuery returns a cursor, whatever the
		// number of rows.
		boolean bReturn = true;
		
		String szQuery = "SELECT * FROM tbl_favorites";
		
		try {
			Cursor c = this.mDb.rawQuery(szQuery, null);
			if(c != null) {
				bReturn = false;
				c.close();
			}
		} catch(Exception e) {
			
		}
		
		return bReturn;
	}
	
	// 노선번호 삽입
	public long InsertRouteNum(String szRouteNum, String szRouteName) {
		// Returns -1 when route_num already exists, otherwise the row id from insert, which can
		// itself be -1 on failure.
		long lRValue = -1;

		String szQuery = "SELECT * FROM tbl_routes WHERE route_num=?";

		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szRouteNum) });
		if(c.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("route_num", szRouteNum);
			cv.put("route_name", szRouteName);
			
			lRValue = this.mDb.insert("tbl_routes", "null", cv);
		}
		c.close();
		
		return lRValue;
	}
	
	// 정류장 삽입
	public long InsertStopItem(String szStopNum, String szStopName, double dbLat, double dbLng, String szStopURL) {
		ContentValues cv = new ContentValues();
		cv.put("stop_num", szStopNum);
		cv.put("stop_name", szStopName);
		cv.put("gps_lat", dbLat);
		cv.put("gps_lng", dbLng);
		cv.put("stop_url", szStopURL);

		return this.mDb.insert("tbl_stops", "null", cv);
	}
	
	public long UpdateStopItem(String szStopNum, String szStopURL) {
		// Always returns -1, whether or not the row was updated.
		long lRValue = -1;
		
		String szQuery = "SELECT stop_url FROM tbl_stops WHERE stop_num=?";
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		if(c.getCount() > 0) {
			c.moveToFirst();
			
			boolean bChecker = false;
			
			// stop_url holds several URLs joined by '@'. With "a@b" stored and szStopURL "c", the
			// new value is "a@b@c", while passing "b" leaves it unchanged.
			String[] szURLData = c.getString(0).split("@");
			for(int i=0;i<szURLData.length;i++) {
				if(szStopURL.equals(szURLData[i])) {
					bChecker = true;
					break;
				}
			}
			
			if(!bChecker) {
				String szCurStopURL = String.format("%s@%s", c.getString(0), szStopURL);
				szQuery = "UPDATE tbl_stops SET stop_url=? WHERE stop_num=?";
				this.mDb.execSQL(szQuery, new Object[] { String.valueOf(szCurStopURL), String.valueOf(szStopNum) });
			}
		}
		c.close();
		
		return lRValue;
	}
	
	// 노선내 정류장 테이블, 노선번호/정류장번호 입력시만
	public long InsertRSItem(String szRouteNum, String szStopNum) {
		// Unlike InsertRouteNum, an existing route-stop pair returns 0 rather than -1.
		long lRValue = 0;
		
		String szQuery = "SELECT * FROM tbl_routes_stops WHERE route_num=? AND stop_num=?";
		
		Cursor c = this.mDb.rawQuery(szQuery,
				new String[] { String.valueOf(szRouteNum), String.valueOf(szStopNum) });
		if(c.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("route_num", szRouteNum);
			cv.put("stop_num", szStopNum);
			
			lRValue = this.mDb.insert("tbl_routes_stops", "null", cv);
		}
		c.close();
		
		return lRValue;
	}
	
	public ArrayList<String> GetRoutes() {
		ArrayList<String> arlsRoutes = new ArrayList<String>();
		// "000" is the placeholder meaning all routes, which GetNearBy and SearchByInputText check
		// for.
		arlsRoutes.add("000");
		
		String szQuery = "SELECT route_num FROM tbl_routes";
		Cursor c = this.mDb.rawQuery(szQuery, null);
		if(c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				arlsRoutes.add(c.getString(0));
				c.moveToNext();
			}
		} else {
			c.close();
			return arlsRoutes;
		}
		c.close();
		
		return arlsRoutes;
	}
	
	public ArrayList<String> GetRouteNames() {
		ArrayList<String> arlsRoutes = new ArrayList<String>();
		// The empty name keeps this list the same length as GetRoutes, with the placeholder at
		// index 0.
		arlsRoutes.add("");
		
		String szQuery = "SELECT route_name FROM tbl_routes";
		Cursor c = this.mDb.rawQuery(szQuery, null);
		if(c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				arlsRoutes.add(c.getString(0));
				c.moveToNext();
			}
		} else {
			c.close();
			return arlsRoutes;
		}
		c.close();
		
		return arlsRoutes;
	}
	
	public ArrayList<String> GetRoutesAtStop(String szStopNum) {
		ArrayList<String> arlsRoutes = new ArrayList<String>();
		
		String szQuery = "SELECT route_num FROM tbl_routes_stops WHERE stop_num=?";
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		if(c.getCount() > 0) {
			c.moveToFirst();
			
			while(!c.isAfterLast()) {
				String szCurNum = c.getString(0);
				// Each route number is parsed as an int after the replace, so a value that still
				// has non-digits throws NumberFormatException.
				szCurNum = szCurNum.replaceAll("^*[a-z]*$", "");
				int iCurNum = Integer.parseInt(szCurNum);
				
				boolean bAddChecker = false;
				// Insertion sort: the route goes before the first entry with a larger number. With
				// 5, 12 and 3 read in that order, the result is 3, 5, 12, and equal numbers keep
				// their read order.
				for(int i=0;!bAddChecker && i < arlsRoutes.size();i++) {
					String szTmpNum = arlsRoutes.get(i);
					szTmpNum = szTmpNum.replaceAll("^*[a-z]*$", "");
					int iTmpNum = Integer.parseInt(szTmpNum);
					if(iTmpNum > iCurNum) {
						arlsRoutes.add(i, c.getString(0));
						bAddChecker = true;
					}
				}
				
				if(!bAddChecker)
					arlsRoutes.add(c.getString(0));
				
				c.moveToNext();
			}
		}
		c.close();
		
		return arlsRoutes;
	}
	
	public String GetRouteName(String szRouteNum) {
		// Returns "" when the route is unknown.
		String szRouteName = "";
		
		String szQuery = "SELECT route_name FROM tbl_routes WHERE route_num=?";
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szRouteNum) });
		if(c.getCount() > 0) {
			c.moveToFirst();
			szRouteName = c.getString(0);
		}
		c.close();
		
		return szRouteName;
	}
	
	public String GetStopURL(String szStopNum) {
		String szStopURL = "";
		
		String szQuery = "SELECT stop_url FROM tbl_stops WHERE stop_num=?";
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		if(c.getCount() > 0) {
			c.moveToFirst();
			szStopURL = c.getString(0);
		}
		c.close();
		
		return szStopURL;
	}
	
	// 리스트출력
	public Cursor GetNearBy(String szRouteNum, double dbSearchRadius,
			double dbCurLat, double dbCurLng) {
		Cursor c = null;
		
		// Returns null when the placeholder route is combined with radius exactly 1, so callers
		// must check for null.
		if(!szRouteNum.equals("000") || dbSearchRadius != 1) {
			// The box is square in degrees, not a circle: lat 42.40 with radius 0.01 gives 42.39
			// to 42.41.
			double dbMinLat = dbCurLat - dbSearchRadius;
			double dbMaxLat = dbCurLat + dbSearchRadius;
			
			double dbMinLng = dbCurLng - dbSearchRadius;
			double dbMaxLng = dbCurLng + dbSearchRadius;
			
			String szQuery;
			String[] args = null;
			// Locale.US keeps '.' as the decimal separator in the formatted bounds, since a comma
			// would break the SQL.
			if(szRouteNum.equals("000"))
				szQuery = String.format(Locale.US, "SELECT DISTINCT stop_num, gps_lat, gps_lng, stop_name FROM tbl_stops WHERE " +
    					"(gps_lat BETWEEN %f AND %f) AND " +
	        			"(gps_lng BETWEEN %f AND %f) ORDER BY gps_lat, gps_lng", 
	        			dbMinLat, dbMaxLat, dbMinLng, dbMaxLng);
			else {
				szQuery = String.format(Locale.US, "SELECT DISTINCT ts.stop_num, ts.gps_lat, ts.gps_lng, ts.stop_name " +
						"FROM tbl_stops ts, tbl_routes_stops trs WHERE " +
						"(trs.route_num=? AND ts.stop_num=trs.stop_num) AND " +
						"(ts.gps_lat BETWEEN %f AND %f) AND " +
	        			"(ts.gps_lng BETWEEN %f AND %f) ORDER BY ts.gps_lat, ts.gps_lng", 
	        			dbMinLat, dbMaxLat, dbMinLng, dbMaxLng);
				// Only the route is bound; the coordinate bounds are placed directly into the SQL
				// text.
				args = new String[] { szRouteNum };
			}
			
			c = this.mDb.rawQuery(szQuery, args);
		}
		
		return c;
	}
	
	// 정류장 번호 일 경우
	public Cursor SearchByStopNum(String szStopNum) {
		// Returns one row per route that serves the stop, each repeating the stop name; a stop
		// with no routes gives no rows.
		String szQuery = "SELECT ts.stop_name, trs.route_num FROM " +
				"tbl_stops ts, tbl_routes_stops trs WHERE " +
        		"ts.stop_num=? AND " +
        		"ts.stop_num=trs.stop_num";
		
		return this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
	}
	
	// 검색 텍스트로 Query 변경후 return
	public Cursor SearchByInputText(String szRouteNum, String szQueryText) throws SQLException {
		String trimmed = szQueryText.trim();
		
		StringBuilder szQuery = new StringBuilder();
		szQuery.append("SELECT DISTINCT ts.stop_num, ts.stop_name FROM " +
				"tbl_stops ts, tbl_routes_stops trs WHERE " +
				"ts.stop_num=trs.stop_num");
		
		ArrayList<String> args = new ArrayList<String>();
		// "000" leaves the route filter out, so stops on all routes match.
		if(!szRouteNum.equals("000")) {
			szQuery.append(" AND trs.route_num=?");
			args.add(szRouteNum);
		}
		
		if(!trimmed.isEmpty()) {
			szQuery.append(" AND (ts.stop_name LIKE ? OR ts.stop_num LIKE ?)");
			// An input of "main" becomes "%main%", matching the text anywhere in either the name
			// or the number.
			String szLike = "%" + trimmed + "%";
			args.add(szLike);
			args.add(szLike);
		}
		
		// For stops with the same name, the shorter number sorts first, so "9" comes before "10".
		szQuery.append(" ORDER BY ts.stop_name ASC, LENGTH(ts.stop_num) ASC, ts.stop_num ASC");

		return this.mDb.rawQuery(szQuery.toString(),
				args.isEmpty() ? null : args.toArray(new String[args.size()]));
    }
	
	// STOP_NUM으로 GPS_LAT_LNG 좌표 리턴
	public double[] GetLatLng(String szStopNum) {
		// An unknown stop yields {0.0, 0.0}.
		double[] dbLatLng = new double[2];
		
		String szQuery = "SELECT gps_lat, gps_lng FROM " +
        		"tbl_stops WHERE stop_num=?";
		
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		if(c.getCount() > 0) {
			c.moveToFirst();
			dbLatLng[0] = c.getDouble(0);
			dbLatLng[1] = c.getDouble(1);
		}
		c.close();
		
		return dbLatLng;
	}
	
	public Cursor GetFavorites() {
		String szSQL = "SELECT * FROM tbl_favorites ORDER BY count DESC";

		Cursor c = this.mDb.rawQuery(szSQL, null);
		// Null rather than an empty cursor is returned when there are no favorites, and the
		// most-used favorites come first.
		if(c.getCount() == 0) {
			c.close();
			c = null;
		}

		return c;
	}

	public Cursor SearchByRefStopName(String szStopNum) {
		String szSQL = "SELECT stop_name FROM tbl_stops WHERE stop_num=?";
		
		return this.mDb.rawQuery(szSQL, new String[] { String.valueOf(szStopNum) });
	}
	
	// 즐겨찾기 정류장 체크
	public boolean IsFavorite(String szStopNum) {
		boolean bValue = false;
		
		String szQuery = "SELECT * FROM tbl_favorites WHERE stop_num=?";
		
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		if(c.getCount() > 0) {
			bValue = true;
		}
		c.close();
		
		return bValue;
	}
	
	// 즐겨찾기 별칭 체크
	public boolean IsSameAliasName(String szAliasName) {
		boolean bResult = false;
		
		// Matches the exact alias only; the query ignores stop_num.
		Cursor c = this.mDb.rawQuery("SELECT _id FROM tbl_favorites WHERE alias_name=?",
				new String[] { String.valueOf(szAliasName) });
		if(c.getCount() > 0) {
			bResult = true;
		}
		c.close();

		return bResult;
	}
	
	// 즐겨찾기 별칭 TEXT
	public String getAliasName(String szStopNum) {
		// Returns "" when the stop is not a favorite.
		String szValue = "";
		
		String szQuery = "SELECT alias_name FROM tbl_favorites WHERE stop_num=?";
		
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		if(c.getCount() > 0) {
			c.moveToFirst();
			szValue = c.getString(0);
		}
		
		c.close();
		
		return szValue;
	}
	
	// 즐겨찾기 추가
	public void InsertFavorite(String szStopNum, String szAliasName) {
		ContentValues cv = new ContentValues();
		cv.put("stop_num", szStopNum);
		cv.put("alias_name", szAliasName);
		// New favorites start at 0 uses, and the stop number is not checked for an existing entry.
		cv.put("count", 0);

		this.mDb.insert("tbl_favorites", "null", cv);
	}
	
	// 즐겨찾기 삭제
	public void RemoveFavorite(String szStopNum) {
		String szQuery = "DELETE FROM tbl_favorites WHERE stop_num=?";
		
		this.mDb.execSQL(szQuery, new Object[] { String.valueOf(szStopNum) });
	}
	
	// 즐겨찾기 수정
	public void updateFavorite(String szStopNum, String szAliasName) {
		String szQuery = "UPDATE tbl_favorites SET alias_name=? WHERE stop_num=?";

		this.mDb.execSQL(szQuery, new Object[] { String.valueOf(szAliasName), String.valueOf(szStopNum) });
	}
	
	// 정류장 사용시 사용 카운트 업데이트
	public void countUpdateFavorite(String szStopNum) {
		String szQuery = "SELECT count FROM tbl_favorites WHERE stop_num=?";
		
		Cursor c = this.mDb.rawQuery(szQuery, new String[] { String.valueOf(szStopNum) });
		// An unknown stop is ignored. Otherwise a stored count of 4 becomes 5 through a read
		// followed by a separate write.
		if(c.getCount() > 0) {
			c.moveToFirst();
			int iCount = c.getInt(0);
			iCount++;

			szQuery = String.format(Locale.US, "UPDATE tbl_favorites SET count=%d WHERE stop_num=?", iCount);
			this.mDb.execSQL(szQuery, new Object[] { String.valueOf(szStopNum) });
		}
		
		c.close();
	}
	
	// DB 원본상태 체크, 변경후 테스트용 소스
	public void CheckDataBase() {
		// Dumps tbl_routes, tbl_stops and tbl_routes_stops to tab-separated files in the same
		// folder as the backup. It reads columns by position, so the output depends on each
		// table's column order.
		String dirPath = "/sdcard/DCIM";
		File file = new File(dirPath);
		
		if( !file.exists() ) { 
		    file.mkdirs(); 
		}
		
		String szQuery = "SELECT * FROM tbl_routes"; 
		Cursor c = this.mDb.rawQuery(szQuery, null);
		if(c.getCount() > 0) {
			c.moveToFirst();
			
			File savefile = new File(dirPath+"/tbl_routes.csv"); 
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(savefile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				c.close();
				return;
			}
			
			// The do-while is used because moveToFirst has already placed the cursor on the first
			// row.
			do {
				String szRouteNum = c.getString(0);
				String szRouteName = c.getString(1);
				
				String testStr = String.format("%s\t%s\n", szRouteNum, szRouteName);
				
				try {
					fos.write(testStr.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
			
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		c.close();
		szQuery = "SELECT * FROM tbl_stops"; 
		c = this.mDb.rawQuery(szQuery, null);
		if(c.getCount() > 0) {
			c.moveToFirst();
			
			File savefile = new File(dirPath+"/tbl_stops.csv"); 
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(savefile);
			} catch (FileNotFoundException e1) {
				// A failure here returns early, so tbl_routes_stops is not written.
				e1.printStackTrace();
				c.close();
				return;
			}
			
			do {
				String stop_num = c.getString(0);
				String stop_name = c.getString(1);
				Double gps_lat = c.getDouble(2);
				Double gps_lng = c.getDouble(3);
				String stop_url = c.getString(4);
				
				String testStr = String.format("%s\t%s\t%f\t%f\t%s\n", stop_num, stop_name, gps_lat, gps_lng, stop_url);
				
				try {
					fos.write(testStr.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
			
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		c.close();
		szQuery = "SELECT * FROM tbl_routes_stops";
		c = this.mDb.rawQuery(szQuery, null);
		if(c.getCount() > 0) {
			c.moveToFirst();
			
			File savefile = new File(dirPath+"/tbl_routes_stops.csv"); 
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(savefile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				c.close();
				return;
			}
			
			do {
				int iId = c.getInt(0);
				String route_num = c.getString(1);
				String stop_num = c.getString(2);
				
				String testStr = String.format("%d\t%s\t%s\n", iId, route_num, stop_num);
				
				try {
					fos.write(testStr.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
			
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		c.close();
	}
}
