/*
 * Runs the shared start and stop check from TestFunzTest on the autonomy screen. It uses test type
 * 2 and the autonomy date column, and expects the functional date to stay 0.
 */
package it.veldetix.spymobilewifi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: test di autonomia, con la stessa prova del test funzionale. */
@RunWith(RobolectricTestRunner.class)
public class TestAutTest {

    Banco banco;

    @After
    public void chiudi() throws Exception {
        banco.chiudi();
    }

    @Test
    public void avviaMostraLeLampadeInTestEIRisultati() throws Exception {
        // The g option makes the second lamp fail its test, which gives one OK and one KO.
        banco = new Banco("01020304", "12345678:g");
        TestFunzTest.avviaEFerma(banco, testAut.class, "Aut", "aut", "autonomia", Globali.START_TEST_AUT, Globali.STOP_TEST_AUT, 2,
                impianti.ULTIMO_TEST_AUTONOMIA, impianti.ULTIMO_TEST_FUNZIONALE);
    }
}
