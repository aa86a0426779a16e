/*
 * SQLiteOpenHelper for poi.db that creates the poi table on first open and does nothing on
 * upgrade. Raising DATABASE_VERSION would therefore keep the old schema unchanged.
 */
package rs.jallerex.poi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PoiSQL extends SQLiteOpenHelper{
	
  	private static final String DATABASE_NAME = "poi.db";
  	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_POI = "poi";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_X = "x";
	public static final String COLUMN_Y = "y";
	public static final String COLUMN_S1 = "s1";
	public static final String COLUMN_S2 = "s2";
	public static final String COLUMN_T = "t";
	public static final String COLUMN_M = "m";
	public static final String COLUMN_E = "e";
	public static final String COLUMN_W = "w";

	/**
	 * AUTOINCREMENT never reuses the ids of deleted rows, so sorting by _id follows insertion
	 * order. The NOT NULL text columns are why PoiDataSource replaces null with empty strings.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_POI + " (" + 
												   COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
												   COLUMN_X + " TEXT NOT NULL, " +
												   COLUMN_Y + " TEXT NOT NULL, " +
												   COLUMN_S1 + " TEXT NOT NULL, " +
												   COLUMN_S2 + " TEXT NOT NULL, " +
												   COLUMN_T + " TEXT NOT NULL, " +
												   COLUMN_M + " TEXT NOT NULL, " +
												   COLUMN_E + " TEXT NOT NULL, " +
												   COLUMN_W + " TEXT NOT NULL" + ");";

	public PoiSQL(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
