/*
 * Robolectric test of the lamp list screen. After the emergency total reaches 1, it checks the
 * totals and the icons of each row, then drives the per-lamp menu through the latest
 * `AlertDialog`. The menu actions tested are the description edit, the move up and down, the
 * detect start and stop, and removal during polling. Each action is checked against
 * `Globali.listLampade`, the saved rows, the counters or the gateway frames, and the test ends by
 * checking that the list screen's timer is cancelled after pause, stop and destroy. A second test
 * runs detect on a non-decimal serial.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

/** Job 6: la lista lampade, con icone e totali, e le azioni sulla singola lampada. */
@RunWith(RobolectricTestRunner.class)
public class ListLampTest {

    Banco banco;
    ListLamp lista;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    /** Tocca la riga e sceglie la voce del menu (0 detect, 1 rimuovi, 2 su, 3 giù, 4 descrizione). */
    AlertDialog scegli(int riga, int voce) throws Exception {
        // Clicking a row opens the menu dialog; the chosen item may open a second dialog, which is
        // returned after the looper runs.
        ListView listView = (ListView) lista.findViewById(R.id.listViewLampade);
        listView.performItemClick(null, riga, riga);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(voce);
        Banco.aspetta(() -> true, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The looper is run after the click so the button's handler and its UI updates complete before
     * assertions.
     */
    static void premi(AlertDialog dialogo, int bottone) throws Exception {
        dialogo.getButton(bottone).performClick();
        Banco.aspetta(() -> true, 0);
    }

    String testo(int id) {
        return ((TextView) lista.findViewById(id)).getText().toString();
    }

    @Test
    public void righeTotaliEAzioniSullaLampada() throws Exception {
        banco = new Banco("01020304:e", "12345678");
        int ident = banco.impiantoConnesso("01020304", "12345678");
        lista = banco.schermata(ListLamp.class);
        Banco.aspetta(() -> testo(R.id.textViewEmergLamps).equals("1"), 10000);
        assertEquals("2", testo(R.id.textViewTotalLamps));
        assertEquals("0", testo(R.id.textViewNoBusLamps));
        ListView listView = (ListView) lista.findViewById(R.id.listViewLampade);
        // Each adapter item is a map keyed by view field names, with drawable ids as icon values.
        Map riga = (Map) listView.getAdapter().getItem(0);
        assertEquals("01020304", riga.get("listSerialNumber"));
        assertEquals(R.drawable.em_on, riga.get("listEmer"));
        assertEquals(R.drawable.ok, riga.get("listBus"));
        assertEquals(R.drawable.na, riga.get("listTestFun"));
        assertEquals(R.drawable.em_off, ((Map) listView.getAdapter().getItem(1)).get("listEmer"));

        // descrizione: in lista e nella riga salvata di quella lampada
        AlertDialog descrizione = scegli(1, 4);
        ((EditText) shadowOf(descrizione).getView()).setText("Corridoio");
        premi(descrizione, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Corridoio", Globali.listLampade.get(1).getDescrizione());
        assertEquals("Corridoio", descrizioneSalvata(ident, "12345678"));

        // sposta su e giù: lista e ordine salvato insieme, le righe con i loro valori e gli id
        // della lista quelli delle righe salvate
        scegli(1, 2);
        assertEquals(Arrays.asList("12345678", "01020304"), Banco.inLista());
        assertEquals(Arrays.asList("12345678", "01020304"), Banco.salvate(ident));
        assertEquals("Corridoio", descrizioneSalvata(ident, "12345678"));
        assertEquals(1, Banco.salvato(ident, 1, lampade.EMERGENZA));
        scegli(0, 3);
        assertEquals(Arrays.asList("01020304", "12345678"), Banco.inLista());
        assertEquals(Arrays.asList("01020304", "12345678"), Banco.salvate(ident));
        // After moving up and back down, every list entry keeps the id of the saved row at the
        // same position.
        for (int i = 0; i < 2; i++)
            assertEquals(Banco.salvato(ident, i, lampade.ID), Globali.listLampade.get(i).getId());

        // detect start e stop: frame unicast (stato 7) a quella lampada
        premi(scegli(0, 0), DialogInterface.BUTTON_POSITIVE);
        // Detect sets `StatoSpy` to 7, and the frame of type 6 that follows is addressed to one
        // lamp: byte 6 is `0xff`, then the four serial bytes and 0, 1.
        assertEquals(7, Globali.StatoSpy);
        assertEquals(Globali.START_DETECT, Globali.message);
        Banco.aspetta(() -> banco.gateway.lampade.get(0).detect, 5000);
        byte[] frame = banco.ricevuti(6).get(0);
        assertEquals(6, frame[5]);
        assertEquals((byte) 0xff, frame[6]);
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04, 0, 1}, Arrays.copyOfRange(frame, 7, 13));
        premi(scegli(0, 0), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Globali.STOP_DETECT, Globali.message);
        Banco.aspetta(() -> !banco.gateway.lampade.get(0).detect, 5000);
        // After detect stops, polling resumes with `START`.
        Banco.aspetta(() -> Globali.StatoSpy == Globali.START, 15000);

        // rimuovi mentre si interroga la seconda, muta: la prima esce da lista, contatori e
        // database, e l'interrogazione continua sull'altra
        banco.gateway.lampade.get(1).fuoriBus = true;
        // The pointer is on the second, silent lamp and at least two polls have gone unanswered
        // when the first lamp is removed.
        Banco.aspetta(() -> Globali.serial.puntatoreLampada == 1 && Globali.numMess >= 2, 10000);
        premi(scegli(0, 1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("12345678"), Banco.inLista());
        assertEquals(Arrays.asList("12345678"), Banco.salvate(ident));
        assertEquals(0, Globali.numLampsEmer);
        banco.gateway.lampade.get(1).fuoriBus = false;
        banco.gateway.lampade.get(1).emergenza = true;
        // Once the remaining lamp answers in emergency, the counter and its saved row at position
        // 0 follow, showing that polling carried on after the removal.
        Banco.aspetta(() -> Globali.numLampsEmer == 1, 10000);
        Banco.aspetta(() -> Banco.salvato(ident, 0, lampade.EMERGENZA) == 1, 5000);

        // lasciata senza Back, la lista ferma il suo timer
        banco.lascia();
        assertTrue(Banco.annullato(lista.ListActTimer));
    }

    @Test
    public void detectSuUnSerialeNonDecimaleNonFermaLInterrogazione() throws Exception {
        banco = new Banco("01020304");
        // The first saved serial contains letters, and the detect command is chosen on that row.
        banco.impiantoConnesso("AB123456", "01020304");
        lista = banco.schermata(ListLamp.class);
        Banco.aspetta(() -> Globali.numMess < 3, 10000);
        premi(scegli(0, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, Globali.StatoSpy);
        // il seriale non si codifica: il comando non parte e si torna a interrogare
        Banco.aspetta(() -> Globali.StatoSpy == Globali.START, 10000);
        // More type-7 frames arrive after the return to `START` and no type-6 frame is ever sent,
        // so polling continued without the command.
        int interrogazioni = banco.ricevuti(7).size();
        Banco.aspetta(() -> banco.ricevuti(7).size() > interrogazioni, 15000);
        assertTrue(banco.ricevuti(6).isEmpty());
    }

    /**
     * `moveToFirst` is not checked, so the serial must be saved for that plant; the description
     * column is found by name.
     */
    static String descrizioneSalvata(int ident, String seriale) {
        android.database.Cursor cr = lampade.presentLampImpianto(Globali.db, seriale, ident);
        cr.moveToFirst();
        String descrizione = cr.getString(cr.getColumnIndex(lampade.DESCRIZIONE));
        cr.close();
        return descrizione;
    }
}
