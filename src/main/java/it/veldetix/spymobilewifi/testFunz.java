/*
 * Activity that shows the outcome of the functional test as a three-slice ring chart built from
 * the OK, KO and not-available counters held in Globali. Start and Stop store a request in
 * Globali.message and set Globali.StatoSpy to BROAD_MESSAGE instead of contacting the lamps here.
 * Start also stamps the installation's last connection and last functional test times and saves
 * them with impianti.updateImpianto. Each press restarts a Timer that redraws chart and labels
 * every 2 s from the counters, and the chart itself is configured 300 ms after onCreate.
 */
package it.veldetix.spymobilewifi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SeekBar and chart-selection callbacks do nothing; no SeekBar listener is registered in the
 * shown code and chart touch is off.
 */
public class testFunz extends Activity implements SeekBar.OnSeekBarChangeListener, OnChartValueSelectedListener {

	/**
	 * At most one refresh timer: a press cancels the previous one before creating another, and
	 * onDestroy cancels the last.
	 */
	Timer UiTimer = null;
	/**
	 * Refresh period in milliseconds; the initial delay is a separate literal 2000.
	 */
	private long RETRY_TIME = 2000; 
	private long START_TIME = 0;

	LinearLayout popUpInTest;
	TextView textViewOk,textViewKo,textViewNa,textViewInTest;
	ImageView gear;

	private PieChart mChart;

	/**
	 * One empty label per slice, so no text is drawn beside the slices.
	 */
	protected String[] mParties = new String[] {
			"", "", ""
	};

	Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_funz);

		popUpInTest = (LinearLayout)findViewById(R.id.popUpInTestFun);
		textViewOk = (TextView)findViewById(R.id.textViewFunOk);
		textViewKo = (TextView)findViewById(R.id.textViewFunKo);
		textViewNa = (TextView)findViewById(R.id.textViewFunNa);
		textViewInTest = (TextView)findViewById(R.id.textViewInTestFun);
		
		gear = (ImageView)findViewById(R.id.gear);

		// load the animation
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rotate);
		// start the animation
		gear.startAnimation(animation);



		// The 300 ms delay sets mChart well before the refresh timer's first run at 2000 ms, which
		// setData needs.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				mChart = (PieChart) findViewById(R.id.chart);

				mChart.setUsePercentValues(false);
				mChart.setHoleColorTransparent(true);
				// Hole radius 95% leaves only a thin ring.
				mChart.setHoleRadius(95);
				mChart.setDescription("");
				mChart.setNoDataTextDescription("");
				mChart.setVisibility(View.VISIBLE);
				mChart.setDrawCenterText(false);
				mChart.setDrawHoleEnabled(true);
				mChart.setRotationAngle(0);
				mChart.setRotationEnabled(true);
				mChart.setOnChartValueSelectedListener(testFunz.this);
				mChart.setTouchEnabled(false);
				setData();
				mChart.animateXY(800, 800);
				Legend l = mChart.getLegend();
				// Legend off; the counts appear in the three TextViews instead.
				l.setEnabled(false);
			}
		}, 300);
		Button buttonStart = (Button) findViewById(R.id.buttonStartFun);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A cancelled Timer cannot be reused, so a fresh one is made; skipping the cancel
				// would leave several refresh tasks running.
				if (UiTimer != null) {
					UiTimer.cancel();
				}
				UiTimer = new Timer();
				// The timer starts even when there is no connection, so the chart still tracks the
				// counters.
				UiTimer.scheduleAtFixedRate(new aggiornaGrafico(), 2000, RETRY_TIME);
					if (Globali.connesso == true){
						 	// Message is stored first, then the broadcast state is set, both in
						 	// shared static fields.
						 	Globali.message = Globali.START_TEST_FUN;
						    Globali.StatoSpy = Globali.BROAD_MESSAGE;
						    // Two separate clock reads, then the whole installation row is
						    // rewritten with all its fields, including the unchanged autonomy-test
						    // time.
						    Globali.Impianto.setUltimaConnessione(System.currentTimeMillis());
						    Globali.Impianto.setUltimoTestFunzionale(System.currentTimeMillis());
							impianti.updateImpianto(Globali.db,Globali.Impianto.ident,Globali.Impianto.getNomeImpianto(),Globali.Impianto.getMac(),Globali.Impianto.getUltimaConnessione(),Globali.Impianto.getUltimoTestFunzionale(),Globali.Impianto.getUltimoTestAutonomia());
							textViewInTest.setText(getString(R.string.test_funz_inviato));
							popUpInTest.setVisibility(View.VISIBLE);
							
					} else 	{
							// No connection: nothing is requested and only the popup text is set.
							textViewInTest.setText(getString(R.string.devi_essere_connesso));
							popUpInTest.setVisibility(View.VISIBLE);
					}
			}
		});

		Button buttonStop = (Button) findViewById(R.id.buttonStopFun);
		buttonStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
					    // Stop stores its request even without a connection and leaves the stored
					    // timestamps alone.
					    Globali.message = Globali.STOP_TEST_FUN;
					    Globali.StatoSpy = Globali.BROAD_MESSAGE;
					if (UiTimer != null) {
						UiTimer.cancel();
					}
					UiTimer = new Timer();
					UiTimer.scheduleAtFixedRate(new aggiornaGrafico(), 2000, RETRY_TIME);
					// This message lasts until the next refresh, about 2 s later, when setData
					// shows or hides the popup from the in-test count.
					textViewInTest.setText(getString(R.string.stop_test_funz_inviato));
					popUpInTest.setVisibility(View.VISIBLE);
					
			}
		});
	}

	
	private class aggiornaGrafico extends TimerTask {

		/**
		 * Runs on the Timer's own thread; setData touches views, so it is handed to the UI thread.
		 */
		public void run() {

			runOnUiThread(new Runnable() {
				public void run() {
					setData();
				}
			});
		}
	}
	
	/**
	 * Alla distruzione dell'attività viene interrotto il Timer
	 */
	@Override
	protected void onDestroy() {
		// Cancels future runs so no redraws are posted after the activity is gone.
		if (UiTimer != null) UiTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_test_funz, menu);
		// True shows the inflated menu.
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
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Builds a new dataset on every call from the functional counters. Entry indexes 0, 1 and 2
	 * line up with green, red and orange, so KO is always red. With 3 OK, 1 KO and 0 not
	 * available, the ring splits 75% and 25% and the third slice has no width.
	 */
	private void setData() {

		ArrayList<Entry> yVals1 = new ArrayList<Entry>();

		yVals1.add(new Entry(Globali.numFunzOk, 0));
		yVals1.add(new Entry(Globali.numFunzKo, 1));
		yVals1.add(new Entry(Globali.numFunzNa, 2));

		ArrayList<String> xVals = new ArrayList<String>();

		// For i from 0 to 2, i % 3 is i, so each slice gets its matching empty label.
		for (int i = 0; i < 3; i++)
			xVals.add(mParties[i % mParties.length]);

		PieDataSet dataSet = new PieDataSet(yVals1, "");
		dataSet.setSliceSpace(3f);

		// add colors

		ArrayList<Integer> colors = new ArrayList<Integer>();

		colors.add(0xff42ab1a);//verde
		colors.add(0xffff3a30);//rossa
		colors.add(0xffff9a16);//giallo
		
		dataSet.setColors(colors);

		PieData data = new PieData(xVals, dataSet);
		// Size 0 hides the value text drawn on the slices.
		data.setValueTextSize(0f);

		mChart.setData(data);

		// Redraws the chart with the new dataset.
		mChart.invalidate();
			
		textViewOk.setText(getString(R.string.test_funzionale_ok)+" "+Globali.numFunzOk);
		textViewKo.setText(getString(R.string.test_funzionale_ko)+" "+Globali.numFunzKo);
		textViewNa.setText(getString(R.string.test_funzionale_na)+" "+Globali.numFunzNa);
		
		// Example: inTestFunzionale 2 shows "     2 lampade in test"; at 0 the popup is hidden,
		// overriding any button message.
		if (Globali.inTestFunzionale  > 0)
		{
			textViewInTest.setText("     "+Globali.inTestFunzionale+" lampade in test");
			popUpInTest.setVisibility(View.VISIBLE);
		}else
			popUpInTest.setVisibility(View.INVISIBLE);

	}



	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

	}

	@Override
	public void onNothingSelected() {

	}
}
