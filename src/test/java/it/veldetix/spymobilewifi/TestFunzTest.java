package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** Job 7: test funzionale, avvio e stop in broadcast, lampade in test, conteggi OK/KO/NA. */
@RunWith(RobolectricTestRunner.class)
public class TestFunzTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    static String testo(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void avviaMostraLeLampadeInTestEIRisultati() throws Exception {
        banco = new Banco("01020304", "12345678:g");
        int ident = banco.impiantoConnesso("01020304", "12345678");
        testFunz schermata = banco.schermata(testFunz.class);
        schermata.findViewById(R.id.buttonStartFun).performClick();
        assertEquals(Globali.START_TEST_FUN, Globali.message);
        assertEquals(Globali.BROAD_MESSAGE, Globali.StatoSpy);
        assertEquals(schermata.getString(R.string.test_funz_inviato), testo(schermata, R.id.textViewInTestFun));
        Cursor cr = impianti.getImpianto(Globali.db, ident);
        cr.moveToFirst();
        assertTrue(cr.getLong(cr.getColumnIndex(impianti.ULTIMO_TEST_FUNZIONALE)) > 0);
        assertTrue(cr.getLong(cr.getColumnIndex(impianti.ULTIMA_CONNESSIONE)) > 0);
        assertEquals(0, cr.getLong(cr.getColumnIndex(impianti.ULTIMO_TEST_AUTONOMIA)));
        cr.close();

        Banco.aspetta(() -> testo(schermata, R.id.textViewInTestFun).trim().equals("2 lampade in test"), 20000);
        Banco.aspetta(() -> testo(schermata, R.id.textViewFunKo).equals(schermata.getString(R.string.test_funzionale_ko) + " 1"), 20000);
        assertEquals(schermata.getString(R.string.test_funzionale_ok) + " 1", testo(schermata, R.id.textViewFunOk));
        assertEquals(schermata.getString(R.string.test_funzionale_na) + " 0", testo(schermata, R.id.textViewFunNa));
        byte[] avvio = banco.ricevuti(14).get(0);
        assertEquals((byte) 0xfe, avvio[6]);
        assertEquals(1, avvio[11]);

        schermata.findViewById(R.id.buttonStopFun).performClick();
        assertEquals(Globali.STOP_TEST_FUN, Globali.message);
        assertEquals(schermata.getString(R.string.stop_test_funz_inviato), testo(schermata, R.id.textViewInTestFun));
        Banco.aspetta(() -> banco.ricevuti(5).size() > 0, 5000);
        assertEquals(1, banco.ricevuti(5).get(0)[11]);
    }

    @Test
    public void senzaConnessioneNonInvia() throws Exception {
        ServerSocket libera = new ServerSocket(0);
        banco = new Banco(libera.getLocalPort());
        libera.close();
        banco.apri(banco.nuovoImpianto("Scollegato"));
        Banco.aspetta(() -> !testo(banco.main, R.id.textViewStato).equals(banco.main.getString(R.string.connessione_in_corso)), 5000);
        testFunz schermata = banco.schermata(testFunz.class);
        schermata.findViewById(R.id.buttonStartFun).performClick();
        assertEquals(schermata.getString(R.string.devi_essere_connesso), testo(schermata, R.id.textViewInTestFun));
        assertNotEquals(Globali.BROAD_MESSAGE, Globali.StatoSpy);
        assertEquals(0, Globali.Impianto.getUltimoTestFunzionale());
    }
}
