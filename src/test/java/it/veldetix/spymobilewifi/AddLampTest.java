/*
 * Robolectric tests for the add-lamp screen against the simulated gateway built by Banco. Each
 * test presses the start button, waits for acquisition to finish and then compares
 * `Globali.listLampade` with the saved rows. The cases are a lamp already known that answers
 * again, a new lamp found while polling is stopped on a silent one, and a plant already holding
 * `NUM_MAX_LAMPS` lamps.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 3: aggiunta lampade (broadcast add-lamp) tenendo quelle già note, e il limite di 50. */
@RunWith(RobolectricTestRunner.class)
public class AddLampTest {

    /**
     * A new bench is made in each test; `chiudi` then closes it.
     */
    Banco banco;

    @After
    public void chiudi() throws Exception {
        // Closing resets the static `Globali` state and the socket so the next test starts from
        // `STOP` with an empty list.
        banco.chiudi();
    }

    @Test
    public void aggiungeLeNuoveTenendoLeNote() throws Exception {
        // The gateway holds two lamps, but only the first is saved for the plant.
        banco = new Banco("01020304", "12345678:n");
        int ident = banco.impiantoConnesso("01020304");
        AddLamp schermata = banco.schermata(AddLamp.class);
        schermata.findViewById(R.id.buttonStartNew).performClick();
        assertEquals(Globali.ADD_LAMP, Globali.StatoSpy);
        // anche la lampada nota risponde, come se avesse perso il setup: non va aggiunta due volte
        banco.gateway.lampade.get(0).inizializzata = false;

        TextView fine = (TextView) schermata.findViewById(R.id.textViewFirstAcq);
        // The acquisition is considered finished only when the screen shows its end text; the test
        // allows up to 60 s.
        Banco.aspetta(() -> fine.getText().toString().equals(schermata.getString(R.string.fine_acquisizione)), 60000);
        assertEquals(Globali.START, Globali.StatoSpy);
        // Known lamps stay first and the new one is appended, each serial once, both in memory and
        // in the database.
        assertEquals(Arrays.asList("01020304", "12345678"), Banco.inLista());
        assertEquals(Arrays.asList("01020304", "12345678"), Banco.salvate(ident));
    }

    @Test
    public void registraLaNuovaConLInterrogazioneAvanti() throws Exception {
        banco = new Banco("01020304", "12345678", "23456789:x", "55667788:n");
        int ident = banco.impiantoConnesso("01020304", "12345678", "23456789");
        AddLamp schermata = banco.schermata(AddLamp.class);
        // si avvia mentre l'interrogazione è ferma sulla terza lampada, muta
        Banco.aspetta(() -> Globali.serial.puntatoreLampada == 2 && Globali.numMess < 3, 10000);
        schermata.findViewById(R.id.buttonStartNew).performClick();
        // Only the new serial's arrival is awaited; the database check follows on the same plant
        // id.
        Banco.aspetta(() -> Banco.inLista().contains("55667788"), 25000);
        assertTrue(Banco.salvate(ident).contains("55667788"));
    }

    @Test
    public void oltreCinquantaLampadeNonAggiunge() throws Exception {
        banco = new Banco("01020304:n");
        int ident = banco.nuovoImpianto("Pieno");
        // The plant is filled to the limit before it is opened, so `apriImpianto` loads a full
        // list.
        for (int i = 0; i < Globali.NUM_MAX_LAMPS; i++)
            lampade.insertLampada(Globali.db, String.valueOf(20000000 + i), ident);
        banco.apri(ident);
        Banco.aspetta(() -> Globali.connesso, 5000);
        banco.schermata(AddLamp.class).findViewById(R.id.buttonStartNew).performClick();
        // la lampada risponde e riceve il setup, ma non entra né in lista né nel database
        Banco.aspetta(() -> banco.gateway.lampade.get(0).inizializzata, 20000);
        Banco.aspetta(() -> Globali.StatoSpy == Globali.START, 5000);
        // Both sizes stay at the limit, so the answering lamp was neither appended nor inserted.
        assertEquals(Globali.NUM_MAX_LAMPS, Globali.listLampade.size());
        assertEquals(Globali.NUM_MAX_LAMPS, Banco.salvate(ident).size());
        assertFalse(Banco.inLista().contains("01020304"));
    }
}
