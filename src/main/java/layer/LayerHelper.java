package layer;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;

/** Tells the panel's layer listener when the page shown, or its number of layers, has changed. */
public class LayerHelper {
    private final PanelManager manager;
    private Page shownPage = null;
    private int shownCount = -1;

    public LayerHelper(PanelManager manager) {
        this.manager = manager;
    }

    /** Forgets the page last reported, so the next refresh reports. */
    public void prepare() {
        shownPage = null;
        shownCount = -1;
    }

    public void onTouchEnd() {
        refresh(null);
    }

    public void onBackgroundChange() {
        refresh(null);
    }

    /** page null means the current page. */
    public void refresh(Page page) {
        if (page == null) {
            page = manager.getCurrentPage();
        }
        int count = page == null ? 0 : page.getLayers().size();
        if (page == shownPage && count == shownCount) {
            return;
        }
        shownPage = page;
        shownCount = count;
        LayerChangedListener listener = manager.getLayerChangedListener();
        if (listener != null) {
            listener.onLayersChanged();
        }
    }
}
