/*
 * Checks the plant and lamp tables on a real SQLite database created by DBHelper. Plants are
 * inserted, updated, read and deleted. Lamps are inserted per plant with their default columns,
 * looked up by serial within a plant, updated and deleted. Each update or delete that matches no
 * row must return false.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: DBHelper, impianti e lampade su un database vero. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Returns the row count and closes the cursor, so the count checks leave no cursor open.
     */
    static int conta(Cursor cr) {
        int n = cr.getCount();
        cr.close();
        return n;
    }

    @Test
    public void impiantiELampade() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Both tables must exist as soon as the helper opens the database.
        assertEquals(2, conta(db.rawQuery("select name from sqlite_master where type='table' and name in ('impianti','lampade')", null)));

        Cursor nuovo = impianti.insertImpianto(db, "Uffici", "");
        nuovo.moveToFirst();
        // Column 0 of the cursor returned by the insert is the new plant's id.
        int uffici = nuovo.getInt(0);
        nuovo.close();
        // il cursore ha solo la riga nuova, anche se un altro impianto ha il mac vuoto
        nuovo = impianti.insertImpianto(db, "Scuola", "");
        assertEquals(1, nuovo.getCount());
        nuovo.moveToFirst();
        // Ids come out consecutive, so the second plant gets the first plant's id plus one.
        assertEquals(uffici + 1, nuovo.getInt(0));
        nuovo.close();
        assertEquals(2, conta(impianti.getAllImpianti(db)));
        assertTrue(impianti.updateImpianto(db, uffici, "Uffici nord", "mac", 1, 2, 3));
        // No plant has id 999, so the update touches no row and reports false.
        assertFalse(impianti.updateImpianto(db, 999, "x", "", 0, 0, 0));
        Cursor cr = impianti.getImpianto(db, uffici);
        cr.moveToFirst();
        assertEquals("Uffici nord", cr.getString(1));
        // The third numeric argument passed above, 3, reads back from column 5.
        assertEquals(3, cr.getLong(5));
        cr.close();

        long prima = lampade.insertLampada(db, "01020304", uffici);
        lampade.insertLampada(db, "05060708", uffici);
        // The same serial is inserted in the other plant, so the lookups below must stay within
        // one plant: two lamps for uffici, three in all.
        lampade.insertLampada(db, "01020304", uffici + 1);
        cr = lampade.getLampsImpianto(db, uffici);
        assertEquals(2, cr.getCount());
        cr.moveToFirst();
        // A freshly inserted lamp starts with the functional-test column at 255 and the bus column
        // at 1.
        assertEquals(255, cr.getInt(cr.getColumnIndex(lampade.TEST_FUNZIONALE)));
        assertEquals(1, cr.getInt(cr.getColumnIndex(lampade.BUS)));
        cr.close();
        assertEquals(3, conta(lampade.getAllLampade(db)));
        assertEquals(1, conta(lampade.presentLampImpianto(db, "05060708", uffici)));
        assertEquals(0, conta(lampade.presentLampImpianto(db, "05060708", uffici + 1)));
        assertTrue(lampade.updateLampada(db, prima, "01020304", uffici, "Ingresso", 1, 0, 0, 1));
        cr = lampade.presentLampImpianto(db, "01020304", uffici);
        cr.moveToFirst();
        assertEquals("Ingresso", cr.getString(cr.getColumnIndex(lampade.DESCRIZIONE)));
        assertEquals(1, cr.getInt(cr.getColumnIndex(lampade.EMERGENZA)));
        cr.close();

        assertTrue(lampade.deleteLampada(db, prima));
        // A second delete of the same id finds no row and returns false; deleting the plant's
        // lamps behaves the same way.
        assertFalse(lampade.deleteLampada(db, prima));
        assertTrue(lampade.deleteImpLampade(db, uffici));
        assertFalse(lampade.deleteImpLampade(db, uffici));
        // Only the lamp that was inserted under the other plant remains.
        assertEquals(1, conta(lampade.getAllLampade(db)));
        assertTrue(impianti.deleteImpianto(db, uffici));
        assertFalse(impianti.deleteImpianto(db, uffici));
        assertEquals(1, conta(impianti.getAllImpianti(db)));
    }
}
