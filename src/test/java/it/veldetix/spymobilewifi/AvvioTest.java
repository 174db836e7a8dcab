/*
 * Robolectric tests of the launcher flow. In the first test a plant with two saved lamps is
 * opened, the loaded fields and counters are checked, and the test waits for polling to write
 * results back to memory and to the database, then opens every screen in `SCHERMATE`. In the
 * second test the launcher points at a port nobody listens on, and the test checks that the status
 * text reads not connected.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;

/** Job 1: il launcher crea e apre un impianto, si connette al gateway e interroga le lampade. */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    @Test
    public void apreImpiantoConnetteEInterrogaLeLampadeSalvate() throws Exception {
        banco = new Banco("01020304", "12345678:e");
        int ident = banco.nuovoImpianto("Capannone");
        long prima = lampade.insertLampada(Globali.db, "01020304", ident);
        // The update stores description "Ingresso" and the values 1, 0, 0, 0 for the first lamp.
        // The test expects them to load as functional ok, autonomy ko and bus 0, while the second
        // lamp stays at its inserted defaults.
        lampade.updateLampada(Globali.db, prima, "01020304", ident, "Ingresso", 1, 0, 0, 0);
        lampade.insertLampada(Globali.db, "12345678", ident);
        banco.apri(ident);

        // caricate dal database con il loro stato, e i contatori coerenti
        assertEquals("Capannone", Globali.Impianto.getNomeImpianto());
        assertEquals(Arrays.asList("01020304", "12345678"), Banco.inLista());
        assertEquals(prima, Globali.listLampade.get(0).getId());
        assertEquals("Ingresso", Globali.listLampade.get(0).getDescrizione());
        assertEquals(0, Globali.listLampade.get(0).getStatoBus());
        assertEquals(1, Globali.numFunzOk);
        assertEquals(1, Globali.numAutKo);
        assertEquals(1, Globali.numFunzNa);
        assertEquals(1, Globali.numLampsNonRisp);
        // interrogate: la prima torna sul bus, la seconda è in emergenza
        Banco.aspetta(() -> Banco.salvato(ident, 1, lampade.EMERGENZA) == 1, 5000);
        assertEquals(banco.main.getString(R.string.connesso), ((TextView) banco.main.findViewById(R.id.textViewStato)).getText().toString());
        assertEquals(1, Globali.numLampsEmer);
        assertEquals(1, Globali.listLampade.get(1).getEmergenza());
        assertEquals(0, Globali.listLampade.get(0).getEmergenza());
        // The first lamp was saved with bus state 0, and an answer from it sets the state back to
        // 1 and empties the not-responding count.
        Banco.aspetta(() -> Globali.listLampade.get(0).getStatoBus() == 1, 5000);
        assertEquals(0, Globali.numLampsNonRisp);

        // ogni schermata si apre dall'impianto
        for (Class<? extends android.app.Activity> classe : MainActivity.SCHERMATE)
            assertNotNull(banco.schermata(classe));
    }

    @Test
    public void gatewayIrraggiungibileLasciaNonConnesso() throws Exception {
        // A port is reserved and released at once so the connect attempt targets a port with no
        // listener.
        ServerSocket libera = new ServerSocket(0);
        int porta = libera.getLocalPort();
        libera.close();
        banco = new Banco(porta);
        banco.apri(banco.nuovoImpianto("Lontano"));
        final TextView stato = (TextView) banco.main.findViewById(R.id.textViewStato);
        // Failure is observed only through the status text set on the UI thread, then the flag is
        // checked.
        Banco.aspetta(() -> stato.getText().toString().equals(banco.main.getString(R.string.non_connesso)), 5000);
        assertFalse(Globali.connesso);
    }
}
