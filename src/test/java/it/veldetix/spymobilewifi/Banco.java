package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import gateway.SimulatoreGateway;

/**
 * Banco di prova: il gateway simulato su una porta libera, l'app avviata dal launcher con
 * l'indirizzo puntato su di esso, un impianto creato e aperto come fa l'utente.
 */
class Banco {

    SimulatoreGateway gateway;
    MainActivity main;
    /** L'ultima schermata aperta con schermata(). */
    ActivityController<? extends Activity> aperta;

    /** Avvia il gateway con le lampade date e il launcher puntato su di esso. */
    Banco(String... lampade) throws Exception {
        gateway = new SimulatoreGateway(0, lampade);
        avvia(gateway.porta());
    }

    /** Solo il launcher, puntato su 127.0.0.1 alla porta data. */
    Banco(int porta) {
        avvia(porta);
    }

    private void avvia(int porta) {
        RuntimeEnvironment.getApplication().getSharedPreferences("gateway", Context.MODE_PRIVATE).edit()
                .putString("indirizzo", "127.0.0.1").putInt("porta", porta).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Crea l'impianto dal launcher e ne restituisce l'id. */
    int nuovoImpianto(String nome) {
        ((EditText) main.findViewById(R.id.editTextNomeImpianto)).setText(nome);
        main.findViewById(R.id.buttonNuovoImpianto).performClick();
        ListView lista = (ListView) main.findViewById(R.id.listViewImpianti);
        return (int) lista.getAdapter().getItemId(lista.getAdapter().getCount() - 1);
    }

    /** Tocca l'impianto nell'elenco del launcher. */
    void apri(int ident) {
        ListView lista = (ListView) main.findViewById(R.id.listViewImpianti);
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (lista.getAdapter().getItemId(i) == ident) lista.performItemClick(null, i, ident);
    }

    /** Impianto nuovo con le lampade date salvate, aperto e connesso. */
    int impiantoConnesso(String... salvate) throws Exception {
        int ident = nuovoImpianto("Prova");
        for (String seriale : salvate) lampade.insertLampada(Globali.db, seriale, ident);
        apri(ident);
        aspetta(() -> Globali.connesso && Globali.StatoSpy == Globali.START, 5000);
        return ident;
    }

    /** La schermata che il launcher apre per la voce data di R.array.schermate. */
    <T extends Activity> T schermata(Class<T> classe) {
        ListView lista = (ListView) main.findViewById(R.id.listViewSchermate);
        for (int i = 0; i < MainActivity.SCHERMATE.length; i++)
            if (MainActivity.SCHERMATE[i] == classe) lista.performItemClick(null, i, i);
        ActivityController<T> controller = Robolectric.buildActivity(classe, shadowOf(main).getNextStartedActivity()).setup();
        aperta = controller;
        return controller.get();
    }

    /** Lascia l'ultima schermata aperta senza il tasto Back: pausa, stop e distruzione. */
    void lascia() {
        aperta.pause().stop().destroy();
    }

    /** Vero se il timer è annullato: un timer annullato rifiuta nuovi compiti. */
    static boolean annullato(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            timer.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** I seriali salvati per l'impianto, nell'ordine del database. */
    static List<String> salvate(int ident) {
        List<String> seriali = new ArrayList<String>();
        Cursor cr = lampade.getLampsImpianto(Globali.db, ident);
        while (cr.moveToNext()) seriali.add(cr.getString(1));
        cr.close();
        return seriali;
    }

    /** La colonna data della lampada salvata alla posizione data. */
    static int salvato(int ident, int posizione, String colonna) {
        Cursor cr = lampade.getLampsImpianto(Globali.db, ident);
        cr.moveToPosition(posizione);
        int valore = cr.getInt(cr.getColumnIndex(colonna));
        cr.close();
        return valore;
    }

    /** I seriali di Globali.listLampade, in ordine. */
    static List<String> inLista() {
        List<String> seriali = new ArrayList<String>();
        for (lampada l : Globali.listLampade) seriali.add(l.getSerial());
        return seriali;
    }

    /** I frame ricevuti dal gateway con il tipo dato. */
    List<byte[]> ricevuti(int tipo) {
        List<byte[]> frame = new ArrayList<byte[]>();
        synchronized (gateway.ricevuti) {
            for (byte[] f : gateway.ricevuti) if (f[5] == tipo) frame.add(f);
        }
        return frame;
    }

    /** Fa girare il looper principale finché la condizione è vera, al più per millis. */
    static void aspetta(Callable<Boolean> condizione, long millis) throws Exception {
        long fine = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) return;
            assertTrue("condizione non raggiunta in " + millis + " ms", System.currentTimeMillis() < fine);
            Thread.sleep(50);
        }
    }

    /** Chiude connessione, timer e gateway, e riporta Globali allo stato di partenza. */
    void chiudi() throws Exception {
        Globali.connesso = false;
        if (Globali.myTimer != null) Globali.myTimer.cancel();
        if (Globali.s != null) Globali.s.close();
        Thread.sleep(300);
        Globali.s = null;
        Globali.serial = null;
        Globali.StatoSpy = Globali.STOP;
        Globali.message = Globali.numMess = Globali.numLampadeTrovate = Globali.numLampadeInizializzate = 0;
        Globali.listLampade.clear();
        if (gateway != null) gateway.chiudi();
    }
}
