/*
 * Stores and reads groups, their members and feed posts for the database that DbHelper creates,
 * mapping rows to and from Group, Member and Feed objects. Each method opens its own handle from
 * the one shared helper and closes it before returning, so the methods can be called in any order.
 * The bulk writers replace data: addNewGroups clears the whole group table, addNewMembers clears
 * only one group's members, and updateFeedData overwrites posts by postID. The group and member
 * list reads leave out rows whose status is 2, which is the value updateMemberGroupRelationStatus
 * can set.
 */
package com.galrovel.gcd3000.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galrovel.gcd3000.data.Feed;
import com.galrovel.gcd3000.data.Group;
import com.galrovel.gcd3000.data.Member;
import com.galrovel.gcd3000.util.Tool;

import java.util.ArrayList;

public class DbOperator {
	private DbHelper mDbHelper;
	
	public DbOperator(Context context) {
		mDbHelper = new DbHelper(context);
	}
	
	/**
	 * Deletes every group row and then inserts the given groups, so the table ends up holding just
	 * this list; an empty list leaves it empty. The statements run one at a time outside a
	 * transaction, so an exception during an insert leaves only the groups inserted before it.
	 */
	public void addNewGroups(ArrayList<Group> groups) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM [" + DbHelper.TableGroup + "]");
		for (Group group : groups) {
			// Values bind by position, so the array order must follow the column list, where
			// gLastDateTime comes before gStatus.
			db.execSQL(
					"INSERT INTO [" + DbHelper.TableGroup + "] " +
							"([gID],[gName],[gNumber],[gShareLocation],[gOwner],[gLastDateTime],[gStatus]) " +
							"VALUES (?,?,?,?,?,?,?)",
					new Object[] { group.GID, group.Name, group.Number, group.ShareLocation,
							group.Owner, group.LastDateTime, group.Status });
		}
		db.close();
	}
	
	/**
	 * Appends a row without checking for an existing gID, so adding the same group twice gives two
	 * rows.
	 */
	public void addNewGroup(Group group) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL(
				"INSERT INTO [" + DbHelper.TableGroup + "] " +
						"([gID],[gName],[gNumber],[gShareLocation],[gOwner],[gLastDateTime],[gStatus]) " +
						"VALUES (?,?,?,?,?,?,?)",
				new Object[] { group.GID, group.Name, group.Number, group.ShareLocation,
						group.Owner, group.LastDateTime, group.Status });
		db.close();
	}
	
	/**
	 * Returns groups whose gStatus is not 2, in insertion order by RecordId. A NULL text column
	 * makes trim throw; the empty catch then swallows it, and the list holds only the groups read
	 * before that row.
	 */
	public ArrayList<Group> getGroupList() {
		ArrayList<Group> groups = new ArrayList<Group>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM [" + DbHelper.TableGroup + "] WHERE [gStatus] <> 2 ORDER BY [RecordId] ASC", null);
		try {
			if (c.moveToFirst()) {
				for (int i=0; i<c.getCount(); i++) {
					Group group = new Group();
					group.GID = c.getString(c.getColumnIndex("gID")).trim();
					group.Name = c.getString(c.getColumnIndex("gName")).trim();
					group.Number = c.getInt(c.getColumnIndex("gNumber"));
					// gShareLocation, gOwner and gStatus are INTEGER columns, but getString
					// returns their text form, so a stored 1 reads as "1".
					group.ShareLocation = c.getString(c.getColumnIndex("gShareLocation")).trim();
					group.Owner = c.getString(c.getColumnIndex("gOwner")).trim();
					group.LastDateTime = c.getString(c.getColumnIndex("gLastDateTime")).trim();
					group.Status = c.getString(c.getColumnIndex("gStatus")).trim();
					groups.add(group);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			
		} finally {
			c.close();
			db.close();
		}
		return groups;
	}
	
	/**
	 * Reads only the first row with this gID. When none matches, it still returns a new Group
	 * whose fields were never assigned, so callers cannot detect a missing group by checking for
	 * null.
	 */
	public Group getGroup(String groupId) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM [" + DbHelper.TableGroup + "] WHERE [gID] = ?",
				new String[] { String.valueOf(groupId) });
		Group group = new Group();
		try {
			if (c.moveToFirst()) {
				group.GID = c.getString(c.getColumnIndex("gID")).trim();
				group.Name = c.getString(c.getColumnIndex("gName")).trim();
				group.Number = c.getInt(c.getColumnIndex("gNumber"));
				group.ShareLocation = c.getString(c.getColumnIndex("gShareLocation")).trim();
				group.Owner = c.getString(c.getColumnIndex("gOwner")).trim();
				group.LastDateTime = c.getString(c.getColumnIndex("gLastDateTime")).trim();
				group.Status = c.getString(c.getColumnIndex("gStatus")).trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return group;
	}
	
	public boolean updateShowLocationStatus(String groupId, boolean showLocation) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The flag becomes the literal 1 or 0 inside the SQL text, while the group id is bound as
		// a parameter.
		String sql = "UPDATE [" + DbHelper.TableGroup + "] SET [gShareLocation] = " + (showLocation ? "1" : "0") +
				" WHERE [gID] = ?";
		try {
			db.execSQL(sql, new Object[] { groupId });
			result = true;
		} catch (SQLException e) {
		}
		db.close();
		return result;
	}
	
	/**
	 * Builds a JSON object mapping each gID to its gShareLocation as a string, covering every
	 * group, including those with status 2. For rows ("a", 1) and ("b", 0) the result is
	 * {"a":"1","b":"0"}, and an empty table gives {}.
	 */
	public String getGroupIdJsonStr() {
		StringBuilder json = new StringBuilder();
		json.append("{");
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM [" + DbHelper.TableGroup + "] ORDER BY [RecordId] ASC", null);
		try {
			if (c.moveToFirst()) {
				for (int i=0; i<c.getCount(); i++) {
					json.append("\"").append(c.getString(c.getColumnIndex("gID")).trim()).append("\":");
					json.append("\"").append(c.getString(c.getColumnIndex("gShareLocation")).trim()).append("\"");
					// Adds a comma after every entry but the last, so the object never ends with a
					// trailing comma.
					if (i!=(c.getCount()-1)) {
						json.append(",");
					}
					c.moveToNext();
				}
				json.append("}");
			} else {
				json.append("}");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return json.toString();
	}
	
	public boolean updateMemberGroupRelationStatus(String groupId, String status) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The status is bound as text, and SQLite's INTEGER affinity stores a numeric string such
		// as "2" as the integer 2, which is the value getGroupList filters on.
		String sql = "UPDATE [" + DbHelper.TableGroup + "] SET [gStatus] = ?" +
				" WHERE [gID] = ?";
		try {
			db.execSQL(sql, new Object[] { status, groupId });
			result = true;
		} catch (SQLException e) {
		}
		db.close();
		return result;
	}
	
	/**
	 * Removes only the group rows; its members stay in the member table until deleteMembers is
	 * called for the same id.
	 */
	public boolean deleteGroup(String groupId) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "DELETE FROM [" + DbHelper.TableGroup + "] WHERE [gID] = ?";
		try {
			db.execSQL(sql, new Object[] { groupId });
			result = true;
		} catch (SQLException e) {
		}
		db.close();
		return result;
	}
	
	/**
	 * Replaces one group's member rows and leaves other groups untouched. Each row's gid comes
	 * from the groupId argument, not from the Member object.
	 */
	public void addNewMembers(String groupId, ArrayList<Member> members) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM [" + DbHelper.TableMember + "] WHERE [gid] = ?", new Object[] { groupId });
		for (Member member : members) {
			db.execSQL(
					"INSERT INTO [" + DbHelper.TableMember + "] " +
							"([gid],[mID],[mPhone],[mName],[mStatus],[mCurrentLatitude],[mCurrentLongitude]," +
							"[mLatitude],[mLongitude],[mLocationName],[mMessage],[mLastUpdateTime]) " +
							"VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { groupId, member.Mid, member.Phone, member.Name, member.Status,
							member.CurrentLatitude, member.CurrentLongitude, member.Latitude, member.Longitude,
							member.LocationName, member.Message, member.LastUpdateTime });
		}
		db.close();
	}
	
	public boolean deleteMembers(String groupId) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "DELETE FROM [" + DbHelper.TableMember + "] WHERE [gid] = ?";
		try {
			db.execSQL(sql, new Object[] { groupId });
			result = true;
		} catch (SQLException e) {
		}
		db.close();
		return result;
	}
	
	/**
	 * Matches on both group and phone, so every row with that phone in that group is removed, and
	 * the same phone in other groups is kept.
	 */
	public boolean deleteMember(String groupId, String phone) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "DELETE FROM [" + DbHelper.TableMember + "] WHERE [gid] = ? AND [mPhone] = ?";
		try {
			db.execSQL(sql, new Object[] { groupId, phone });
			result = true;
		} catch (SQLException e) {
		}
		db.close();
		return result;
	}
	
	public ArrayList<Member> getMemberList(String groupId) {
		ArrayList<Member> members = new ArrayList<Member>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// mStatus is text, so the filter compares against the string '2'. mLastUpdateTime is not
		// read back. A NULL column is read as "".
		String sql = "SELECT * FROM [" + DbHelper.TableMember + "] WHERE [gid] = ? AND [mStatus] <> '2' ORDER BY [RecordId] ASC";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(groupId) });
		try {
			if (c.moveToFirst()) {
				for (int i=0; i<c.getCount(); i++) {
					Member member = new Member();
					member.Mid = getText(c, "mID");
					member.Name = getText(c, "mName");
					member.Phone = getText(c, "mPhone");
					member.Status = getText(c, "mStatus");
					member.CurrentLatitude = getText(c, "mCurrentLatitude");
					member.CurrentLongitude = getText(c, "mCurrentLongitude");
					member.Latitude = getText(c, "mLatitude");
					member.Longitude = getText(c, "mLongitude");
					member.LocationName = getText(c, "mLocationName");
					member.Message = getText(c, "mMessage");
					members.add(member);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return members;
	}
	
	/**
	 * Upserts each post by postID: a post whose id already exists overwrites the stored row.
	 * Latitude and Longitude must not be null, because isEmpty is called on them. The SQL text is
	 * logged once per feed.
	 */
	public void updateFeedData(ArrayList<Feed> feeds) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("INSERT OR REPLACE INTO [" + DbHelper.TableFeed + "] ");
		sqlBuilder.append("([postID],[mid],[name],[photo],[");
		sqlBuilder.append("message");
		sqlBuilder.append("],[Lat],[Long],[dName],[dateTime]) VALUES (?,?,?,?,?,?,?,?,?)");
		String sql = sqlBuilder.toString();
		
		for (Feed feed : feeds) {
			// Empty coordinates are stored as NULL
			String lat = feed.Latitude.isEmpty() ? null : feed.Latitude;
			String lng = feed.Longitude.isEmpty() ? null : feed.Longitude;
			Log.i("SAMPLE_LOG", sql);
			// Destination is stored in dName and UnixTime in dateTime, the column that getFeedList
			// sorts and pages on.
			db.execSQL(sql, new Object[] { feed.PostId, feed.Mid, feed.Name, feed.PhotoUrl, feed.Message,
					lat, lng, feed.Destination, feed.UnixTime });
			
		}
		db.close();
	}
	
	/**
	 * Returns at most 50 posts, newest first. An empty mid means no filter on author, and a null
	 * unixtime means no upper time bound; mid itself must not be null. Passing the UnixTime of the
	 * oldest post already shown fetches the next older page.
	 */
	public ArrayList<Feed> getFeedList(String mid, Long unixtime) {
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		// WHERE 1=1 lets each optional condition begin with AND. With mid "x" and unixtime 1000,
		// both conditions are added and args becomes ["x", "1000"], matching the order of the
		// placeholders.
		sqlBuilder.append("SELECT * FROM [" + DbHelper.TableFeed + "] WHERE 1=1 ");
		if (!mid.isEmpty()) {
			sqlBuilder.append(" AND [mid] = ? ");
			args.add(mid);
		}
		if (unixtime != null) {
			sqlBuilder.append(" AND [dateTime] < ?");
			args.add(unixtime.toString());
		}
		sqlBuilder.append(" ORDER BY [dateTime] DESC LIMIT 50");
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sqlBuilder.toString(), args.toArray(new String[0]));
		try {
			if (c.moveToFirst()) {
				for (int i=0; i<c.getCount(); i++) {
					Feed feed = new Feed();
					feed.PostId = c.getString(c.getColumnIndex("postID"));
					feed.Mid = c.getString(c.getColumnIndex("mid"));
					feed.Name = c.getString(c.getColumnIndex("name"));
					feed.Message = c.getString(c.getColumnIndex("message"));
					feed.PhotoUrl = c.getString(c.getColumnIndex("photo"));
					feed.Latitude = c.getString(c.getColumnIndex("Lat"));
					feed.Longitude = c.getString(c.getColumnIndex("Long"));
					feed.Destination = c.getString(c.getColumnIndex("dName"));
					feed.UnixTime = c.getInt(c.getColumnIndex("dateTime"));
					feed.DateTime = Tool.getFeedDateString(feed.UnixTime);
					
					feeds.add(feed);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return feeds;
	}
	
	/**
	 * Deletes the post only when both the author mid and postID match. Unlike the other delete
	 * methods, it catches any Exception and returns false.
	 */
	public boolean deleteFeed(String mid, String postId) {
		boolean result = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String sql = "DELETE FROM [" + DbHelper.TableFeed + "] " +
				" WHERE [mid] = ? " +
				" AND [postID] = ?";
		try {
			db.execSQL(sql, new Object[] { mid, postId });
			result = true;
		} catch (Exception e) {
		}
		db.close();
		return result;
	}

	/**
	 * The column's text trimmed, or "" when it is NULL.
	 */
	private static String getText(Cursor c, String column) {
		String text = c.getString(c.getColumnIndex(column));
		return text == null ? "" : text.trim();
	}

}
