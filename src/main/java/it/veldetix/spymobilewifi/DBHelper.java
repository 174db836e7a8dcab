/*
 * Opens or creates the local SQLite database with two tables. impianti holds a name, a MAC and
 * three INTEGER time columns; lampade holds a serial number, an id_impianto link, a description,
 * two test results and the bus and emergenza columns. SQLiteOpenHelper calls onCreate when the
 * database file is first created and onUpgrade when VERSIONE_DB is higher than the stored version.
 */
package it.veldetix.spymobilewifi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String NOME_DB="spymobile"; //nome database
    /**
     * Raising this value makes onUpgrade run on existing databases, which discards their data.
     */
    public static final int VERSIONE_DB=1; // versione database
	//    create table IMPIANTI
	private static final String CREATE_TABLE_IMPIANTI="create table if not exists impianti (_id integer primary key autoincrement, name TEXT,mac TEXT,ultima_connessione INTEGER,ultimo_test_funzionale INTEGER,ultimo_test_autonomia INTEGER);";
	//    create table LAMPADE
	private static final String CREATE_TABLE_LAMPADE="create table if not exists lampade (_id integer primary key autoincrement, serial_number TEXT,id_impianto INTEGER,descrizione TEXT,test_funzionale INTEGER,test_autonomia INTEGER,bus INTEGER,emergenza INTEGER, FOREIGN KEY ( id_impianto ) REFERENCES _id);";
    public DBHelper (Context context)
    {
        super(context,NOME_DB,null,VERSIONE_DB);
    }
    /**
     * Runs only when the database does not exist yet; "if not exists" also makes the call from
     * onUpgrade work after the drops.
     */
    public void onCreate (SQLiteDatabase db){
		System.err.println("Dentro create tables");
        db.execSQL(CREATE_TABLE_IMPIANTI);
        db.execSQL(CREATE_TABLE_LAMPADE);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion)
    {
		System.err.println("Dentro update tables");
        // An upgrade keeps no rows: both tables are dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS impianti");
        db.execSQL ("DROP TABLE IF EXISTS lampade");
        onCreate(db);
    }
}
