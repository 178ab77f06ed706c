package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.PanelGlView;
import app.ocr.GestureController;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import note.NoteDocument;
import app.note.NoteLocationHistory;
import app.note.NoteManager;
import app.note.NoteSession;
import note.PageRenderKt;
import note.PageScroller;
import app.note.PanelHandler;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.note.VipChecker;
import sync.SyncTask;

public class PanelManager {
    public static String PDF_DOC_DIR;
    public static float[][] scaleTable;

    /**
     * Switches the current page without animation. It does nothing if the index is already
     * current. The pages on both sides of the target get their backgrounds loaded too, so a
     * following swipe has them ready.
     */
    public void setPageIndexOnly(int i, ShapeMatrix shapeMatrix) {
        cancelMoveAnimation();
        int currentPageIndex = getCurrentPageIndex();
        if (currentPageIndex == i) {
            return;
        }

        getScale();
        fixedDrawingValid = Boolean.FALSE;
        ShapeMatrix currMatrix = new ShapeMatrix(shapeMatrix);
        ValdeVioInfo page = getPage(i);

        if (i != -1 && isFixedPageMode()) {
            NoteDocument ndoc = getDocument(page);
            ShapeMatrix fixedPageMatrix = getSuitFixedPageMatrix(ndoc, getCurrentPage(), currentPageIndex);
            // In fixed-page mode, the view is re-fitted to the target page only when it was
            // exactly fitted to the current page. A zoomed or panned view keeps its matrix.
            if (fixedPageMatrix.nearMathEquals(currMatrix)) {
                fixedPageMatrix = getSuitFixedPageMatrix(ndoc, page, i);
                currMatrix.set(fixedPageMatrix);
            }
        }
        setNoteDirtyOnly(true);
        loadPageBackground(page, currMatrix, true);
        int previousIndex = i - 1;
        if (previousIndex >= 0) {
            ValdeVioInfo previousPage = getPage(previousIndex);
            if (previousPage != null) {
                loadPageBackground(previousPage, currMatrix, false);
            }
        }
        ValdeVioInfo nextPage = getPage(i + 1);
        if (nextPage != null) {
            loadPageBackground(nextPage, currMatrix, false);
        }
        // The index must change before getShapeMatrix(), so the comparison reads the new page's
        // matrix.
        setCurrentPageIndex(i);
        ShapeMatrix matrix2 = getShapeMatrix();
        if (!matrix2.nearMathEquals(currMatrix)) {
            page.getMatrix(this).set(currMatrix);
        }
        triggerPageChangeEvent(false);
    }


    public void setVersion(NoteSession ni, int version) {
        ni.currentPage = version;
        for (ValdeVioInfo p : ni.pages) {
            p.setNoteVersion(version);
        }
    }


    public void setPageRecycle(boolean recycle) {
        this.pageRecycle = recycle;
    }

    public void setPageUniqueMode(boolean flag) {
        this.pageUniqueMode = flag;
    }

    public void setPanelNetManager(PanelNetManager manager) {
        this.netManager = manager;
    }

    public void setPenButtonMode(SmartMode mode) {
        this.noteUserData.setPenButtonEraseMode(mode.ordinal());
    }

    /**
     * In mode 5, only the field is updated, and setPenColor(int) is not called.
     */
    public void setPenColor(int color, boolean notify) {
        if (getMode() == 5) {
            this.penColor = color;
            return;
        }
        this.penColor = color;
        setPenColor(color);
    }

    public void setPenCurveLevel(int level) {
        this.noteUserData.setPenCurveLevel(level);
    }

    public void setPenPressureMode(SmartMode mode) {
        this.noteUserData.setPenPressureEraseMode(mode.ordinal());
    }

    public void setPenScale(float scale) {
        this.penScale = scale;
    }

    public void setPenWidth(float width) {
        this.penWidth = width;
    }

    public PanelManager setPhone(boolean phone) {
        this.busy = phone;
        return this;
    }

    public void setPressureEraseSize(boolean pressureSize) {
        this.noteUserData.setPressureSize(pressureSize);
    }

    public void setPressureEraserThreshold(float threshold) {
        this.noteUserData.setPressureEraseThreshold(threshold);
    }

    public void setRemoveAfterUp(boolean remove) {
        this.removeAfterUp = remove;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public interface NoteLocationListener {
        void onChanged(NoteLocationHistory noteLocationHistory);
    }

    public interface OnNotePageChanged {
        void onChanged(boolean changed);

        void onReset();
    }

    /**
     * first = MAX_VALUE and last = -1 form an empty range, so the first page compared against it
     * narrows both bounds.
     */
    public static class PageInScreen {
        public int first = Integer.MAX_VALUE;
        public int last = -1;
        public boolean down = true;
    }

    /**
     * The stop flag is written under the lock of rebuildScreenThreads, by stopReDrawBitmap and by
     * scheduleReDraw(true).
     */
    public static class RebuildScreenThread {
        public boolean stop = false;
    }

    public void showTost(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void showTostOnUi(int resId) {
        Utils.runInUIThread(o -> showTostInUiThread(resId, o));
    }

    /**
     * Asks every rebuild thread to stop. Each thread's flag is set while holding the list's lock,
     * the same lock scheduleReDraw uses. Any pending lock check is also cancelled.
     */
    public void stopReDrawBitmap() {
        reDrawStopped = true;
        reDrawingBitmap = false;
        synchronized (rebuildScreenThreads) {
            for (RebuildScreenThread rebuildScreenThread : rebuildScreenThreads) {
                rebuildScreenThread.stop = true;
            }
        }
        messageHandler.removeMessages(PanelHandler.MSG_CHECK_LOCK);
    }

    /**
     * Fits the page's matrix to the page and returns true if the matrix moved. The copy is taken
     * first because set() overwrites the page's matrix in place.
     */
    public boolean suitFixedPage(ValdeVioInfo page, int pageIndex) {
        if (page == null) {
            return false;
        }
        ShapeMatrix shapeMatrix = new ShapeMatrix(page.getMatrix(this));
        ShapeMatrix suitFixedPageMatrix = getSuitFixedPageMatrix(getDocument(page), page, pageIndex);
        page.getMatrix(this).set(suitFixedPageMatrix);
        return !shapeMatrix.mathEquals(suitFixedPageMatrix);
    }

    public boolean suitLeftBottomPage(int pageIndex, ShapeMatrix shapeMatrix) {
        return PageRenderKt.suitLeftBottomPage(this, pageIndex, shapeMatrix);
    }

    public boolean suitLeftPage(int pageIndex, ShapeMatrix shapeMatrix) {
        return PageRenderKt.suitLeftPage(this, pageIndex, shapeMatrix);
    }

    public boolean suitLeftTopPage(int pageIndex, ShapeMatrix shapeMatrix) {
        return PageRenderKt.suitLeftTopPage(this, pageIndex, shapeMatrix);
    }

    public boolean suitPageToCenter(int pageIndex) {
        return PageRenderKt.suitPageToCenter(this, pageIndex, false, false);
    }

    public boolean suitRightPage(int pageIndex, ShapeMatrix shapeMatrix) {
        return PageRenderKt.suitRightPage(this, pageIndex, shapeMatrix);
    }

    public void syncPdfDir(final SyncTask syncTask) {
        removeNoteDir(PDF_DOC_DIR);
        throw null;
    }

    /**
     * Synchronizes on this instance, so concurrent callers redraw one at a time.
     */
    public synchronized void syncReDraw() {
        reDraw(true);
    }

    /**
     * Rebuilds the cached page bitmap for the current matrix. It returns at once if the cache is
     * already valid or another build is running. initingFixedDrawing is reset in finally, so an
     * early return or an exception never leaves it stuck.
     */
    public void redrawFixedBitmap(boolean releaseSelected) {
        if (this.fixedDrawingValid || this.initingFixedDrawing.get()) {
            return;
        }
        Utils.currentTime();

        boolean documentNote = this.documentNoteFlag;
        setStopDrawBackground2(true);
        System.currentTimeMillis();
        if (this.fixedDrawingValid) {
            return;
        }
        this.initingFixedDrawing.set(true);
        this.fixedDrawingDone = Boolean.FALSE;

        try {
            if (!releaseSelected || !isSelected()) {
                handleSelectedReleaseWithoutSetPage(null);
            } else {
                handleSelectedRelease(null);
            }

            Canvas canvas = new Canvas();
            // wait a short while for a running render to finish
            int i = 20;
            while (this.renderingBusy.get()) {
                Utils.sleep(1);
                i--;
                // Waits at most about 21 sleeps of 1 ms, then draws even if rendering is still
                // busy.
                if (i < 0) {
                    break;
                }
            }
            if (!this.fixedShapeMatrix.nearMathEquals(getShapeMatrix())) {
                this.eraseHandler.interrupt();
                isFixedPageMode();
            }
            Bitmap bitmap = this.pageBitmap;
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            if (documentNote && isDocumentNote()) {
                canvas.setBitmap(this.backBitmap);
            } else {
                canvas.setBitmap(this.pageBitmap);
            }

            // Clears the target to transparent first, so nothing from the previous build shows
            // through outside the clip.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.save();
            if (isPdfPageMode()) {
                PageInScreen pageInScreen = new PageInScreen();
                pageInScreen.first = getCurrentPageIndex();
                pageInScreen.last = getCurrentPageIndex();
                this.pageScroller.preloadPageInScreen(pageInScreen, getSwipeOrientation() == SwipeOrientation.VERTICAL ? this.allowDraw : this.allowErase);
            }
            // A single page is clipped to its own background rect. Continuous pages are clipped to
            // the union of their page borders, unless drawing beyond the paper is allowed.
            if (!isContinuousFixedPages()) {
                ShapeMatrix shapeMatrix = new ShapeMatrix(getShapeMatrix());
                // The two scale factors cancel, so this subtracts width / (widthEdgeScale * 2).
                // For example, 1200 / 6 = 200. That is the same margin at which the bitmaps are
                // drawn below, so strokes line up with them.
                shapeMatrix.offsetX -= ((getWidth() / (this.widthEdgeScale * 2.0f)) / shapeMatrix.scaleX) * shapeMatrix.scaleX;
                shapeMatrix.offsetY -= ((getHeight() / (this.edgeScale * 2.0f)) / shapeMatrix.scaleY) * shapeMatrix.scaleY;
                clipBackgroundRect(canvas, getCurrentPage(), shapeMatrix);
            } else {
                NoteInfo noteInfo = getNoteInfo();
                if (!isBeyondPaper()) {
                    Path borderPath = new Path();
                    iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (requiredPage, shapeRequiredPage, requiredPageIndex) -> addPageBorderPath(noteInfo, borderPath, requiredPage, shapeRequiredPage, requiredPageIndex)
                    );
                    canvas.clipPath(borderPath);
                }

                iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (requiredPage, shapeRequiredPage, requiredPageIndex) -> drawPageBackground(canvas, requiredPage, shapeRequiredPage, requiredPageIndex));
            }
            boolean renderedDocument;
            Paint paint = new Paint();
            paint.setAntiAlias(false);
            float width = getWidth() / (this.widthEdgeScale * 2.0f);
            float height = getHeight() / (this.edgeScale * 2.0f);
            if (documentNote && isDocumentNote() && isContinuous()) {
                // The document is drawn directly only when its PDF path matches bgText. Otherwise
                // emptyFixedBackground tells later code that no background was produced.
                if (documentNote && isDocumentNote() && isContinuous() && getPdfPath().equals(this.bgText)) {
                    Utils.currentTime();
                    canvas.save();
                    canvas.translate(width, height);
                    getMaterialRender().drawBackground(canvas, null, true);
                    canvas.restore();
                    this.emptyFixedBackground.set(false);
                    renderedDocument = true;
                } else {
                    this.emptyFixedBackground.set(true);
                    renderedDocument = false;
                }
            } else {
                canvas.drawBitmap(getBackgroundBitmap(), width, height, paint);
                this.emptyFixedBackground.set(false);
                renderedDocument = false;
            }

            // Materials are drawn on top only when the document was not rendered directly. DARKEN
            // keeps overlay strokes from lightening the content below.
            if (!renderedDocument && isShowMaterials()) {
                canvas.drawBitmap(getCurrentBitmap(), width, height, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                for (PageRenderer.PageMaterial pageMaterial : getMaterialRender().getOverlayMaterials()) {
                    Material material = pageMaterial.getMaterial();
                    if (material instanceof Pen) {
                        Pen pen = (Pen) material;
                        ShapeMatrix shapeMatrix2 = new ShapeMatrix(pageMaterial.getPage().getMatrix(this));
                        shapeMatrix2.offsetX -= ((getWidth() / (this.widthEdgeScale * 2.0f)) / shapeMatrix2.scaleX) * shapeMatrix2.scaleX;
                        shapeMatrix2.offsetY -= ((getHeight() / (this.edgeScale * 2.0f)) / shapeMatrix2.scaleY) * shapeMatrix2.scaleY;
                        Pen.configurePaint(pen.getPenInfo(), paint);
                        pen.drawStroke(canvas, shapeMatrix2, paint);
                    } else if (material instanceof ShapeTool) {
                        ShapeTool shapeTool = (ShapeTool) material;
                        ShapeMatrix shapeMatrix2 = new ShapeMatrix(pageMaterial.getPage().getMatrix(this));
                        shapeMatrix2.offsetX -= ((getWidth() / (this.widthEdgeScale * 2.0f)) / shapeMatrix2.scaleX) * shapeMatrix2.scaleX;
                        shapeMatrix2.offsetY -= ((getHeight() / (this.edgeScale * 2.0f)) / shapeMatrix2.scaleY) * shapeMatrix2.scaleY;
                        shapeTool.draw(canvas, shapeMatrix2, true);
                    }
                }
            }

            canvas.restore();
            this.fixedDrawingDone = true;
            // A document note is built in backBitmap and copied into a freshly cleared pageBitmap,
            // so pageBitmap only ever receives a finished frame.
            if (documentNote && isDocumentNote()) {
                Canvas canvas2 = new Canvas(this.pageBitmap);
                PanelUtils.cleanCanvas(canvas2);
                canvas2.drawBitmap(this.backBitmap, 0.0f, 0.0f, this.bitmapPaint);
            }
            // Records the matrix this cache was built for. The check before drawing compares
            // against fixedShapeMatrix to detect that the view has moved since.
            this.cachedShapeMatrix.set(getShapeMatrix());
            this.currentMatrix.set(getShapeMatrix());
            // The flag may have been set by another caller while this build ran. In that case, the
            // state it left is kept.
            if (this.fixedDrawingValid) {
                return;
            }
            this.fixedDrawingValid = true;
            // In PDF page mode, fixedDrawingIndex keeps its previous value.
            if (isPdfPageMode()) {
                return;
            }
            this.fixedDrawingIndex = -1;
        } finally {
            this.initingFixedDrawing.set(false);
        }
    }

    /**
     * A non-quick call posts a lock check after 20 ms. A quick call instead stops every rebuild
     * thread at once. Both paths drop any pending touch-lock message.
     */
    public void scheduleReDraw(boolean quick) {
        if (!quick) {
            messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_CHECK_LOCK, 20L);
        } else {
            synchronized (rebuildScreenThreads) {
                for (RebuildScreenThread rebuildScreenThread : rebuildScreenThreads) {
                    rebuildScreenThread.stop = true;
                }
            }
            reDrawStopped = quick;
        }

        messageHandler.removeMessages(PanelHandler.MSG_LOCK_TOUCH);
    }


    /**
     * Inverse of toScreenPosX. With scale 2 and offsetX 100, screen x 50 gives image x 75, and
     * toScreenPosX(75) gives 50 again.
     */
    public float toImagePosX(float screenx) {
        return (getShapeMatrix().offsetX + screenx) / this.getScale();
    }

    public float toImagePosY(float screeny) {
        return (getShapeMatrix().offsetY + screeny) / this.getScale();
    }

    public float toImageWidth(float screenWidth) {
        return screenWidth / this.getScale();
    }


    public float toScreenPosX(float imageX) {
        return imageX * this.getScale() - getShapeMatrix().offsetX;
    }

    public float toScreenPosY(float imageY) {
        return imageY * this.getScale() - getShapeMatrix().offsetY;
    }


    public float toScreenWidth(float imageWidth) {
        float screenWidth = imageWidth * this.getScale();
        return screenWidth;
    }

    /**
     * Alternates between the two action types and always initialises the new action's paint before
     * use.
     */
    public void togglePen() {
        if (this.funPenAction instanceof FunPenAction) {
            this.funPenAction = new PenAction();
        } else {
            this.funPenAction = new FunPenAction(null);
        }
        this.funPenAction.initPaintBase();
    }

    public void triggerActionChanged() {
        refreshPanels(true);
    }

    public void triggerPageChangeEvent() {
        triggerPageChangeEvent(true);
    }

    public void setTouchedPageIndex(int i) {
        this.downPointerId = i;
    }

    public boolean undo(boolean sendBroadcast) {
        return PageRenderKt.undo(this, sendBroadcast);
    }

    public void unselectAll() {
        clearAndRefresh();
    }

    /**
     * Every registered listener is reset. Registration order decides call order.
     */
    public void updateNote() {
        for (OnNotePageChanged onNotePageChanged : this.notePageListeners) {
            onNotePageChanged.onReset();
        }
    }

    public boolean updateNoteInfo(NoteInfo noteInfo) {
        return updateNoteInfo(noteInfo, getNotePath());
    }

    /**
     * Without a listener, the location change is dropped.
     */
    public void updateNoteLocation() {
        NoteLocationListener noteLocationListener = this.noteLocationListener;
        if (noteLocationListener != null) {
            noteLocationListener.onChanged(this.locationHistory);
        }
    }

    public void updateScreen(Canvas canvas, Rect rect) {
        this.eraseHandler.drawAll(canvas, rect);
    }

    public void updateSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    /**
     * Nothing happens without a listener or a user manager. The listener is notified only when the
     * VIP check passes, after the VIP time has been saved.
     */
    public void upgradeToPro() {
        OnUpgradeProListener onUpgradeProListener = this.upgradeListener;
        if (onUpgradeProListener != null) {
            PanelUserManager panelUserManager = getPanelUserManager();
            if (panelUserManager == null) {
                return;
            }
            VipChecker.isVip = panelUserManager.isPro();
            if (VipChecker.checkVip(this)) {
                VipChecker.isVip = true;
                VipChecker.saveVipTime();
                onUpgradeProListener.onUpgradePro();
            }
        }
    }

    /**
     * True only while painting with one of the two laser pen types.
     */
    public boolean usingLaserPen() {
        return (getPenType() == PenType.TYPE_LASER || getPenType() == PenType.TYPE_LASER_LINE) && isPainting();
    }

    public boolean isAllowDraw() {
        return allowDraw;
    }

    public void setHighlightMode(boolean highlightMode) {
        this.highlightMode = highlightMode;
    }

    public enum SmartMode {
        auto,
        size,
        material,
        inverse,
        selection,
        none;

        /**
         * Maps each stored ordinal back to its constant, so it reverses the mode.ordinal() values
         * saved by setPenButtonMode and setPenPressureMode. Any value not listed, including 1,
         * negatives and anything above 5, falls back to size.
         */
        public static SmartMode valueOf(int i) {
            if (i != 0) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            return i != 5 ? size : none;
                        }
                        return selection;
                    }
                    return inverse;
                }
                return material;
            }
            return auto;
        }
    }

    public enum SwipeOrientation {
        VERTICAL,
        HORIZONTAL,
        CONTINUOUS
    }


    public Boolean fixedDrawingValid;
    public Boolean fixedDrawingDone;
    public View sideView;
    public Paint bitmapPaint;
    public ShapeMatrix currentMatrix;
    public Bitmap backBitmap;
    public int fixedDrawingIndex;

    public AtomicBoolean drawingFlag;

    public ShapeMatrix fixedShapeMatrix;
    public Bitmap pageBitmap;
    public AtomicBoolean initingFixedDrawing;
    public boolean isHighlighting;
    public AtomicBoolean emptyFixedBackground;
    public String searchPattern;
    public AtomicBoolean renderingBusy;

    public boolean showSearchHint;

    public int downPointerId = -1;

    public boolean documentNoteFlag;
    public boolean textSticky;

    public int touchOffsetX;

    public int touchOffsetY;
    public boolean removeAfterUp;

    public boolean shapeSticky;

    public boolean pageUniqueMode;

    public boolean transparentBackground = false;
    public boolean reDrawingBitmap;
    public boolean reDrawStopped;
    /**
     * Iterated only while synchronized on the list itself. Changes to it should hold the same
     * lock.
     */
    public List<RebuildScreenThread> rebuildScreenThreads;
    public boolean inited = false;
    public boolean busy = false;
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    public boolean locked = false;
    public boolean supportSizeErase = false;
    public boolean stopAcc = false;
    public boolean stop = false;
    public boolean needRedraw = false;
    public NoteUserData noteUserData = new NoteUserData();
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public boolean paused = false;
    public int defaultHeight = 1080;
    public GestureController gestureController = new GestureController(this);
    public TouchHandler touchHandler = null;
    public NoteManager noteManager = null;
    public SelectionOperations pageLoader = null;
    public PageRenderer eraseHandler = null;
    public PageScroller pageScroller = new PageScroller(this);
    public TemplateEditor templateManager = new TemplateEditor(this);
    public boolean keepDrawing = true;
    public boolean supportMultiFingerMoveImage = true;
    public boolean hideCursor = false;
    public Context context = null;
    public OnEventListener eventListener = null;
    public PenAction funPenAction = new FunPenAction(null);
    public int subPenType = 0;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public boolean supportEraseDraw = false;
    public boolean highlightMode = false;
    public boolean initialDrawn = false;
    public float touchSlop = 20.0f;
    public boolean useCache = false;
    public boolean verbose = false;
    public boolean allowDraw = true;
    public boolean allowErase = true;
    public MotionEvent lastMotionEvent = null;
    public String bgText = "";
    public ShapeMatrix cachedShapeMatrix = new ShapeMatrix();
    public boolean showMaterials;
    public boolean inputEnabled;
    public boolean usePostInMainThread;
    public int selectedEdgeColor;
    public int penColor;
    public int strokeAlpha;
    public float penWidth;
    public String userId;
    public PanelHandler messageHandler;
    public OnUpgradeProListener upgradeListener;
    public NoteLocationListener noteLocationListener;
    public NoteLocationHistory locationHistory;
    public List<OnNotePageChanged> notePageListeners;
    public float penScale;

    public void setSearchPattern(String pattern) {
        this.searchPattern = pattern;
        for (ValdeVioInfo currentInfo : getCurrentPages()) {
            currentInfo.clearOcrResults();
        }
    }

    /**
     * If a touch is in progress, a synthetic ACTION_DOWN is fed at the last touch point. That
     * makes the ongoing gesture act on the newly selected material.
     */
    public void setSelectMaterial(Material material, boolean startTouch) {
        List arrayList = new ArrayList();
        arrayList.add(material);
        material.setSelected(true);
        this.pageLoader.applySelection(arrayList, false);
        if (startTouch && isTouching()) {
            setStatus(6);
            MotionEvent obtain = MotionEvent.obtain(Utils.currentTime(), Utils.currentTime(), 0, this.touchHandler.getLastX(), this.touchHandler.getLastY(), 0);
            resetActionDone();
            setDrawSelector(false);
            onTouch(obtain);
        }
        reDrawWidthPadding(material.rect());
    }

    public void setSelectedEdgeColor(int color) {
        this.selectedEdgeColor = color;
        Image.setDecodeLimit(color);
    }

    public void setShapeSticky(boolean sticky) {
        this.shapeSticky = sticky;
    }

    public PanelManager setShowFullOffice(boolean show) {
        this.showFullOffice = show;
        return this;
    }

    /**
     * Keeps the paired panel showing the same materials as this one.
     */
    public void setShowMaterials(boolean show) {
        this.showMaterials = show;
        PanelManager otherPanelManager = getOtherPanelManager();
        if (otherPanelManager != null) {
            otherPanelManager.showMaterials = show;
        }
    }

    public void setShowSearchHint(boolean show) {
        this.showSearchHint = show;
    }

    public void setSideView(View view) {
        this.sideView = view;
    }

    public PanelManager setSignelVersion(boolean single) {
        this.singleVersion = single;
        return this;
    }

    public boolean setStatus(int status) {
        return setStatus(status, false);
    }

    /**
     * scaleTable is static, so this changes the erase sizes for every PanelManager instance.
     */
    public void setStdEraseSize(float[][] sizes) {
        scaleTable = sizes;
    }

    public void setStop(boolean flag) {
        this.stop = flag;
    }

    public void setStopAcc(boolean flag) {
        this.stopAcc = flag;
    }

    public void setStopDrawBackground2(boolean flag) {
        this.stopDrawBackground = flag;
    }

    public void setStrokeAlpha(int alpha) {
        this.strokeAlpha = alpha;
    }

    public void setSubPenType(int type) {
        this.subPenType = type;
    }

    public void setSupportEraseDraw(boolean support) {
        this.supportEraseDraw = support;
    }

    public void setSupportLongPressedSelected(boolean support) {
        this.keepDrawing = support;
    }

    public void setSupportMultiFingerMoveImage(boolean support) {
        this.supportMultiFingerMoveImage = support;
    }

    public void setSupportMutltiPen(boolean isHighlighting) {
        this.isHighlighting = isHighlighting;
    }

    public void setSupportSizeErase(boolean support) {
        this.supportSizeErase = support;
    }

    public boolean setTemplateName(String oldName, String newName) {
        return this.templateManager.renameNote(oldName, newName);
    }


    public void setTextSticky(boolean sticky) {
        this.textSticky = sticky;
    }

    public void setTouchOffsetX(int offset) {
        this.touchOffsetX = offset;
    }

    public void setTouchOffsetY(int offset) {
        this.touchOffsetY = offset;
    }

    /**
     * The canvas is cleared only when transparency is turned on. Turning it off leaves the current
     * contents.
     */
    public void setTransparentBackground(boolean transparent) {
        this.transparentBackground = transparent;
        if (transparent && this.backgroundCanvas != null) {
            getBackgroundCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
        }
    }

    public void setTripleFlash(boolean tripleFlash) {
        this.tripleFlash = tripleFlash;
    }

    public void setUsePostInMainThread(boolean use) {
        this.usePostInMainThread = use;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Setting the same view again returns before the refresh rate is read. The rate is only
     * refreshed when the context is an Activity, and stroke prediction is given the same value.
     */
    public void setView(PanelGlView panelGlView) {
        if (this.glView == panelGlView) {
            return;
        }
        this.glView = panelGlView;
        if (panelGlView != null) {
            panelGlView.postInvalidate();
        }
        Context context = this.context;
        if (context != null && (context instanceof Activity)) {
            this.refreshRate = ((Activity)context).getWindowManager().getDefaultDisplay().getRefreshRate();
            PathPrediction.setRefreshRate(this.refreshRate);
        }
    }

    public boolean showFullOffice = true;
    public boolean singleVersion = false;
    public boolean flagR = false;
    public Canvas backgroundCanvas = null;
    public boolean stopDrawBackground = false;
    public SurfaceHolder surfaceHolder = null;
    public boolean pageRecycle = true;
    public int subMode = -1;
    public boolean tripleFlash = false;
    public PanelGlView glView = null;
    public float refreshRate = 60.0f;
    /**
     * With both edge scales at 3, the off-screen margin on each side is one sixth of the view
     * size. For example, 1080 / 6 = 180.
     */
    public float edgeScale = 3.0f;
    public float widthEdgeScale = 3.0f;
    public PanelNetManager netManager = null;
}
