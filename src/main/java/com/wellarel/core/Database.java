/*
 * Opens the SQLite file wellarel.db at schema version 1. Both lifecycle callbacks are empty, so
 * this helper only opens the file and never creates or changes tables.
 */
package com.wellarel.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite file. The tables are made by AppConfig.InitTables.
 */
public class Database extends SQLiteOpenHelper {

	public Database(Context context) {
		// Raising the version number here would only call the empty onUpgrade.
		super(context, "wellarel.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
