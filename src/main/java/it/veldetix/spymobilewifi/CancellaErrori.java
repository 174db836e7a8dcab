/*
 * Records a broadcast error-clear request in the shared Globali fields and gives one visual blink
 * as feedback. Pressing the button clears the count text, sets Globali.message to CANC_ERRORI and
 * Globali.StatoSpy to BROAD_MESSAGE, and restarts a one-second Timer. The timer paints the chart
 * yellow at once and black one tick later, then cancels itself. Unlike the acquisition screen, it
 * never reads StatoSpy back, so the blink does not follow how the request progresses.
 */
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

public class CancellaErrori extends AppCompatActivity {

    TextView textViewNumLamp;

    public PieChart mChart;

    private final int interval=1000;
    final int yellow=0xFFFF9A16;
    final int black=0;
    /**
     * Only one blink timer exists at a time: each press cancels the previous one before scheduling
     * a new one.
     */
    Timer addLampsTimer=null;
    private final long RETRY_TIME = 1*1000;
    private final long START_TIME = 0;

    int count_color=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancella_errori);

        textViewNumLamp=(TextView)findViewById(R.id.textViewNumLamp);

        mChart=(PieChart)findViewById(R.id.chart);

        Button buttonAdd=(Button)findViewById(R.id.buttonStartNew);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                textViewNumLamp.setText("");
                // The request is only stored in shared static fields; nothing in this activity
                // transmits it.
                Globali.message=Globali.CANC_ERRORI; //invio messaggio di cancellazione errori
                Globali.StatoSpy=Globali.BROAD_MESSAGE;
                // Cancelling first means a press during a running blink restarts the blink instead
                // of adding a second timer.
                if(addLampsTimer!=null) addLampsTimer.cancel();
                addLampsTimer=new Timer();
                count_color=0; // ogni pressione riparte dal lampeggio giallo
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, interval);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancella_errori, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Trace of one press at t=0: the first tick sees count_color 0, paints yellow and sets 1. At
     * t=1000 ms the second tick paints black, sets 0 and cancels the timer, so the blink ends on
     * black.
     */
    private class addLampsTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    //un solo lampeggio, poi il timer si ferma
                    if(count_color==0) {
                        aggiornaGrafico(yellow);
                        count_color++;
                    }
                    else
                    {
                        aggiornaGrafico(black);
                        count_color=0;
                        // The task stops its own timer from the UI thread, so no third tick is
                        // scheduled.
                        if(addLampsTimer!=null) addLampsTimer.cancel();
                    }
                }
            });
        }
    };

    /**
     * Same chart setup as the acquisition screen, except that no selection listener is registered.
     * It is rebuilt on every call and then animated with a single slice of the given colour.
     */
    private void aggiornaGrafico(int color) {

        mChart.setUsePercentValues(false);
        mChart.setHoleColorTransparent(true);

        mChart.setHoleRadius(95);

        mChart.setDescription("");
        mChart.setNoDataTextDescription("");

        mChart.setVisibility(View.VISIBLE);

        mChart.setDrawCenterText(false);

        mChart.setDrawHoleEnabled(true);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);

        mChart.setTouchEnabled(false);

        setData(color);

        mChart.animateXY(800, 800);
        mChart.spin(500, 0, 360);

        mChart.getLegend().setEnabled(false);

    }

    /**
     * One entry with a positive value fills the ring with the given colour; the empty label and
     * zero text size keep any text off the chart.
     */
    private void setData(int color) {

        ArrayList<Entry> entries = new ArrayList<Entry>();
        entries.add(new Entry(10, 0));

        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add("");


        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(color);

        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueTextSize(0.0f);

        mChart.setData(data);


        mChart.invalidate();


    }
}
