/*
 * Stand-in della libreria di grafici (API 2.x), che nessun registro serve: solo i membri che le
 * schermate chiamano. Non è la libreria vera.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    final List<Entry> valori;
    final String etichetta;
    float spazio;
    List<Integer> colori = new ArrayList<Integer>();

    public PieDataSet(List<Entry> valori, String etichetta) {
        this.valori = valori;
        this.etichetta = etichetta;
    }

    public void setSliceSpace(float spazio) {
        this.spazio = spazio;
    }

    public void setColors(List<Integer> colori) {
        this.colori = colori;
    }
}
