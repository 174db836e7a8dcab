/*
 * Robolectric tests of polling and of the frame reader. The first test uses the simulated gateway
 * and checks that answers update emergency, results, counters and saved rows. It also checks that
 * an uninitialized lamp gets set up and that a silent lamp drops off the bus and later returns.
 * The other two tests let the test itself act as the gateway on a plain server socket: one writes
 * corrupted frames and one closes the connection.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import gateway.SimulatoreGateway;

/** Job 4: l'interrogazione (stato 1) e le regole del lettore di frame. */
@RunWith(RobolectricTestRunner.class)
public class InterrogazioneTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    @Test
    public void aggiornaStatoContatoriEDatabase() throws Exception {
        banco = new Banco("01020304:e", "12345678:x", "55667788:n");
        SimulatoreGateway.Lampada prima = banco.gateway.lampade.get(0);
        // The simulated first lamp reports functional 1 and autonomy 0, which the test expects to
        // count as one functional ok and one autonomy ko.
        prima.risultatoFunz = 1;
        prima.risultatoAut = 0;
        int ident = banco.impiantoConnesso("01020304", "12345678", "55667788");

        // emergenza e risultati della prima, dopo un giro completo (oltre la seconda, muta) anche nel database
        Banco.aspetta(() -> Banco.salvato(ident, 0, lampade.TEST_FUNZIONALE) == 1, 20000);
        assertEquals(0, Banco.salvato(ident, 0, lampade.TEST_AUTONOMIA));
        assertEquals(1, Banco.salvato(ident, 0, lampade.EMERGENZA));
        assertEquals(1, Globali.numLampsEmer);
        assertEquals(1, Globali.numFunzOk);
        assertEquals(1, Globali.numAutKo);
        // la terza, non inizializzata, riceve il setup (stato 8)
        Banco.aspetta(() -> banco.gateway.lampade.get(2).inizializzata, 10000);
        // la seconda non risponde a quattro interrogazioni: fuori bus
        Banco.aspetta(() -> Globali.listLampade.get(1).getStatoBus() == 0, 15000);
        assertEquals(1, Globali.numLampsNonRisp);
        // poi risponde di nuovo e torna sul bus
        banco.gateway.lampade.get(1).fuoriBus = false;
        Banco.aspetta(() -> Globali.listLampade.get(1).getStatoBus() == 1, 15000);
        assertEquals(0, Globali.numLampsNonRisp);
    }

    @Test
    public void frameConChecksumOLunghezzaErrateNonCambianoNulla() throws Exception {
        // The test accepts the app's connection itself, so it controls exactly which bytes the app
        // receives.
        ServerSocket finto = new ServerSocket(0);
        banco = new Banco(finto.getLocalPort());
        int ident = banco.nuovoImpianto("Frame");
        lampade.insertLampada(Globali.db, "01020304", ident);
        banco.apri(ident);
        Socket app = finto.accept();
        finto.close();
        DataInputStream daApp = new DataInputStream(app.getInputStream());
        OutputStream versoApp = app.getOutputStream();
        byte[] interrogazione = new byte[12];
        // The valid answer is at least 48 bytes long, since byte 47 is altered below.
        byte[] buona = SimulatoreGateway.risposta(new SimulatoreGateway.Lampada("01020304:e"), 8, 44);

        byte[] checksumErrato = buona.clone();
        // Only byte 47 changes, so a rejected frame shows that the checksum is verified.
        checksumErrato[47]++;
        byte[] lunghezzaErrata = buona.clone();
        // Byte 4 set to 0 makes the length field disagree with the bytes actually sent.
        lunghezzaErrata[4] = 0;
        for (byte[] frame : new byte[][]{checksumErrato, lunghezzaErrata}) {
            // Each bad frame answers one 12-byte poll; the sleep gives the reader thread time to
            // process it before the looper runs and the counters are checked.
            daApp.readFully(interrogazione);
            versoApp.write(frame);
            Thread.sleep(300);
            Banco.aspetta(() -> true, 0);
            assertEquals(0, Globali.numLampsEmer);
            assertEquals(0, Globali.listLampade.get(0).getEmergenza());
        }
        // il frame giusto, alla stessa interrogazione, passa
        daApp.readFully(interrogazione);
        // The next poll is of type 7 and carries the same serial, 01020304 encoded as bytes `0x01`
        // to `0x04`, so the lamp is polled again after the rejected answers.
        assertEquals(7, interrogazione[5]);
        assertEquals(0x01, interrogazione[7]);
        assertEquals(0x04, interrogazione[10]);
        versoApp.write(buona);
        Banco.aspetta(() -> Globali.numLampsEmer == 1, 2000);
        app.close();
    }

    @Test
    public void chiusaDalGatewayIlLettoreFinisceELaScritturaRiconnette() throws Exception {
        ServerSocket finto = new ServerSocket(0);
        // Each `accept` waits at most 20 s, so the test fails instead of hanging if no
        // reconnection comes.
        finto.setSoTimeout(20000);
        banco = new Banco(finto.getLocalPort());
        banco.impiantoConnesso("01020304");
        Socket app = finto.accept();
        new DataInputStream(app.getInputStream()).readFully(new byte[12]);
        // The reader thread is captured before the socket closes so its end can be awaited.
        Thread lettore = Globali.readThread;
        app.close();
        // fine dello stream: il lettore termina invece di girare a vuoto
        lettore.join(5000);
        assertFalse(lettore.isAlive());
        // l'interrogazione che poi non si scrive riapre la connessione
        finto.accept().close();
        finto.close();
    }
}
