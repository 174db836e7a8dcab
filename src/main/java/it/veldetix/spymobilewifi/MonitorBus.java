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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows whether bus monitoring is on (StatoSpy 2) and blinks the chart while it is. Start sets
 * state 2 and Stop sets state 1.
 */
public class MonitorBus extends AppCompatActivity {
    // Attributi
    private final int interval = 1000;
    /**
     * Colours are ARGB. Yellow has alpha 0xff and is opaque. Black is 0x00000000 with alpha 0, so
     * drawing "black" makes the slice fully transparent rather than dark.
     */
    int yellow = 0xffff9a16, black = 0x00000000;
    /**
     * The chart of this instance's layout, set in onCreate.
     */
    public PieChart mChart;

    Timer addLampsTimer = null;

    // Intervallo per il richiamo della funzione di aggiornamento del grafico nella Task
    private long RETRY_TIME = 1000;
    private long START_TIME = 0;


    TextView  textViewFirstAcq, textViewNumLamp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_bus);

        textViewFirstAcq = (TextView) findViewById(R.id.textViewFirstAcq);
        textViewNumLamp = (TextView) findViewById(R.id.textViewNumLamp);
        mChart = (PieChart) findViewById(R.id.chart);

        // Verifico se il Monitoraggio BUS è attivo (Globali.StatoSpy = Globali.MONITOR_BUS)
        if (Globali.StatoSpy == Globali.MONITOR_BUS) {
            textViewNumLamp.setText(getString(R.string.monitor_bus_attivo));
            if(addLampsTimer != null) addLampsTimer.cancel();
            // A cancelled java.util.Timer cannot be scheduled again, so every start creates a new
            // Timer. START_TIME 0 fires the first tick at once, and RETRY_TIME 1000 ms toggles the
            // colour every second, giving a 2 s yellow/black cycle.
            addLampsTimer = new Timer();

            // Ogni RETRY_TIME millisecondi alterno il colore del grafico
            addLampsTimer.scheduleAtFixedRate(new addLampsTask(),START_TIME,RETRY_TIME);
        }
        // Altrimenti stampo a video che il Monitoraggio BUS non è attivo
        else{
            if(addLampsTimer != null) addLampsTimer.cancel();
            textViewNumLamp.setText(getString(R.string.monitor_bus__non_attivo));
        }

        // Se viene premuto sul tasto Start si avvia il Monitoraggio BUS
        Button buttonStartNew = (Button) findViewById(R.id.buttonStartNew);
        buttonStartNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v4) {
                // Stampo Monitoraggio BUS avviato
                textViewNumLamp.setText(getString(R.string.monitor_bus_attivo));
                // Imposto lo stato dello spy a Monitoraggio BUS avviato
                Globali.StatoSpy = Globali.MONITOR_BUS;

                // Avvio il Timer per l'animazione del grafico
                if (addLampsTimer != null) addLampsTimer.cancel();
                addLampsTimer = new Timer();
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, RETRY_TIME);
            }
        });

        // Se viene premuto sul tasto Stop si interrompe il Monitoraggio BUS
        Button buttonStopNew = (Button) findViewById(R.id.buttonStopNew);
        buttonStopNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Se il Monitoraggio BUS era in corso (Globali.StatoSpy = Globali.MONITOR_BUS)
                if(Globali.StatoSpy == Globali.MONITOR_BUS) {
                    Globali.StatoSpy = Globali.START;

                    // Interrompo il Timer dell'animazione
                    if (addLampsTimer != null) addLampsTimer.cancel();

                    // After cancelling, the chart is left in the transparent state so it does not
                    // stay yellow.
                    aggiornaGrafico(black);
                }
                textViewNumLamp.setText(getString(R.string.monitor_bus__non_attivo));
            }
        });
    }// onCreate

    /* Se è stato premuto il tasto Back viene interrotto il Timer
    * */
    @Override
    public void onBackPressed() {
        if(addLampsTimer != null) addLampsTimer.cancel();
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

        // After a rotation the blinking stops and only Start restarts it. StatoSpy keeps its
        // value.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Interrompo l'animazione del grafico
            if(addLampsTimer != null) addLampsTimer.cancel();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

            // Interrompo l'animazione del grafico
            if(addLampsTimer != null) addLampsTimer.cancel();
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
     * */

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
        mChart.setTouchEnabled(false);

        setData(colore);
        mChart.animateXY(800, 800);
        mChart.spin(500, 0, 360);

        mChart.getLegend().setEnabled(false);
    }

    /**
     * There is a single entry, so the slice fills the whole ring for any positive value. Only the
     * colour changes from call to call. Text size 0 hides the value label.
     */
    private void setData(int q) {

        // Valore fisso per il grafico
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        yVals1.add(new Entry(10,0));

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
    /**
     * Funzioni richiamate dal Timer
     * */

    /**
     *  Task richiamato ogni RETRY_TIME millisecondi (vedi inizializzazione)
     *  Alterna il colore del grafico tra giallo e nero
     */
    private class addLampsTask extends TimerTask {
        /**
         * TimerTask.run executes on the Timer's own thread, while chart and views may only be
         * touched on the UI thread, so the work is posted with runOnUiThread. Ticks alternate:
         * tick 1 yellow, tick 2 black, tick 3 yellow.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(count_color == 0) {
                        aggiornaGrafico(yellow);
                        count_color++;
                    }
                    else {
                        aggiornaGrafico(black);
                        count_color = 0;
                    }
                }

            });
        }
    }

    /**
     * This is an instance field that Start never resets. If the timer stops after a yellow tick,
     * the next start begins with black. It is read and written only on the UI thread.
     */
    int count_color = 0;

}
