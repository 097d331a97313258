/*
 * Keeps the app's tracking data in one SQLite file, "MyDB", which is opened through a single
 * shared helper returned by getInstance. onCreate builds every table for a new install. onUpgrade
 * runs createTables, which adds any missing tables and any columns that older schemas lack, so an
 * older database ends up with the same tables and columns. recordHourly adds per-hour minutes and
 * unlock counts for today's date into HourlyTracking. It either updates the row for that hour or
 * inserts a new one, and after an insert it prunes the table to its newest 24 rows.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallerio.instant.MyInstant;

import java.util.Date;

public class TrackerDatabase extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the next open of an existing
	 * file call onUpgrade, and so createTables.
	 */
	private static final int VERSION = 16;
	/**
	 * Lazily created shared helper; getInstance is synchronized, so concurrent first calls build
	 * only one.
	 */
	private static TrackerDatabase instance = null;
	/**
	 * Opened in the constructor with getReadableDatabase, so onCreate or onUpgrade runs during
	 * construction rather than at the first query.
	 */
	private SQLiteDatabase db;
	private Context context;

	/**
	 * The version argument is not read: VERSION is always passed on, so every instance opens the
	 * file at the same version, including the one built inside recordHourly with 1.
	 */
	public TrackerDatabase(Context context, String name, SQLiteDatabase.CursorFactory cf,
			int version) {
		super(context, name, cf, VERSION);
		this.context = context;
		db = getReadableDatabase();
	}

	/**
	 * Stores the application context rather than con itself, so the long-lived singleton does not
	 * hold an Activity.
	 */
	public synchronized static TrackerDatabase getInstance(Context con) {
		if (instance == null){
			instance = new TrackerDatabase(con.getApplicationContext(),"MyDB", null, VERSION);
		}
		return instance;
	}


	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table HistoryRecord( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "date text, minutes text , percent text,unlock_count text);");
		database.execSQL("create table AppUsedHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,app_name text, "
				+ "date text, minutes INTEGER , percent text);");
		database.execSQL("create table fitHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT, walking_time INTEGER,running_time INTEGER,cycling_time INTEGER, traveling_time INTEGER , steps INTEGER,date text);");

		database.execSQL("create table AppNotTrackList( _id INTEGER PRIMARY KEY AUTOINCREMENT,app_name text);");

		database.execSQL("create table LocationTitle( _id INTEGER PRIMARY KEY AUTOINCREMENT,loc_name text);");
		// Every new database starts with the two titles Home and Work.
		database.execSQL("INSERT INTO LocationTitle ( loc_name ) VALUES( ? ), ( ? );", new Object[]{"Home", "Work"});

		database.execSQL("create table GeofenceInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT,lat_long text,loc_name text,address text,in_time text,out_time text,radius text,minutes INTEGER,date text);");

		database.execSQL("create table ActiveLocationInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT,lat text,lang text,address text,long_date INTEGER,date text,minutes INTEGER);");

		database.execSQL("create table HourlyTracking( _id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minutes INTEGER, unlockCount INTEGER,date text);");

		database.execSQL("create table sleepTimeHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,minutes INTEGER,sleep_start_time INTEGER,wakeup_time INTEGER,date text);");

		database.execSQL("create table CoachHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,msg text,first_bar_array text,second_bar_array text,msg_type INTEGER,graph_color_type text,long_date INTEGER,date text);");

		database.execSQL("create table usage_goal( _id INTEGER PRIMARY KEY AUTOINCREMENT,date string,long_date INTEGER,phone_goal INTEGER,steps_goal INTEGER,sleep_goal INTEGER);");

	}

	/**
	 * createTables uses IF NOT EXISTS and per-column checks throughout, so its work does not
	 * depend on oldVersion and each step adds only what is absent.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		createTables(database);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS TimeRecord");
		db.execSQL("CREATE TABLE IF NOT EXISTS fitHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT, walking_time INTEGER,running_time INTEGER,cycling_time INTEGER, traveling_time INTEGER , steps INTEGER,date text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS AppNotTrackList( _id INTEGER PRIMARY KEY AUTOINCREMENT,app_name text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS LocationTitle( _id INTEGER PRIMARY KEY AUTOINCREMENT,loc_name text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS GeofenceInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT,lat_long text,loc_name text,address text,in_time text,out_time text,radius text,minutes INTEGER,date text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS ActiveLocationInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT,lat text,lang text,address text,long_date INTEGER,date text,minutes INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS HourlyTracking( _id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minutes INTEGER, unlockCount INTEGER,date text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS sleepTimeHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,minutes INTEGER,sleep_start_time INTEGER,wakeup_time INTEGER,date text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS CoachHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,msg text,first_bar_array text,second_bar_array text,msg_type INTEGER,graph_color_type text,long_date INTEGER,date text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS usage_goal( _id INTEGER PRIMARY KEY AUTOINCREMENT,date string,long_date INTEGER,phone_goal INTEGER,steps_goal INTEGER,sleep_goal INTEGER);");


		// Column probe: the cursor carries the table's column names even when no row is returned,
		// so getColumnIndex gives -1 exactly when the column is missing, even on an empty table.
		Cursor c = db.rawQuery("SELECT * FROM fitHistory LIMIT 1", null);
		int hasRunningTime = c.getColumnIndex("running_time");
		if(hasRunningTime == -1) {
			db.execSQL("ALTER TABLE fitHistory ADD running_time INTEGER DEFAULT 0;");
		}
		c.close();

		Cursor c1 = db.rawQuery("SELECT * FROM HourlyTracking LIMIT 1", null);
		if (c1.getColumnIndex("date") == -1) {
			// Existing rows receive today's formatted date as their default, so rows recorded
			// before the column existed count as belonging to the upgrade day.
			String sdf = MyInstant.dateFormat.format(new Date());
			db.execSQL("ALTER TABLE HourlyTracking ADD date text DEFAULT '" + sdf + "';");
		}
		if (c1 != null) { c1.close(); };

		// Tables and columns that older schemas lack.
		db.execSQL("CREATE TABLE IF NOT EXISTS HistoryRecord( _id INTEGER PRIMARY KEY AUTOINCREMENT, date text, minutes text , percent text,unlock_count text);");
		db.execSQL("CREATE TABLE IF NOT EXISTS AppUsedHistory( _id INTEGER PRIMARY KEY AUTOINCREMENT,app_name text, date text, minutes INTEGER , percent text);");
		// Each call does nothing when the column already exists; the type string is appended
		// verbatim, so it may carry a DEFAULT clause, as with cycling_time.
		addMissingColumn(db, "HistoryRecord", "unlock_count", "text");
		addMissingColumn(db, "fitHistory", "cycling_time", "INTEGER DEFAULT 0");
		addMissingColumn(db, "GeofenceInfo", "radius", "text");
		addMissingColumn(db, "sleepTimeHistory", "sleep_start_time", "INTEGER");
		addMissingColumn(db, "sleepTimeHistory", "wakeup_time", "INTEGER");
	}

	/**
	 * Table and column names are concatenated into the SQL, so only the fixed names passed from
	 * createTables are expected here.
	 */
	private void addMissingColumn(SQLiteDatabase db, String table, String column, String type) {
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
		if (c.getColumnIndex(column) == -1) {
			db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type + ";");
		}
		c.close();
	}


	/**
	 * Closes the connection opened in the constructor whenever the singleton has been created.
	 */
	@Override
	public synchronized void close() {
		if (instance != null)
			db.close();
	}


	/**
	 * Adds to the row for pHour on today's date. Example: a row with hour 9, minutes 12 and
	 * unlockCount 3, followed by a call with (9, 5, 2), becomes minutes 17 and unlockCount 5.
	 */
	public void recordHourly(int pHour, int pMinutes, int unlockCount) {

		// Today's date as text is both the lookup key and the stored value, so rows match only
		// when they were written with the same MyInstant.dateFormat.
		String sdf = MyInstant.dateFormat.format(new Date());
		TrackerDatabase helper = TrackerDatabase.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only the first matching row is read, and each call either updates that row or inserts
		// one, so there is normally one row per hour and date.
		Cursor c = db.rawQuery("SELECT * FROM HourlyTracking WHERE hour='"
				+ pHour + "' AND date='"+sdf+"'", null);

		if (c != null && c.moveToFirst()) {
			String id = c.getString(c.getColumnIndex("_id"));
			String aHour = c.getString(c.getColumnIndex("hour"));
			// The INTEGER columns are read back as text and parsed before the new amounts are
			// added.
			int minutes = Integer.parseInt(c.getString(c
					.getColumnIndex("minutes")));
			int unlock_count = Integer.parseInt(c.getString(c
					.getColumnIndex("unlockCount")));
			ContentValues values = new ContentValues();
			values.put("minutes", (minutes + pMinutes));
			values.put("unlockCount", unlock_count + unlockCount);
			db
					.update("HourlyTracking", values, " _id = ? AND hour = ?",
							new String[] { id + "", aHour + "" });

			// Cleared in both branches once the row has been written.
			MyInstant.hourlyCounter = 0;


			if (c != null) { c.close(); };
			if (db != null) { db.close(); };

			if (helper != null) { helper.close(); };


		} else {
			// if no record available then insert one.
			ContentValues values = new ContentValues();
			values.put("hour", pHour);
			values.put("minutes", pMinutes);
			values.put("unlockCount", unlockCount);
			values.put("date", sdf);
			db.insert("HourlyTracking", null, values);
			if (c != null) { c.close(); };
			MyInstant.hourlyCounter = 0;

			// A second helper on the same file; the delete keeps the 24 rows with the highest _id,
			// meaning the most recent inserts. Example: after the 25th insert, the row with the
			// lowest _id is removed.
			TrackerDatabase helper1 = new TrackerDatabase(context,"MyDB", null, 1);
			SQLiteDatabase db1 = helper1.getWritableDatabase();


			String delete = "DELETE FROM HourlyTracking WHERE _id NOT IN (SELECT _id FROM HourlyTracking ORDER BY _id DESC LIMIT 24);";
			db1.execSQL(delete);
			db1.close();
			helper1.close();



		}
	}


}
