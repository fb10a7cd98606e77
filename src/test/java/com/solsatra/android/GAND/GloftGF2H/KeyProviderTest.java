/*
 * Exercises a content provider through the application's ContentResolver. Rows with a key column
 * and a value column are inserted, listed sorted by key, updated and deleted at one path. A second
 * insert of an existing key must fail, and every other path must be refused.
 */
package com.solsatra.android.GAND.GloftGF2H;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyProviderTest {
    /**
     * Only this key path is served; the sibling value path is rejected in the second test.
     */
    private static final Uri KEYS = Uri.parse("content://com.solsatra.glbilling.tigerview.KeyProvider/key");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues pair(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        return values;
    }

    /**
     * Reads both columns ordered by key and joins them as key=value; pairs, e.g.
     * token=t1;user=ann;, so one string comparison checks contents and order.
     */
    private String values() {
        StringBuilder all = new StringBuilder();
        try (Cursor c = resolver.query(KEYS, new String[] {"key", "value"}, null, null, "key")) {
            while (c.moveToNext()) all.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        return all.toString();
    }

    @Test
    public void keysAreStoredChangedAndRemovedAndADuplicateKeyFails() {
        resolver.insert(KEYS, pair("user", "ann"));
        resolver.insert(KEYS, pair("token", "t1"));
        assertEquals("token=t1;user=ann;", values());

        // Update and delete each report the one row matched by the key selection.
        assertEquals(1, resolver.update(KEYS, pair("token", "t2"), "key = ?", new String[] {"token"}));
        assertEquals(1, resolver.delete(KEYS, "key = ?", new String[] {"user"}));
        assertEquals("token=t2;", values());

        // Inserting a key that already exists throws SQLException whose message names the URI, and
        // the stored value t2 is left as it was.
        SQLException e = assertThrows(SQLException.class, () -> resolver.insert(KEYS, pair("token", "t3")));
        assertEquals("Failed to insert row into " + KEYS, e.getMessage());
        assertEquals("token=t2;", values());
    }

    @Test
    public void onlyTheKeyPathIsServed() {
        Uri other = Uri.parse("content://com.solsatra.glbilling.tigerview.KeyProvider/value");
        // The key path reports a cursor-dir MIME type; the other path has no type, and each of the
        // four operations on it throws IllegalArgumentException.
        assertEquals("vnd.android.cursor.dir/mt-key", resolver.getType(KEYS));
        assertNull(resolver.getType(other));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, pair("a", "b")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, pair("a", "b"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
    }
}
