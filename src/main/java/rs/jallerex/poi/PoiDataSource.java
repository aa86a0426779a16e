/*
 * Wraps the poi SQLite table with add, delete, duplicate-check, list and coordinate-rewrite
 * operations. open() must run before any of them, because each one uses the handle it stores;
 * close() releases the helper. Every stored column is NOT NULL, so optional text fields that are
 * null in PoiData are written as empty strings by addPoi, and cursorToPoi turns them back into
 * null for t, m, e and w. Lookups match a row on x, y and s1 together.
 */
package rs.jallerex.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nutiteq.components.MapPos;

import java.util.ArrayList;

import rs.jallerex.JalleRex;

public class PoiDataSource {
	
	private SQLiteDatabase database;
	private PoiSQL dbHelper;
	/**
	 * The order matters because cursorToPoi reads columns by index 0 to 8 in exactly this
	 * sequence.
	 */
	private String[] allColumns = { PoiSQL.COLUMN_ID, PoiSQL.COLUMN_X, PoiSQL.COLUMN_Y, PoiSQL.COLUMN_S1, PoiSQL.COLUMN_S2, PoiSQL.COLUMN_T, PoiSQL.COLUMN_M, PoiSQL.COLUMN_E, PoiSQL.COLUMN_W };
	private String[] columnId = { PoiSQL.COLUMN_ID };
	
	public PoiDataSource(Context context) {
		dbHelper = new PoiSQL(context);
	}

	/**
	 * The database field stays null until this runs, so every query method depends on it.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * The passed object is changed: its null optional fields become "" before the insert. x and y
     * get no default, so a null there breaks the NOT NULL constraint. The method then returns
     * false, because insert reports errors as -1.
     */
    public boolean addPoi(PoiData poi){
    	
    	if(poi.s1 == null){
    		poi.s1 = "";
    	}
    	if(poi.s2 == null){
    		poi.s2 = "";
    	}
    	if(poi.t == null){
    		poi.t = "";
    	}
    	if(poi.m == null){
    		poi.m = "";
    	}
    	if(poi.e == null){
    		poi.e = "";
    	}
    	if(poi.w == null){
    		poi.w = "";
    	}
	    ContentValues values = new ContentValues();
	    values.put(PoiSQL.COLUMN_X, poi.x);
	    values.put(PoiSQL.COLUMN_Y, poi.y);
	    values.put(PoiSQL.COLUMN_S1, poi.s1);
	    values.put(PoiSQL.COLUMN_S2, poi.s2);
	    values.put(PoiSQL.COLUMN_T, poi.t);
	    values.put(PoiSQL.COLUMN_M, poi.m);
	    values.put(PoiSQL.COLUMN_E, poi.e);
	    values.put(PoiSQL.COLUMN_W, poi.w);
	    long insertId = database.insert(PoiSQL.TABLE_POI, null, values);
	    return insertId != -1 ? true : false;
    }
    
    public boolean deletePoi(String x, String y, String s1) {
    	
    	// Doubles each single quote so s1 can sit inside a SQL string literal, e.g. O'Hara becomes
    	// 'O''Hara'; x and y are inserted unquoted.
    	s1 = s1.replaceAll("'", "''");
    	int deleted = database.delete(PoiSQL.TABLE_POI, PoiSQL.COLUMN_X + " = " + x + " AND " + PoiSQL.COLUMN_Y + " = " + y + " AND " + PoiSQL.COLUMN_S1  + " = '" + s1 + "'", null);
    	return deleted != 0;
    }
    
    // Converts stored WGS84 coordinates to map projection; entries that fail to parse are removed
    private boolean updatePoi(String x, String y, String s1){
    	
    	// Any exception from parsing or projecting sets isWrong, and the row is then deleted
    	// instead of rewritten.
    	double newX = 0;
    	double newY = 0;
    	Boolean isWrong = false;
    	try {
			newX = Double.parseDouble(x);
			newY = Double.parseDouble(y);
			
			MapPos posm = JalleRex.instance.WGS84toMyProjection(newX, newY);
			
			// These fixed offsets are applied to the projected position, and the resulting doubles
			// are put into the TEXT columns.
			newX = posm.x - 262144;
			newY = 307144 - posm.y;
		} catch (Exception e) {
			
			isWrong = true;
		}
		boolean status = false;
		if (isWrong){
			status = deletePoi(x, y, s1);
    	} else {
    		s1 = s1.replaceAll("'", "''");
    		String strFilter = PoiSQL.COLUMN_X + "=" + x;
    		ContentValues args = new ContentValues();
 	   		args.put(PoiSQL.COLUMN_X, newX);
 	   		args.put(PoiSQL.COLUMN_Y, newY);
 	   		status = database.update(PoiSQL.TABLE_POI, args, strFilter, null) != 0;
    	}
		return status;
    }
    
    /**
     * Returns true when no row has this x, y and s1 yet, and false when one already exists.
     */
    public boolean check(String x, String y, String s1){

    	s1 = s1.replaceAll("'", "''");
    	Cursor cursor = database.query(PoiSQL.TABLE_POI, columnId, PoiSQL.COLUMN_X + " = " + x + " AND " + PoiSQL.COLUMN_Y + " = " + y + " AND " + PoiSQL.COLUMN_S1 + " = '" + s1 + "'", null, null, null, null);
    	int i = cursor.getCount();
    	cursor.close();
    	return i == 0;

    }

	public ArrayList<PoiData> getAllPoi(int i){
		
	    ArrayList<PoiData> poiList = new ArrayList<PoiData>();
		// 1 sorts by s1, 2 by id newest first, 3 by id in insertion order; any other value keeps
		// the empty order clause, so SQLite picks the order.
		String sorder = "";
		if (i == 1){
			sorder = PoiSQL.COLUMN_S1;
		} else if (i == 2) {
			sorder = PoiSQL.COLUMN_ID + " DESC";
		} else if (i == 3){
			sorder = PoiSQL.COLUMN_ID;
		}
	    Cursor cursor = database.query(PoiSQL.TABLE_POI, allColumns, null, null, null, null, sorder);
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      PoiData poi = cursorToPoi(cursor);
	      poiList.add(poi);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    return poiList;
	    
	}

	private PoiData cursorToPoi(Cursor cursor) {
	    PoiData poi = new PoiData();
	    poi.id = cursor.getInt(0);
	    poi.x = cursor.getString(1);
	    poi.y = cursor.getString(2);
	    poi.s1 = cursor.getString(3);
	    poi.s2 = cursor.getString(4);
	    
	    poi.t = cursor.getString(5);
	    // Empty strings written by addPoi become null again; s1 and s2 are returned exactly as
	    // stored.
	    if (poi.t.equals("")){
	    	poi.t = null;
	    }
	    poi.m = cursor.getString(6);
	    if (poi.m.equals("")){
	    	poi.m = null;
	    }
	    poi.e = cursor.getString(7);
	    if (poi.e.equals("")){
	    	poi.e = null;
	    }
	    poi.w = cursor.getString(8);
	    if (poi.w.equals("")){
	    	poi.w = null;
	    }
	    
	    return poi;
	}

}
