/*
 * Runs the new-acquisition screen end to end against the gateway. A broadcast autoid finds the
 * lamps, which are then set up and saved into the plant, and interrogating them by serial updates
 * their emergency state. Stop must zero the found count and empty the list. A lamp that stops
 * answering during setup must drop out of the list while the other lamps still get their frames.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 2: nuova acquisizione (autoid broadcast, setup, salvataggio), e il suo Stop. */
@RunWith(RobolectricTestRunner.class)
public class NuovaAcquisizioneTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    @Test
    public void trovaInizializzaESalvaLeLampade() throws Exception {
        // 01020304 ha una coppia iniziale 0, 90807060 byte BCD sopra 0x7F
        banco = new Banco("01020304", "90807060:e");
        int ident = banco.nuovoImpianto("Nuovo");
        // This lamp is saved for the plant but absent from the gateway, and the checks below show
        // that Start removes it from the saved list.
        lampade.insertLampada(Globali.db, "11111111", ident);
        banco.apri(ident);
        Banco.aspetta(() -> Globali.connesso, 5000);
        NuovaAcquisizione schermata = banco.schermata(NuovaAcquisizione.class);
        schermata.findViewById(R.id.buttonStartNew).performClick();
        assertEquals(Globali.NEW_AUTOID, Globali.StatoSpy);
        assertTrue(Banco.salvate(ident).isEmpty());

        TextView fine = (TextView) schermata.findViewById(R.id.textViewFirstAcq);
        // The gateway pauses after every reply and each lamp needs an autoid and its setups, so
        // the whole acquisition gets a long limit.
        Banco.aspetta(() -> fine.getText().toString().equals(schermata.getString(R.string.fine_acquisizione)), 60000);
        assertEquals(Globali.START, Globali.StatoSpy);
        assertEquals(schermata.getString(R.string.lampade_trovate) + " 2", ((TextView) schermata.findViewById(R.id.textViewNumLamp)).getText().toString());
        assertEquals(Arrays.asList("01020304", "90807060"), Banco.inLista());
        assertEquals(Arrays.asList("01020304", "90807060"), Banco.salvate(ident));
        // le lampade trovate si interrogano col loro seriale: la seconda risulta in emergenza
        Banco.aspetta(() -> Banco.salvato(ident, 1, lampade.EMERGENZA) == 1, 5000);
        assertEquals(1, Globali.numLampsEmer);
        assertEquals(1, Globali.listLampade.get(1).getEmergenza());
    }

    @Test
    public void stopInterrompeEAzzera() throws Exception {
        banco = new Banco("01020304");
        banco.impiantoConnesso();
        NuovaAcquisizione schermata = banco.schermata(NuovaAcquisizione.class);
        schermata.findViewById(R.id.buttonStartNew).performClick();
        // lasciata senza Back ad acquisizione avviata, ferma il suo timer; si ferma da riaperta
        banco.lascia();
        assertTrue(Banco.annullato(schermata.addLampsTimer));
        NuovaAcquisizione riaperta = banco.schermata(NuovaAcquisizione.class);
        // Set by hand so that Stop has a non-zero count to reset.
        Globali.numLampadeTrovate = 1;
        riaperta.findViewById(R.id.buttonStopNew).performClick();
        assertEquals(Globali.START, Globali.StatoSpy);
        assertEquals(0, Globali.numLampadeTrovate);
        assertTrue(Globali.listLampade.isEmpty());
        assertEquals(riaperta.getString(R.string.cerca_lampade), ((TextView) riaperta.findViewById(R.id.textViewFirstAcq)).getText().toString());
    }

    @Test
    public void unaLampadaMutaAlSetupNonTogliInviiAlleAltre() throws Exception {
        banco = new Banco("01020304", "12345678", "55667788");
        banco.impiantoConnesso();
        banco.schermata(NuovaAcquisizione.class).findViewById(R.id.buttonStartNew).performClick();
        // la prima risponde all'autoid, poi esce dal bus e non risponde ai suoi quattro setup
        Banco.aspetta(() -> Globali.numLampadeTrovate == 3, 15000);
        // With fuoriBus set, the gateway skips this lamp for every later frame, broadcast or
        // addressed, so its setup frames get no reply.
        banco.gateway.lampade.get(0).fuoriBus = true;
        // The list shrinking to the two answering lamps shows that the silent one was removed
        // rather than left waiting.
        Banco.aspetta(() -> Banco.inLista().size() == 2, 30000);
        assertEquals(Arrays.asList("12345678", "55667788"), Banco.inLista());
    }
}
