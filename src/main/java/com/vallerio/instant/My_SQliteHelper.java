/*
 * Creates the schema of the SQLite database that callers open by name, such as "MyDB" in
 * GraphFragment.
 */
package com.vallerio.instant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class My_SQliteHelper extends SQLiteOpenHelper {

	private static String DB_PATH;

	static String DB_NAME = "MyDB";

	public SQLiteDatabase myDataBase;

	private static My_SQliteHelper mDBConnection;

	public My_SQliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All value columns are text, so readers such as GraphFragment.loadHistoryValues must
		// parse day and minutes into numbers themselves.
		db.execSQL("create table TimeRecord( _id INTEGER PRIMARY KEY AUTOINCREMENT, day text, minutes text , percent text);");
		db.execSQL("create table HistoryRecord( _id INTEGER PRIMARY KEY AUTOINCREMENT, date text, minutes text , percent text);");
	}

	/**
	 * Does nothing, so a version bump leaves the existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
