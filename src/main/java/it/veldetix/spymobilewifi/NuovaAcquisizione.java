package it.veldetix.spymobilewifi;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives lamp acquisition. Start resets counters and stored lamps and sets state 3. The timer
 * blinks the chart and shows the count until the state leaves 3, 4 or 6. Stop resets everything
 * and sets state 1.
 */
public class NuovaAcquisizione extends AppCompatActivity implements
        OnChartValueSelectedListener {
    // Attributi
    private final int interval = 1000;

    int yellow = 0xffff9a16, black = 0x00000000;
    public PieChart mChart;

    Timer addLampsTimer = null;
    TimerTask mTimerTask;
    // Intervallo per il richiamo della funzione di aggiornamento del grafico nella Task
    private long RETRY_TIME = 1000;
    private long START_TIME = 0;

    TextView textViewFirstAcq, textViewNumLamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuova_acquisizione);

        textViewFirstAcq = (TextView) findViewById(R.id.textViewFirstAcq);
        textViewNumLamp = (TextView) findViewById(R.id.textViewNumLamp);

        // Interrompo l'interrogazione delle lampade
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

        // Clear sul grafico per rigenerarlo
        if (mChart != null) {
            mChart.clear();
        }
        mChart = (PieChart) findViewById(R.id.chart);

        // Verifico lo stato dello spy (Globali.StatoSpy):
        // - Interrogazione lampade in corso (stato 3 o 4)
        //   stampo "Aggiunta lampade in corso - Lampade trovate: x"
        //   stampo il grafico animato (gialli e neri)
        if (Globali.StatoSpy == Globali.ADD_LAMP || Globali.StatoSpy == Globali.NEW_AUTOID) {
            // Se l'interrogazione delle lampade non è finita stampo il numero di lampade
            // recuperato fino a quel momento
            textViewFirstAcq.setText(getString(R.string.aggiunta_lampade_in_corso) + "\n" +
                    getString(R.string.lampade_trovate) + " " + Globali.numLampadeTrovate);

            // - E creo il Timer per l'animazione
            if (addLampsTimer != null) addLampsTimer.cancel();
            // The chart is configured and drawn once before the timer starts, so it is visible
            // before the first tick reaches it.
            aggiornaGrafico(black);
            addLampsTimer = new Timer();
            addLampsTimer.scheduleAtFixedRate(mTimerTask = new addLampsTask(), START_TIME, RETRY_TIME);
        }
        //  - Altrimenti interrompo l'animazione e stampo la scritta per la ricerca lampade
        else {
            if (addLampsTimer != null) addLampsTimer.cancel();

            textViewFirstAcq.setText(getString(R.string.cerca_lampade));
        }

        // Se viene premuto sul tasto Start si avvia l'acquisizione delle lampade
        Button buttonStartNew = (Button) findViewById(R.id.buttonStartNew);
        buttonStartNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v4) {
                // Setto a zero i parametri del monitoraggio
                Globali.numLampadeInizializzate = 0;
                Globali.numLampadeTrovate = 0;
                Globali.numLampsEmer = 0;
                Globali.numLampsNonRisp = 0;
                Globali.inTestAutonomia = 0;
                Globali.inTestFunzionale = 0;
                Globali.numAutKo = 0;
                Globali.numAutNa = 0;
                Globali.numAutOk = 0;
                Globali.numFunzKo = 0;
                Globali.numFunzOk = 0;
                Globali.numFunzNa = 0;

                // Pulisco la lista lampade ed eseguo la cancellazione
                // delle lampade dell'impianto dal database
                Globali.listLampade.clear();
                // Removes the stored lamps of the installation Globali.Impianto.ident. The call
                // runs on the UI thread inside the click.
                lampade.deleteImpLampade(Globali.db,
                        Globali.Impianto.ident);

                // Imposto lo stato dello spy ad acquisizione avviata
                Globali.StatoSpy = Globali.NEW_AUTOID;

                // Avvio il Timer per l'animazione del grafico
                if (addLampsTimer != null) addLampsTimer.cancel();
                addLampsTimer = new Timer();
                // A cancelled Timer cannot be reused, so a new one is created. The task is kept in
                // mTimerTask.
                addLampsTimer.scheduleAtFixedRate(mTimerTask = new addLampsTask(), START_TIME, RETRY_TIME);
            }
        });

        // Se viene premuto sul tasto Stop Acquisizione si interrompe l'acquisizione con lo spy
        Button buttonStopNew = (Button) findViewById(R.id.buttonStopNew);
        buttonStopNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Se l'interrogazione lampade è in corso (stato 3, 4 o 6, come nel Timer)
                if (Globali.StatoSpy == Globali.ADD_LAMP || Globali.StatoSpy == Globali.NEW_AUTOID || Globali.StatoSpy == Globali.INIZIALIZZAZIONE) {
                    // Pulisco la lista lampade
                    Globali.listLampade.clear();
                    Globali.numLampadeInizializzate = 0;
                    Globali.numLampadeTrovate = 0;
                    Globali.numLampsEmer = 0;
                    Globali.numLampsNonRisp = 0;
                    Globali.inTestAutonomia = 0;
                    Globali.inTestFunzionale = 0;
                    Globali.numAutKo = 0;
                    Globali.numAutNa = 0;
                    Globali.numAutOk = 0;
                    Globali.numFunzKo = 0;
                    Globali.numFunzOk = 0;
                    Globali.numFunzNa = 0;

                    // State 1 is the idle state that onCreate and the timer both treat as not in
                    // progress.
                    Globali.StatoSpy = Globali.START;

                    if (addLampsTimer != null) addLampsTimer.cancel();
                    aggiornaGrafico(black);

                }
                textViewFirstAcq.setText(getString(R.string.cerca_lampade));
                textViewNumLamp.setText("");
            }
        });

    }// onCreate

    /**
     * Se è stato premuto il tasto Back viene interrotto il Timer
     */
    @Override
    public void onBackPressed() {
        if (addLampsTimer != null) addLampsTimer.cancel();
        super.onBackPressed();
    }

    /**
     * Alla distruzione dell'attività viene interrotto il Timer
     */
    @Override
    protected void onDestroy() {
        if (addLampsTimer != null) addLampsTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Interrompo l'animazione del grafico
            if (addLampsTimer != null) addLampsTimer.cancel();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Interrompo l'animazione del grafico
            if (addLampsTimer != null) addLampsTimer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nuova_acquisizione, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * FUNZIONI
     */

    /**
     * Funzione per il passaggio del colore da aggiungere al comando per il settaggio del grafico
     * @param colore del grafico
     */
    private void aggiornaGrafico(int colore) {
        mChart.setUsePercentValues(false);
        mChart.setHoleColorTransparent(true);
        mChart.setHoleRadius(95f);
        mChart.setDescription("");
        mChart.setNoDataTextDescription("");
        mChart.setVisibility(View.VISIBLE);
        mChart.setDrawCenterText(false);
        mChart.setDrawHoleEnabled(true);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setTouchEnabled(false);

        setData(colore);
        mChart.animateXY(800, 800);

        mChart.spin(500, 0, 360);

        mChart.getLegend().setEnabled(false);
    }

    private void setData(int q) {

        // Valore fisso per il grafico
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        yVals1.add(new Entry(10, 0));

        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add("");

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(q);

        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueTextSize(0f);
        mChart.setData(data);

        // Ridisegno il grafico
        mChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Funzioni richiamate dal Timer
     */

    /**
     * Task richiamato ogni RETRY_TIME millisecondi (vedi inizializzazione)
     * Alterna il colore del grafico e aggiorna lo stato dell'acquisizione
     */
    private class addLampsTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (count_color == 0) {
                        aggiornaGrafico(yellow);
                        count_color++;
                    } else {
                        aggiornaGrafico(black);
                        count_color = 0;
                    }

                    // Se l'interrogazione è in corso (stato 3, 4 o 6)
                    if (Globali.StatoSpy == Globali.NEW_AUTOID ||
                            Globali.StatoSpy == Globali.ADD_LAMP ||
                            Globali.StatoSpy == Globali.INIZIALIZZAZIONE) {
                        // Stampo all'utente:
                        //   - Aggiunta lampade in corso
                        //   - Lampade trovate: Globali.numLampadeInizializzate
                        textViewFirstAcq.setText(getString(R.string.aggiunta_lampade_in_corso));
                        textViewNumLamp.setText(getString(R.string.lampade_trovate) + " " + Globali.numLampadeInizializzate);

                    }
                    // Altrimenti l'interrogazione è terminata
                    else {
                        // Stampo all'utente:
                        //   - Fine acquisizione
                        //   - Lampade trovate: Globali.numLampadeInizializzate
                        //   - Interrompo l'animazione

                        textViewFirstAcq.setText(getString(R.string.fine_acquisizione));
                        textViewNumLamp.setText(getString(R.string.lampade_trovate) + " " + Globali.numLampadeInizializzate);

                        // Cancelling from a tick stops all later ticks. The current tick still
                        // completes.
                        if (addLampsTimer != null) addLampsTimer.cancel();
                    }
                }

            });
        }
    }

    /**
     * This is an instance field that is never reset on Start or Stop, so a restart may begin with
     * black. It is touched only on the UI thread.
     */
    int count_color = 0;

}
