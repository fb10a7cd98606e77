/*
 * Opens a version 1 SQLite database holding a single key-value table, glshare, whose text keys are
 * unique and whose values cannot be null.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SharingDatabaseHelper extends SQLiteOpenHelper
{

	public SharingDatabaseHelper(Context context)
	{
		super(context, "solsatra_sharing", null, 1);
	}

	public final void onCreate(SQLiteDatabase database)
	{
		database.execSQL("create table glshare (key text primary key, value text not null);");
	}

	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		database.execSQL("DROP TABLE IF EXISTS glshare");
		// Any version change drops the table and all its rows, then recreates it empty.
		database.execSQL("create table glshare (key text primary key, value text not null);");
	}
}
