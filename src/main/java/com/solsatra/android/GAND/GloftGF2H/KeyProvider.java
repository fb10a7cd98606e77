package com.solsatra.android.GAND.GloftGF2H;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 *  The KeyProvider class represents a ContentProvider which has methods/interfaces to support
 *  database operations such as CRUD - create, retrieve, update, delete
 */
public class KeyProvider extends ContentProvider {

    private static final int KEY = 1;

    /**
     *  The uri matcher object is initialized.
     *  Only the "key" path of the provider's authority is matched.
     */
    private static final UriMatcher uriMatcher;

    static {
        // The parsed Uri is discarded. Only the "key" path under this authority matches; a path
        // with an appended row id does not.
        Uri.parse("content://com.solsatra.glbilling.tigerview.KeyProvider/key");
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.solsatra.glbilling.tigerview.KeyProvider", "key", KEY);
    }
    
    /**
     *  the database helper object
     */
    private SharingDatabaseHelper dbHelper;
    
    /**
     * delete the record on the given uri 
     * 
     * @param 	uri			uri to be deleted
     * @param 	selection  	sql where clause
     * @param 	selectionArgs   	selection arguments in case of sql builder used
     * 
     * @return the number of deleted rows
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        
        int uriType = uriMatcher.match(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        switch (uriType) {
            case KEY:
                // Under SQLiteDatabase.delete, a null selection deletes every row in glshare.
                count = db.delete("glshare", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * used to get the MIME type of the content at a given URI
     * 
     * @param 	uri   the uri to search
     * 
     * @return MIME type of the uri
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case KEY:
                // A directory MIME type is returned because only the collection path is matched.
                return "vnd.android.cursor.dir/mt-key";
            default:
                return null;
        }
    }
    
    /**
     * a new row is inserted into the glshare table that has the specified content values
     * 
     * @param 	uri   the uri to insert
     * @param 	contentValues  	value of the inserted key
     * 
     * @return the URI of the newly inserted row
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
    
        if (uriMatcher.match(uri) != KEY) {
            throw new IllegalArgumentException(
                    "Invalid URI for insert");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("glshare", null, contentValues);
        // db.insert returns -1 on failure; a row id of 0 is treated as failure as well.
        if (rowId > 0) {
            // The returned URI has the row id appended, for example ".../key/5", and that form is
            // not matched by this provider.
            Uri insertUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            return insertUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * used for initialization of the content provider which creates the database helper
     * 
     * @return true if the provider was successfully loaded, false otherwise
     */
    @Override
    public boolean onCreate() {
        // This always reports success, even before any database is opened.
        dbHelper = new SharingDatabaseHelper(getContext());
        return true;
    }
    
    /**
     * this method is implemented to receive queries so that it returns a cursor
     * containing the content for the given result
     * 
     * @param 	uri   		the uri to query
     * @param	projection	the list of columns to put into the cursor. Set to NULL if all columns are needed
     * @param	selection	the sql clause for selction criteria
     * @param	selectionArgs	arguments to the 'selection' should be replaced by the '?'s that appear in selection
     * @param	sortOrder		sortOrder in the string format
     * 
     * 
     * @return the cursor of the search result
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("glshare");

        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case KEY:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        
        // Cursors registered here are refreshed by the notifyChange calls in insert, update and
        // delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
    
    /**
     * this method is implemented to support update the database entity 
     * at a given uri with the value specified in ContentValues
     * 
     * @param 	uri   				the uri to query
     * @param	contentValues 		the content of the attribute value pairs to change
     * @param	selection	    	the sql clause for selction criteria
     * @param	selectionArgs  		arguments to the 'selection' should be replaced by the '?'s that appear in selection
     * 
     * @return the number of modified records
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    	 int uriType = uriMatcher.match(uri);
    	 
         // The database is opened before the URI is checked, so an unknown URI still opens it
         // before throwing.
         SQLiteDatabase db = dbHelper.getWritableDatabase();  
 
         int count = 0;
         switch (uriType) {
             case KEY:
                 count = db.update("glshare", contentValues, selection,selectionArgs);           
                 break;
             default:
                 throw new IllegalArgumentException("Unknown URI");
         }
         getContext().getContentResolver().notifyChange(uri, null);
         return count;
    }

}
