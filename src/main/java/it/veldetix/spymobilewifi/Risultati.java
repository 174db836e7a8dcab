/*
 * Shows, and shares as plain text, a summary of the current installation read from the shared
 * Globali state. This covers the total, emergency and unresponsive lamps, plus ok/ko/na counts and
 * times for the functional and autonomy tests. onCreate fills the views once. onCreateOptionsMenu
 * then starts a Timer that refreshes them every 2 seconds through a UI-thread Handler, and builds
 * the share intent. onDestroy cancels that timer. Negative counters are clamped to zero in Globali
 * itself before being shown or shared.
 */
package it.veldetix.spymobilewifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Risultati extends AppCompatActivity {

    /**
     * Created in onCreateOptionsMenu on the UI thread, so runnables posted to it run on the main
     * looper.
     */
    Handler UiHandler;  /* Handler del thread che aggiornerà il mainthread della UI */
    TextView ora;
    TextView total_lamps;
    TextView num_no_bus;
    TextView num_emerg;
    TextView data_ora_ultimo_funz;
    TextView testFunzOk;
    TextView testFunzKo;
    TextView testFunzNa;
    TextView data_ora_ultimo_aut;
    TextView testAutOk;
    TextView testAutKo;
    TextView testAutNa;

    /**
     * Refresh timer. It is started when the menu is created and cancelled in onDestroy, so it does
     * not keep posting after the activity is gone.
     */
    Timer ListActTimer = null;
    /**
     * Captured once when the activity is created, so the "connected" time shown stays fixed across
     * later refreshes.
     */
    Date d = new Date();
    /**
     * Connection text computed in aggiornaRisultati and reused in the share message, so it must be
     * set before createShareIntent reads it.
     */
    String data_conn;

    /* Aggiornamento UI */
    private final Runnable uiRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread because it is posted through UiHandler, which makes touching
            // the TextViews here allowed.
            aggiornaRisultati();
        }
    };
    private ShareActionProvider mShareActionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.risultati);

        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(createShareIntent());
        }

        Log.d("3", "activity risultato");

        ora = (TextView) findViewById(R.id.ora);
        total_lamps = (TextView) findViewById(R.id.total_lamps);
        num_emerg = (TextView) findViewById(R.id.num_emerg);
        num_no_bus = (TextView) findViewById(R.id.num_no_bus);
        data_ora_ultimo_funz = (TextView) findViewById(R.id.data_ora_ultimo_funz);
        testFunzOk = (TextView) findViewById(R.id.testFunzOk);
        testFunzKo = (TextView) findViewById(R.id.testFunzKo);
        testFunzNa = (TextView) findViewById(R.id.testFunzNa);
        data_ora_ultimo_aut = (TextView) findViewById(R.id.data_ora_ultimo_aut);
        testAutOk = (TextView) findViewById(R.id.testAutOk);
        testAutKo = (TextView) findViewById(R.id.testAutKo);
        testAutNa = (TextView) findViewById(R.id.testAutNa);

        // First fill happens here, before the menu builds the share text. That text also copies
        // the test dates already shown in the views.
        aggiornaRisultati();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        MenuItem item = menu.findItem(R.id.menu_share);

        // Cancels any earlier timer if the menu is created again, so refreshes do not double up.
        if (ListActTimer != null) {
            ListActTimer.cancel();
        }
        UiHandler = new Handler();
        ListActTimer = new Timer();
        // First refresh after 100 ms, then every 2000 ms. The task runs on the Timer thread and
        // only posts work to the UI.
        ListActTimer.schedule(new TimerTask() {
            public void run() {
                UpdateGUI();
            }
        }, 100, 2000);

        // The share intent is built once here, so its text reflects Globali at menu creation and
        // is not updated by later refreshes.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        MenuItemCompat.setActionProvider(item, mShareActionProvider);

        mShareActionProvider.setShareIntent(createShareIntent());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Alla distruzione dell'attività viene interrotto il Timer
     */
    @Override
    protected void onDestroy() {
        if (ListActTimer != null) ListActTimer.cancel();
        super.onDestroy();
    }

    /**
     * Called from the Timer thread. It only posts uiRunnable, leaving all view work to the UI
     * thread.
     */
    private void UpdateGUI() {
        UiHandler.post(uiRunnable);
    }

    /**
     * Builds an ACTION_SEND text/plain intent. Its report has four star-separated sections:
     * installation name and last connection, lamp counts, functional test, and autonomy test. Each
     * test section has its date taken from the on-screen TextView and its ok/ko/na counts.
     * Counters below zero are first reset to 0 in Globali, so the report never shows negatives.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (Globali.numLampsEmer < 0)
            Globali.numLampsEmer = 0;
        if (Globali.numLampsNonRisp < 0)
            Globali.numLampsNonRisp = 0;
        if (Globali.numFunzOk < 0)
            Globali.numFunzOk = 0;
        if (Globali.numFunzKo < 0)
            Globali.numFunzKo = 0;
        if (Globali.numFunzNa < 0)
            Globali.numFunzNa = 0;
        if (Globali.numAutOk < 0)
            Globali.numAutOk = 0;
        if (Globali.numAutKo < 0)
            Globali.numAutKo = 0;
        if (Globali.numAutNa < 0)
            Globali.numAutNa = 0;

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + getString(R.string.risultati_impianto_spy_micro) + Globali.Impianto.getNomeImpianto() + "\n\n  **********************************\n\n " + getString(R.string.ultima_connessione) + " " + data_conn + "\n\n" +
                getString(R.string.numTotLamp) + ": " + Globali.listLampade.size() + "\n" + getString(R.string.numLampEmer) + ": " + Globali.numLampsEmer + "\n" + getString(R.string.numLampNoBus) + ": " + Globali.numLampsNonRisp +
                "\n\n\n\n  **********************************\n\n " + getString(R.string.test_funzionale) + "\n\n" + getString(R.string.ultimo_test) + " " + data_ora_ultimo_funz.getText() + "\n" + getString(R.string.test_ok) + ": " + Globali.numFunzOk + "\n" + getString(R.string.test_ko) + ": " + Globali.numFunzKo + "\n" + getString(R.string.test_na) + ": " + Globali.numFunzNa +
                "\n\n\n\n  **********************************\n\n " + getString(R.string.test_autonomia) + "\n\n" + getString(R.string.ultimo_test) + " " + data_ora_ultimo_aut.getText() + "\n" + getString(R.string.test_ok) + ": " + Globali.numAutOk + "\n" + getString(R.string.test_ko) + ": " + Globali.numAutKo + "\n" + getString(R.string.test_na) + ": " + Globali.numAutNa +
                "\n\n\n\n  **********************************\n\n ");


        return shareIntent;
    }

    private void aggiornaRisultati() {

        //NUM LAMPADE - TEST FUNZIONALE - TEST AUTONOMIA

        if (Globali.connesso) {
            // When connected, the time is taken from the date stored at activity creation.
            // Otherwise the stored last connection is used, where 0 means none and yields the
            // "never connected" string.
            data_conn = (String) DateFormat.format("d MMMM, yyyy kk:mm", d.getTime());
        } else {
            if (Globali.Impianto.getUltimaConnessione() != 0)
                data_conn = (String) DateFormat.format("d MMMM, yyyy kk:mm", Globali.Impianto.getUltimaConnessione());
            else
                data_conn = getString(R.string.mai_connesso);
        }
        ora.setText(data_conn);
        // The total is the size of the shared lamp list, not a separate counter.
        total_lamps.setText(String.valueOf(Globali.listLampade.size()));
        // Same clamp as in createShareIntent: a negative counter is written back to Globali as 0
        // before display.
        if (Globali.numLampsEmer < 0)
            Globali.numLampsEmer = 0;
        if (Globali.numLampsNonRisp < 0)
            Globali.numLampsNonRisp = 0;
        if (Globali.numFunzOk < 0)
            Globali.numFunzOk = 0;
        if (Globali.numFunzKo < 0)
            Globali.numFunzKo = 0;
        if (Globali.numFunzNa < 0)
            Globali.numFunzNa = 0;
        if (Globali.numAutOk < 0)
            Globali.numAutOk = 0;
        if (Globali.numAutKo < 0)
            Globali.numAutKo = 0;
        if (Globali.numAutNa < 0)
            Globali.numAutNa = 0;
        num_emerg.setText(String.valueOf(Globali.numLampsEmer));
        num_no_bus.setText(String.valueOf(Globali.numLampsNonRisp));
        //FUNZIONALE
        if (Globali.Impianto.getUltimoTestFunzionale() != 0) {
            // A timestamp of 0 means no functional test was recorded and shows the "never sent"
            // string. Otherwise it is formatted as day, full month name, year, hour and minute.
            CharSequence s = DateFormat.format("d MMMM, yyyy kk:mm", Globali.Impianto.getUltimoTestFunzionale());
            data_ora_ultimo_funz.setText(s);
        } else {
            data_ora_ultimo_funz.setText(R.string.mai_inviato);
        }
        testFunzOk.setText(String.valueOf(Globali.numFunzOk));
        testFunzKo.setText(String.valueOf(Globali.numFunzKo));
        testFunzNa.setText(String.valueOf(Globali.numFunzNa));
        //AUTONOMIA
        if (Globali.Impianto.getUltimoTestAutonomia() != 0) {
            // Same rule as the functional test: 0 gives the "never sent" text.
            CharSequence s1 = DateFormat.format("d MMMM, yyyy kk:mm", Globali.Impianto.getUltimoTestAutonomia());
            data_ora_ultimo_aut.setText(s1);
        } else
            data_ora_ultimo_aut.setText(R.string.mai_inviato);

        testAutOk.setText(String.valueOf(Globali.numAutOk));
        testAutKo.setText(String.valueOf(Globali.numAutKo));
        testAutNa.setText(String.valueOf(Globali.numAutNa));


    }


}
