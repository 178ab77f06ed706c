package org.caldavan.paint.drawable;

import com.obtenor.paint.core.PanelManager;

/** A Word document shown through its PDF rendering (mFilePath), stored like a PdfMaterial. */
public class WordMaterial extends PdfMaterial {
    public WordMaterial(PanelManager panelManager) {
        super(panelManager);
    }
}
