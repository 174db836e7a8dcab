/*
 * Stand-in della libreria di grafici (API 2.x), che nessun registro serve: solo i membri che le
 * schermate chiamano. Non è la libreria vera.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/** Disegna ogni fetta come un arco pieno nel suo colore; animazioni e tocchi non fanno nulla. */
public class PieChart extends View {

    private PieData dati;
    private final Legend legenda = new Legend();
    private final Paint pennello = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private float angoloRotazione, raggioBuco;
    private boolean percentuali, bucoTrasparente, testoCentrale, buco, rotazione, tocco;
    private String descrizione, descrizioneSenzaDati;
    private OnChartValueSelectedListener ascoltatore;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData dati) {
        this.dati = dati;
    }

    public void clear() {
        dati = null;
        invalidate();
    }

    public Legend getLegend() {
        return legenda;
    }

    public void setUsePercentValues(boolean v) { percentuali = v; }

    public void setHoleColorTransparent(boolean v) { bucoTrasparente = v; }

    public void setHoleRadius(float v) { raggioBuco = v; }

    public void setDescription(String v) { descrizione = v; }

    public void setNoDataTextDescription(String v) { descrizioneSenzaDati = v; }

    public void setDrawCenterText(boolean v) { testoCentrale = v; }

    public void setDrawHoleEnabled(boolean v) { buco = v; }

    public void setRotationAngle(float v) { angoloRotazione = v; }

    public void setRotationEnabled(boolean v) { rotazione = v; }

    public void setTouchEnabled(boolean v) { tocco = v; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { ascoltatore = l; }

    /**
     * Only redraws, unlike the chart library, which animates over the given durations; spin
     * likewise does not rotate.
     */
    public void animateXY(int durataX, int durataY) {
        invalidate();
    }

    public void spin(int durata, float da, float a) {
        invalidate();
    }

    /**
     * Draws only filled slices starting at the rotation angle, unlike the library, which also
     * draws the hole, center text, description and legend that the setters configure.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (dati == null) return;
        area.set(0, 0, getWidth(), getHeight());
        float inizio = angoloRotazione;
        float[] gradi = dati.ampiezze();
        for (int i = 0; i < gradi.length; i++) {
            pennello.setColor(dati.colore(i));
            canvas.drawArc(area, inizio, gradi[i], true, pennello);
            inizio += gradi[i];
        }
    }
}
