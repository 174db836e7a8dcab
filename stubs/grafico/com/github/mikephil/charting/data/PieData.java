/*
 * Stand-in della libreria di grafici (API 2.x), che nessun registro serve: solo i membri che le
 * schermate chiamano. Non è la libreria vera.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

    final List<String> etichette;
    final PieDataSet dataSet;
    float dimensioneTesto;

    public PieData(List<String> etichette, PieDataSet dataSet) {
        this.etichette = etichette;
        this.dataSet = dataSet;
    }

    public void setValueTextSize(float dimensione) {
        this.dimensioneTesto = dimensione;
    }

    /** Gli archi da disegnare: per ogni fetta il suo colore e l'ampiezza in gradi. */
    public float[] ampiezze() {
        float totale = 0;
        for (Entry e : dataSet.valori) totale += e.getVal();
        float[] gradi = new float[dataSet.valori.size()];
        for (int i = 0; i < gradi.length && totale > 0; i++) gradi[i] = 360f * dataSet.valori.get(i).getVal() / totale;
        return gradi;
    }

    public int colore(int fetta) {
        return dataSet.colori.isEmpty() ? 0 : dataSet.colori.get(fetta % dataSet.colori.size());
    }
}
