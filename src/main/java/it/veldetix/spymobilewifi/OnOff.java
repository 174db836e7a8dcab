package it.veldetix.spymobilewifi;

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
 * Sends the on or off command by setting message 9 or 10 with state 5, and flashes the chart once
 * as feedback. The timer stops itself, so no Back handler is needed to cancel it.
 */
public class OnOff extends AppCompatActivity{
    // Attributi
    private final int interval = 1000;
    /**
     * Black is 0x00000000 with alpha 0, so the closing "black" tick leaves the ring transparent.
     * Yellow, with alpha 0xff, is opaque.
     */
    int yellow = 0xffff9a16, black = 0x00000000;
    public PieChart mChart;

    Timer addLampsTimer = null;

    // Intervallo per il richiamo della funzione di aggiornamento del grafico nella Task
    private long RETRY_TIME = 1000;
    private long START_TIME = 0;

    TextView textViewNumLamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_off);

        textViewNumLamp = (TextView) findViewById(R.id.textViewNumLamp);

        mChart = (PieChart) findViewById(R.id.chart);

        // Se viene premuto sul tasto Start si invia il comando con messaggio 9
        Button buttonStartNew = (Button) findViewById(R.id.buttonStartNew);
        buttonStartNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v4) {
                // Pulisco il testo
                textViewNumLamp.setText("");

                // Imposto il messaggio e lo stato dello spy per l'invio del comando
                Globali.message = Globali.START_ONOFF;
                // Both buttons use state 5. Only Globali.message tells the commands apart: 9 for
                // Start and 10 for Stop.
                Globali.StatoSpy = Globali.BROAD_MESSAGE;

                // Avvio il Timer per l'animazione del grafico
                if (addLampsTimer != null) addLampsTimer.cancel();
                // A cancelled java.util.Timer cannot be scheduled again, so every press builds a
                // new one.
                addLampsTimer = new Timer();
                count_color = 0; // ogni pressione riparte dal lampeggio giallo
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, RETRY_TIME);
            }
        });

        // Se viene premuto sul tasto Stop si invia il comando con messaggio 10
        Button buttonStopNew = (Button) findViewById(R.id.buttonStopNew);
        buttonStopNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pulisco il testo
                textViewNumLamp.setText("");

                // Imposto il messaggio e lo stato dello spy per l'invio del comando
                Globali.message = Globali.STOP_ONFF;
                Globali.StatoSpy = Globali.BROAD_MESSAGE;

                // Avvio il Timer per l'animazione del grafico
                if (addLampsTimer != null) addLampsTimer.cancel();
                addLampsTimer = new Timer();
                count_color = 0; // ogni pressione riparte dal lampeggio giallo
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, RETRY_TIME);
            }
        });
    }// onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_on_off, menu);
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
     *  Colora il grafico di giallo e poi di nero, quindi interrompe il Timer
     */
    private class addLampsTask extends TimerTask {
        /**
         * Each start runs exactly two ticks. The tick at 0 ms draws yellow, the tick at 1000 ms
         * draws black and cancels the timer. count_color goes back to 0 first, so the next press
         * starts with yellow again.
         */
        @Override
        public void run() {
            // Views may only be touched on the UI thread, and TimerTask.run executes on the Timer
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(count_color == 0) {
                        aggiornaGrafico(yellow);
                        count_color++;
                    }
                    else {
                        aggiornaGrafico(black);
                        count_color = 0;
                        if (addLampsTimer != null) {
                            addLampsTimer.cancel();
                        }
                    }
                }

            });
        }
    }

    /**
     * Each press sets it back to 0, so every flash starts with the yellow tick.
     */
    int count_color = 0;

}
