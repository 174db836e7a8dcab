/*
 * Plain holder for one lamp's status as 22 public byte fields, with no methods or checks.
 */
package it.veldetix.spymobilewifi;

public class stato {

//STATO LAMPADA
    public byte id_gruppo;
    /**
     * Java bytes are signed, so stored values above 127 read back negative unless masked with &
     * 0xFF.
     */
    public byte stato_lampada;
    public byte stato_rele1;
    public byte stato_batteria;
    public byte stato_disc;
    public byte ritardo_off;
    public byte luminosita;
    public byte autonomia_nominale;
    public byte autonomia_utile;
    public byte contatore_autonomia;
    public byte autonomia_rilevata;
    public byte collaudo;
    public byte stato_emergenza;
    public byte dummy_0;
    public byte tipo_ab;
    public byte detect_mode;
    public byte stato_c_fast;
    public byte stato_c_slow;
    public byte stato_led_verde;
    public byte stato_led_rosso;
    public byte versione_fw;
    public byte inizializzata;
}
