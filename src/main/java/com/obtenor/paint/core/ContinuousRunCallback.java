/*
 * Acts as a continuous page runner that, on each run call, switches off the panel manager's
 * continuous-running state and returns true.
 */
package com.obtenor.paint.core;

/** @noinspection ALL*/
public class ContinuousRunCallback implements PanelManager.ContinuousPageRunner {
    public final PanelManager panelManager;

    public ContinuousRunCallback(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    @Override
    public boolean run(Page p, ShapeMatrix dm, int deltaID) {
        PanelManager.setContinuousRunning(panelManager, false);
        return true;
    }
}
