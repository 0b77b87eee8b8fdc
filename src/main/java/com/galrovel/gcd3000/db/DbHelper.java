/*
 * Creates and opens the local SQLite database GCD3000.db at schema version 1, with a table of
 * groups, a table of members tied to a group through the gid text column, and a table of feed
 * posts keyed by postID.
 */
package com.galrovel.gcd3000.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade, whose body is empty,
	 * so the tables already on the device are kept as they are.
	 */
	private static final int DBVersion = 1;
	private static final String DBName = "GCD3000.db";
	
	/**
	 * Every statement wraps these names in square brackets, which SQLite accepts as identifier
	 * quoting; GROUP is an SQL keyword, so that table cannot be named without them.
	 */
	public static final String TableGroup = "GROUP";
	public static final String TableMember = "MEMBER";
	public static final String TableFeed = "FEED";
	public static final String IndexFeed1 = "FeedIndex1";
	
	public DbHelper(Context context) {
		super(context, DBName, null, DBVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, so changing these statements does
		// not alter a database that is already created.
		db.execSQL(
				"CREATE TABLE [" + DbHelper.TableGroup + "] " +
						"([RecordId] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
						"[gID] NVARCHAR," +
						"[gName] NVARCHAR," +
						"[gNumber] INTEGER," +
						"[gShareLocation] INTEGER," +
						"[gOwner] INTEGER," +
						"[gStatus] INTEGER," +
						"[gLastDateTime] NVARCHAR)");
		db.execSQL(
				"CREATE TABLE [" + DbHelper.TableMember + "] " +
						"([RecordId] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
						"[gid] NVARCHAR," +
						"[mID] NVARCHAR," +
						"[mPhone] NVARCHAR," +
						"[mName] NVARCHAR," +
						"[mStatus] NVARCHAR," +
						"[mCurrentLatitude] NVARCHAR," +
						"[mCurrentLongitude] NVARCHAR," +
						"[mLatitude] NVARCHAR," +
						"[mLongitude] NVARCHAR," +
						"[mLocationName] NVARCHAR," +
						"[mMessage] NVARCHAR," +
						"[mLastUpdateTime] NVARCHAR)");
		// postID is an integer primary key with ON CONFLICT REPLACE, so inserting a post whose
		// postID already exists replaces the old row instead of failing.
		db.execSQL(
				"CREATE TABLE [" + DbHelper.TableFeed + "] " +
						"([postID] INTEGER PRIMARY KEY ON CONFLICT REPLACE," +
						"[mid] NVARCHAR," + 
						"[name] NVARCHAR," +
						"[photo] NVARCHAR," +
						"[message] NVARCHAR," +
						"[Lat] FLOAT," +
						"[Long] FLOAT," +
						"[dName] INTEGER," +
						"[dateTime] NVARCHAR)");
		db.execSQL("CREATE UNIQUE INDEX " + DbHelper.IndexFeed1 + " " +
						"ON [" + DbHelper.TableFeed + "] (postID)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
