/*
 * Stand-in della libreria di grafici (API 2.x), che nessun registro serve: solo i membri che le
 * schermate chiamano. Non è la libreria vera.
 */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, int dataSetIndex, Highlight h);

    void onNothingSelected();
}
