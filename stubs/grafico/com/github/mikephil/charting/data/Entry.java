/*
 * Stand-in della libreria di grafici (API 2.x), che nessun registro serve: solo i membri che le
 * schermate chiamano. Non è la libreria vera.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float valore;
    private final int indice;

    public Entry(float valore, int indice) {
        this.valore = valore;
        this.indice = indice;
    }

    public float getVal() {
        return valore;
    }
}
