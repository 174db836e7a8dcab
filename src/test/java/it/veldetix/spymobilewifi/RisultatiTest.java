/*
 * Checks the results summary screen and the text its share action sends. With a connected plant
 * that has one emergency lamp and one off-bus lamp, the counters, the last-test date and the
 * shared text must agree. With no gateway listening, the screen must report never connected and
 * show negative counters as zero.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.ServerSocket;

/** Job 13: riepilogo dei risultati e il testo condiviso. */
@RunWith(RobolectricTestRunner.class)
public class RisultatiTest {

    Banco banco;
    /**
     * Set by each test before testo or condiviso reads from it.
     */
    Risultati risultati;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    String testo(int id) {
        return ((TextView) risultati.findViewById(id)).getText().toString();
    }

    /** Il testo che l'azione di condivisione manda. */
    String condiviso() throws Exception {
        // createShareIntent is private, so it is called through reflection and the EXTRA_TEXT of
        // the returned intent is read.
        Method crea = Risultati.class.getDeclaredMethod("createShareIntent");
        crea.setAccessible(true);
        return ((Intent) crea.invoke(risultati)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void riepilogoEDTestoCondiviso() throws Exception {
        banco = new Banco("01020304:e", "12345678:x");
        int ident = banco.nuovoImpianto("Magazzino");
        // The stored functional-test time; formatting the same value with the screen's pattern
        // gives the expected date text.
        long funzionale = 1700000000000L;
        impianti.updateImpianto(Globali.db, ident, "Magazzino", "", 1600000000000L, funzionale, 0);
        lampade.updateLampada(Globali.db, lampade.insertLampada(Globali.db, "01020304", ident), "01020304", ident, "", 1, 0, 1, 1);
        lampade.updateLampada(Globali.db, lampade.insertLampada(Globali.db, "12345678", ident), "12345678", ident, "", 0, 0, 0, 0);
        banco.apri(ident);
        Banco.aspetta(() -> Globali.connesso, 5000);
        risultati = banco.schermata(Risultati.class);

        String data = DateFormat.format("d MMMM, yyyy kk:mm", funzionale).toString();
        // Two lamps in total: the e option makes one of them report emergency, and the x option
        // keeps the other off the bus.
        assertEquals("2", testo(R.id.total_lamps));
        assertEquals("1", testo(R.id.num_emerg));
        assertEquals("1", testo(R.id.num_no_bus));
        assertEquals(data, testo(R.id.data_ora_ultimo_funz));
        assertEquals("1", testo(R.id.testFunzOk));
        assertEquals("1", testo(R.id.testFunzKo));
        assertEquals("0", testo(R.id.testFunzNa));
        // The remaining date column was stored as 0, so the screen shows never sent instead of a
        // formatted date.
        assertEquals(risultati.getString(R.string.mai_inviato), testo(R.id.data_ora_ultimo_aut));
        assertEquals("2", testo(R.id.testAutKo));
        String condiviso = condiviso();
        // The shared text begins with a space before the plant title.
        assertTrue(condiviso.startsWith(" Risultati impianto Magazzino"));
        assertTrue(condiviso.contains(risultati.getString(R.string.ultima_connessione) + " " + testo(R.id.ora)));
        assertTrue(condiviso.contains(risultati.getString(R.string.numTotLamp) + ": 2"));
        assertTrue(condiviso.contains(risultati.getString(R.string.numLampEmer) + ": 1"));
        assertTrue(condiviso.contains(risultati.getString(R.string.numLampNoBus) + ": 1"));
        assertTrue(condiviso.contains(risultati.getString(R.string.ultimo_test) + " " + data));
        assertTrue(condiviso.contains(risultati.getString(R.string.test_ko) + ": 2"));

        // lasciata senza Back, la schermata ferma il suo timer
        banco.lascia();
        assertTrue(Banco.annullato(risultati.ListActTimer));
    }

    @Test
    public void maiConnessoEContatoriNegativiAZero() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the plant can never connect.
        ServerSocket libera = new ServerSocket(0);
        banco = new Banco(libera.getLocalPort());
        libera.close();
        banco.apri(banco.nuovoImpianto("Scollegato"));
        // Negative counters must be shown, and shared, as 0.
        Globali.numLampsEmer = -1;
        Globali.numFunzKo = -2;
        risultati = banco.schermata(Risultati.class);
        assertEquals(risultati.getString(R.string.mai_connesso), testo(R.id.ora));
        assertEquals(risultati.getString(R.string.mai_inviato), testo(R.id.data_ora_ultimo_funz));
        assertEquals("0", testo(R.id.num_emerg));
        assertEquals("0", testo(R.id.testFunzKo));
        assertTrue(condiviso().contains(risultati.getString(R.string.numLampEmer) + ": 0"));
    }
}
