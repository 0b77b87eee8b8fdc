/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have: an address book of names and phone numbers, answering queries
 * on CommonDataKinds.Phone.CONTENT_URI with the requested columns. Used by the tests.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {
	private final List<String[]> rows = new ArrayList<>(); // display name, number

	/** Registers a new, empty address book as the phone's contacts provider. */
	public static ContactsStandIn install() {
		return Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY).get();
	}

	/** Adds a contact with one phone number, as the user would in the phone's address book. */
	public ContactsStandIn add(String name, String number) {
		rows.add(new String[] {name, number});
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPath().startsWith(Phone.CONTENT_URI.getPath())) {
			return null;
		}
		String[] cols = projection != null ? projection : new String[] {Phone.DISPLAY_NAME, Phone.NUMBER};
		MatrixCursor c = new MatrixCursor(cols);
		for (String[] row : rows) {
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				values[i] = cols[i].equals(Phone.DISPLAY_NAME) ? row[0] : cols[i].equals(Phone.NUMBER) ? row[1] : null;
			}
			c.addRow(values);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
