/*
 * Queries postal addresses from the contacts provider, sorted by display name. Each row that has
 * both a name and an address becomes a map: "n" holds the name, "a" the trimmed address and "p"
 * null. Without READ_CONTACTS the list comes back empty. An exception stops reading and returns
 * the rows gathered so far, and the cursor is closed either way.
 */
package de.talnolor.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accessor class that wraps the new access to postal contact data
 * via the ContactsContract provider
 * 
 */

public class ContactAccessorNewApi extends ContactAccessorBase {
	@Override
	public ArrayList getContacts(Context ctx) {
		ArrayList contacts = new ArrayList();

		// The permission is checked up front, so a missing permission gives an empty list without
		// any query being made.
		if (ctx.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

			Cursor cursor = null;
			try {


				cursor = ctx.getContentResolver().query(StructuredPostal.CONTENT_URI,

						// which fields to get
						new String[] { "contact_id", "display_name", "data1" },
						// condition
						null,
						// substitute mask
						null,
						// sort order
						"display_name");
				
				// moveToFirst returns false on an empty result, so a cursor without rows skips the
				// loop and the empty list is returned.
				if (cursor != null && cursor.moveToFirst()) {

					do {
						cursor.getLong(cursor.getColumnIndex("contact_id"));
						String name = cursor.getString(cursor.getColumnIndex("display_name"));
						String address = cursor.getString(cursor.getColumnIndex("data1"));

						// add to list
						if (name != null && address != null) {

							HashMap map = new HashMap();
							map.put("n", name);
							map.put("a", address.trim());
							map.put("p", null);

							contacts.add(map);
						}

					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				// ignore
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return contacts;
	}

}
