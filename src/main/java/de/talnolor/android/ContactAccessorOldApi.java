/*
 * Reads contact methods of the given kind from the contacts provider in display-name order. Each
 * row with a non-null name and address becomes a map: "n" is the name, "a" the address with
 * surrounding whitespace trimmed, and "p" is null. Without the permission the list is empty. Any
 * exception during the query or the loop ends reading quietly and keeps whatever rows were already
 * added.
 */
package de.talnolor.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accessor class that wraps the old access to postal
 * contact data via the Contacts provider
 * 
 */

public class ContactAccessorOldApi extends ContactAccessorBase {

	@Override
	public ArrayList getContacts(Context ctx) {
		ArrayList contacts = new ArrayList();
				
		if (ctx.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			
        	Cursor cursor = null;
        	try {

        		// postal addresses only (kind 2)
        		cursor = ctx.getContentResolver().query(
        				Contacts.ContactMethods.CONTENT_URI, 
        				new String[]{ "person", "display_name", "data" }, 
        				"kind=2", 
        				null, 
        				"display_name");
        		
        		// A null cursor, or one with no rows, skips the loop and leaves the list empty.
        		if (cursor != null && cursor.moveToFirst()) {
        			
    				do {
    					cursor.getLong(cursor.getColumnIndex("person"));
    					String name = cursor.getString(cursor.getColumnIndex("display_name"));
    					String address = cursor.getString(cursor.getColumnIndex("data"));
    					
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
        		// Runs both on success and after a caught exception, so the cursor is released in
        		// either case.
        		if (cursor != null) {
        			cursor.close();
        		}
        	}
		}
		return contacts;
	}

}
