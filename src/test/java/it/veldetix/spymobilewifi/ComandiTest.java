/*
 * Robolectric test of the four broadcast command screens: rest mode, on/off, cancel errors and
 * reset. `invia` presses a button, checks that `Globali.message` and `StatoSpy` switch to the
 * broadcast command, and waits for polling to resume with `message` back at 0. It then counts and
 * checks the frames of the command's type that the simulated gateway received. The test reads each
 * command's argument byte and the resulting lamp state after every command.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import gateway.SimulatoreGateway;

/** Jobs 9-12: rest mode, on/off, reset e cancella errori in broadcast (stato 5). */
@RunWith(RobolectricTestRunner.class)
public class ComandiTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    /**
     * Preme il bottone della schermata: il comando parte quattro volte in broadcast, poi si torna a
     * interrogare con message a 0. Restituisce i frame di quel tipo ricevuti dal gateway.
     */
    List<byte[]> invia(Class<? extends Activity> classe, int bottone, int messaggio, int tipo) throws Exception {
        // Frames of this type may already exist from earlier commands, so only the growth since
        // this count is measured.
        int prima = banco.ricevuti(tipo).size();
        banco.schermata(classe).findViewById(bottone).performClick();
        assertEquals(messaggio, Globali.message);
        assertEquals(Globali.BROAD_MESSAGE, Globali.StatoSpy);
        Banco.aspetta(() -> Globali.StatoSpy == Globali.START, 15000);
        assertEquals(0, Globali.message);
        List<byte[]> frame = banco.ricevuti(tipo);
        // Each press must produce exactly four new frames of the type.
        assertEquals(4, frame.size() - prima);
        // Every frame of the type is checked, earlier ones included: byte 6 is `0xfe`, bytes 7 to
        // 10 are zero and the last byte equals the simulator's checksum.
        for (byte[] f : frame) {
            assertEquals((byte) 0xfe, f[6]);
            assertArrayEquals(new byte[4], Arrays.copyOfRange(f, 7, 11));
            assertEquals(SimulatoreGateway.checksum(f), f[f.length - 1]);
        }
        return frame.subList(prima, frame.size());
    }

    @Test
    public void ogniComandoVaInBroadcastECambiaLeLampade() throws Exception {
        banco = new Banco("01020304");
        SimulatoreGateway.Lampada lampada = banco.gateway.lampade.get(0);
        // The functional result is set to 0 first, so the later cancel-errors command shows as a
        // change to `0xff`.
        lampada.risultatoFunz = 0;
        banco.impiantoConnesso("01020304");

        // Byte 11 of the first new frame is the command argument: 1 for the start buttons and 0
        // for the stop ones, cancel errors sending 1 and reset 0.
        assertEquals(1, invia(RestMode.class, R.id.buttonStartNew, Globali.START_REST, 6).get(0)[11]);
        assertTrue(lampada.rest);
        assertEquals(0, invia(RestMode.class, R.id.buttonStopNew, Globali.STOP_REST, 6).get(0)[11]);
        assertFalse(lampada.rest);
        assertEquals(0, invia(OnOff.class, R.id.buttonStopNew, Globali.STOP_ONFF, 15).get(0)[11]);
        assertFalse(lampada.accesa);
        assertEquals(1, invia(OnOff.class, R.id.buttonStartNew, Globali.START_ONOFF, 15).get(0)[11]);
        assertTrue(lampada.accesa);
        assertEquals(1, invia(CancellaErrori.class, R.id.buttonStartNew, Globali.CANC_ERRORI, 0x0b).get(0)[11]);
        assertEquals(0xff, lampada.risultatoFunz);
        // dopo il reset la lampada risulta non inizializzata, e l'interrogazione le rimanda il setup
        assertEquals(0, invia(Reset.class, R.id.buttonStartNew, Globali.RESET, 0x0b).get(0)[11]);
        // After reset, exactly one frame of type 2 reaches the gateway, and the lamp then reports
        // itself initialized again.
        Banco.aspetta(() -> banco.ricevuti(2).size() == 1, 5000);
        assertTrue(lampada.inizializzata);
    }
}
