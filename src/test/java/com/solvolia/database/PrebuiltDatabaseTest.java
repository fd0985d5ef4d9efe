/*
 * Runs inside PhoneTest's host and checks a fresh install: the database opens at version 2, and a
 * new User has the expected defaults. A Show row inserted with HideShow 0 reads back through the
 * vwShow view with IsFavorite 0.
 */
package com.solvolia.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.solvolia.core.User;

import host.PhoneTest;

import org.junit.Test;

public class PrebuiltDatabaseTest extends PhoneTest {

    @Test
    public void aFreshInstallOpensTheAssetThroughTheUpgradeAndReadsItsUser() {
        assertEquals(2, DAL.instance().open().getVersion());
        User user = new User();
        assertEquals(0, user.UserID);
        assertEquals("1900-01-01", user.LastServerSyncDtm);
        assertEquals("http://127.0.0.1:18080", user.FileServiceUrl);

        DAL.instance().ExecSql("INSERT INTO Show (ShowID, Title, HideShow) VALUES (7, 'Shown', 0)", true);
        // Try-with-resources closes the cursor even when an assertion fails. Indices 1 and 3 are
        // Title and IsFavorite in the SELECT list.
        try (Cursor show = DAL.instance().rawQuery("SELECT _id, Title, CreationDtm, IsFavorite FROM vwShow")) {
            show.moveToFirst();
            assertEquals("Shown", show.getString(1));
            assertEquals(0, show.getInt(3));
        }
    }
}
