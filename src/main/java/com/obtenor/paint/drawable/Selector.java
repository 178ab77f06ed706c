/*
 * Lasso selection for a panel. onTouchDown adds screen-space points to a path and its bounds, and
 * moveSelector strokes that path dashed on the panel canvas and redraws the touched area.
 * collectMaterialsByPage closes the path into a region and keeps only materials whose screen rect
 * lies wholly inside it. The selection rect is kept in image coordinates: addMaterial grows it and
 * refresh rebuilds it. It is mapped to the screen with the matrix last passed to draw, which
 * hitTestEdge reuses. reset forgets only the lasso, clearSelection drops only the rect and active
 * flag, and clear does both and also drops the page.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The lasso selector: records the lasso in screen coordinates, holds the selection rect (image
 * coordinates of its page) and draws the rect with its edge handles. hitTestEdge gives the edge
 * bits 0x80 left, 0x100 top, 0x200 right, 0x400 bottom, or -1.
 */
public class Selector extends Material {
    /**
     * These colours are static, so setLineColor and setHandleColor change every Selector and what
     * alpha() returns.
     */
    private static int lineColor = Color.rgb(0x40, 0xc4, 0xff);
    private static int handleColor = Color.rgb(0x40, 0xc4, 0xff);

    /**
     * Selection bounds in image coordinates; empty means nothing is selected. Getters hand out
     * copies, so callers cannot change it behind the selector.
     */
    private final Rect rect = new Rect();
    /**
     * The lasso path and its bounds are in screen coordinates; points counts the vertices, and 0
     * means no lasso has been started.
     */
    private final Path lasso = new Path();
    private final RectF lassoBounds = new RectF();
    private float lastX, lastY;
    private int points;
    /**
     * Only when set are the rect drawn and edges hit-tested; addMaterial sets it and
     * clearSelection clears it.
     */
    private boolean active;
    private boolean drawing;
    private Page page;
    private int selectedPageIndex = -1;
    /**
     * View matrix copied in draw and reused by screenRect, so hitTestEdge follows the most recent
     * draw.
     */
    private ShapeMatrix matrix = new ShapeMatrix();

    public Selector() {
    }

    public Selector(PanelManager panelManager) {
        super(panelManager);
    }

    public static void setLineColor(int color) {
        lineColor = color;
    }

    public static void setHandleColor(int color) {
        handleColor = color;
    }

    /** The selection colour at half alpha, for tinting selected icons. */
    public static int alpha() {
        // & binds tighter than |, so this keeps the RGB of lineColor and forces alpha to 0x80;
        // 0xFF40C4FF becomes 0x8040C4FF.
        return lineColor & 0x00FFFFFF | 0x80000000;
    }

    public void addMaterial(Material m) {
        // The first material sets the rect and later ones grow it to cover both; any call also
        // turns the selection on.
        if (rect.isEmpty()) rect.set(m.rect());
        else rect.union(m.rect());
        active = true;
    }

    public Rect getRect() {
        return new Rect(rect);
    }

    public void setRect(Rect r) {
        rect.set(r);
    }

    @Override
    public Rect rect() {
        return new Rect(rect);
    }

    /** The lasso's bounds in screen coordinates. */
    public Rect getRealRect() {
        Rect r = new Rect();
        // roundOut rounds outward so the integer rect covers all of the float bounds; with no
        // lasso the bounds are empty.
        lassoBounds.roundOut(r);
        return r;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public int getSelectedPageIndex() {
        return selectedPageIndex;
    }

    public void setSelectedPageIndex(int index) {
        selectedPageIndex = index;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    public void setMatrix(ShapeMatrix m) {
        // Copied, so later changes to the caller's matrix do not move the selection; null gives
        // the identity, because set(null) resets.
        matrix = new ShapeMatrix(m);
    }

    public int getEdgeSize() {
        PanelManager pm = getPanelManager();
        // 12 dp converted to pixels, or 24 px when the selector has no panel manager.
        return pm == null ? 24 : (int) Utils.dpiTopixel(pm.getContext(), 12);
    }

    private RectF screenRect() {
        // Image to screen is x * scale - offset; left 100, scaleX 2, offsetX 50 gives 150.
        return new RectF(rect.left * matrix.scaleX - matrix.offsetX, rect.top * matrix.scaleY - matrix.offsetY,
                rect.right * matrix.scaleX - matrix.offsetX, rect.bottom * matrix.scaleY - matrix.offsetY);
    }

    public int hitTestEdge(float x, float y) {
        if (!active || rect.isEmpty()) return -1;
        RectF r = screenRect();
        float e = getEdgeSize();
        // Anything farther than e outside the rect on any side is a miss.
        if (x < r.left - e || x > r.right + e || y < r.top - e || y > r.bottom + e) return -1;
        int hit = 0;
        // Left is tested before right and top before bottom, so when the rect is narrower than 2e
        // the left or top edge wins. With edges at 100 and 300 and e 24, the point (110, 105)
        // gives 0x80 | 0x100 = 0x180, the top-left corner.
        if (Math.abs(x - r.left) <= e) hit |= 0x80;
        else if (Math.abs(x - r.right) <= e) hit |= 0x200;
        if (Math.abs(y - r.top) <= e) hit |= 0x100;
        else if (Math.abs(y - r.bottom) <= e) hit |= 0x400;
        // A point inside the rect but away from every edge also returns -1.
        return hit == 0 ? -1 : hit;
    }

    /** Adds a touch point (screen coordinates) to the lasso; DOWN starts a new one. */
    public void onTouchDown(float sx, float sy, MotionEvent event) {
        // A new lasso starts on ACTION_DOWN, and also when points is 0, so a move arriving after
        // reset never draws a line from a stale position.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || points == 0) {
            lasso.reset();
            lasso.moveTo(sx, sy);
            lassoBounds.set(sx, sy, sx, sy);
            points = 1;
        } else {
            lasso.lineTo(sx, sy);
            lassoBounds.union(sx, sy);
            points++;
        }
        lastX = sx;
        lastY = sy;
        drawing = true;
    }

    /** Draws the lasso so far on the panel's canvas and shows the touched area. */
    public void moveSelector(PanelManager manager, float sx, float sy) {
        Canvas canvas = manager.getCanvas();
        // At least two points are needed for a visible segment, and there is nothing to do without
        // a canvas.
        if (canvas == null || points < 2) return;
        canvas.drawPath(lasso, lassoPaint());
        Rect dirty = getRealRect();
        int w = getEdgeSize();
        // Negative inset widens the redrawn area by the edge size on every side around the lasso
        // bounds.
        dirty.inset(-w, -w);
        manager.drawScreen(dirty);
    }

    private Paint lassoPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(lineColor);
        // Dash of 8 px on and 8 px off.
        p.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
        return p;
    }

    /** True when a selection is shown on the page the touch went down on. */
    public boolean isOnSelectedPage(PanelManager manager) {
        // Compares Page objects by identity.
        return active && page != null && manager.getPage(manager.getTouchDownPage()) == page;
    }

    /** The materials inside the closed lasso, by page index (touch-down page, then current page). */
    public Map<Integer, List<Material>> collectMaterialsByPage(PanelManager manager) {
        Map<Integer, List<Material>> ret = new LinkedHashMap<>();
        // Fewer than three points enclose no area, so the result is an empty map.
        if (points < 3) return ret;
        Path closed = new Path(lasso);
        // Closing joins the last point back to the first, so the region is the enclosed area.
        closed.close();
        Rect clip = getRealRect();
        Region region = new Region();
        // The region is the closed path's interior, clipped to the lasso's rounded bounds.
        region.setPath(closed, new Region(clip));
        // The touch-down page is scanned before the current page; an index that already holds
        // results is skipped.
        int[] pages = {manager.getTouchDownPage(), manager.getCurrentPageIndex()};
        for (int index : pages) {
            if (ret.containsKey(index)) continue;
            Page p = manager.getPage(index);
            if (p == null) continue;
            List<Material> found = new ArrayList<>();
            for (Material m : p.getCurrentMaterials()) {
                // Skips the selector itself and any material that is invalid or that the panel
                // refuses to select.
                if (m == this || !m.isValid() || !manager.canBeSelected(m)) continue;
                Rect r = manager.rectToScreenPos(m.rect());
                Region mr = new Region(r);
                // DIFFERENCE leaves the part of the material's screen rect outside the lasso, and
                // op returns false when that part is empty. A material is taken only when it lies
                // wholly inside; empty rects are excluded first.
                if (!r.isEmpty() && !mr.op(region, Region.Op.DIFFERENCE)) found.add(m);
            }
            // Pages with no hits are left out; LinkedHashMap keeps the touch-down page first.
            if (!found.isEmpty()) ret.put(index, found);
        }
        return ret;
    }

    /** The topmost material under the last lasso point on the given page, or null. */
    public Material findMaterial(PanelManager manager, int pageIndex) {
        Page p = manager.getPage(pageIndex);
        if (p == null) return null;
        // The last lasso point, converted from screen to image coordinates.
        float x = manager.toImagePosX(lastX), y = manager.toImagePosY(lastY);
        List<Material> list = p.getCurrentMaterials();
        // Scans from the end of the list, so the last matching material in the page's list is
        // returned.
        for (int i = list.size() - 1; i >= 0; i--) {
            Material m = list.get(i);
            if (m != this && m.isValid() && manager.canBeSelected(m) && m.inMaterial(x, y)) return m;
        }
        return null;
    }

    /** Recomputes the selection rect from the panel's selected materials. */
    public void refresh() {
        PanelManager pm = getPanelManager();
        if (pm == null) return;
        // Rebuilt from scratch; with no selected materials the rect stays empty, but active is
        // left as it was.
        rect.setEmpty();
        for (Material m : pm.getSelectedMaterials()) addMaterial(m);
    }

    public void update() {
        refresh();
    }

    public void clearSelection() {
        rect.setEmpty();
        active = false;
        setSelected(false);
    }

    /** Forgets the lasso. */
    public void reset() {
        // Clears only the lasso state; the rect, active flag and page are kept.
        lasso.reset();
        lassoBounds.setEmpty();
        points = 0;
        drawing = false;
    }

    public void clear() {
        clearSelection();
        reset();
        page = null;
        selectedPageIndex = -1;
    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix m) {
        // The matrix is stored before the early return, so hit tests use the latest view even when
        // nothing is shown.
        setMatrix(m);
        if (!active || rect.isEmpty()) return;
        RectF r = screenRect();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(lineColor);
        canvas.drawRect(r, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(handleColor);
        // Corner handles have a radius of a third of the edge size (4 dp for 12 dp) and are drawn
        // at all four corners.
        float h = getEdgeSize() / 3f;
        for (float x : new float[]{r.left, r.right})
            for (float y : new float[]{r.top, r.bottom}) canvas.drawCircle(x, y, h, p);
    }

    @Override
    public void transform(Matrix m) {
        // mapRect gives the bounding box of the mapped corners, and roundOut widens it to whole
        // pixels.
        RectF r = new RectF(rect);
        m.mapRect(r);
        r.roundOut(rect);
    }

    @Override
    public void transform(ShapeMatrix m) {
        // Scales, then adds the offset, truncating each edge toward zero; left 10, scale 2, offset
        // 5 gives 25.
        rect.set((int) (rect.left * m.scaleX + m.offsetX), (int) (rect.top * m.scaleY + m.offsetY),
                (int) (rect.right * m.scaleX + m.offsetX), (int) (rect.bottom * m.scaleY + m.offsetY));
    }
}
