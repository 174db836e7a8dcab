/*
 * Drives the bus-monitor screen against a gateway with one lamp. Start must put the app in
 * MONITOR_BUS and send monitor frames over and over. Leaving the screen must cancel its timer. A
 * reopened screen must show the monitor as active, and its Stop must restore START and bring back
 * the interrogation frames.
 */
package it.veldetix.spymobilewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: monitor bus, frame di monitor a ogni tick (stato 2) fino allo Stop. */
@RunWith(RobolectricTestRunner.class)
public class MonitorBusTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    @Test
    public void startInviaIlMonitorStopTornaAInterrogare() throws Exception {
        banco = new Banco("01020304");
        banco.impiantoConnesso("01020304");
        MonitorBus schermata = banco.schermata(MonitorBus.class);
        schermata.findViewById(R.id.buttonStartNew).performClick();
        assertEquals(Globali.MONITOR_BUS, Globali.StatoSpy);
        // Waiting for two type-13 frames shows that the monitor command repeats on a timer rather
        // than being sent once.
        Banco.aspetta(() -> banco.ricevuti(13).size() >= 2, 10000);
        byte[] frame = banco.ricevuti(13).get(0);
        // Byte 6 set to 0xfe marks a broadcast, so the monitor frame addresses no single lamp;
        // byte 11 carries 0x13.
        assertEquals((byte) 0xfe, frame[6]);
        assertEquals(0x13, frame[11]);
        // lasciata senza Back durante il monitor, la schermata ferma il suo timer
        banco.lascia();
        assertTrue(Banco.annullato(schermata.addLampsTimer));

        // riaperta durante il monitor, la schermata lo mostra attivo
        MonitorBus riaperta = banco.schermata(MonitorBus.class);
        TextView stato = (TextView) riaperta.findViewById(R.id.textViewNumLamp);
        assertEquals(riaperta.getString(R.string.monitor_bus_attivo), stato.getText().toString());
        riaperta.findViewById(R.id.buttonStopNew).performClick();
        assertEquals(Globali.START, Globali.StatoSpy);
        assertEquals(riaperta.getString(R.string.monitor_bus__non_attivo), stato.getText().toString());
        // Counts the type-7 interrogations received so far; only a later one proves that polling
        // resumed after Stop.
        int interrogazioni = banco.ricevuti(7).size();
        Banco.aspetta(() -> banco.ricevuti(7).size() > interrogazioni, 5000);
    }
}
