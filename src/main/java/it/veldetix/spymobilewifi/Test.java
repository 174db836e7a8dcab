package it.veldetix.spymobilewifi;

/**
 * Plain holder; new Test() starts all three fields at 0.
 */
public class Test {

    public int risultato; //test risultato
    public int stato; //test stato
    public int sequenziale; //test sequenziale
}
