package com.obtenor.paint.core;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import app.data.BinaryObject;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.views.PanelGlView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.caldavan.kit.LibreOfficeKit;
import app.note.Document;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.note.PanelHandler;
import app.note.PageRenderKt;
import app.note.PageRenderKt2;
import app.note.PageCacheManager;
import app.ocr.PdfRenderer;
import app.paint.steel.PenAttributes;

/**
 * 主要类
 * 处理画布的绘制，选择
 */
public class PanelManager {
    public NoteUserData noteUserData = new NoteUserData();
    public MultiTapListener multiTapListener = null;
    public OnAreaSelectListener areaSelectListener = null;
    public OnTextSelectListener textSelectListener = null;
    public OnMarkerSelectListener markerSelectListener = null;
    public OnSelectMoveListener selectMoveListener = null;
    public OnViewScrollListener viewScrollListener = null;
    public OnScaleChangedListener scaleChangedListener = null;

    public int status = 5;
    public boolean singleVersion = false;

    public boolean pendingRefresh = false;
    public Canvas canvas = new Canvas();
    public Bitmap drawBitmap = null;
    public Canvas workingCanvas = null;
    public boolean fixedFlag = false;
    public Bitmap drawBitmap2 = null;
    public Canvas fixedCanvas = null;
    public int subMode = -1;
    public int lastMode = 0;
    public boolean penDown = false;

    public PanelGlView glView = null;
    public float refreshRate = 60.0F;
    public boolean noResize = false;
    public PanelNetManager netManager = null;
    public EditorView touchHandler = null;
    public SelectionOperations pageLoader = null;
    public PageCacheManager pageScroller = new PageCacheManager(this);
    public TemplateEditor templateManager = new TemplateEditor(this);
    public boolean drawSelector;
    public AtomicBoolean drawingFlag;
    public Rect clipRect = new Rect();
    public Context context = null;
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    public PdfRenderer asyncTaskRunner = new PdfRenderer(this);

    public PenType penType;
    public int subPenType = 0;
    public int strokeAlpha;
    public float penWidth;
    public int penColor;
    public int selectedEdgeColor;

    public OnDrawEventListener drawEventListener = null;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public List<FunPen> netPens;
    public boolean supportEraseDraw = false;
    public boolean drawFlag = false;
    public String userId;
    public int adjustPage;
    public AreaSelectAction areaSelectAction;
    public PanelHandler messageHandler;
    public PanelManager mainPanelManager;
    public int touchOffsetX;
    public int touchOffsetY;
    public int downPointerId = -1;
    public int downPageIndex = -1;
    public DocumentSelectAction documentSelectAction;
    public boolean boardHidden;
    public boolean dependenceWidth;
    public OnScrollListener scrollListener;
    public WorkMode workMode;
    public String searchPattern;
    public float penScale;

    public interface MultiTapListener {
        boolean canHandleTap(PanelManager panelManager, int count);
        boolean onTapListener(PanelManager panelManager, int count);
    }

    public interface OnAreaSelectListener {
        void onAreaSelectStarted(PanelManager panelManager, float x, float y);
        void onAreaSelecting(PanelManager panelManager, Rect rect);
        void onAreaSelectReleased(PanelManager panelManager, Rect rect, Bitmap bitmap);
    }

    public interface OnTextSelectListener {
        void onTextSelectStarted(PanelManager panelManager);
        void onTextSelecting(PanelManager panelManager, Rect rect, String text);
        void onTextSelectReleased(PanelManager panelManager, Rect rect, String text, boolean showTool);
    }

    public interface OnMarkerSelectListener {
        void onMarkerSelected(PanelManager panelManager, Material selectedMaterial);
    }

    public interface OnSelectMoveListener {
        void onSelectMove(Rect bounds);
        void onSelectDown();
        void onSelectRelease(Rect bounds);

        void onSelectArea(Rect bounds);
        void onSelectText(Rect bounds, String info, boolean showTool);
        void onContentMenu(float x, float y);
        void hideContentMenu();
    }

    public interface OnScrollListener {
        void onScrollStateChanged(PanelManager panelManager, ScrollState state);
        void onScrolling(PanelManager panelManager, RectF rectF);
        void onScrollEnd(PanelManager panelManager, ScrollEndState state);
    }

    public interface OnScaleChangedListener {
        void onScaleChangedListener(float scale);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect rect);
    }

    /**
     * Holds a target rect and scale. The rect is allocated up front so callers can fill it in
     * place. The scale starts at 0 until a caller sets it.
     */
    public static class MoveShape {
        public Rect rect;
        public float scale;

        public MoveShape() {
            rect = new Rect();
        }

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection,
        none;

        /**
         * Maps the stored integer to a mode: 0 auto, 2 material, 3 inverse, 4 selection, 5 none.
         * Every other value, including 1 and negatives, falls back to size.
         */
        public static SmartMode valueOf(int value) {
            switch (value) {
                case 2: return material;
                case 3: return inverse;
                case 4: return selection;
                case 5: return none;
                case 0: return auto;
                default: return size;
            }
        }
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS,
    }

    public enum ScrollEndState {
        top,
        halfTop,
        bottom,
        halfBottom,
        middle
    }

    public Bitmap getPdfPageBitmap(Document pdfDocument, String password, Page page, float width, float height, ShapeMatrix matrix) {
        // Returns null without a renderer. The float sizes are cut to int toward zero, so 799.9
        // becomes 799.
        return asyncTaskRunner == null ? null : asyncTaskRunner.renderBackgroundBitmap(pdfDocument, password, page, (int)(width), (int)(height), matrix);
    }

    public Bitmap getPdfPagePreview(Document pdfDocument, NoteInfo noteInfo, Page page, int pageNo, Canvas canvas, Bitmap bitmap, int width, int height) {
        return PageRenderKt2.getPdfPagePreview(this, pdfDocument, noteInfo, page, pageNo, canvas, bitmap, width, height);
    }

    public SmartMode getPenButtonMode() {
        return SmartMode.valueOf(noteUserData.getPenButtonEraseMode());
    }

    /**
     * Turns the pen-button mode into a status code. Auto and the default branch (inverse) use the
     * same test with opposite results: if penButtonForAuto() is 2, auto gives 7 and inverse gives
     * 2.
     */
    public int getPenButtonStatus() {
        SmartMode smartMode = getPenButtonMode();
        switch (smartMode) {
            case size: return 2;
            case material: return 7;
            case auto: return penButtonForAuto() == 2 ? 7 : 2;
            case selection: return 6;
            case none: return 0;
            default: return penButtonForAuto() == 2 ? 2 : 7;
        }
    }

    /**
     * In mode 5 the panel uses its own colour. The exception is a side panel whose other panel has
     * link zoom on, which follows the other panel. In every other mode the colour comes from the
     * touch handler.
     */
    public int getPenColor() {
        if (getMode() == 5) {
            PanelManager otherPanelManager = getOtherPanelManager();
            if (isSidePanelManager() && otherPanelManager.isLinkZoom()) {
                return otherPanelManager.getPenColor();
            }
            return penColor;
        }
        return getTouchEventManager().getPenColor();
    }

    public int getPenCurveLevel() {
        return noteUserData.getPenCurveLevel();
    }

    /**
     * Unlike getPenButtonStatus, selection and none have no case here. They fall through to the
     * last line together with inverse, so with erase mode 2 they return 2, otherwise 7.
     */
    public int getPenPressureErase() {
        int mode = noteUserData.getEraseMode();
        SmartMode pressureMode = getPenPressureMode();
        if (pressureMode == SmartMode.size) {
            return 2;
        }
        if (pressureMode == SmartMode.material) {
            return 7;
        }
        if (pressureMode == SmartMode.auto) {
            return mode == 2 ? 7 : 2;
        }
        return mode == 2 ? 2 : 7;
    }

    public SmartMode getPenPressureMode() {
        return SmartMode.valueOf(noteUserData.getPenPressureEraseMode());
    }

    public float getPenScale() {
        return penScale;
    }

    public PenType getPenType() {
        // Delegates to mainPanelManager while one is set, so a secondary panel always reports the
        // main panel's pen type.
        return (mainPanelManager != null) ? mainPanelManager.getPenType() : penType;
    }

    public float getPenWidth() {
        // When dependenceWidth is set, the panel's own width wins over both the mode 5 link-zoom
        // rule and the touch handler.
        if (dependenceWidth) {
            return penWidth;
        }
        if (getMode() == 5) {
            PanelManager otherPanelManager = getOtherPanelManager();
            if (isSidePanelManager() && otherPanelManager.isLinkZoom()) {// link zoom
                return otherPanelManager.getPenWidth();
            }
            return penWidth;
        }
        return getTouchEventManager().getPenWidth();
    }

    public float getPressureEraserThreshold() {
        return noteUserData.getPressureEraseThreshold();
    }

    public Bitmap getPureBitmap(NoteInfo target, Page page, MoveShape moveShape) {
        return PageRenderKt.createPagePreview(this, target, page, moveShape, false, -1);
    }

    public Rect getRect() {
        return clipRect;
    }

    public float getRefreshRate() {
        return refreshRate;
    }

    public int getRoleIndex() {
        return netManager == null ? 0 : netManager.getRoleIndex();
    }

    public PenAttributes getRunningPen() {
        // Returns the first pen on screen, or null when none is active.
        List<PenAttributes> pensOnScreen = getPenAction().getPens();
        if (pensOnScreen.size() >= 1) {
            return pensOnScreen.get(0);
        }
        return null;
    }

    public final float getScale() {
        // The horizontal scale of the current page's matrix is used as the panel scale.
        return getShapeMatrix().scaleX;
    }

    public Bitmap getScreenBitmap(int page, Bitmap target, int updownOffset, int leftRightOffset) {
        return getPagePreview(getNoteInfo(), getPage(page), target, updownOffset, leftRightOffset, canvasWidth, canvasHeight);
    }

    public float getScreenHeight() {
        Page currentPage = getCurrentPage();
        // Assumes every page has the current page's height: 1200 times 10 pages gives 12000.
        // Returns 0 with no current page.
        return currentPage != null ? (getFixedPageHeight(currentPage, getCurrentPageIndex()) * pageCount()) : 0.f;
    }

    public String getSearchPattern() {
        return searchPattern;
    }

    public SelectAction getSelectAction() {
        return pageLoader.getSelectAction();
    }

    public int getSelectedEdgeColor() {
        return selectedEdgeColor;
    }

    public List<Material> getSelectedMaterials() {
        return pageLoader.getSelectionsOrEmpty();
    }

    public String getSelectedText() {
        // Returns null when no document text selection exists.
        if (documentSelectAction == null) {
            return null;
        }
        return documentSelectAction.getDocumentSelector().getSelectedText();
    }

    public SelectionOperations getSelectionManager() {
        return pageLoader;
    }

    public Selector getSelector() {
        return pageLoader.getSelector();
    }

    public ShapeMatrix getShapeMatrix() {
        // With no current page a new default ShapeMatrix is returned, so getScale never fails for
        // lack of a page.
        if (getCurrentPage() == null) {
            return new ShapeMatrix();
        }
        ShapeMatrix shapeMatrix = getCurrentPage().getShapeMatrix(this);
        // Infinite offsets are reset to 0 so that scroll and position maths based on this matrix
        // stay finite.
        if (Float.isInfinite(shapeMatrix.offsetX)) {
            shapeMatrix.offsetX = 0;
        }
        if (Float.isInfinite(shapeMatrix.offsetY)) {
            shapeMatrix.offsetY = 0;
        }
        return shapeMatrix;
    }

    public int getStatus() {
        return status;
    }

    public int getStrokeAlpha() {
        if (getMode() == 5) {
            PanelManager otherPanelManager = getOtherPanelManager();
            if (isSidePanelManager() && otherPanelManager.isLinkZoom()) {
                // Reads the other panel's field directly instead of its getter, so the other
                // panel's own mode is not checked again.
                return otherPanelManager.strokeAlpha;
            }
            return strokeAlpha;
        }
        return getTouchEventManager().getPenAlpha();
    }

    public int getSubMode() {
        return subMode;
    }

    public int getSubPenType() {
        return (mainPanelManager != null) ? mainPanelManager.getSubPenType() : subPenType;
    }

    public Bitmap getSuitBitmap(int page, Bitmap target, int width, int height, boolean regular, boolean border) {
        return PageRenderKt.createScreenshot(this, page, target, width, height, regular, border);
    }

    public ShapeMatrix getSuitFixedPageMatrix(Document doc, Page page, int edge, int totalEdge, int pageIndex) {
        return PageRenderKt2.makeFitPageMatrix(this, doc, page, edge, totalEdge, pageIndex, true);
    }

    public ShapeMatrix getSuitScaleShapeMatrix(Page page, float scale) {
        return PageRenderKt2.makeNotePageMatrix(this, page, scale);
    }

    public SwipeOrientation getSwipeOrientation() {
        // Only a stored value of 1 gives HORIZONTAL. Everything else gives VERTICAL, and
        // CONTINUOUS is never returned here.
        return (noteUserData.getPanelSwipeOrientation() == 1) ? SwipeOrientation.HORIZONTAL : SwipeOrientation.VERTICAL;
    }

    public String getTemplateFile() {
        return getNotePath();
    }

    public String getTemplateName(String notePath) {
        return templateManager.getNoteName(notePath);
    }

    public int getTouchDownPage() {
        // In continuous multi-page view the value comes from downPointerId. Otherwise it is the
        // current page index.
        if (isContinuousFixedPages() && !isSinglePageView()) {
            return downPointerId;
        }
        return getCurrentPageIndex();
    }

    public EditorView getTouchEventManager() {
        return touchHandler;
    }

    public int getTouchOffsetX() {
        return touchOffsetX;
    }

    public int getTouchOffsetY() {
        return touchOffsetY;
    }

    public String getUserId() {
        return userId;
    }

    public int getVersion() {
        return getNote().version;
    }

    public String getVersionName() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null if the package info cannot be found.
            return null;
        }
        return packageInfo.versionName;
    }

    public PanelGlView getView() {
        return glView;
    }

    public int getWidth() {
        return canvasWidth;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public Bitmap getWorkingBitmap() {
        return drawBitmap;
    }

    public Bitmap getWorkingBitmap2() {
        return drawBitmap2;
    }

    /**
     * Sets fixedFlag on every call, even when it returns early or fails. The canvas is created
     * lazily. While either canvas size is zero or negative, it is returned with no bitmap
     * attached.
     */
    public Canvas getWorkingCanvas() {
        fixedFlag = true;
        if (workingCanvas == null) {
            workingCanvas = new Canvas();
        }
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            return workingCanvas;
        }
        try {
            // The bitmap is reallocated only when the canvas size changes. The old one is recycled
            // first so two full-size buffers are never held at once. At ARGB_8888 (4 bytes per
            // pixel), 1920x1080 is about 8.3 MB.
            if (drawBitmap == null || drawBitmap.getWidth() != canvasWidth || drawBitmap.getHeight() != canvasHeight) {
                if (drawBitmap != null && !drawBitmap.isRecycled()) {
                    drawBitmap.recycle();
                }
                drawBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                workingCanvas.setBitmap(drawBitmap);
            }
            return workingCanvas;
        } catch (OutOfMemoryError e) {
            workingCanvas = null;
            return null;
        }
    }

    /**
     * Same lazy allocation and out-of-memory handling as getWorkingCanvas, for the second buffer.
     * This one does not touch fixedFlag.
     */
    public Canvas getWorkingCanvas2() {
        if (fixedCanvas == null) {
            fixedCanvas = new Canvas();
        }
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            return fixedCanvas;
        }
        try {
            if (drawBitmap2 == null || drawBitmap2.getWidth() != canvasWidth || drawBitmap2.getHeight() != canvasHeight) {
                if (drawBitmap2 != null && !drawBitmap2.isRecycled()) {
                    drawBitmap2.recycle();
                }
                drawBitmap2 = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                fixedCanvas.setBitmap(drawBitmap2);
            }
            return fixedCanvas;
        } catch (OutOfMemoryError e) {
            fixedCanvas = null;
            return null;
        }
    }

    public PageCacheManager getScrollHelper() {
        return pageScroller;
    }

    public void handleAreaMenu(Rect rect) {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectArea(rect);
        }
    }

    public void handleAreaSelectReleased(Rect rect, Bitmap bitmap) {
        if (areaSelectListener != null) {
            areaSelectListener.onAreaSelectReleased(this, rect, bitmap);
        }
    }

    public void handleAreaSelectStarted(float x, float y) {
        if (areaSelectListener != null) {
            areaSelectListener.onAreaSelectStarted(this, x, y);
        }
    }

    public void handleAreaSelecting(Rect rect) {
        if (areaSelectListener != null) {
            areaSelectListener.onAreaSelecting(this, rect);
        }
    }

    /**
     * The single listener is called first, then the list in insertion order. The list is walked
     * with a for-each loop, so a listener must not add or remove listeners during the callback.
     */
    public void handleDrawEventListener(Rect rect) {
        if (drawEventListener != null) {
            drawEventListener.onDrawEventListener(rect);
        }
        for (OnDrawEventListener onDrawEventListener : drawEventListeners) {
            onDrawEventListener.onDrawEventListener(rect);
        }
    }

    public void handleEventListener(int type, List<? extends BinaryObject> list, Object obj) {
        // Events go to the network manager only while in a room and when a net manager exists.
        if (isInRoom() && netManager != null) {
            netManager.handleEventListener(type, list, obj);
        }
    }

    public void handleMarkerSelect(Material material) {
        if (markerSelectListener != null) {
            markerSelectListener.onMarkerSelected(this, material);
        }
    }

    public void handleMultiTap(int count) {
        // The listener's boolean result is ignored here, and canHandleTap is not consulted.
        if (multiTapListener != null) {
            multiTapListener.onTapListener(this, count);
        }
    }

    public void handleOnScaleChanged() {
        if (scaleChangedListener != null) {
            scaleChangedListener.onScaleChangedListener(getScale());
        }
    }

    public void handleOnScrollEnd(ScrollEndState state) {
        if (scrollListener != null) {
            scrollListener.onScrollEnd(this, state);
        }
    }

    /**
     * 画面滑动，根据页面类型更新不同的区域
     */
    public void handleScrollStateChanged() {
        Page page = getCurrentPage();
        if (viewScrollListener != null && page != null) {
            int pageIndex = getCurrentPageIndex();
            // The scroll position is passed in page units: page height times page index, plus the
            // view offset divided by scale. For example, with 10 pages of height 1000 at index 4
            // the offset is 4000 and the total is 10000. In double-page mode these become 2000 and
            // 5000.
            if (actualSwipeVertical()) {
                float pageHeight = getFixedPageHeight(page, pageIndex);
                float totalHeight = pageHeight * pageCount();
                float offsetY = pageHeight * pageIndex;
                if (isDoublePageMode()) {
                    offsetY /= 2;
                    totalHeight /= 2;
                }
                float pageWidth = getWidth();
                float viewHeight = getHeight() / getScale();
                viewScrollListener.onScrolling(0, offsetY + getOffsetY() / getScale(), pageWidth, viewHeight, pageWidth, totalHeight);
            } else {
                float pageWidth = getFixedPageWidth(page, pageIndex);
                float totalWidth = pageWidth * pageCount();
                float pageWidth2 = getWidth();
                float viewHeight = getHeight() / getScale();
                viewScrollListener.onScrolling(pageWidth * pageIndex + getOffsetX() / getScale(), 0, pageWidth2, viewHeight, totalWidth, viewHeight);
            }
        }
        // Outside continuous fixed-page layout, a rect of all -1 is sent and the continuous-page
        // pass is skipped.
        if (!isContinuousFixedPages()) {
            if (scrollListener != null) {
                scrollListener.onScrolling(this, new RectF(-1, -1, -1, -1));
            }
            return;
        }
        // Top and bottom start at -1 so updateScrollRect can fill them in. In horizontal swipe the
        // right edge is also left at -1.
        RectF rect = new RectF(0, -1, getWidth(), -1);
        if (!actualSwipeVertical()) {
            rect.right = -1;
        }
        // This holds the last page index, not the page count.
        final int pageCount = pageCount() - 1;
        int i2 = getCurrentPageIndex();
        // The walk works on a new ShapeMatrix, so the set() below only changes that copy and not
        // the matrix returned by getShapeMatrix.
        ShapeMatrix currentPageSMatrix = new ShapeMatrix(getShapeMatrix());
        // A non-negative adjustPage replaces the current page as the starting point, but only when
        // that page exists.
        if (adjustPage >= 0) {
            Page changePage = getPage(adjustPage);
            if (changePage != null) {
                i2 = adjustPage;
                currentPageSMatrix.set(changePage.getShapeMatrix(this));
            }
        }
        iterateContinuousPages(i2, true, currentPageSMatrix, true, false, (page1, shapeMatrix, pageIndex) -> updateScrollRect(rect, pageCount, page1, shapeMatrix, pageIndex));
        if (scrollListener != null) {
            scrollListener.onScrolling(this, rect);
        }
    }

    public void handleSelectedDown() {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectDown();
        }
    }

    public void handleSelectedMenu(float x, float y) {
        if (selectMoveListener != null) {
            selectMoveListener.onContentMenu(x, y);
        }
    }

    public void handleSelectedMove(Rect rect) {
        // The paste offset matrix is reset before listeners see the move.
        PasteAction.resetOffsetShapeMatrix();
        if (selectMoveListener != null) {
            selectMoveListener.onSelectMove(rect);
        }
    }

    public void handleSelectedRelease(Rect rect) {
        // In continuous layout with a selection, the touch-down page becomes current and dirty
        // before listeners are notified. Use the WithoutSetPage variant to keep the current page.
        if (isContinuousFixedPages() && isSelected()) {
            setPageAndDirty(getTouchDownPage());
        }
        handleSelectedReleaseWithoutSetPage(rect);
    }

    public void handleSelectedReleaseWithoutSetPage(Rect rect) {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectRelease(rect);
        }
    }

    public void handleSelectedText(Rect rect, String text, boolean showTool) {
        if (selectMoveListener != null) {
            selectMoveListener.onSelectText(rect, text, showTool);
        }
    }

    public void handleSingleClick(float x, float y) {
        // Single taps only act when cover marks or link jumps are enabled.
        if (getNoteUserData().isCoverMark() || isClickLinkJump()) {
            handleClickAt(x, y);
        }
    }

    public void handleTextSelectReleased(Rect rect, String text, boolean showTool) {
        if (textSelectListener != null) {
            textSelectListener.onTextSelectReleased(this, rect, text, showTool);
        }
    }

    public void handleTextSelectStart() {
        if (textSelectListener != null) {
            textSelectListener.onTextSelectStarted(this);
        }
    }

    public void handleTextSelecting(Rect rect, String text) {
        if (textSelectListener != null) {
            textSelectListener.onTextSelecting(this, rect, text);
        }
    }

    public boolean hasExtendWidth() {
        NoteInfo noteInfo = getNoteInfo();
        return noteInfo != null && noteInfo.hasExtend();
    }

    public boolean hasNetErase() {
        return netManager != null && !netManager.getNetEraseRects().isEmpty();
    }

    public boolean hasNetPens() {
        return !netPens.isEmpty();
    }

    public boolean hasOfficePlug() {
        // A valid plug file on disk is checked first, then the built-in one.
        if (LibreOfficeKit.isPlugFileOk(context)) {
            return true;
        }
        return LibreOfficeKit.hasBuiltinPlugFile(context);
    }

    public boolean hasPassword() {
        // A null or empty password both count as no password.
        return getNote().password != null && !getNote().password.isEmpty();
    }

    public boolean hasPasteMaterial() {
        // Pasted materials are detected only by the temp file existing on disk.
        File file = new File(PASTER_MATERIALS_TEMP_FILE_PATH());
        return file.exists();
    }

    public boolean hasPastePage() {
        return PanelManagerPageExtend.hasPastePage();
    }

    public boolean hasSelectedArea() {
        return areaSelectAction != null;
    }

    public boolean hasSelectedDocumentText() {
        return documentSelectAction != null;
    }

    public void hideBoard(boolean hide) {
        // The board is redrawn at once so the change shows without waiting for another draw.
        boardHidden = hide;
        drawScreen();
    }

    public void hideSelectedMenu() {
        if (selectMoveListener != null) {
            selectMoveListener.hideContentMenu();
        }
    }

    public int getSelectedPageIndex() {
        return downPageIndex;
    }

    public void setSelectedPageIndex(int downPageIndex) {
        this.downPageIndex = downPageIndex;
    }

    public int indexOfPages(Page page) {
        // Returns -1 when the page is not among the current pages.
        return getCurrentPages().indexOf(page);
    }
}
