package it.veldetix.spymobilewifi;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Esempio del README, non un test: avvia il launcher puntato sul gateway simulato di 127.0.0.1
 * (porta da -Dgateway.porta), crea e apre un impianto e stampa quello che mostra.
 */
@RunWith(RobolectricTestRunner.class)
public class Esempio {

    @Test
    public void avvia() throws Exception {
        Banco banco = new Banco(Integer.parseInt(System.getProperty("gateway.porta", "9000")));
        banco.apri(banco.nuovoImpianto("Esempio"));
        for (int i = 0; i < 40; i++) {
            Banco.aspetta(() -> true, 0);
            Thread.sleep(100);
        }
        System.out.println("Impianto: " + Globali.Impianto.getNomeImpianto());
        System.out.println("Stato: " + ((TextView) banco.main.findViewById(R.id.textViewStato)).getText());
        System.out.println("Lampade: " + Globali.listLampade.size() + ", in emergenza: " + Globali.numLampsEmer);
        banco.chiudi();
    }
}
