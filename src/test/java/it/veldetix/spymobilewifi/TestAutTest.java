package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: test di autonomia, avvio e stop in broadcast, lampade in test, conteggi OK/KO/NA. */
@RunWith(RobolectricTestRunner.class)
public class TestAutTest {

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
        testAut schermata = banco.schermata(testAut.class);
        schermata.findViewById(R.id.buttonStartAut).performClick();
        assertEquals(Globali.START_TEST_AUT, Globali.message);
        assertEquals(Globali.BROAD_MESSAGE, Globali.StatoSpy);
        assertEquals(schermata.getString(R.string.test_aut_inviato), testo(schermata, R.id.textViewInTestAut));
        Cursor cr = impianti.getImpianto(Globali.db, ident);
        cr.moveToFirst();
        assertTrue(cr.getLong(cr.getColumnIndex(impianti.ULTIMO_TEST_AUTONOMIA)) > 0);
        assertTrue(cr.getLong(cr.getColumnIndex(impianti.ULTIMA_CONNESSIONE)) > 0);
        assertEquals(0, cr.getLong(cr.getColumnIndex(impianti.ULTIMO_TEST_FUNZIONALE)));
        cr.close();

        Banco.aspetta(() -> testo(schermata, R.id.textViewInTestAut).trim().equals("2 lampade in test"), 20000);
        Banco.aspetta(() -> testo(schermata, R.id.textViewAutKo).equals(schermata.getString(R.string.test_autonomia_ko) + " 1"), 20000);
        assertEquals(schermata.getString(R.string.test_autonomia_ok) + " 1", testo(schermata, R.id.textViewAutOk));
        assertEquals(schermata.getString(R.string.test_autonomia_na) + " 0", testo(schermata, R.id.textViewAutNa));
        byte[] avvio = banco.ricevuti(14).get(0);
        assertEquals((byte) 0xfe, avvio[6]);
        assertEquals(2, avvio[11]);

        schermata.findViewById(R.id.buttonStopAut).performClick();
        assertEquals(Globali.STOP_TEST_AUT, Globali.message);
        assertEquals(schermata.getString(R.string.stop_test_aut_inviato), testo(schermata, R.id.textViewInTestAut));
        Banco.aspetta(() -> banco.ricevuti(5).size() > 0, 5000);
        assertEquals(2, banco.ricevuti(5).get(0)[11]);
    }
}
