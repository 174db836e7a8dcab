/*
 * Launcher screen that loads the gateway address from preferences, opens the database into
 * `Globali.db`, lists the plants and inserts a new one from the text field. Tapping a plant loads
 * it and its saved lamps into `Globali`, rebuilding every counter from the stored rows, and makes
 * the screen list visible. If a connection is already open, opening a plant only restarts polling
 * from the first lamp. Otherwise a background thread opens the socket, creates
 * `serialCommunication` and sets `StatoSpy` to `START`, then reports the outcome in
 * `textViewStato`.
 */
package it.veldetix.spymobilewifi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Schermata di avvio: apre il database, elenca gli impianti, ne crea uno nuovo e apre quello
 * toccato (lampade dal database, connessione al gateway, interrogazione avviata). Dall'impianto
 * aperto si raggiunge ogni altra schermata.
 */
public class MainActivity extends AppCompatActivity {

    // Nello stesso ordine di R.array.schermate
    static final Class[] SCHERMATE = {NuovaAcquisizione.class, AddLamp.class, MonitorBus.class, ListLamp.class, testFunz.class,
            testAut.class, RestMode.class, OnOff.class, Reset.class, CancellaErrori.class, Risultati.class};

    EditText editTextNomeImpianto;
    /**
     * `listViewSchermate` is made visible by `apriImpianto`, so the screens can be reached once a
     * plant has been loaded into `Globali.Impianto`.
     */
    ListView listViewImpianti, listViewSchermate;
    TextView textViewStato;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Indirizzo del gateway: dalle preferenze, altrimenti quello di Globali
        SharedPreferences pref = getSharedPreferences("gateway", MODE_PRIVATE);
        // Both keys are read from the private "gateway" preferences file, and the value already in
        // `Globali` is the default, so a missing key leaves it unchanged; the Banco test bench
        // writes these two keys before building the activity.
        Globali.indirizzoGateway = pref.getString("indirizzo", Globali.indirizzoGateway);
        Globali.portaGateway = pref.getInt("porta", Globali.portaGateway);

        // The database is opened once here and shared through `Globali.db` by every screen; it
        // must be set before `aggiornaImpianti` queries it.
        Globali.db = new DBHelper(this).getWritableDatabase();

        editTextNomeImpianto = (EditText) findViewById(R.id.editTextNomeImpianto);
        listViewImpianti = (ListView) findViewById(R.id.listViewImpianti);
        listViewSchermate = (ListView) findViewById(R.id.listViewSchermate);
        textViewStato = (TextView) findViewById(R.id.textViewStato);
        aggiornaImpianti();

        findViewById(R.id.buttonNuovoImpianto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The name is passed exactly as typed, with an empty second value, and the
                // returned object is closed at once; the list is then rebuilt so the new row
                // appears.
                impianti.insertImpianto(Globali.db, editTextNomeImpianto.getText().toString(), "").close();
                editTextNomeImpianto.setText("");
                aggiornaImpianti();
            }
        });
        listViewImpianti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a cursor adapter the item id is the row id of the plant, not its position,
                // so it can be passed straight to the query.
                apriImpianto((int) id);
            }
        });
        listViewSchermate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes `SCHERMATE` directly, so a list entry beyond its length
                // would throw `ArrayIndexOutOfBoundsException`.
                startActivity(new Intent(MainActivity.this, SCHERMATE[position]));
            }
        });
    }

    private void aggiornaImpianti() {
        // A fresh adapter is built on every call, which rereads all plants and shows the
        // `impianti.NAME` column in the standard text view; the adapter keeps the cursor open.
        listViewImpianti.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, impianti.getAllImpianti(Globali.db),
                new String[]{impianti.NAME}, new int[]{android.R.id.text1}, 0));
    }

    private void apriImpianto(int ident) {
        // The result of `moveToFirst` is not checked, so `ident` must be an existing row; columns
        // are read by position as id, two strings and three longs.
        Cursor cr = impianti.getImpianto(Globali.db, ident);
        cr.moveToFirst();
        Globali.Impianto = new Impianto(cr.getInt(0), cr.getString(1), cr.getString(2), cr.getLong(3), cr.getLong(4), cr.getLong(5));
        cr.close();
        setTitle(Globali.Impianto.getNomeImpianto());

        // Lampade salvate, con i contatori che partono coerenti con esse
        Globali.listLampade.clear();
        // Every counter is zeroed before the loop, so the totals reflect only the lamps of the
        // plant being opened.
        Globali.numLampsEmer = Globali.numLampsNonRisp = Globali.inTestFunzionale = Globali.inTestAutonomia = 0;
        Globali.numFunzOk = Globali.numFunzKo = Globali.numFunzNa = Globali.numAutOk = Globali.numAutKo = Globali.numAutNa = 0;
        cr = lampade.getLampsImpianto(Globali.db, ident);
        // Cursor columns by position: 0 id, 1 serial, 3 description, 4 functional result, 5
        // autonomy result, 6 bus state, 7 emergency. For example, a row with functional `PASS` and
        // autonomy `FAIL` adds one to `numFunzOk` and one to `numAutKo`. Any other result value
        // counts as not available.
        while (cr.moveToNext()) {
            Test funz = new Test(), aut = new Test();
            funz.risultato = cr.getInt(4);
            aut.risultato = cr.getInt(5);
            stato st = new stato();
            st.stato_emergenza = (byte) cr.getInt(7);
            Globali.listLampade.add(new lampada(cr.getInt(0), cr.getString(1), cr.getString(3), cr.getInt(6), funz, aut, st));
            if (funz.risultato == Globali.FAIL) Globali.numFunzKo++; else if (funz.risultato == Globali.PASS) Globali.numFunzOk++; else Globali.numFunzNa++;
            if (aut.risultato == Globali.FAIL) Globali.numAutKo++; else if (aut.risultato == Globali.PASS) Globali.numAutOk++; else Globali.numAutNa++;
            if (st.stato_emergenza != 0) Globali.numLampsEmer++;
            // A stored bus state of 0 counts the lamp as not responding.
            if (cr.getInt(6) == 0) Globali.numLampsNonRisp++;
        }
        cr.close();
        listViewSchermate.setVisibility(View.VISIBLE);

        // With a socket already open, no new connection is made; polling is restarted on the new
        // list instead.
        if (Globali.connesso) {
            // Già connessi: si riparte a interrogare dalla prima lampada del nuovo elenco
            Globali.serial.puntatoreLampada = 0;
            Globali.StatoSpy = Globali.START;
            return;
        }
        textViewStato.setText(R.string.connessione_in_corso);
        // The socket is opened off the main thread, where Android forbids network calls. The
        // connect timeout is 5000 ms.
        new Thread(new Runnable() {
            public void run() {
                int esito = R.string.connesso;
                try {
                    Globali.s = new Socket();
                    Globali.s.connect(new InetSocketAddress(Globali.indirizzoGateway, Globali.portaGateway), 5000);
                    // Il thread di lettura di serialCommunication gira solo se connesso è già vero
                    Globali.connesso = true;
                    Globali.serial = new serialCommunication();
                    // `StatoSpy` is set last, after both the flag and the reader exist, so polling
                    // starts on a complete setup.
                    Globali.StatoSpy = Globali.START;
                } catch (IOException e) {
                    // On failure the flag is cleared and `serial` is not created; `Globali.s`
                    // keeps the unconnected socket.
                    Globali.connesso = false;
                    esito = R.string.non_connesso;
                }
                // The result is copied into a final local so the anonymous runnable can capture
                // it.
                final int testo = esito;
                // The text view can only be changed on the UI thread, hence the hand-off.
                runOnUiThread(new Runnable() {
                    public void run() {
                        textViewStato.setText(testo);
                    }
                });
            }
        }).start();
    }
}
