/*
 * Relays each frame of a page move animation to PanelManager.callPageAnimationUpdate, passing
 * along the start values, deltas and flags fixed when the listener was built.
 */
package panel;

import android.animation.ValueAnimator;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;

/** Applies each frame of a panel's move animation (offset and scale) to the panel. */
public class MoveAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final PanelManager manager;
    private final ValueAnimator animator;
    /**
     * Start values with their total change; callPageAnimationUpdate decides how they combine per
     * frame.
     */
    private final float startY, dy, startX, dx, startScale, dScale, upY, downY;
    private final boolean saveNote, zoom, swipeVertical, dyPositive;
    private final Page page;

    /**
     * All values are final, so each animation needs a new listener.
     */
    public MoveAnimationListener(PanelManager manager, ValueAnimator animator, float startY, float dy, boolean saveNote,
            Page page, float startX, float dx, boolean zoom, float startScale, float dScale, boolean swipeVertical,
            boolean dyPositive, float upY, float downY) {
        this.manager = manager;
        this.animator = animator;
        this.startY = startY;
        this.dy = dy;
        this.saveNote = saveNote;
        this.page = page;
        this.startX = startX;
        this.dx = dx;
        this.zoom = zoom;
        this.startScale = startScale;
        this.dScale = dScale;
        this.swipeVertical = swipeVertical;
        this.dyPositive = dyPositive;
        this.upY = upY;
        this.downY = downY;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Both the animator given at construction and the one reporting this frame are passed on.
        PanelManager.callPageAnimationUpdate(manager, animator, startY, dy, saveNote, page, startX, dx, zoom, startScale,
                dScale, swipeVertical, dyPositive, upY, downY, animation);
    }
}
