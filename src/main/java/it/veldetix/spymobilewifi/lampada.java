/*
 * Holds one lamp: its id, serial, description and bus flag, plus a functional-test record, an
 * autonomy-test record and a state object. Most accessors read or write fields inside those three
 * objects rather than fields of the lamp itself.
 */
package it.veldetix.spymobilewifi;

public class lampada {
    private int id;
    private String serialNumber;
    private String descrizione;
    private int statoBus;        //indica con 1 che la lamp è sul bus, altrimenti non lo è
    private Test testFunzionale; //oggetto Test funzionale
    private Test testAutonomia;  //oggetto test Autonomia
    private stato statoLampada;  //oggetto stato Lampada

    /**
     * Stores the given Test and stato objects as they are. Any holder of those references sees
     * changes made through this lamp's setters. A null one makes the matching accessors throw
     * NullPointerException.
     */
    public lampada(int id, String serialNumber, String descrizione, int statoBus, Test testFunzionale, Test testAutonomia, stato statoLampada) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.descrizione = descrizione;
        this.statoBus = statoBus;
        this.testFunzionale = testFunzionale;
        this.testAutonomia = testAutonomia;
        this.statoLampada = statoLampada;

    }

    //costruttore indica unicamente il seriale di una lamp
    public lampada(String serial) {
        // A lamp known only by serial: id 0, empty description, and a bus flag of 1, meaning it is
        // on the bus.
        this.id = 0;
        this.serialNumber = serial;
        this.descrizione = "";
        this.statoBus = 1;

        // Fresh objects so every accessor works without further setup.
        testFunzionale = new Test();
        testAutonomia = new Test();
        statoLampada = new stato();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSerial() {
        return serialNumber;
    }

    public stato getStato() {
        return statoLampada;
    }

    /**
     * Writes into the shared stato object, so the emergency value is visible through getStato()
     * too.
     */
    public void setEmergenza(byte e) {
        statoLampada.stato_emergenza = e;
    }

    public byte getEmergenza() {
        return statoLampada.stato_emergenza;
    }

    public int getStatoBus() {
        return this.statoBus;
    }

    public void setStatoBus(int nuovoStatoBus) {
        this.statoBus = nuovoStatoBus;
    }

    public int getRisultatoTestAutonomia() {
        return testAutonomia.risultato;
    }

    public void setRisultatoTestAutonomia(int risultato) {
        testAutonomia.risultato = risultato;
    }

    public int getRisultatoTestFunzionale() {
        return testFunzionale.risultato;
    }

    public void setRisultatoTestFunzionale(int risultato) {
        testFunzionale.risultato = risultato;
    }

    public String getDescrizione() {
        return this.descrizione;
    }

    public void setDescrizione(String desc) {
        this.descrizione = desc;
    }

    public void setStatoTestFunz(int t) {
        testFunzionale.stato = t;
    }

    public int getStatoTestFunz() {
        return testFunzionale.stato;
    }

    public void setStatoTestAut(int t) {
        testAutonomia.stato = t;
    }

    public int getStatoTestAut() {
        return testAutonomia.stato;
    }


}
