/*
 * Exercises the favorites store on a Robolectric application context. Two rows are added by recipe
 * id, one is deleted by id, and the remaining row is read back through getData's cursor.
 */
package com.bravinia.cookista.A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void favoritesAreStoredAndDeletedById() {
        Database database = new Database(RuntimeEnvironment.getApplication());
        // Asking about a null id answers false rather than throwing.
        assertFalse(database.isInDB(null));

        // The image URL goes in wrapped in single quotes, and the read below expects it back
        // without them.
        assertTrue(database.addData("6001", "'http://allrecipes.com/images/6001.png'", "Lemon Chicken"));
        assertTrue(database.addData("6002", "'http://allrecipes.com/images/6002.png'", "Tomato Soup"));
        database.deleteData("6001");

        assertFalse(database.isInDB("6001"));
        try (Cursor data = database.getData()) {
            assertEquals(1, data.getCount());
            data.moveToFirst();
            assertEquals("6002", data.getString(0));
            assertEquals("http://allrecipes.com/images/6002.png", data.getString(1));
            assertEquals("Tomato Soup", data.getString(2));
        }
    }
}
