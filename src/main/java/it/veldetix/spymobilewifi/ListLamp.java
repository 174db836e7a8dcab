/*
 * Shows the lamps held in the shared Globali.listLampade as rows with serial, description and
 * status icons, and lets the user send detect commands to a lamp or remove, reorder or rename it.
 * onCreate turns each lamp into a map of row keys that a SimpleAdapter binds to the row layout. It
 * then starts a Timer whose background task posts uiRunnable to a Handler, so the rows and totals
 * are rebuilt from the global list on the UI thread every few seconds. Edits from the row menu
 * change Globali.listLampade and the plant's database rows together, relying on database order
 * matching list order, and then restart the timer with a shorter period. onDestroy cancels the
 * timer.
 */
package it.veldetix.spymobilewifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List della lampade.
 */
public class ListLamp extends Activity
{
    /**
     * Binds each map in data to the row views and keeps that same list object, so refilling data
     * in place and calling notifyDataSetChanged is enough to redraw.
     */
    SimpleAdapter adapter;
    /**
     * Rows appear in the order of Globali.listLampade, so a tapped position is also the index into
     * that list and into the plant's database rows.
     */
    ListView listView;
    /**
     * The Timer ListActTimer.
     */
    Timer ListActTimer = null;
    /**
     * The TextView textViewTotalLamps.
     */
    TextView textViewTotalLamps;
    /**
     * The TextView textViewEmergLamps.
     */
    TextView textViewEmergLamps;
    /**
     * The TextView textViewNoBusLamps.
     */
    TextView textViewNoBusLamps;

    /**
     * La mappa lista lampade.
     */
    final ArrayList<HashMap<String, Object>> data = new ArrayList<>();
    /**
     * The Handler UiHandler.
     */
    Handler UiHandler;
    /**
     * The int choice.
     */
    int choice = 0;

    /**
     * Richiama la lista di lampade per una loro gestione.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_lamp);

        // These totals are first filled by uiRunnable, one second after creation.
        textViewTotalLamps = findViewById(R.id.textViewTotalLamps);
        textViewEmergLamps = findViewById(R.id.textViewEmergLamps);
        textViewNoBusLamps = findViewById(R.id.textViewNoBusLamps);
        if (ListActTimer != null) ListActTimer.cancel();

        // Builds one row map per lamp with the same mapping uiRunnable uses, so the list is drawn
        // at once instead of waiting for the first timer tick.
        for (int i = 0; i < Globali.listLampade.size(); i++) {
            lampada LampadaMappa = Globali.listLampade.get(i);
            HashMap<String, Object> listMappa = new HashMap<>();
            listMappa.put("listSerialNumber", LampadaMappa.getSerial());
            listMappa.put("listDescr", LampadaMappa.getDescrizione());
            // A test result maps to the ko icon when FAIL, to ok when PASS, and to na for any
            // other value such as Globali.NA.
            if (LampadaMappa.getRisultatoTestAutonomia() == Globali.FAIL) {
                listMappa.put("listTestAut", R.drawable.ko);
            }
            else {
                if (LampadaMappa.getRisultatoTestAutonomia() == Globali.PASS) {
                    listMappa.put("listTestAut", R.drawable.ok);
                } else {
                    listMappa.put("listTestAut", R.drawable.na);
                }
            }
            if (LampadaMappa.getRisultatoTestFunzionale() == Globali.FAIL) {
                listMappa.put("listTestFun", R.drawable.ko);
            }
            else {
                if (LampadaMappa.getRisultatoTestFunzionale() == Globali.PASS) {
                    listMappa.put("listTestFun", R.drawable.ok);
                } else {
                    listMappa.put("listTestFun", R.drawable.na);
                }
            }
            // Only a bus state of exactly 1 shows ok; every other value shows ko.
            if (LampadaMappa.getStatoBus() == 1) {
                listMappa.put("listBus", R.drawable.ok);
            }
            else
            {
                listMappa.put("listBus", R.drawable.ko);
            }
            // The emergency icon reads the lamp's status object: 0 shows off, any other value
            // shows on.
            if (LampadaMappa.getStato().stato_emergenza == 0) {
                listMappa.put("listEmer", R.drawable.em_off);
            }
            else
            {
                listMappa.put("listEmer", R.drawable.em_on);
            }
            data.add(listMappa);
        }
        // listFrom and listTo are paired by index: the value under each key goes into the view
        // whose id sits at the same place, and the icon keys hold drawable resource ids.
        String[] listFrom = {"listSerialNumber", "listDescr", "listTestFun", "listTestAut", "listBus", "listEmer"};
        int[] listTo = {R.id.listSerialNumber, R.id.listDescr, R.id.listTestFun, R.id.listTestAut, R.id.listBus, R.id.listEmer};
        adapter = new SimpleAdapter(getApplicationContext(),data, R.layout.lampada_list_el, listFrom, listTo);
        listView=findViewById(R.id.listViewLampade);
        listView.setAdapter(adapter);
        listView.setLongClickable(true);
        /*
            ClickListener for ListView Rows.
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Each tap opens a menu for the tapped lamp; position is final so the nested dialog
            // listeners below can still use it after this method returns.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,long id) {
                /*
                    Generate dialog box.
                */
                AlertDialog.Builder builder = new AlertDialog.Builder(ListLamp.this);
                // Item order fixes the indexes the switch below tests: 0 detect, 1 remove, 2 up, 3
                // down, 4 description; index 5 has no case, so picking it only closes the menu.
                CharSequence[] items = {getString(R.string.detect),getString(R.string.remove),getString(R.string.move_up), getString(R.string.move_down),getString(R.string.descr),getString(R.string.indietro)};

                builder.setItems(items, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int choiceSel) {
                        // Set for every menu choice, including back, so the shared target lamp
                        // index always follows the last tapped row.
                        Globali.unicastLamp = position;
                        // choice keeps the last menu index on the activity; the switch reads it
                        // right away.
                        choice = choiceSel;
                        switch (choice) {
                            case 0: //Detect
                                // The detect dialog transmits nothing itself: each button only
                                // writes Globali.StatoSpy, Globali.message and
                                // Globali.unicastLamp, and start and stop differ only in the
                                // message written.
                                AlertDialog.Builder alert = new AlertDialog.Builder(ListLamp.this);
                                alert.setTitle(getString(R.string.detect));
                                /*
                                    Full alert dialog box to select action for lamps.
                                 */
                                alert.setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Globali.StatoSpy = Globali.UNI_MESSAGE;
                                        Globali.message = Globali.START_DETECT;
                                        Globali.unicastLamp = position;
                                    }
                                });
                                alert.setNegativeButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Globali.StatoSpy = Globali.UNI_MESSAGE;
                                        Globali.message = Globali.STOP_DETECT;
                                        Globali.unicastLamp = position;
                                    }
                                });
                                // Not cancelable, so back or a tap outside cannot close it; the
                                // user must press start or stop.
                                alert.setCancelable(false);
                                alert.create();
                                alert.show();
                                break;
                            case 1: //Rimuovi
                                alert = new AlertDialog.Builder(ListLamp.this);
                                alert.setTitle(getString(R.string.cancella));
                                alert.setMessage(getString(R.string.sicuro_lampada));
                                // A confirmed removal takes the lamp out of the global counters
                                // first, then out of the list, then out of the database.
                                alert.setPositiveButton(getString(R.string.cancella), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        int rif;
                                        // Each decrement is floored at 0, so a counter already at
                                        // zero cannot go negative; a result outside FAIL, PASS and
                                        // NA changes no counter.
                                        rif = Globali.listLampade.get(position).getRisultatoTestFunzionale();
                                        switch (rif)
                                        {
                                            case Globali.FAIL:
                                                Globali.numFunzKo--;
                                                if (Globali.numFunzKo < 0) Globali.numFunzKo = 0;
                                                break;
                                            case Globali.PASS:
                                                Globali.numFunzOk--;
                                                if (Globali.numFunzOk < 0) Globali.numFunzOk = 0;
                                                break;
                                            case Globali.NA:
                                                Globali.numFunzNa--;
                                                if (Globali.numFunzNa < 0) Globali.numFunzNa = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        rif = Globali.listLampade.get(position).getRisultatoTestAutonomia();
                                        switch (rif)
                                        {
                                            case Globali.FAIL:
                                                Globali.numAutKo--;
                                                if (Globali.numAutKo < 0) Globali.numAutKo = 0;
                                                break;
                                            case Globali.PASS:
                                                Globali.numAutOk--;
                                                if (Globali.numAutOk < 0) Globali.numAutOk = 0;
                                                break;
                                            case Globali.NA:
                                                Globali.numAutNa--;
                                                if (Globali.numAutNa < 0) Globali.numAutNa = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Only a bus state of exactly 0 counts as a non-responding
                                        // lamp here, and only an emergency flag of exactly 1
                                        // counts as an emergency lamp.
                                        if (Globali.listLampade.get(position).getStatoBus() == 0)
                                        {
                                            Globali.numLampsNonRisp--;
                                            if (Globali.numLampsNonRisp < 0) Globali.numLampsNonRisp = 0;
                                        }
                                        if (Globali.listLampade.get(position).getStato().stato_emergenza == 1)
                                        {
                                            Globali.numLampsEmer--;
                                            if (Globali.numLampsEmer < 0) Globali.numLampsEmer = 0;
                                        }
                                        // The lamp leaves the list before the query, but its
                                        // database row still exists, so the cursor keeps the old
                                        // order and the same position still points at this lamp.
                                        // For example, with rows A,B,C and position 1, the list
                                        // becomes A,C while cursor row 1 is still B, whose _id is
                                        // deleted.
                                        Globali.listLampade.remove(position);
                                        Cursor cr = lampade.getLampsImpianto(Globali.db, Globali.Impianto.ident);
                                        cr.moveToPosition(position);
                                        lampade.deleteLampada(Globali.db, cr.getLong(cr.getColumnIndex("_id")));
                                        cr.close();
                                        // Restarts the refresh: the current timer is cancelled, a
                                        // new Handler is bound on this UI thread, and polling runs
                                        // every 2000 ms from 100 ms, so the removed row disappears
                                        // almost at once.
                                        if (ListActTimer != null) ListActTimer.cancel();
                                        UiHandler = new Handler();
                                        ListActTimer = new Timer();
                                        ListActTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                UpdateGUI();
                                            }
                                        }, 100, 2000);
                                        // After a removal the global state goes back to 1, polling from the first lamp.
                                        Globali.StatoSpy = Globali.START;
                                        // serial may be null, so the lamp pointer is reset only
                                        // when that object exists.
                                        if (Globali.serial != null) Globali.serial.puntatoreLampada = 0;
                                    }
                                });
                                // Back closes the dialog and leaves the list, counters and
                                // database unchanged.
                                alert.setNegativeButton(getString(R.string.indietro), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                alert.setCancelable(false);
                                alert.create();
                                alert.show();
                                break;
                            case 2: //Sposta In Alto
                                // The guard keeps the top lamp in place; any other lamp swaps with
                                // the one above, e.g. A,B,C with position 2 becomes A,C,B.
                                if (position>0)
                                {
                                    lampada tempLamp = Globali.listLampade.get(position);
                                    Globali.listLampade.remove(position);
                                    Globali.listLampade.add(position-1,tempLamp);
                                    // Every row of the plant is deleted and reinserted in list
                                    // order, with its lamp's values, so that database order keeps
                                    // matching list order, which the position lookups for removal
                                    // and description depend on; each lamp takes its new row id.
                                    lampade.deleteImpLampade(Globali.db, Globali.Impianto.ident);
                                    for (int j=0;j < Globali.listLampade.size();j++)
                                    {
                                        lampada tmp = Globali.listLampade.get(j);
                                        // insertLampada returns the new row id as a long, cast to
                                        // int for the lamp; the update then copies description,
                                        // test results, bus state and emergency into that row.
                                        tmp.setId((int) lampade.insertLampada(Globali.db, tmp.getSerial(), Globali.Impianto.ident));
                                        lampade.updateLampada(Globali.db, tmp.getId(), tmp.getSerial(), Globali.Impianto.ident, tmp.getDescrizione(), tmp.getRisultatoTestFunzionale(), tmp.getRisultatoTestAutonomia(), tmp.getStatoBus(), tmp.getEmergenza());
                                    }
                                    // Same shorter refresh restart as after a removal, so the new
                                    // order shows within about 100 ms.
                                    if (ListActTimer != null) ListActTimer.cancel();
                                    UiHandler = new Handler();
                                    ListActTimer = new Timer();
                                    ListActTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            UpdateGUI();
                                        }
                                    }, 100, 2000);
                                }
                                break;
                            case 3: //Sposta In Basso
                                // The guard keeps the last lamp in place; any other lamp swaps
                                // with the one below, e.g. A,B,C with position 0 becomes B,A,C,
                                // and the database is rewritten as for a move up.
                                if (position<Globali.listLampade.size()-1)
                                {
                                    lampada tempLamp = Globali.listLampade.get(position);
                                    Globali.listLampade.remove(position);
                                    Globali.listLampade.add(position+1, tempLamp);
                                    lampade.deleteImpLampade(Globali.db, Globali.Impianto.ident);
                                    for (int j=0;j < Globali.listLampade.size();j++)
                                    {
                                        lampada tmp = Globali.listLampade.get(j);
                                        tmp.setId((int) lampade.insertLampada(Globali.db, tmp.getSerial(), Globali.Impianto.ident));
                                        lampade.updateLampada(Globali.db, tmp.getId(), tmp.getSerial(), Globali.Impianto.ident, tmp.getDescrizione(), tmp.getRisultatoTestFunzionale(), tmp.getRisultatoTestAutonomia(), tmp.getStatoBus(), tmp.getEmergenza());
                                    }
                                    if (ListActTimer != null) ListActTimer.cancel();
                                    UiHandler = new Handler();
                                    ListActTimer = new Timer();
                                    ListActTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            UpdateGUI();
                                        }
                                    }, 100, 2000);
                                }
                                break;
                            case 4: //Descrizione
                                AlertDialog.Builder alertu = new AlertDialog.Builder(ListLamp.this);
                                // The EditText starts empty, so confirming without typing stores
                                // an empty description.
                                final EditText desc = new EditText(ListLamp.this);
                                alertu.setTitle(getString(R.string.descr));
                                alertu.setView(desc);
                                alertu.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The new text goes into the lamp first and then into the
                                        // database row at the same cursor position; the other
                                        // stored values are rewritten from the lamp unchanged.
                                        Globali.listLampade.get(position).setDescrizione(desc.getText().toString());
                                        Cursor cr = lampade.getLampsImpianto(Globali.db, Globali.Impianto.ident);
                                        cr.moveToPosition(position);
                                        lampade.updateLampada(Globali.db, cr.getLong(cr.getColumnIndex("_id")), Globali.listLampade.get(position).getSerial(), Globali.Impianto.ident, desc.getText().toString(), Globali.listLampade.get(position).getRisultatoTestFunzionale(), Globali.listLampade.get(position).getRisultatoTestAutonomia(), Globali.listLampade.get(position).getStatoBus(), Globali.listLampade.get(position).getEmergenza());
                                        cr.close();
                                        if (ListActTimer != null) ListActTimer.cancel();
                                        UiHandler = new Handler();
                                        ListActTimer = new Timer();
                                        ListActTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                UpdateGUI();
                                            }
                                        }, 100, 2000);


                                    }
                                });
                                // This dialog has no negative button and stays cancelable, so back
                                // or a tap outside discards the typed text.
                                alertu.show();
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
/*
    Start thread to update on the screen lamps status.
 */
        UiHandler = new Handler();
        // The first refresh runs after 1000 ms and then every 5000 ms, until onDestroy or an edit
        // replaces this timer.
        ListActTimer = new Timer();
        ListActTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }
        }, 1000, 5000);
    }

    /**
     * Alla distruzione dell'attività viene interrotto il Timer
     */
    @Override
    protected void onDestroy() {
        // Cancelling stops future runs of the background task, so no further refresh is posted to
        // the views of a destroyed activity.
        if (ListActTimer != null) ListActTimer.cancel();
        super.onDestroy();
    }

    /*
        Update lamps monitor.
     */
    private void UpdateGUI()
    {
        // Called on the Timer's background thread; posting hands the work to the thread UiHandler
        // was created on, the UI thread, where views may be touched.
        UiHandler.post(uiRunnable);
    }

    /**
     * The Runnable uiRunnable.
     */
    private final Runnable uiRunnable = new Runnable() {
        // Rebuilds the totals and every row from the global list on each run, so changes made
        // elsewhere to the lamps or counters appear without any extra signal.
        @Override
        public void run()
        {
            // The total comes from the list size, but the emergency and no-bus numbers are the
            // stored global counters, not recounted from the lamps.
            textViewTotalLamps.setText(String.valueOf(Globali.listLampade.size()));
            textViewEmergLamps.setText(String.valueOf(Globali.numLampsEmer));
            textViewNoBusLamps.setText(String.valueOf(Globali.numLampsNonRisp));
            // data is cleared and refilled in place rather than replaced, because the adapter
            // keeps the original list object.
            data.clear();
            for (int i = 0; i < Globali.listLampade.size(); i++) {
                lampada LampadaMappa = Globali.listLampade.get(i);
                HashMap<String, Object> listMappa = new HashMap<>();
                listMappa.put("listSerialNumber", LampadaMappa.getSerial());
                listMappa.put("listDescr", LampadaMappa.getDescrizione());
                // Same icon mapping as in onCreate; the two copies must change together or the
                // first draw and later refreshes will differ.
                if (LampadaMappa.getRisultatoTestAutonomia() == Globali.FAIL) {
                    listMappa.put("listTestAut", R.drawable.ko);
                }
                else {
                    if (LampadaMappa.getRisultatoTestAutonomia() == Globali.PASS) {
                        listMappa.put("listTestAut", R.drawable.ok);
                    } else {
                        listMappa.put("listTestAut", R.drawable.na);
                    }
                }
                if (LampadaMappa.getRisultatoTestFunzionale() == Globali.FAIL) {
                    listMappa.put("listTestFun", R.drawable.ko);
                }
                else {
                    if (LampadaMappa.getRisultatoTestFunzionale() == Globali.PASS) {
                        listMappa.put("listTestFun", R.drawable.ok);
                    } else {
                        listMappa.put("listTestFun", R.drawable.na);
                    }
                }
                if (LampadaMappa.getStatoBus() == 1) {
                    listMappa.put("listBus", R.drawable.ok);
                }
                else
                {
                    listMappa.put("listBus", R.drawable.ko);
                }
                if (LampadaMappa.getStato().stato_emergenza == 0) {
                    listMappa.put("listEmer", R.drawable.em_off);
                }
                else
                {
                    listMappa.put("listEmer", R.drawable.em_on);
                }
                data.add(listMappa);
            }
            // Tells the ListView to redraw its rows from the refilled data.
            adapter.notifyDataSetChanged();
        }
    };
}
