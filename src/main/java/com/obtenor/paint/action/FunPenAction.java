package com.obtenor.paint.action;

import android.os.HandlerThread;

import androidx.annotation.Keep;

import app.paint.steel.PenAttributes;

import com.obtenor.paint.core.PanelManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pen action of the fun (steel) pens. paintingPens holds the strokes being drawn, which a
 * stroke redraws when it repaints its tail. The panel starts and stops its draw thread.
 */
@Keep
public class FunPenAction extends PenAction {
    public static final List<PenAttributes> paintingPens = new CopyOnWriteArrayList<>();
    private static volatile boolean working = false;
    private static HandlerThread drawThread;

    public FunPenAction() {
        super();
    }

    public FunPenAction(PanelManager panelManager) {
        super();
        if (panelManager != null) setPanelManager(panelManager);
    }

    @Override
    public List<PenAttributes> getPens() {
        return paintingPens;
    }

    /** Set while a stroke is drawn; cleared on touch up, which ends the painting strokes. */
    public static void setWorking(boolean w) {
        working = w;
        if (!w) paintingPens.clear();
    }

    public static synchronized void startDrawThread(PanelManager panelManager) {
        if (drawThread != null) return;
        drawThread = new HandlerThread("fun-pen-draw");
        drawThread.start();
    }

    public static synchronized void destroyDrawThread() {
        if (drawThread == null) return;
        drawThread.quitSafely();
        drawThread = null;
    }
}
