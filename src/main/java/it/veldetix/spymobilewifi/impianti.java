package it.veldetix.spymobilewifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static helpers for the impianti table; each one takes an open database from the caller.
 */
public class impianti {

    // impianti
    public static final String TABELLA = "impianti";

    // Classe Impianto
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String MAC = "mac";
    public static final String ULTIMA_CONNESSIONE = "ultima_connessione";
    public static final String ULTIMO_TEST_FUNZIONALE = "ultimo_test_funzionale";
    public static final String ULTIMO_TEST_AUTONOMIA = "ultimo_test_autonomia";

    /**
     * The column order fixes cursor indexes: 0 _id, 1 name, 2 mac, 3 to 5 the three timestamps.
     */
    public static final String[] COLONNE = {ID, NAME, MAC, ULTIMA_CONNESSIONE, ULTIMO_TEST_FUNZIONALE, ULTIMO_TEST_AUTONOMIA};

    /**
     * INSERT QUERY
     * <p>
     * Inserisce un impianto nel database
     *
     * @param mDb  SqlLiteDatabase per avere la connessione con il database
     * @param nome nome dell'impianto
     * @param mac  mac dell'impianto
     * @return cursor e _id del nuovo impianto
     */
    public static Cursor insertImpianto(SQLiteDatabase mDb, String nome, String mac) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(NAME, nome);
        contentValues.put(MAC, "");
        // Inserted as empty strings, while updateImpianto writes these columns as longs.
        contentValues.put(ULTIMA_CONNESSIONE, "");
        contentValues.put(ULTIMO_TEST_FUNZIONALE, "");
        contentValues.put(ULTIMO_TEST_AUTONOMIA, "");

        long nuovo = mDb.insert(TABELLA, null, contentValues);
        // Solo la riga nuova, con l'_id restituito da insert
        return mDb.query(TABELLA, new String[]{ID}, ID + "=?", new String[]{String.valueOf(nuovo)}, null, null, null, null);
    }

    /**
     * SELECT * FROM IMPIANTI QUERY
     *
     * @return SqlLiteDatabase cursore puntatore a database table impianti
     */
    public static Cursor getAllImpianti(SQLiteDatabase mDB) {
        return mDB.query(TABELLA, COLONNE, null, null, null, null, null);
    }

    /**
     * DELETE FROM IMPIANTI QUERY
     *
     * @return true se cancellato l'impianto, false altrimenti
     */
    public static boolean deleteImpianto(SQLiteDatabase mDb, int rowId) {
        // True only if at least one row had this _id.
        return mDb.delete(TABELLA, ID + "=" + rowId, null) > 0;
    }

    public static Cursor getImpianto(SQLiteDatabase mDb, int rowId) throws SQLException {
        return mDb.query(TABELLA, COLONNE, ID + " = " + rowId, null, null, null, null, null);
    }

    public static boolean updateImpianto(SQLiteDatabase mDb, int rowId, String name, String mac, long ultima_connessione, long ultimo_funzionale, long ultimo_autonomia) {
        ContentValues args = new ContentValues();
        args.put(NAME, name);
        args.put(MAC, mac);
        args.put(ULTIMA_CONNESSIONE, ultima_connessione);
        args.put(ULTIMO_TEST_FUNZIONALE, ultimo_funzionale);
        args.put(ULTIMO_TEST_AUTONOMIA, ultimo_autonomia);

        // True if at least one row was updated; false when rowId matches nothing.
        return mDb.update(TABELLA, args, ID + "=" + rowId, null) > 0;
    }
}
