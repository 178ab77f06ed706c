package com.obtenor.paint.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.AdvanceMaterial;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.caldavan.paint.drawable.OfficeMaterial;

import app.note.ActionHistory;
import app.note.BackgroundDrawThread;
import app.note.BackgroundRenderer;
import app.note.Document;
import note.LoadedNote;
import app.note.NoteLocationHistory;
import note.PageLoadThread;
import app.note.PageOperator;
import app.note.PageRenderKt;
import app.note.PageRenderKt2;
import app.note.PanelHandler;
import app.note.RedrawThread;
import app.note.TemplateEditor;
import app.note.VersionedActionStore;
import app.note.VipChecker;

import ocr.PageBitmapCache;
import app.ocr.ShapeRecognizer;

public class PanelManager {

    public static List<PanelManager> panelManagers;

    public boolean released = false;
    public boolean showFullOffice = true;
    public boolean createDirHints = true;
    public NoteUserData noteUserData = new NoteUserData();
    public int status = 5;
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    public boolean singleVersion = false;

    public boolean drawPending = false;

    public Canvas canvas = new Canvas();
    public Bitmap drawBitmap = null;
    public Canvas workingCanvas = null;

    public boolean fixedFlag = false;

    public Bitmap drawBitmap2 = null;
    public Canvas fixedCanvas = null;


    public Canvas backgroundCanvas = null;
    public boolean stopDrawBackground = false;
    public Bitmap backgroundBitmap, backgroundBitmap2, cachedBitmap;
    public SurfaceHolder surfaceHolder = null;
    public boolean pageRecycle = true;

    public int mode = 0;

    public PanelNetManager netManager = null;

    public ShapeRecognizer documentHandle = null;
    public EditorView touchHandler = null;
    public PageRenderer eraseHandler = null;
    public PageOperator drawHandler = null;
    public BackgroundRenderer backgroundAssist = null;
    public TemplateEditor templateManager = new TemplateEditor(this);

    public Context context = null;
    public int canvasWidth = 0, canvasHeight = 0;

    public PageBitmapCache gestureState = new PageBitmapCache();

    public EraseAction eraseAction = null;
    public PenAction penAction = new PenAction(this);
    public PenAction funPenAction = new FunPenAction(null);

    public PenType penType;
    /**
     * Both the current and the last pen type start as the steel pen.
     */
    public PenType lastPenType = penType = PenType.TYPE_STEEL_PEN;

    public float zoomScale = 1.0f;

    public OnDrawEventListener drawEventListener = null;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();

    public OnTouchListener touchListener = null;
    public List<OnTouchListener> touchListeners = new ArrayList<>();


    public int eraseRadius = 15;
    public boolean supportEraseDraw = false;

    public boolean dragDisabled = false;

    public boolean animating = false;
    public boolean animationDone = false;

    public EraseListener eraseListener = null;

    /**
     * Both flags are boxed and start as null until one of the setters runs, so unboxing them
     * earlier throws.
     */
    public Boolean fixedDrawing;
    public Boolean hasFixedBitmap;

    public RedrawThread autoSaveThread;
    public BackgroundDrawThread drawer;
    public AtomicBoolean drawingFlag;

    public List<OnPenColorChangedListener> penColorChangedListeners;
    public long backgroundTimestamp;
    public ActionHistory continuousPageInfo;
    public ArrayList<MaterialList.OnElementChangedListener> materialChangedListeners;

    public boolean enableMoveAndScale;

    public PageLoadThread pageThread;
    public PanelHandler messageHandler;
    public DocumentSelectAction documentSelectAction;
    public AreaSelectAction areaSelectAction;
    public boolean proFeatureEnabled;
    public NoteLocationHistory locationHistory;
    public JumpLinkerListener jumpLinkerListener;
    public List<OnNotePageChanged> notePageChangedListeners;

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int newStatus);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int newMode, int oldMode);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect area);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panel, MotionEvent event);
    }

    public interface EraseListener {
        void onEnd();

        void onErase(float downX, float downY, float x, float y);
    }

    public interface JumpLinkerListener {
        void onJumpOther(float screenX, float screenY, LinkInfo linkInfo);
    }

    public interface OnNotePageChanged {
        void onChanged(boolean isOffice);

        void onReset();
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public void addOnTouchListener(OnTouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * Draws nothing when the cache has no bitmap for this page.
     */
    public void drawCachedPage(Page page, Canvas canvas, ShapeMatrix matrix) {
        Bitmap ret = gestureState.getBitmap(this, getNoteInfo(), page);
        if (ret != null) {
            ShapeMatrix m = new ShapeMatrix(matrix);
            Matrix origin = new Matrix();
            Matrix pic = new Matrix();
            origin.reset();
            origin.setTranslate(-m.offsetX, -m.offsetY);
            // Because the scale is pre-applied, a bitmap point maps to point * scale - offset.
            // With scale 2 and offsetX 100, bitmap x 50 lands at screen x 0.
            origin.preScale(m.scaleX, m.scaleY);

            pic.postConcat(origin);
            canvas.drawBitmap(ret, pic, null);
        }
    }

    /**
     * Draws every material except selectors. When selectArea is set and drawAll is false, only
     * materials that intersect it are drawn. Bottom-layer marks on document pages are held back
     * and drawn after everything else, so they land on top of the page content.
     */
    public void drawMaterials(
            Canvas canvas, ShapeMatrix matrix, List<Material> materials,
            Rect selectArea, boolean drawAll, Page page) {
        Paint paint = new Paint();
        // One paint with DARKEN blending is shared by every pen stroke drawn here and reconfigured
        // per pen, so a stroke never lightens what is already on the canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        List<Material> other = new ArrayList<>();
        boolean isDocument = page.isDocumentPage();
        for (Material material : materials) {
            if (material instanceof Selector) {
                continue;
            }

            if (!(drawAll || selectArea == null || material.intersect(selectArea))) {
                //正在选择区域
                continue;
            }
            //office素材单独绘制，绘制后恢复loadOffice状态
            if (material instanceof OfficeMaterial) {
                OfficeMaterial officeMaterial = (OfficeMaterial) material;
                // Drawing an office material can change loadOffice, so the flag is saved here and
                // put back after the draw.
                boolean load = officeMaterial.loadOffice;
                officeMaterial.draw(canvas, matrix);
                officeMaterial.loadOffice = load;
                continue;
            }

            boolean immediate = material.isDrawImmediate();
            // Forces immediate drawing for this call only. The material's own flag is restored at
            // the end of the loop body.
            material.setDrawImmediate(true);
            if (material.isMark() && material.isBottom()) {
                if (material instanceof Pen) {
                    if (isDocument) {
                        other.add(material);
                    } else {
                        Pen pen = (Pen) material;
                        Pen.configurePaint(pen.getPenInfo(), paint);
                        pen.drawStroke(canvas, matrix, paint);
                    }
                } else if (material instanceof ShapeTool) {
                    if (isDocument) {
                        other.add(material);
                    } else {
                        ((ShapeTool) material).draw(canvas, matrix, true);
                    }
                } else {
                    material.draw(canvas, matrix);
                }
            } else {
                material.draw(canvas, matrix);
            }
            material.setDrawImmediate(immediate);
        }

        for (Material m : other) {
            if (m instanceof Pen) {
                Pen pen = (Pen) m;
                Pen.configurePaint(pen.getPenInfo(), paint);
                pen.drawStroke(canvas, matrix, paint);
            } else if (m instanceof ShapeTool) {
                ((ShapeTool) m).draw(canvas, matrix, true);
            } else {
                m.draw(canvas, matrix);
            }
        }
    }

    public void drawPageContent(
            Document doc,
            NoteInfo noteInfo,
            Canvas canvas,
            Page page,
            Rect rect,
            int index,
            int offsetY,
            ShapeMatrix matrix,
            boolean drawBackgroud,
            boolean isCachedShow) {

        PageRenderKt2.drawPageContent(this, doc, noteInfo, canvas, page, rect, index, offsetY, matrix, drawBackgroud, isCachedShow);
    }

    public void drawLayers(Canvas canvas, ShapeMatrix matrix, int index) {
        // Layers are always drawn with the background cache.
        drawLayer(canvas, matrix, index, true);
    }

    public void drawLayer(Canvas canvas, ShapeMatrix matrix, int index, boolean backgroundCache) {
        PageRenderKt2.drawPageBackground(this, canvas, matrix, index, backgroundCache);
    }

    public void clearBoardAction(int page) {
        applyBoardAction(page, true);
    }

    /**
     * 动画开始
     */
    public final void pauseMoveAnimation() {
        animating = true;
    }

    /**
     * 动画结束
     */
    public final void resumeMoveAnimation() {
        animating = false;
    }

    public void setFixedDrawing(boolean drawing) {
        if (drawing) {
            initFixedDraw();
        } else {
            fixedDrawing = Boolean.FALSE;
        }
    }

    public final List<Material> getCurrentPageMaterials() {
        return getCurrentPage().getAllMaterials();
    }

    public int countFunPenStrokes() {
        // Iterates over a copy of the material list. Counts points, not strokes, of fun pens
        // visible on screen, after converting the screen rect to image coordinates.
        List<Material> papers = new ArrayList<>(getMaterials());
        int funPenCount = 0;
        Rect view = rectToImagePos(new Rect(0, 0, canvasWidth, canvasHeight));
        for (Material pa : papers) {
            if (!pa.intersect(view)) {
                continue;
            }
            if (pa instanceof FunPen) {
                FunPen funPen = (FunPen) pa;
                funPenCount += funPen.getPointCount();
            }

        }
        return funPenCount;
    }

    public Bitmap getBackgroundBitmap2() {
        return backgroundBitmap2;
    }

    /**
     * Document pages get an empty rect. Other pages read guide points 3, 2 and 1 as left, top, and
     * right/bottom, so at least four points are needed.
     */
    public final RectF getPageRect2(Page page, ShapeMatrix sm) {
        if (page.isDocumentPage())
            return new RectF();
        List<PointF> points = getPagePoints(page, sm);
        RectF rect = new RectF();
        rect.set(points.get(3).x, points.get(2).y,
                points.get(1).x, points.get(1).y);
        return rect;
    }

    public void releaseSelectActions() {
        // Each action is released before its reference is dropped.
        if (documentSelectAction != null) {
            documentSelectAction.release();
        }
        documentSelectAction = null;

        if (areaSelectAction != null) {
            areaSelectAction.release();
        }
        areaSelectAction = null;
    }

    public List<PointF> getPagePoints(Page page, ShapeMatrix sm) {
        return PageRenderKt2.getBackgroundGuidePoints(this, page, sm);
    }

    public void cancelDelayedDraw() {
        messageHandler.removeMessages(PanelHandler.MSG_TOUCH_END);
    }

    /**
     * Horizontal continuous layout is never vertical. Single-page view follows the swipe setting,
     * and every other layout swipes vertically.
     */
    public boolean actualSwipeVertical() {
        boolean isSingle = isSinglePageView();
        if (isHorizontalContinuous()) {
            return false;
        }

        if (isSingle) {
            return isSwipeVerticalSetting();
        } else {
            return true;
        }
    }

    public void addAction(Page page, Action action) {
        addAction(page, action, getUserId());
    }

    public boolean addAudio(String audioPath) {
        // Both coordinates are passed as NaN. The result is true only when a recorder comes back.
        return addAudio(audioPath, Float.NaN, Float.NaN) != null;
    }

    public AudioRecorder addAudioRecorder(String audioPath) {
        return addAudio(audioPath, Float.NaN, Float.NaN);

    }


    public boolean addGif(String imagePath) {
        return addGif(imagePath, Float.NaN, Float.NaN);
    }

    public void addLocation() {
        NoteLocation location = PageRenderKt2.getCurrentLocation(this);
        if (location != null) {
            locationHistory.add(location);
        }
    }

    public void addMaterialChangedLisntener(MaterialList.OnElementChangedListener listener) {
        materialChangedListeners.add(listener);
    }

    public void addOnDrawEventListener(OnDrawEventListener listener) {
        drawEventListeners.add(listener);
    }

    public void addOnModeChangedListener(OnModeChangedListener listener) {
        modeChangedListeners.add(listener);
    }

    public void addOnNotePageChanged(OnNotePageChanged changed) {
        notePageChangedListeners.add(changed);
    }

    public void addOnPenColorChangedListener(OnPenColorChangedListener listener) {
        penColorChangedListeners.add(listener);
    }

    public void addOnStatusChangedListener(OnStatusChangedListener listener) {
        statusChangedListeners.add(listener);
    }

    public boolean addPdfBackgroundPage(int position, int pdfPage, boolean flag) {
        return PageRenderKt2.addPdfBackgroundPage(this, position, pdfPage, flag);
    }

    /**
     * In continuous fixed-page mode all pages share one history. On the secondary screen with
     * linked zoom, the main screen's history is used instead. Otherwise a page without a store
     * gets a fresh history that is not kept anywhere.
     */
    public ActionHistory getActionHistory(String page) {
        if (isContinuousFixedPages()) {
            PanelManager other = getOtherPanelManager();
            //此时在副屏，要获取主屏的History
            if (other != null && other.isLinkZoom()) {
                return other.continuousPageInfo;
            }
            return continuousPageInfo;
        } else {
            Page p = getCurrentPage();
            if (p != null) {
                VersionedActionStore store = p.actionHistory;
                if (store != null) {
                    return store.getHistory();
                }
            }
            return new ActionHistory();
        }
    }

    public final void removePanelManager(PanelManager manager) {
        panelManagers.remove(manager);
    }

    public void backwardLocation() {
        if (locationHistory.canUndo()) {
            NoteLocation location = locationHistory.undo();
            if (location != null) {
                // The panel is marked busy before the restore starts on another thread.
                setBusy(true);
                PanelManager ret = this;
                Utils.runInNewThread(param -> ret.restoreLocation(location, param));
            }
        }
    }

    public MotionEvent getCurrentEvent() {
        return touchHandler.getCurrentEvent();
    }

    /**
     * Handler messages are not merged, so each call queues another touch-end after 500 ms.
     * cancelDelayedDraw removes all pending ones.
     */
    public void scheduleDelayedDraw() {
        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_TOUCH_END, 500L);
    }

    /**
     * A locked advanced material is never erasable, whatever the eraser mode. The page-editable
     * check runs only in the default mode.
     */
    public boolean canBeErased(Material material) {
        if (material instanceof AdvanceMaterial && ((AdvanceMaterial) material).isLocked()) {
            return false;
        }
        PanelGlobalSettings settings = getGlobalSettings();
        switch (settings.getEraserMode()) {
            case onlyPen:
                return material instanceof Pen && !material.isMark();
            case onlyMark:
                return material.isMark();
            default:
                // With the stroke-only setting, shapes, images and text survive the eraser.
                if (noteUserData.isOnlyEraseStroke()
                        && (MaterialKind.Companion.isShape(material) || material instanceof Image || material instanceof Text)) {
                    return false;
                }
                if (getCurrentPage() != null && !getCurrentPage().getEditState().editable) {
                    return false;
                }
                return !(material instanceof AudioRecorder);
        }
    }

    public boolean checkAndSuitFixedPage(int suitPage) {
        return checkAndSuitFixedPage(suitPage, true);
    }

    public void cleanActions() {
        if (getCurrentPage() == null) {
            return;
        }
        getCurrentPage().actionHistory.clear();
    }

    public void cleanBoard() {
        Canvas canvas = getCanvas();
        if (canvas == null) {
            return;
        }
        // CLEAR mode sets pixels to fully transparent instead of blending over them.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawScreen();
    }

    public void cleanBoardAction(boolean needHistory) {
        cleanBoardAction(needHistory, getUserId());
    }

    public void clearAreaSelectAction() {
        if (areaSelectAction != null) {
            areaSelectAction.release();
        }
        areaSelectAction = null;
    }

    public void clearEraseAction() {
        // The eraser is static and is cleared for every panel, not only this one.
        EraseAction.mEraser = null;
        eraseAction = null;
    }

    public void clearFixedBitmap() {
        fixedDrawing = Boolean.FALSE;
    }

    public void clearHasFixedBitmap() {
        hasFixedBitmap = Boolean.FALSE;
    }

    public void clipCanvas(Canvas canvas, Page page, int index, ShapeMatrix matrix) {
        NoteInfo noteInfo = getNoteInfo();
        // The page is widened only if it belongs to this note, is a document page, and the note
        // has an extension. With width 1000 and extendLeft 0.5, the left edge sits at page x -500.
        boolean extend = indexOfPages(page) >= 0 && page.isDocumentPage() && noteInfo.hasExtend();
        PageInfo pageInfo = page.getPageInfo();
        float left = toScreenPosX(extend ? -pageInfo.width * noteInfo.getExtendLeft() : 0.0F, matrix);
        float right = toScreenPosX(extend ? -pageInfo.width * (noteInfo.getExtendRight() + 1.0F) : pageInfo.width,
                matrix);
        float top = toScreenPosY(0.0F, matrix);
        float bottom = toScreenPosY(getFixedPageHeight(getCurrentDocument(), page), matrix);
        // The whole canvas is filled black before clipping, so everything outside the page stays
        // black and later drawing is limited to the page rect.
        canvas.drawColor(Color.BLACK);
        canvas.clipRect(left, top, right, bottom);
    }

    public void closeNote() {
        LoadedNote note = getNote();
        if (note != null) {
            // The current note's pages are freed before an empty note replaces it.
            freePages(note.pages);
        }
        setPageLoader(new LoadedNote());
    }

    public boolean canBeSelected(Material material) {
        return canBeSelected(material, true);
    }

    /**
     * Operation is allowed unless the panel is in a locked room that this user does not hold.
     */
    public boolean canOperate() {
        if (netManager == null) {
            return true;
        }
        if (!netManager.isInRoom()) {
            return true;
        }
        if (!netManager.isRoomLocked()) {
            return true;
        }
        if (netManager.isLocker()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike canBeErased, this ignores locks and editability. In the default mode everything
     * passes.
     */
    public boolean canPenBeErased(Material paper) {
        PanelGlobalSettings settings = getGlobalSettings();
        switch (settings.getEraserMode()) {
            case onlyMark:
                return paper.isMark();
            case onlyPen:
                return paper instanceof Pen && !paper.isMark();
            default:
                return true;
        }
    }

    /**
     * Redo and undo are both disabled while in a room. Redo is possible while currentIndex is
     * below the action count.
     */
    public boolean canRedo() {
        if (isInRoom()) {
            return false;
        }

        if (isContinuousFixedPages()) {
            return continuousPageInfo.canRedo();
        }
        Page page = getCurrentPage();
        if (page == null) {
            return false;
        }
        ActionHistory h = page.actionHistory.getHistory();
        return h.currentIndex < h.actions.size();
    }

    public int canSwitchWithDrag(boolean forward) {
        return PageRenderKt2.canSwitchWithDrag(this, forward);
    }

    public boolean canUndo() {
        if (isInRoom()) {
            return false;
        }

        if (isContinuousFixedPages()) {
            return continuousPageInfo.canUndo();
        }
        Page page = getCurrentPage();
        if (page == null)
            return false;
        ActionHistory h = page.actionHistory.getHistory();
        // Undo needs at least one applied action before currentIndex.
        return h.currentIndex > 0;
    }

    /**
     * The reader override wins first. The vipChanged flag is cleared here once it has been seen.
     */
    public boolean canUseProFeature() {
        if (proFeatureEnabled) {
            return true;
        }
        if (VipChecker.checkVip(this)) {
            return true;
        }
        if (VipChecker.vipChanged) {
            VipChecker.vipChanged = false;
        }
        return !VipChecker.serverVip;
    }

    public boolean canZoomPanel() {
        // Zooming is allowed only in statuses 3, 4 and 5. The initial status is 5.
        return status == 5 || status == 4 || status == 3;
    }

    public void cancelMoveAnimation() {
        animationDone = true;
    }

    public void copyPages(List<Page> index) {
        PanelManagerPageExtend.copyPages(this, getNoteInfo(), index);
    }

    public PanelManager create(Context context, boolean createCanvas) {
        setupContext(context, createCanvas);

        refreshTempDirs(context);

        // A thread that has already finished is not alive, yet it cannot be started again. For the
        // page thread the resulting exception is swallowed.
        if (pageThread != null && !pageThread.isAlive()) {
            try {
                pageThread.start();
            } catch (Exception ignored) {
            }
        }
        if (!autoSaveThread.isAlive()) {
            autoSaveThread.start();
        }

        if (!drawer.isAlive()) {
            drawer.start();
        }
        // Returns this so calls can be chained.
        return this;
    }

    public  String getPdfPath2(){
        // An empty string when no note is loaded.
        if (getNoteInfo() == null) {
            return "";
        }
        return getNoteInfo().getPdfPath();
    }

    public void flushMessages() {
        messageHandler.scheduleClearV2();
    }

    public int defaultPadding() {
        // 24 dp in pixels, truncated toward zero.
        return (int) Utils.dpiTopixel(context, 24.0F);
    }

    public void delPagesToRec(List<Page> index) {
        PanelManagerPageExtend.DelPagesToRecycle(this, getNoteInfo(), index);
    }

    public void destory() {
        free();
        PenAction.destory();

        if (netManager != null) {
            netManager.destroy();
            // Nulling netManager keeps the later check from destroying it a second time.
            netManager = null;
        }
        FunPenAction.destroyDrawThread();
        if (netManager != null) {
            netManager.destroy();
        }
    }

    public void drawBackgroud(
            Document doc,
            NoteInfo noteInfo,
            Canvas canvas,
            Page page,
            Rect rect,
            ShapeMatrix matrix,
            boolean backgroundCache,
            boolean isCachedShow) {
        PageRenderKt2.drawPage(this, doc, noteInfo, canvas, page, rect, matrix, backgroundCache, isCachedShow);
    }

    public void drawBackground() {
        // The timestamp is taken before drawing starts.
        backgroundTimestamp = Utils.currentTime();
        PageRenderKt.drawBackground(this);
    }

    /**
     * 公用的背景绘制
     */
    public void drawBackgroundToCanvas(Canvas canvas, Rect rect) {
        // Skipped when the bitmap is missing or recycled. With a rect, the same region is copied
        // from bitmap to canvas, so the bitmap is assumed to be aligned with the canvas at its
        // origin.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            if (rect != null) {
                canvas.drawBitmap(backgroundBitmap, rect, rect, null);
            } else {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
        }
    }

    public void drawPageHighLight(
            Document doc,
            Canvas canvas, NoteInfo noteInfo, Page page, Rect rect,
            ShapeMatrix matrix) {
        PageRenderKt2.drawHighlightPaths(this, doc, canvas, noteInfo, page, rect, matrix);
    }

    public boolean drawPageToCanvas(Page page, Canvas canvas, ShapeMatrix matrix) {
        return PageRenderKt2.drawPageWithMatrix(this, page, canvas, matrix);
    }

    /**
     * 刷新整个页面
     */
    public void drawScreen() {
        drawScreen(null);
    }

    /**
     * 延迟指定毫秒后在新线程中刷新页面
     */
    public void drawScreenDelay(int millis) {
        PanelManager ret = this;
        // The refresh runs on a new thread once the delay has passed.
        Utils.runInNewThread(millis, param -> ret.refreshScreen(param));

    }

    public boolean drawingMaterial() {
        return drawingFlag.get();
    }

    public EraseListener getEraseListener() {
        return eraseListener;
    }

    public void processMessages() {
        messageHandler.clearV2Now();
    }

    public void enableMoveAndScale(boolean enable) {
        enableMoveAndScale = enable;
    }

    public void enableProFeatureForReader() {
        proFeatureEnabled = true;
    }

    public boolean enterTemplateEditingMode(boolean isNew, String id, String token) throws Exception {
        return templateManager.createTemplate(isNew, id, token);
    }

    public boolean exitTemplateEditingMode(boolean save) throws Exception {
        return templateManager.cancelTemplateMode(save);
    }

    public JumpLinkerListener getJumpLinkerListener() {
        return jumpLinkerListener;
    }

    public void cancelPendingPageRefresh() {
        // Drops any queued shape-matrix message before it is handled.
        messageHandler.removeMessages(PanelHandler.MSG_APPLY_SHAPE_MATRIX);
    }

    public int findSuitPage(int curPage, float screenX, float screenY) {
        return PageRenderKt2.findPageAtPoint(this, curPage, screenX, screenY);
    }

    public void forwardLocation() {
        if (locationHistory.canRedo()) {
            NoteLocation location = locationHistory.redo();
            if (location != null) {
                // Marked busy before the jump runs on another thread.
                setBusy(true);
                PanelManager ret = this;
                Utils.runInNewThread(param -> ret.goToLocation(location, param));
            }
        }
    }
}
