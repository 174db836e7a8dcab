/*
 * Shows the progress of a lamp acquisition that other code carries out through the shared static
 * fields of Globali. While Globali.StatoSpy is ADD_LAMP, INIZIALIZZAZIONE or NEW_AUTOID, a Timer
 * ticks every second and posts work to the UI thread. Each tick alternates the single-slice pie
 * chart between the yellow and black values and shows Globali.numLampadeInizializzate; once the
 * state leaves those three values, the tick shows the end message and stops its own timer. The
 * start button sets StatoSpy to ADD_LAMP and restarts the timer. The stop button clears the shared
 * lamp list and counters and returns the state to START.
 */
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

public class AddLamp extends AppCompatActivity implements OnChartValueSelectedListener {

    TextView textViewFirstAcq;
    TextView textViewNumLamp;

    public PieChart mChart;

    /**
     * Tick period in milliseconds: the chart changes colour once per second, so a full
     * yellow-then-black cycle takes two seconds.
     */
    private final int interval=1000;
    final int yellow=0xFFFF9A16;
    final int black=0;

    /**
     * Every start path cancels the old timer before creating a new one, because a cancelled
     * java.util.Timer cannot be scheduled again and two live timers would both flip count_color.
     */
    Timer addLampsTimer=null;
    private final long RETRY_TIME = 1*1000;
    /**
     * A zero delay makes the first tick run at once instead of one interval later.
     */
    private final long START_TIME = 0;

    /**
     * Blink phase, touched only on the UI thread: 0 means the next tick paints yellow and sets 1;
     * 1 means it paints black and goes back to 0.
     */
    int count_color=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuova_acquisizione);

        textViewFirstAcq=(TextView)findViewById(R.id.textViewFirstAcq);
        textViewNumLamp=(TextView)findViewById(R.id.textViewNumLamp);
        mChart=(PieChart)findViewById(R.id.chart);
        // Entering while an acquisition is already in progress resumes the blinking display;
        // otherwise the screen only prompts to search for lamps.
        if(Globali.StatoSpy==Globali.ADD_LAMP || Globali.StatoSpy==Globali.NEW_AUTOID) {
            textViewFirstAcq.setText(getString(R.string.aggiunta_lampade_in_corso) + "\n" + getString(R.string.lampade_trovate) + " " + Globali.numLampadeTrovate);
            if(addLampsTimer!=null) addLampsTimer.cancel();
            addLampsTimer=new Timer();
            addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, interval);
        }
        else
        {
            if(addLampsTimer!=null) addLampsTimer.cancel(); //se c'era un timer lo cancello
            textViewFirstAcq.setText(getString(R.string.cerca_lampade));
        }

        Button buttonAdd=(Button)findViewById(R.id.buttonStartNew);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is set before the timer starts so the immediate first tick sees an
                // active state and keeps the timer running.
                Globali.StatoSpy=Globali.ADD_LAMP;
                if(addLampsTimer!=null) addLampsTimer.cancel();
                addLampsTimer=new Timer();
                addLampsTimer.scheduleAtFixedRate(new addLampsTask(), START_TIME, interval);
            }
        });
        Button buttonStop=(Button)findViewById(R.id.buttonStopNew);
        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared state is reset only while an acquisition state is active; the two
                // text views are cleared in every case.
                if(Globali.StatoSpy==Globali.ADD_LAMP || Globali.StatoSpy==Globali.INIZIALIZZAZIONE || Globali.StatoSpy==Globali.NEW_AUTOID) {
                    // listLampade is a final shared list, so it is emptied in place. Every counter
                    // goes back to zero so the next acquisition starts its counts from nothing.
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
                    // With StatoSpy at START, any tick that still runs takes the stop branch and
                    // cancels the timer.
                    Globali.StatoSpy = Globali.START;
                    if (addLampsTimer != null)
                        addLampsTimer.cancel();
                    // Leaves the chart on the black idle colour rather than on whatever phase the
                    // last tick painted.
                    aggiornaGrafico(black);
                }
                textViewFirstAcq.setText(getString(R.string.cerca_lampade));
                textViewNumLamp.setText("");
            }
        });

    }

    /**
     * run() executes on the Timer's background thread, so all view and chart work is handed to
     * runOnUiThread. count_color is therefore only changed on the UI thread.
     */
    private class addLampsTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    //alterna il colore del grafico ad ogni tick
                    if(count_color==0) {
                        aggiornaGrafico(yellow);
                        count_color++;
                    }
                    else
                    {
                        aggiornaGrafico(black);
                        count_color=0;
                    }
                   if(Globali.StatoSpy==Globali.ADD_LAMP || Globali.StatoSpy==Globali.INIZIALIZZAZIONE || Globali.StatoSpy==Globali.NEW_AUTOID) {
                        textViewFirstAcq.setText(getString(R.string.aggiunta_lampade_in_corso));
                        textViewNumLamp.setText(getString(R.string.lampade_trovate) + " " + Globali.numLampadeInizializzate);
                    }
                    else
                    {
                        // The chart keeps the colour this tick painted. For example, a tick with
                        // count_color 0 paints yellow, sets 1 and then cancels, so the chart stays
                        // yellow.
                        textViewFirstAcq.setText(getString(R.string.fine_acquisizione));
                       textViewNumLamp.setText(getString(R.string.lampade_trovate) + " " + Globali.numLampadeInizializzate);
                       if (addLampsTimer != null) addLampsTimer.cancel();
                   }
                }
            });
        }
    };

    @Override
    public void onBackPressed()
    {
        // Cancelling before leaving stops ticks from updating views of an activity that is
        // finishing.
        if(addLampsTimer!=null) addLampsTimer.cancel();
        super.onBackPressed();

    }

    /**
     * Alla distruzione dell'attività viene interrotto il Timer
     */
    @Override
    protected void onDestroy()
    {
        if(addLampsTimer!=null) addLampsTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // This callback runs only when the activity handles the change itself. In either
        // orientation the timer is cancelled and nothing here restarts it, so blinking and count
        // updates stop until start is pressed again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(addLampsTimer!=null) addLampsTimer.cancel();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if(addLampsTimer!=null) addLampsTimer.cancel();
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reapplies the whole chart setup on every call, then swaps in one slice of the given colour
     * and replays the animation. The 800 ms animation and 500 ms spin both fit inside the 1000 ms
     * tick. A hole radius of 95 per cent leaves only a thin coloured ring.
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

        // set a chart value selected listener
        mChart.setOnChartValueSelectedListener(this);

        // Touch input is off, so the rotation setting and the selection listener get no user
        // gestures.
        mChart.setTouchEnabled(false);
        setData(color);

        mChart.animateXY(800, 800);
        mChart.spin(500, 0, 360);

        mChart.getLegend().setEnabled(false);

    }



    /**
     * A single entry fills the whole ring, so its value of 10 only needs to be positive. The empty
     * x label and the zero value text size keep any text off the chart.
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

    /**
     * Required by OnChartValueSelectedListener; with touch disabled these callbacks have nothing
     * to handle.
     */
    @Override
    public void onValueSelected(Entry entry, int i, Highlight highlight) {

    }

    @Override
    public void onNothingSelected() {

    }

}
