package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;
import app.note.Document;
import app.note.MaterialInserter;
import editor.NoteLocator;
import app.note.PagePreviewRenderer;
import app.note.PanelHandler;
import app.note.SelectionOperations;
import storage.LayerHelper;
import app.ocr.NoteStore;
import app.ocr.PdfRenderer;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import org.caldavan.paint.drawable.OfficeMaterial;

public class PanelManager {
    public static float MAX_MOVE_DISTANCE;

    public static float[][] eraseSizes;

    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    public int penColor;

    public boolean dirty = false;

    public boolean createDirHints = true;

    public EraseMaterialAction eraseMaterialAction;

    public boolean actionDone = false;

    public boolean supportSizeErase = false;

    public Bitmap backBitmap;

    public PanelHandler messageHandler;
    public NoteUserData noteUserData = new NoteUserData();

    public OnLongPressedListener longPressedListener = null;

    public OnSelectMoveListener selectMoveListener = null;
    public boolean canScroll = true;
    public float MIN_SCALE_SIZE = 0.33f;
    public float minZoomOfInfinite = 0.2f;
    public DocumentSelectAction documentSelectAction;

    public interface OnSelectMoveListener {
        void onSelectDown();

        void onSelectMove(Rect rect);

        void onSelectRelease(Rect rect);

        void hideContentMenu();

        void onContentMenu(float x, float y);

        void onSelectArea(Rect rect);

        void onSelectText(Rect rect, String text, boolean finish);
    }

    public int status = 5;
    public float pendingOffset = 0f;

    public OnActionChangedListener actionChangedListener = null;
    public LayerHelper layerHelper = new LayerHelper(this);
    public OnEditTextListener editTextListener = null;
    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    public OnPageChangedListener pageChangedListener = null;

    public interface OnPageChangedListener {
        void onPageChanged(PanelManager panelManager, int pageIndex);
    }

    public boolean fixedFlag = false;

    public int mode = 0;
    public int subMode = -1;
    public int lastMode = 0;

    public PanelNetManager netManager = null;
    public PanelUserManager userManager = null;
    public boolean backgroundStopped = false;

    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;

    public EditorView touchHandler = null;
    public PdfRenderer asyncTaskRunner = new PdfRenderer(this);
    public SelectionOperations pageLoader = null;
    public MaterialInserter actionManager = null;
    public PolygonAction polygonAction = null;
    public EraseAction eraseAction = null;

    public Context context = null;
    public int canvasWidth = 0;
    public int canvasHeight = 0;

    public float zoomScale = 1.0f;

    public List<OnPenColorChangedListener> penColorListeners;

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public int pendingCount = 0;

    /**
     * Inverse of toScreenPosX: image = (screen + offset) / scale. With scale 2 and offsetX 10,
     * screen x 20 maps back to image x 15. Unlike the screen direction, the matrix must not be
     * null here.
     */
    public float toImagePosX(float x, ShapeMatrix matrix) {
        return (x + matrix.offsetX) / matrix.scaleX;
    }

    public float toImagePosY(float y, ShapeMatrix matrix) {
        return (y + matrix.offsetY) / matrix.scaleY;
    }

    public float toImageWidth(float w, ShapeMatrix matrix) {
        return w / matrix.scaleX;
    }

    /**
     * Image to screen: screen = image * scale - offset, so image x 15 at scale 2 and offset 10
     * lands at 20. A null matrix leaves the value unchanged.
     */
    public float toScreenPosX(float x, ShapeMatrix matrix) {
        if (matrix == null) return x;
        return x * matrix.scaleX - matrix.offsetX;
    }

    public float toScreenPosY(float y, ShapeMatrix matrix) {
        if (matrix == null) return y;
        return y * matrix.scaleY - matrix.offsetY;
    }

    public float toScreenWidth(float w, ShapeMatrix matrix) {
        return w * matrix.scaleX;
    }

    /**
     * Only the main panel (one with no mainPanelManager) reports page changes to the listener. A
     * side panel runs the rest of the work without notifying.
     */
    public void triggerPageChangeEvent(boolean isHand) {
        if (mainPanelManager == null) {
            if (pageChangedListener != null) {
                pageChangedListener.onPageChanged(this, getCurrentPageIndex());
            }
        }
        PenAction.resetCanvas();
        // Iterates over a copy, and the office list is cleared and rebuilt so it holds exactly the
        // OfficeMaterial items of the new page.
        List<Material> materialList = new ArrayList<>(getMaterials());

        getOldOfficeManager().getOfficeMaterials().clear();
        for (Material m : materialList) {
            if (m instanceof OfficeMaterial) {
                getOldOfficeManager().getOfficeMaterials().add((OfficeMaterial) m);
            }
        }

        if (isSelected()) {
            pageLoader.releaseSelection();
        }

        handleScrollStateChanged();
        setNoteDirtyOnly(true);

        getHandWriteAi().onPageChanged();

        if (sidePanelManager != null) {
            PanelPluginRegistry.notifyModeQuery(this);
        }

        // Removing before re-posting means a burst of hand-driven page changes leaves one
        // continuous-scroll message, 60 ms after the last change.
        if (isHand) {
            reDrawNoBackground();
            messageHandler.removeMessages(PanelHandler.MSG_CONTINUOUS_SCROLL);
            messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_CONTINUOUS_SCROLL, 60);
        }
    }

    public static boolean updateNoteInfo(NoteInfo userData, String notePath,
                                         PanelManager panelManager) {
        return NoteStore.updateNoteInfo(userData, notePath, panelManager);
    }

    public boolean updateNoteInfo(NoteInfo noteInfo, String path) {
        return NoteStore.updateNoteInfo(noteInfo, path, this);
    }

    /**
     * The note is the current one when its path equals getNotePath(). Otherwise its info is looked
     * up by path, and a missing note returns false with nothing changed.
     */
    public boolean setNoteName(String notePath, String name) {
        NoteInfo info;
        boolean current = false;
        if (notePath.equals(getNotePath())) {
            info = getNoteInfo();
            current = true;
        } else {
            info = getNoteInfo(notePath);
        }

        if (info == null) {
            return false;
        }

        info.name = name;
        // The usn is bumped before saving so the renamed info counts as a newer revision.
        info.setUsn(info.getUsn() + 1);
        boolean result = updateNoteInfo(info, notePath);

        NoteFiles.Companion.updateNoteInfo(info);

        Utils.runInNewThread(params -> saveNoteName(notePath, params));

        if (current) {
            releaseCaches();
        }

        return result;
    }

    /**
     * Returns true without side effects when the mode is unchanged. Modes outside 0..8, or any
     * request while an operation runs, are refused with false.
     */
    public boolean setMode(int mode, boolean force, boolean needCheckRoom) {
        int oldMode = this.mode;
        if (oldMode == mode) return true;
        if (mode < 0 || mode >= 9 || isOperating()) return false;

        lastMode = this.mode;
        if (lastMode != 0 && isAutoCovertToText()) {
            getMessageHandler().convertToText();
        }

        // Leaving select mode 3 releases the selection and zoom state and redraws while this.mode
        // still holds the old value.
        if (this.mode == 3 && mode != 3) {
            handleSelectedRelease(null);
            MoveAndZoomAction.release();
            clearAndRefresh();
            reDraw();
        }

        this.mode = mode;

        if (this.mode == 3) {
            // Records the undo position on entering select mode, before the selection starts.
            getSelectAction().setBeforeActionIndex(getActions().getCurrentIndex());
            handleSelectedDown();
        } else {
            releaseSelectActions();
        }
        if (this.mode == 1) {
            // Entering mode 1 resets the static eraser size to the first entry of eraseSizes.
            EraseAction.width = (int) eraseSizes[0][0];
            EraseAction.height = (int) eraseSizes[0][1];
        }
        if (force) {
            handleEventListener(14, null, this.mode);
        }

        if (needCheckRoom) {
            dispatchModeChange(oldMode, this.mode);
        }

        resetActionDone();

        // this.mode is assigned before propagating, so when the linked panel calls back here it
        // hits the same-mode early return and the recursion stops.
        if (isLinkZoom()) {
            PanelManager another = getOtherPanelManager();
            if (another != null) another.setMode(mode, force, needCheckRoom);
        }

        return true;
    }

    /**
     * Without force, an unchanged status or a running operation returns false. With force, the
     * status is set directly at the assignment below, and the listener notification and canvas
     * setup in the final block are skipped.
     */
    public boolean setStatus(int status, boolean force) {
        if (!force && (status == this.status || isOperating())) {
            return false;
        }

        // Leaving status 7 drops the erase material from the current materials.
        if (this.status == 7 && eraseMaterialAction != null) {
            actionManager.getCurrentMaterials().remove(eraseMaterialAction.getErase());
        }

        if (status != 5 && status != 0 && isAutoCovertToText()) {
            getMessageHandler().convertToText();
        }

        if (status == 4) {
            // Entering status 4 remembers the horizontal offset before anything else changes.
            pendingOffset = getOffsetX();
        }
        if (this.status == 2) {
            touchHandler.setEraseOnly(true);
            if (eraseAction != null) {
                eraseAction.clearStatus();
            }
        }

        // Only reachable with force. A forced repeat of the same status still runs the cleanup
        // above, then stops here.
        if (status == this.status) {
            return true;
        }

        if (isLaserAction(status)) {
            setStopDrawBackground2(true);
        }

        PenAction penAction = getPenAction();
        if (force) this.status = status;

        if (status != 0 && penAction != null) {
            penAction.clearStatus();
        }

        // In continuous fixed-page view these statuses make the touched page current. Status 6
        // prefers the selector's page and falls back to the touched page when nothing is selected.
        if (isContinuousFixedPages() && (status == 11 || status == 12 || status == 6 ||
                status == 2 || status == 7)) {
            if (status == 6) {
                Page page = getSelector().getSelectedPage();
                if (page != null)
                    setPageAndDirty(pageIndexOf(page));
                else {
                    setPageAndDirty(getTouchDownPage());
                }
            } else setPageAndDirty(getTouchDownPage());
        }

        if (!force) {
            if (status == 4 || status == 3) {
                releaseWorkingCanvas();
            } else if (status == 5) {
                setDrawSelector(true);
            }

            // this.status still holds the old value here, so initFixedDraw runs only when entering
            // status 3 or 4, not on a repeat.
            if (status == 3 && this.status != 3 ||
                    status == 4 && this.status != 4) {
                initFixedDraw();
            }

            this.status = status;
            notifyStatusChanged();
        }


        return true;
    }

    public void showTost(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(String msg) {
        Utils.runInUIThread(params -> showTostNow(msg, params));
    }

    public void drawBackground(Canvas mCanvas) {
        drawBackground(mCanvas, null);
    }

    public void drawScreen(Rect rect, boolean isSpot) {
        refreshRegion(rect, isSpot);
    }

    public Document getDocument(Page page) {
        if (page == null) {
            return null;
        }
        // The page is only checked for null. Any non-null page gets the note's first document, or
        // null when the note has none.
        if (getNote().documents.size() > 0) {
            return getNote().documents.get(0);
        }
        return null;
    }

    /**
     * When the other panel links zoom, the minimum is pinned to 1.0. A single-page view uses the
     * page's own minimum. Otherwise fixed-page and infinite modes have separate floors.
     */
    public float getMinScale() {
        PanelManager your = getOtherPanelManager();
        if (your != null && your.isLinkZoom()) {
            return 1.0f;
        }

        if (isSinglePageView()) {
            Page page = getCurrentPage();
            if (page != null)
                return getMinScale(page);
        }

        return isFixedPageMode() ? MIN_SCALE_SIZE : minZoomOfInfinite;
    }

    /**
     * Height in page units. A null page gives 842.
     */
    public float getFixedPageHeight(Document doc, Page page) {
        if (page == null) return 842.0f;

        PageInfo pageInfo = page.pageInfo;
        if (pageInfo != null && pageInfo.height > 0 && pageInfo.width > 0) {
            // Pages below minPageWidth are enlarged in place, so pageInfo itself is changed. When
            // the page is wider than tall, only the height is raised to the minimum. Otherwise
            // both sides scale by minPageWidth / width: a 50 x 80 page with a minimum of 100
            // becomes 100 x 160.
            if (pageInfo.width < NoteInfo.minPageWidth || pageInfo.height < NoteInfo.minPageWidth) {
                if (pageInfo.height < pageInfo.width) {
                    pageInfo.height = NoteInfo.minPageWidth;
                } else {
                    pageInfo.height *= (NoteInfo.minPageWidth / pageInfo.width);
                    pageInfo.width *= (NoteInfo.minPageWidth / pageInfo.width);
                }
            }

            return pageInfo.height;
        }

        // Document pages without a usable stored size ask the renderer. Other pages fall back to
        // A4, swapped when landscape.
        if (page.isDocumentPage()) {
            return asyncTaskRunner.getFixedPageHeight2(doc, page);
        }

        if (pageInfo == null) {
            return NoteInfo.A4_Page.height;
        }
        return pageInfo.orientation == NoteInfo.PageOrientation.landscape ?
                NoteInfo.A4_Page.width : NoteInfo.A4_Page.height;
    }

    /**
     * Mirror of getFixedPageHeight with the roles of width and height swapped. A null page gives
     * 595, and an undersized page is also enlarged in place.
     */
    public float getFixedPageWidth(Document doc, Page page) {
        if (page == null) return 595.0f;

        PageInfo pageInfo = page.pageInfo;
        if (pageInfo != null && pageInfo.width > 0 && pageInfo.height > 0) {
            if (pageInfo.width < NoteInfo.minPageWidth || pageInfo.height < NoteInfo.minPageWidth) {
                if (pageInfo.width < pageInfo.height) {
                    pageInfo.width = NoteInfo.minPageWidth;
                } else {
                    pageInfo.width *= (NoteInfo.minPageWidth / pageInfo.height);
                    pageInfo.height *= (NoteInfo.minPageWidth / pageInfo.height);
                }
            }

            return pageInfo.width;
        }

        if (page.isDocumentPage()) {
            return asyncTaskRunner.getFixedPageWidth2(doc, page);
        }

        PageInfo noteInfo = page.pageInfo;

        if (noteInfo == null) {
            return NoteInfo.A4_Page.width;
        }

        return noteInfo.orientation == NoteInfo.PageOrientation.landscape ?
                NoteInfo.A4_Page.height : NoteInfo.A4_Page.width;
    }

    /**
     * Infinite mode clips to the canvas. Fixed mode clips to the current page's screen rectangle.
     * With no page, the full canvas rectangle is returned.
     */
    public RectF clipCanvas(Canvas canvas) {
        if (!isFixedPageMode()) {
            canvas.clipRect(0, 0, canvasWidth, canvasHeight);
        }

        RectF clipRect = getClipRect();
        if (clipRect == null) {
            return new RectF(0, 0, canvasWidth, canvasHeight);
        }

        canvas.clipRect(clipRect);
        return clipRect;
    }

    /**
     * Modifies and returns the rect passed in. Each edge is truncated to int.
     */
    public Rect rectToImagePos(Rect rect, ShapeMatrix matrix) {
        rect.set((int) toImagePosX(rect.left, matrix),
                (int) toImagePosY(rect.top, matrix),
                (int) toImagePosX(rect.right, matrix),
                (int) toImagePosY(rect.bottom, matrix));
        return rect;
    }

    public Rect rectToScreenPos(Rect rect, ShapeMatrix matrix) {
        rect.set((int) toScreenPosX(rect.left, matrix),
                (int) toScreenPosY(rect.top, matrix),
                (int) toScreenPosX(rect.right, matrix),
                (int) toScreenPosY(rect.bottom, matrix));
        return rect;
    }

    /**
     * Null outside fixed-page mode or for a null page. For a document page in a note with extend,
     * the clip widens by extendLeft page widths to the left and extendRight to the right: width
     * 600 with extendLeft 0.5 starts at -300 in page units.
     */
    public RectF getClipRect(Page page) {
        if (!isFixedPageMode()) return null;

        if (page == null)
            return null;

        getCurrentPageIndex();

        ShapeMatrix matrix = page.getMatrix(this);
        boolean checkExtend = false;
        NoteInfo note = getNoteInfo();
        if (indexOfPages(page) >= 0 && page.isDocumentPage() && note.hasExtend())
            checkExtend = true;
        PageInfo pageInfo = page.getInfo();

        float left = toScreenPosX(
                checkExtend ? (-pageInfo.width * note.getExtendLeft()) : 0, matrix);
        float right = toScreenPosX(checkExtend ?
                (pageInfo.width * (note.getExtendRight() + 1)) : pageInfo.width, matrix);
        float top = toScreenPosY(0, matrix);
        float bottom = toScreenPosY(getFixedPageHeight(
                getCurrentDocument(), page), matrix);

        return new RectF(left, top, right, bottom);
    }

    public RectF getClipRect() {
        return getClipRect(getCurrentPage());
    }

    /**
     * With scrolling enabled, a mode other than 6 and an idle renderer, a single step larger than
     * MAX_MOVE_DISTANCE (dp converted to pixels) on either axis is dropped rather than applied.
     */
    public void offsetRelative(float moveOffsetX, float moveOffsetY) {
        if (isOperating()) return;

        if (canScroll && context != null && mode != 6 && !getMaterialRender().isBusy() &&
                (Math.abs(moveOffsetX) > Utils.dpiTopixel(context, MAX_MOVE_DISTANCE) ||
                        Math.abs(moveOffsetY) > Utils.dpiTopixel(context, MAX_MOVE_DISTANCE))) {
            return;
        }

        offset(getShapeMatrix().offsetX + moveOffsetX,
                getShapeMatrix().offsetY + moveOffsetY);
    }

    /**
     * The board is always cleaned. An undoable CleanAction is recorded only for an existing page
     * that still has materials.
     */
    public void cleanBoardAction(int page) {
        cleanBoard();

        Page p = getPage(page);
        if (p == null) return;

        if (p.getCurrentMaterials().isEmpty()) {
            return;
        }

        CleanAction cleanAction = new CleanAction(this, p);
        cleanAction.doAction(this, null);
        addAction(p, cleanAction, "");

        PenAction.resetCanvas();

        if (isContinuousFixedPages())
            reDraw();
    }


    public void setPageIndexOnly(int index) {
        setPageIndexOnly(index, getShapeMatrix());
    }

    /**
     * In mode 5 the color is stored without room sync or listener calls. Otherwise an unchanged
     * color does nothing.
     */
    public void setPenColor(int c) {
        if (getMode() == 5) {
            penColor = c;
            return;
        }

        if (getPenColor() == c) return;

        this.penColor = c;
        if (isInRoom()) {
            netManager.setPenColor(this.penColor);
        }

        for (OnPenColorChangedListener listener : penColorListeners) {
            listener.onPenColorChanged(penColor);
        }
    }


    public Bitmap getSuitBitmap(int pageId) {
        return getSuitBitmap(pageId, true, null, null);
    }

    /**
     * Tries a bitmap at twice the canvas size first, then at canvas size when that returns null.
     */
    public Bitmap getSuitBitmap(int pageId, boolean high, Bitmap bitmap, MoveShape
            result) {

        Bitmap b = getSuitBitmap(pageId, high, bitmap, (int) (this.canvasWidth * 2.0F),
                (int) (this.canvasHeight * 2.0F), result);

        if (b != null) {
            return b;
        }

        return getSuitBitmap(pageId, high, bitmap, this.canvasWidth, this.canvasHeight, result);
    }

    public void reDraw(boolean force) {
        requestRender(force);
    }

    /**
     * The range is widened by the default padding converted to image units. A null range passes a
     * null rect on.
     */
    public void reDrawWidthPadding(Rect range) {
        Rect rect = null;
        if (range != null) {
            rect = PanelUtils.rectAddWidth(range,
                    (int) toImageWidth(defaultPadding()));
        }

        scheduleRender(true, true, rect);
    }

    public void reDraw() {
        reDraw(true);
    }

    public boolean suitFixedPage(int pageIndex) {
        Page page = getPage(pageIndex);
        if (page == null) {
            return false;
        }

        if (!isFixedPageMode()) {
            return false;
        }

        return suitFixedPage(page, pageIndex);
    }

    public Bitmap getLayerPreview(Document document, NoteInfo note, Page page, int index,
                                  Canvas baseCanvas, Bitmap baseBitmap,
                                  int originWidth, int originHeight,
                                  int canvasWidth, int canvasHeight,
                                  int newWidth, int newHeight, ShapeMatrix matrix,
                                  int dpi) {
        return PagePreviewRenderer.renderPagePreview(this, document, note, page, index,
                baseCanvas, baseBitmap,
                originWidth, originHeight, canvasWidth, canvasHeight, newWidth, newHeight,
                matrix, dpi);
    }

    public Bitmap getPagePreview(Page page, int pageIndex, Bitmap backBitmap,
                                 int originWidth, int originHeight, int canvasWidth,
                                 int canvasHeight, int newWidth, int newHeight) {
        return getPagePreview(getCurrentDocument(), getNoteInfo(), page, pageIndex,
                null, backBitmap, originWidth, originHeight, canvasWidth, canvasHeight, newWidth,
                newHeight, null);
    }

    public Bitmap getPagePreview(Document document, NoteInfo note, Page page, int pageIndex,
                                 Canvas baseCanvas, Bitmap baseBitmap, int originWidth,
                                 int originHeight, int canvasWidth, int canvasHeight,
                                 int newWidth, int newHeight, ShapeMatrix matrix) {
        return NoteLocator.drawPage(this, document, note, page, pageIndex, baseCanvas, baseBitmap,
                originWidth, originHeight, canvasWidth, canvasHeight, newWidth,
                newHeight, matrix);
    }

    public void drawScreen(Rect rect, boolean isSpot, boolean needZoom) {
        invalidateRegion(rect, isSpot, needZoom);
    }

    public void handleSelectedText(boolean isSelectEnd) {
        if (selectMoveListener != null && documentSelectAction != null) {
            selectMoveListener.onSelectText(documentSelectAction.getDocumentSelector().rect(),
                    documentSelectAction.getDocumentSelector().getSelectedText(), isSelectEnd);
        }
    }

    public void drawBackground(Canvas mCanvas, Rect rect) {
        drawBackgroud(getCurrentDocument(), getNoteInfo(), mCanvas, getCurrentPage(),
                rect, getShapeMatrix(), false, false);
    }

    public void drawBackground(Canvas mCanvas, Page page, Rect rect) {
        drawBackgroud(getCurrentDocument(), getNoteInfo(), mCanvas, page,
                rect, page.getMatrix(this), false, false);
    }

    public Bitmap getSuitBitmap(int pageId, boolean high, Bitmap bitmap, int
            newWidth, int newHeight, MoveShape result) {

        return NoteLocator.getBoardBitmap(this, pageId, high, bitmap,
                newWidth, newHeight, result);
    }

    public Text insertText(String text, float x, float y, float width, boolean center) {
        return NoteLocator.insertText(this, text, x, y, width, false, true,
                true, true, true);
    }

    public Image insertImage(String image, boolean fullWidth, boolean addAction) {
        return insertImage(image, fullWidth, addAction, 0, 0);
    }

    public Image insertImage(String image, boolean fullWidth, boolean addAction, float x,
                             float y) {
        return NoteLocator.insertImageFromPath(this, image, fullWidth, addAction, x, y);
    }

    public Image insertImage(Bitmap image, boolean fullWidth, float x, float y,
                             ShapeMatrix matrix, boolean notifyPageLoaded) {

        return NoteLocator.insertBitmap(this, image, fullWidth, x, y, matrix,
                notifyPageLoaded);
    }

    public Image insertImage(Bitmap image, boolean fullWidth, float x, float y, ShapeMatrix matrix) {
        return insertImage(image, fullWidth, x, y, matrix, true);

    }

    public void insertPdf(Activity activity, String file) {
        insertPdf(activity, file, true);
    }

    public void insertPPT(Activity activity, String file) {
        insertPPT(activity, file, true);
    }

    public void insertWord(Activity activity, String file) {
        insertWord(activity, file, true);
    }


    /**
     * Image pages never qualify. A document page counts only when it has a docIndex, is marked
     * origin and does not use the pdf background mode.
     */
    public boolean isOriginalPdfPage(Page page) {
        if (page == null) return false;
        PageInfo info = page.getInfo();

        if (info.type == NoteInfo.PageType.image)
            return false;

        return info.type == NoteInfo.PageType.document &&
                info.docIndex != null &&
                info.backgroundMode != BackgroundType.pdf.ordinal() && info.origin;
    }
}
