/*
 * Tests the functional-test screen, and through avviaEFerma the autonomy screen as well, against
 * the gateway. avviaEFerma finds widgets and strings by names built from its abbreviation and
 * words. It clicks Start, then checks the broadcast command, the saved plant dates, and the live
 * in-test and OK/KO/NA counts. It then clicks Stop, checks the stop frame, and checks that leaving
 * the screen cancels its UI timer. A separate case shows that Start sends nothing when the plant
 * never connected.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Timer;

/** Job 7: test funzionale, avvio e stop in broadcast, lampade in test, conteggi OK/KO/NA. */
@RunWith(RobolectricTestRunner.class)
public class TestFunzTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    /**
     * Looks up a view id by resource name, so one routine can serve both screens and their
     * different id names.
     */
    static String testo(Activity a, String id) {
        return ((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText().toString();
    }

    static String stringa(Activity a, String nome) {
        return a.getString(a.getResources().getIdentifier(nome, "string", a.getPackageName()));
    }

    /**
     * La prova comune a testFunz (sigla Fun, funz, funzionale) e testAut (Aut, aut, autonomia):
     * con una lampada buona e una guasta, Start invia il comando, salva le date dell'impianto,
     * mostra le lampade in test e poi OK 1, KO 1; Stop invia lo stop.
     */
    static void avviaEFerma(Banco banco, Class<? extends Activity> classe, String sigla, String breve, String esteso,
                            int avvio, int stop, int tipoTest, String colonnaTest, String altraColonna) throws Exception {
        int ident = banco.impiantoConnesso("01020304", "12345678");
        Activity schermata = banco.schermata(classe);
        schermata.findViewById(schermata.getResources().getIdentifier("buttonStart" + sigla, "id", schermata.getPackageName())).performClick();
        assertEquals(avvio, Globali.message);
        assertEquals(Globali.BROAD_MESSAGE, Globali.StatoSpy);
        assertEquals(stringa(schermata, "test_" + breve + "_inviato"), testo(schermata, "textViewInTest" + sigla));
        Cursor cr = impianti.getImpianto(Globali.db, ident);
        cr.moveToFirst();
        // Start stores the time of this test and of the connection, while the other test's column
        // must stay 0.
        assertTrue(cr.getLong(cr.getColumnIndex(colonnaTest)) > 0);
        assertTrue(cr.getLong(cr.getColumnIndex(impianti.ULTIMA_CONNESSIONE)) > 0);
        assertEquals(0, cr.getLong(cr.getColumnIndex(altraColonna)));
        cr.close();

        // The gateway keeps each lamp in test state 4 for 15 interrogations, so the in-test count
        // appears before any result.
        Banco.aspetta(() -> testo(schermata, "textViewInTest" + sigla).trim().equals("2 lampade in test"), 20000);
        // Once those polls run out, the lamp built with g reports result 0 and the other reports
        // 1, giving KO 1 and OK 1; no lamp is left without a result, so NA stays 0.
        Banco.aspetta(() -> testo(schermata, "textView" + sigla + "Ko").equals(stringa(schermata, "test_" + esteso + "_ko") + " 1"), 20000);
        assertEquals(stringa(schermata, "test_" + esteso + "_ok") + " 1", testo(schermata, "textView" + sigla + "Ok"));
        assertEquals(stringa(schermata, "test_" + esteso + "_na") + " 0", testo(schermata, "textView" + sigla + "Na"));
        // The first type-14 frame is the start command: byte 6 is the 0xfe broadcast and byte 11
        // the test type, 1 for functional and 2 for autonomy.
        byte[] frame = banco.ricevuti(14).get(0);
        assertEquals((byte) 0xfe, frame[6]);
        assertEquals(tipoTest, frame[11]);

        schermata.findViewById(schermata.getResources().getIdentifier("buttonStop" + sigla, "id", schermata.getPackageName())).performClick();
        assertEquals(stop, Globali.message);
        assertEquals(stringa(schermata, "stop_test_" + breve + "_inviato"), testo(schermata, "textViewInTest" + sigla));
        // Stop arrives as a type-5 frame that carries the same test type in byte 11.
        Banco.aspetta(() -> banco.ricevuti(5).size() > 0, 5000);
        assertEquals(tipoTest, banco.ricevuti(5).get(0)[11]);

        // lasciata senza Back, la schermata ferma il suo timer
        banco.lascia();
        // UiTimer is read through reflection from whichever screen class was passed in.
        assertTrue(Banco.annullato((Timer) classe.getDeclaredField("UiTimer").get(schermata)));
    }

    @Test
    public void avviaMostraLeLampadeInTestEIRisultati() throws Exception {
        banco = new Banco("01020304", "12345678:g");
        avviaEFerma(banco, testFunz.class, "Fun", "funz", "funzionale", Globali.START_TEST_FUN, Globali.STOP_TEST_FUN, 1,
                impianti.ULTIMO_TEST_FUNZIONALE, impianti.ULTIMO_TEST_AUTONOMIA);
    }

    @Test
    public void senzaConnessioneNonInvia() throws Exception {
        ServerSocket libera = new ServerSocket(0);
        banco = new Banco(libera.getLocalPort());
        libera.close();
        banco.apri(banco.nuovoImpianto("Scollegato"));
        // Waits until the main screen leaves the connecting state, so the connection attempt has
        // already failed when Start is clicked.
        Banco.aspetta(() -> !testo(banco.main, "textViewStato").equals(banco.main.getString(R.string.connessione_in_corso)), 5000);
        testFunz schermata = banco.schermata(testFunz.class);
        schermata.findViewById(R.id.buttonStartFun).performClick();
        assertEquals(schermata.getString(R.string.devi_essere_connesso), testo(schermata, "textViewInTestFun"));
        assertNotEquals(Globali.BROAD_MESSAGE, Globali.StatoSpy);
        // With no connection, no test date is saved for the plant.
        assertEquals(0, Globali.Impianto.getUltimoTestFunzionale());
    }
}
