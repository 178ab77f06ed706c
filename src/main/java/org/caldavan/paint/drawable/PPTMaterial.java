package org.caldavan.paint.drawable;

import com.obtenor.paint.core.PanelManager;

/** A slide deck shown through its PDF rendering (mFilePath), stored like a PdfMaterial. */
public class PPTMaterial extends PdfMaterial {
    public PPTMaterial(PanelManager panelManager) {
        super(panelManager);
    }
}
