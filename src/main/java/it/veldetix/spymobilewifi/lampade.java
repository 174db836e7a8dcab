/*
 * Static helpers for the SQLite table of lamps, each working on a database the caller has already
 * opened. Every lamp row points to its installation through id_impianto, so callers can list,
 * check or delete lamps per installation. Row filters are built by concatenating the numeric id
 * into the WHERE text; only the serial number in presentLampImpianto is passed as a bound
 * argument. Cursor-returning methods hand ownership of the cursor to the caller, who must close
 * it.
 */
package it.veldetix.spymobilewifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class lampade {

   //TABELLA
    public static final String TABELLA = "lampade";

    //COLONNE
    public static final String ID = "_id";
    /**
     * Column names used both as ContentValues keys and in WHERE clauses; COLONNE lists them in
     * this order, so cursor column indexes 0 to 7 follow it.
     */
    public static final String SERIAL_NUMBER = "serial_number";
    public static final String ID_IMPIANTO = "id_impianto";
    public static final String DESCRIZIONE = "descrizione";
    public static final String TEST_FUNZIONALE = "test_funzionale";
    public static final String TEST_AUTONOMIA = "test_autonomia";
    public static final String BUS = "bus";
    public static final String EMERGENZA = "emergenza";

    //tutte le colonne
    public static final String[] COLONNE = {
            ID,
            SERIAL_NUMBER,
            ID_IMPIANTO,
            DESCRIZIONE,
            TEST_FUNZIONALE,
            TEST_AUTONOMIA,
            BUS,
            EMERGENZA
    };

    // INSerisce DATI
    public static long insertLampada(SQLiteDatabase db, String serial_number, long id_impianto) {
        // New lamps start with an empty description, both test columns at 255, BUS 1 and EMERGENZA
        // 0. Returns the row id, or -1 if the insert failed.
        ContentValues values = new ContentValues();
        // The serial number is stored as given, with no check for duplicates within the same
        // installation; presentLampImpianto is the lookup for that.
        values.put(SERIAL_NUMBER, serial_number);
        values.put(ID_IMPIANTO, id_impianto);
        values.put(DESCRIZIONE, "");
        values.put(TEST_FUNZIONALE, Globali.NA);
        values.put(TEST_AUTONOMIA, Globali.NA);
        values.put(BUS, 1);
        values.put(EMERGENZA,0);
        return db.insert(TABELLA, null, values);
    }


    /**
     * Returns every lamp of every installation with no filter or ORDER BY, so the row order is not
     * fixed.
     */
    public static Cursor getAllLampade (SQLiteDatabase db){
        return db.query (TABELLA, COLONNE, null, null, null, null, null);
    }

    public static boolean deleteLampada (SQLiteDatabase db,long id_lampada){
        // True only when at least one row was removed; an unknown id gives false rather than an
        // error.
        return db.delete (TABELLA, ID + "=" + id_lampada, null) >0;
    }

    public static boolean deleteImpLampade (SQLiteDatabase db,long id_impianto){
        // Removes every lamp of one installation in a single statement; false if that installation
        // had no lamps.
        return db.delete (TABELLA, ID_IMPIANTO + "=" + id_impianto, null) >0;
    }

    //prendo tutte le lampade di un impianto
    public static Cursor getLampsImpianto (SQLiteDatabase db,long id_impianto) throws SQLException {
        // The first argument true asks SQLite for SELECT DISTINCT; an installation with no lamps
        // yields an empty cursor, not null.
        return db.query(true, TABELLA,COLONNE, ID_IMPIANTO + "=" + id_impianto ,null,null, null, null,null);
    }



    //AGGIORNO valori nel DATABASE
    public static boolean updateLampada(SQLiteDatabase db, long ident, String serial_number, long id_impianto, String descrizione, int test_funzionale, int test_autonomia, int bus, int emergenza) {
        // All seven data columns are overwritten, so callers must pass current values even for
        // fields they are not changing.
        ContentValues valori = new ContentValues();
        valori.put(SERIAL_NUMBER, serial_number);
        valori.put(ID_IMPIANTO, id_impianto);
        valori.put(DESCRIZIONE, descrizione);
        valori.put(TEST_FUNZIONALE, test_funzionale);
        valori.put(TEST_AUTONOMIA, test_autonomia);
        valori.put(BUS, bus);
        valori.put(EMERGENZA, emergenza);
        // True when a row with that _id matched the update.
        return db.update(TABELLA, valori, ID + "=" + ident, null) > 0;
    }


    public static Cursor presentLampImpianto (SQLiteDatabase db,String serial, long id_impianto){
        // The serial goes through the ? placeholder, so quotes in it cannot break the SQL; an
        // empty cursor means that serial is not yet stored for this installation.
        return db.query(true, TABELLA,COLONNE, SERIAL_NUMBER + "=? AND " + ID_IMPIANTO + "=" + id_impianto ,new String[] {String.valueOf(serial)},null, null, null,null);
    }

}
