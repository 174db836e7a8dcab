package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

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
        lampade.insertLampada(Globali.db, "01020304", ident);
        lampade.insertLampada(Globali.db, "12345678", ident);
        banco.apri(ident);

        assertEquals("Capannone", Globali.Impianto.getNomeImpianto());
        assertEquals(2, Globali.listLampade.size());
        Banco.aspetta(new Callable<Boolean>() {
            public Boolean call() {
                return Globali.numLampsEmer == 1;
            }
        }, 5000);
        assertEquals(banco.main.getString(R.string.connesso), ((TextView) banco.main.findViewById(R.id.textViewStato)).getText().toString());
        lampada emergenza = Globali.listLampade.get(1);
        assertEquals(1, emergenza.getEmergenza());
        assertEquals(0, Globali.listLampade.get(0).getEmergenza());
        Cursor cr = lampade.getLampsImpianto(Globali.db, ident);
        cr.moveToPosition(1);
        assertEquals(emergenza.getId(), cr.getInt(0));
        assertEquals(1, cr.getInt(cr.getColumnIndex(lampade.EMERGENZA)));
        assertEquals(1, cr.getInt(cr.getColumnIndex(lampade.BUS)));
        cr.close();

        // ogni schermata si apre dall'impianto
        for (Class classe : MainActivity.SCHERMATE)
            assertNotNull(banco.schermata(classe));
    }

    @Test
    public void gatewayIrraggiungibileLasciaNonConnesso() throws Exception {
        ServerSocket libera = new ServerSocket(0);
        int porta = libera.getLocalPort();
        libera.close();
        banco = new Banco(porta);
        banco.apri(banco.nuovoImpianto("Lontano"));
        final TextView stato = (TextView) banco.main.findViewById(R.id.textViewStato);
        Banco.aspetta(new Callable<Boolean>() {
            public Boolean call() {
                return stato.getText().toString().equals(banco.main.getString(R.string.non_connesso));
            }
        }, 5000);
        assertFalse(Globali.connesso);
    }
}
