/*
 * Lets the user send a start or a stop request for rest mode, with a short flash on a ring chart
 * as feedback. Each button writes its request code into the shared Globali fields, then restarts a
 * one-second Timer. That timer's task shows a yellow frame, then a transparent one, and cancels
 * itself. Ticks are posted to the UI thread, so the click handlers and the task share count_color
 * and addLampsTimer without crossing threads.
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RestMode extends AppCompatActivity {

    private final int interval = 1000;
    int yellow = 0xFFFF9A16; //oro
    /**
     * Zero alpha in an ARGB colour int: the closing frame leaves the ring transparent, not drawn
     * black.
     */
    int black = 0x00000000;
    /**
     * The chart of this instance's layout, set in onCreate.
     */
    public PieChart mChart;
    TextView textViewNumLamp;
    Timer addLampsTimer = null;
    /**
     * Flash period in milliseconds, used with the zero START_TIME delay: yellow appears at once
     * and is replaced after 1000 ms.
     */
    private long RETRY_TIME = 1 * 1000;
    private long START_TIME = 0;
    /**
     * 0 means the next tick draws yellow; 1 means the next tick draws the last frame and cancels
     * the timer.
     */
    int count_color = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest_mode);

        textViewNumLamp = (TextView) findViewById(R.id.textViewNumLamp);
        mChart = (PieChart) findViewById(R.id.chart);

        Button buttonStartNew = (Button) findViewById(R.id.buttonStartNew);
        buttonStartNew.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textViewNumLamp.setText("");
                Globali.message = Globali.START_REST;   //Start
                Globali.StatoSpy = Globali.BROAD_MESSAGE; //non far vedere dialog

                // Both buttons use the same timer field. Cancelling the running flash first keeps
                // its pending task from cancelling this new timer early.
                if (addLampsTimer != null) {
                    addLampsTimer.cancel();
                }
                addLampsTimer = new Timer();
                count_color = 0; // ogni pressione riparte dal lampeggio giallo
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, RETRY_TIME);
            }
        });

        // Mirrors the start button but sends STOP_REST. The feedback flash is identical, so only
        // the request code tells the two presses apart.
        Button buttonStopTest = (Button) findViewById(R.id.buttonStopNew);
        buttonStopTest.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                textViewNumLamp.setText("");
                Globali.message = Globali.STOP_REST;   //Stop nuovo
                Globali.StatoSpy = Globali.BROAD_MESSAGE; //non far vedere dialog

                if (addLampsTimer != null) {
                    addLampsTimer.cancel();
                }
                addLampsTimer = new Timer();
                count_color = 0; // ogni pressione riparte dal lampeggio giallo
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, RETRY_TIME);

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rest_mode, menu);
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

    // Shows the yellow chart on the first tick, then the black one and stops
    private class addLampsTask extends TimerTask {
        @Override
        public void run() {

            // Views may only be changed on the UI thread, and TimerTask runs on the Timer's
            // thread, so each tick is handed over.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Trace: press → tick at 0 ms draws yellow and sets 1 → tick at 1000 ms draws
                    // the transparent frame, sets 0 and cancels the timer.
                    if (count_color == 0) {
                        aggiornaGrafico(yellow);
                        count_color++;
                    } else {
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
     * Reapplies the full chart setup on every frame. Touch is off so the ring cannot be rotated,
     * and the 95% hole keeps it thin. After the new data, the ring animates over 800 ms and spins
     * 0 to 360 degrees in 500 ms.
     */
    private void aggiornaGrafico(int num_colori) {
        // change the color of the center-circle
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

        setData(num_colori);

        mChart.animateXY(800, 800);
        mChart.spin(500, 0, 360);

        Legend l = mChart.getLegend();
        l.setEnabled(false);
    }

    /**
     * One slice of value 10 with an empty label and a one-entry colour list makes the whole ring
     * num_colori. Value text size 0 hides the number.
     */
    private void setData(int num_colori) {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        yVals1.add(new Entry(10, 0));

        ArrayList<String> xVals = new ArrayList<String>();

        xVals.add("");

        ArrayList<Integer> colors = new ArrayList<Integer>();

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);

        colors.add(num_colori);

        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setValueTextSize(0f);

        mChart.setData(data);

        mChart.invalidate();
    }
}
