package com.obtenor.paint.core;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.britefen.pdf.PdfiumCore;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import java.util.ArrayList;
import java.util.List;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;

import layer.LayerChangedListener;
import app.note.BackgroundRenderer;
import app.note.MaterialInserter;
import app.note.NoteLocationHistory;
import app.note.NoteManager;
import app.note.NoteSearcher;
import app.note.NoteSession;
import app.note.PageOperator;
import app.note.PageRenderKt;
import note.PageScrollKt;
import note.PageScroller;
import app.note.PanelHandler;
import app.note.SelectionOperations;
import ocr.AsyncTaskRunner;
import ocr.LayerHelper;
import app.ocr.NoteStore;
import ocr.OcrManager;

public class PanelManager {

    /**
     * These defaults are static and shared by every PanelManager. The instance setters below that
     * write them affect all panels, including ones already created.
     */
    public static int DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal();
    public static int DEFAULT_BACKGROUND_COLOR = -13419714;
    public static int DEFAULT_BACKGROUND_INTERVAL = 35;
    // Whether office documents are supported.
    public static boolean debugFlag;
    public static float[][] eraseSizes;
    public static List<PanelManager> instances;
    public boolean createDirHints = true;
    public boolean enabled = false;
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    public boolean actionDone = false;
    public NoteUserData noteUserData = new NoteUserData();
    public View board = null;
    public int maxStep = 50;
    public float MIN_SCALE_SIZE = 0.33F;
    public float MAX_SCALE_SIZE = 9.0F;
    public float minZoomOfInfinite = 0.2F;
    public int status = 5;
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public OnActionChangedListener actionChangedListener = null;
    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    public Canvas backgroundCanvas = null;
    public int mode = 0;
    public int lastMode = 0;
    public boolean noResize = false;
    public int lastResizeWidth = -5;
    public int lastResizeHeight = -5;
    public RectF noResizeRect = new RectF();
    public PanelNetManager netManager = null;
    public PanelUserManager userManager = null;
    public OcrManager ocrManager = null;
    public EditorView touchHandler = null;
    public NoteManager noteFileManager = null;
    public SelectionOperations pageLoader = null;
    public MaterialInserter actionManager = null;
    public PageRenderer eraseHandler = null;
    public PageOperator drawHandler = null;
    public BackgroundRenderer backgroundAssist = null;
    public PageScroller pageScroller = new PageScroller(this);
    public boolean drawEnabled = true;
    public Context context = null;
    public int operationCount = 0;
    public LayerHelper layerHelper = new LayerHelper(this);
    public AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(this);
    public PenType penType;
    /**
     * Both the current and the previous pen type start as the steel pen.
     */
    public PenType lastPenType = penType = PenType.TYPE_STEEL_PEN;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public List<OnTouchListener> touchListeners = new ArrayList<>();
    public int eraseRadius = 15;
    public boolean touching = false;
    public boolean handlingRotationImage = false;
    public float scrollOffset = 0.0F;
    public ValueAnimator animator = null;
    public int pointerCount = 0;
    public boolean drawSelector;
    public int adjustPage;
    public PanelManager mainPanelManager;
    public List<OnPenColorChangedListener> penColorListeners;
    public int longPressedTime;
    public int longPressedDistance;
    public PanelHandler messageHandler;
    public DocumentSelectAction documentSelectAction;
    public AreaSelectAction areaSelectAction;
    public List<OnNotePageChanged> notePageListeners;

    public boolean busy = false;

    public OnBusyListener busyListener = null;
    public boolean completedDraw = false;
    public boolean lockWrite = false;

    public void removeOnDrawEventListener(OnDrawEventListener listener) {
        this.drawEventListeners.remove(listener);
    }

    public void removeOnModeChangedListener(OnModeChangedListener listener) {
        this.modeChangedListeners.remove(listener);
    }

    public void removeOnNotePageChanged(OnNotePageChanged listener) {
        this.notePageListeners.remove(listener);
    }

    public void removeOnPenColorChangedListener(OnPenColorChangedListener listener) {
        this.penColorListeners.remove(listener);
    }

    public void removeOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusChangedListeners.remove(listener);
    }

    public void removeOnTouchListener(OnTouchListener listener) {
        this.touchListeners.remove(listener);
    }

    /**
     * Actions are cleaned before the board is reset.
     */
    public void reset() {
        this.cleanActions();
        this.resetBoard();
    }

    public void resetActionDone() {
        this.actionDone = false;
    }

    public void resetBoard() {
        this.resetBoard(false);
    }

    public void resetUpdateSetPageIndex() {
        this.adjustPage = -1;
    }

    /**
     * The restore must pair with a canvas save made earlier for the same clip. The page argument
     * is not used.
     */
    public void resumeClipCanvas(Canvas canvas, Page page) {
        canvas.restore();
    }

    public boolean autoShape = false;

    /**
     * The helpers are constructed before setCurrentPageIndex(0) and before layerHelper.prepare(),
     * so those calls can reach them through this panel.
     */
    public final void initialize(Context context, boolean withNetwork) {
        XLog.dbg("enable office: " + PanelManager.debugFlag);
        // Office setup runs only when the flag is set and the context is an Activity. It runs on a
        // separate thread, so initialize does not wait for it.
        if (PanelManager.debugFlag && context instanceof Activity) {
            final Activity activity = (Activity)context;
            Utils.runInNewThread(30000, pm -> PanelManager.initOfficeOnThread(activity, pm));
        }
        this.setContext(context);
        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager wmanager = (WindowManager)context.getSystemService("window");
        wmanager.getDefaultDisplay().getMetrics(dm);
        PdfiumCore.b.c(dm.densityDpi);
        this.backgroundAssist = new BackgroundRenderer(this);
        this.pageLoader = new SelectionOperations(this);
        this.noteFileManager = new NoteManager(this);
        this.actionManager = new MaterialInserter(this);
        this.eraseHandler = new PageRenderer(this);
        this.drawHandler = new PageOperator(this);
        this.touchHandler = new EditorView(this);
        this.setCurrentPageIndex(0);
        // Without networking, netManager stays null, and every user of it has to check for that.
        if (withNetwork) {
            this.netManager = new PanelNetManager(this);
        }
        this.userManager = PanelUserManager.getInstance(this.context);
        this.layerHelper.prepare();
        // For one specific customer id, page unique mode is switched on. The comparison is made in
        // lower case.
        final String lowerCase = PanelManager.getCustomer().toLowerCase();
        if ("goodview".equals(lowerCase)) {
            this.setPageUniqueMode(true);
        }
    }

    public void setZoomStep(int step) {
        this.status = step;
    }

    public boolean saveAllPageAsPdf(String path, List<Integer> pageList, boolean single) throws Exception {
        return this.asyncTaskRunner.exportPdf(path, pageList, single);
    }

    public int scale(float scale) {
        return this.scale(scale, false);
    }

    public void scrollToLeftTop(int page) {
        PageScrollKt.scrollToPage(this, page);
    }

    public void scrollToRightBottom(int page) {
        PageScrollKt.alignToBottomRight(this, page);
    }

    public List<String> searchNoteFiles(String noteDirPath, String searchKeyword, OnSearchNoteListener listener) {
        // The search runs synchronously. onEnd receives the same list that is returned, and a null
        // listener is allowed.
        final List<String> files = NoteSearcher.searchNotes(this, noteDirPath, searchKeyword, listener, false);
        if (listener != null) {
            listener.onEnd(files);
        }
        return files;
    }

    public List<Integer> searchPageInNote(NoteSession session, String searchKeyword, OnSearchPageListener listener) {
        // Same contract as searchNoteFiles: onEnd gets the returned page list when a listener is
        // given.
        final List<Integer> pages = NoteStore.searchPageNumbers(this, session, searchKeyword, listener);
        if (listener != null) {
            listener.onEnd(pages);
        }
        return pages;
    }

    public Rect selectedArea() {
        // Returns null when no area selection action has been created.
        if (this.areaSelectAction == null) {
            return null;
        }
        return this.areaSelectAction.getAreaSelector().rect();
    }

    public Rect selectedDocumentRect() {
        if (this.documentSelectAction == null) {
            return null;
        }
        return this.documentSelectAction.getDocumentSelector().rect();
    }

    public void sendClearFixedDraw() {
        // Any pending clear message is dropped before posting, so repeated calls collapse into
        // one. Calls at 0 ms and 300 ms produce a single clear at 800 ms.
        this.messageHandler.removeMessages(PanelHandler.MSG_CLEAR_FLAG);
        this.messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_CLEAR_FLAG, 500);
    }

    public void sendInsertImageEvent(Image image) {
        this.handleEventListener(8, null, image);
    }

    public void sendInsertPPTEvent(PPTMaterial ppt) {
        this.handleEventListener(39, null, ppt);
    }

    public void sendInsertPdfEvent(PdfMaterial pdf) {
        this.handleEventListener(40, null, pdf);
    }

    public void sendInsertTextEvent(Text text) {
        this.handleEventListener(43, null, text);
    }

    public void sendInsertWordEvent(WordMaterial word) {
        this.handleEventListener(41, null, word);
    }

    public void setActionDone() {
        this.actionDone = true;
    }

    /**
     * This walks the static instances list, which must be non-null. Each panel's other panel is
     * updated too, using the same mode and flags.
     */
    public  boolean setAllPanelMode(final int mode) {
        for (PanelManager pm : instances) {
            pm.setMode(mode, false, true);
            PanelManager pm2 = pm.getOtherPanelManager();
            if (pm2 != null) {
                pm2.setMode(mode, false, true);
            }
        }
        return true;
    }

    public void setAutoCenter(boolean autoCenter) {
        this.noteUserData.setAutoCenter(autoCenter);
    }

    public void setAutoCovertToText(boolean auto) {
        this.getGlobalSettings().setAutoCovertToText(auto);
        this.getMessageHandler().cancelHandWriteAi();
    }

    public void setAutoShape(boolean autoShape) {
        this.autoShape = autoShape;
    }

    public boolean disableAutoShape = false;

    public void setBeyondPaper(boolean beyond) {
        this.noteUserData.setBeyondPaper(beyond);
    }

    public void setBoarBackgroundBitmap(Bitmap bitmap) {
        // This does nothing until a background canvas exists. The bitmap is drawn at the origin
        // without scaling.
        if (this.backgroundCanvas != null) {
            this.getBackgroundCanvas().drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
        }
    }

    public void setBoard(final View board) {
        this.board = board;
    }

    /**
     * Clearing busy also clears actionDone. The field is assigned before the UI-thread post, so
     * the listener callback sees the new value.
     */
    public void setBusy(boolean busy) {
        if (!busy) {
            this.resetActionDone();
        }
        this.busy = busy;
        if (this.busyListener != null) {
            Utils.runInUIThread(pm -> this.refreshBusyOnUi(pm));
        }
    }

    public void setClickLinkJump(boolean click4Jump) {
        this.noteUserData.setClick4Jump(click4Jump);
    }

    public void setCompletedDraw(boolean completedDraw) {
        this.completedDraw = completedDraw;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setContinuousPages(boolean continuous) {
        this.noteUserData.setContinousPages(continuous);
    }

    public void setCreateDirHints(final boolean flag) {
        this.createDirHints = flag;
    }

    /**
     * This is ignored when the index is negative, when there is no current page, when the index is
     * past the page's layer count, or when it equals the current layer. Listeners are triggered
     * only on a real change.
     */
    public void setCurrentLayerIndex(int index) {
        if (index < 0) {
            return;
        }
        if (this.getCurrentPage() == null) {
            return;
        }
        if (index >= this.getCurrentPage().getLayers().size()) {
            return;
        }
        if (this.getNoteInfo().currentLayer == index) {
            return;
        }
        this.getNoteInfo().currentLayer = index;
        this.triggerActionChanged();
    }

    public void setCurrentPageIndex(int index) {
        // Out-of-range indices are silently ignored. With zero pages every index is ignored,
        // including the 0 requested during initialize.
        if (index < 0 || index >= this.pageCount()) {
            return;
        }
        this.setPageIndex(index);
        this.pageScroller.requestPreload(index);
    }

    /**
     * This writes the static default, not per-panel state. It returns this so configuration calls
     * can be chained.
     */
    public PanelManager setDefaultBackgroudInterval(int pixel) {
        DEFAULT_BACKGROUND_INTERVAL = pixel;
        return this;
    }

    public PanelManager setDefaultBackgroundColor(int color) {
        DEFAULT_BACKGROUND_COLOR = color;
        return this;
    }

    public PanelManager setDefaultBackgroundMode(int mode) {
        DEFAULT_BACKGROUND_MODE = mode;
        return this;
    }

    public boolean defaultBackgroundMovable;

    public PanelManager setDefaultBackgroundMovable(boolean movable) {
        this.defaultBackgroundMovable = movable;
        return this;
    }

    public int defaultStickyColor;

    public void setDefaultStickyColor(int color) {
        this.defaultStickyColor = color;
    }

    public void setDirty(boolean dirty) {
        this.setDirty(dirty, true);
    }

    public void setDisableAutoShape(boolean disable) {
        this.disableAutoShape = disable;
    }

    public void setDoubleClickForUndo(boolean doubleClickForUndo) {
        this.noteUserData.setDoubleClickForUndo(doubleClickForUndo);
    }

    public boolean dragAreaWithMarks = false;

    public void setDragAreaWithMarks(boolean dragAreaWithMarks) {
        this.dragAreaWithMarks = dragAreaWithMarks;
    }


    public boolean drawCellBackground = false;

    public void setDrawCellBackground(boolean drawCellBackground) {
        this.drawCellBackground = drawCellBackground;
    }

    public void setDrawSelector(boolean drawSelector) {
        this.drawSelector = drawSelector;
    }

    public void setDrawShapeType(ShapeMaterial.DrawType type) {
        this.getGlobalSettings().setShapeDrawType(type);
    }

    public void setEnableDoubleClickZoom(boolean enableDoubleClickZoom) {
        this.noteUserData.setEnableDoubleClickZoom(enableDoubleClickZoom);
    }

    /**
     * The stored setting is the inverse: enabling finger pen turns stylus mode off.
     */
    public void setEnableFingerPen(boolean enableFingerPen) {
        this.noteUserData.setStylusMode(!enableFingerPen);
    }

    /**
     * This sets the static flag for all instances. It only takes effect for panels initialized
     * afterwards, because initialize reads it.
     */
    public PanelManager setEnableOffice(boolean flag) {
        PanelManager.debugFlag = flag;
        return this;
    }

    public boolean enablePathPrediction = false;

    public void setEnablePathPrediction(boolean enable) {
        this.enablePathPrediction = enable;
    }

    public void setEnablePressureEraser(boolean enablePressureEraser) {
        this.noteUserData.setPressureErase(enablePressureEraser);
    }

    public boolean enableScale;

    public void setEnableScale(boolean scale) {
        this.enableScale = scale;
    }

    public void setEraseBack(boolean eraseBack) {
        this.noteUserData.setEraseBack(eraseBack);
    }

    public EraseListener eraseListener = null;

    public void setEraseListener(EraseListener listener) {
        this.eraseListener = listener;
    }

    public boolean eraseRealtime = false;

    public void setEraseRealtime(boolean realtime) {
        this.eraseRealtime = realtime;
    }

    /**
     * The erase sizes are stored statically and shared across all panels.
     */
    public void setEraseSize(float[][] sizes) {
        PanelManager.eraseSizes = sizes;
    }

    public void setExtendPageWidth(float left, float right) {
        PageRenderKt.setExtend(this, left, right);
    }

    public int fillColor;

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public FingerMotion fingerMotion = new FingerMotion();

    public void setFingerMotion(boolean handled, MotionEvent event) {
        // The consumed flag is always updated. A null event keeps the previously stored event
        // rather than clearing it.
        this.fingerMotion.consumed = handled;
        if (event != null) {
            this.fingerMotion.event = event;
        }
    }

    public void setForegroundBitmap(Bitmap bitmap, Rect rect) {
        PenAction.setForegroundBitmap(bitmap, rect);
    }

    public void setHandWriteMode(HandWriteMode mode) {
        this.handWriteMode = mode;
    }

    public boolean handleLongPressedForTouchMind = false;

    public void setHandleLongPressedForTouchMind(boolean handle) {
        this.handleLongPressedForTouchMind = handle;
    }

    public void setHandlingRotationImage(boolean is) {
        this.handlingRotationImage = is;
    }

    public boolean inNetPaint = false;

    public void setInNetPaint(boolean inNetPaint) {
        this.inNetPaint = inNetPaint;
    }

    public JumpLinkerListener jumpLinkerListener;

    public void setJumpLinkerListener(JumpLinkerListener linkerListener) {
        this.jumpLinkerListener = linkerListener;
    }

    public boolean linkZoom;

    public void setLinkZoom(boolean linkZoom) {
        this.linkZoom = linkZoom;
    }

    public void setLockWrite(boolean lockWrite) {
        this.lockWrite = lockWrite;
    }

    public void setLongPressedDistance(int distance) {
        this.longPressedDistance = distance;
    }

    public void setLongPressedTime(int time) {
        this.longPressedTime = time;
    }

    public boolean moveLoadPart = false;

    public boolean longSelectedFillable = true;

    public void setLongSelectedFillable(boolean fillable) {
        this.longSelectedFillable = fillable;
    }

    /**
     * A secondary panel never keeps its own pen type. The call is forwarded to mainPanelManager,
     * so the pen type lives on the top-most panel only.
     */
    public void setMainPenType(final PenType type) {
        if (this.mainPanelManager != null) {
            this.mainPanelManager.setMainPenType(type);
            return;
        }
        final PenType pt = this.penType;
        if (type == pt) {
            return;
        }
        // lastPenType and lastMode are updated only on an actual change. Setting the same pen
        // twice therefore does not overwrite the remembered previous pen with the current one.
        this.lastPenType = pt;
        if (pt != type) {
            this.lastMode = this.mode;
        }
        this.penType = type;
        // Leaving a laser pen sends a mode-change dispatch with the current mode as both old and
        // new, even though mode itself did not change.
        if (pt == PenType.TYPE_LASER_LINE || pt == PenType.TYPE_LASER) {
            this.dispatchModeChange(this.getMode(), this.getMode());
        }
    }

    public void setMark(boolean mark) {
        this.enabled = mark;
    }

    public void setMaxPen(final int max) {
        this.maxPen = max;
    }

    public void setMaxScale(float scale) {
        this.MAX_SCALE_SIZE = scale;
    }

    public void setMaxStep(int maxStep) {
        this.maxStep = maxStep;
    }

    public int maxPen = 0;

    public void setMinAutoShapeDistance(int stroke) {
        this.eraseRadius = stroke;
    }

    public void setMinScale(float scale) {
        this.MIN_SCALE_SIZE = scale;
    }

    public void setMinZoomOfInfinite(float min) {
        this.minZoomOfInfinite = min;
    }

    public boolean setMode(int mode) {
        return this.setMode(mode, true, true);
    }

    public MotionEvent lastMotionEvent = null;

    public void setMotionEvent(MotionEvent event) {
        // A copy is kept because the framework reuses the MotionEvent passed to a handler once
        // dispatch returns.
        this.lastMotionEvent = MotionEvent.obtain(event);
    }

    public void setMoveAnyWhere(boolean moveAnyWhere) {
        this.noteUserData.setMoveAnyWhere(!moveAnyWhere);
    }

    public void setMoveLoadPart(boolean loadPart) {
        this.moveLoadPart = loadPart;
    }

    public boolean moveRealtime = true;

    public void setMoveRealtime(boolean realtime) {
        this.moveRealtime = realtime;
    }

    public MultiTapListener multiTapListener = null;

    public void setMultiTabListener(MultiTapListener listener) {
        this.multiTapListener = listener;
    }

    public void setNoResize(final boolean noResize) {
        // Enabling records the current view rectangle (0,0 to width,height), mapped through the
        // shape matrix into image coordinates, as noResizeRect. Disabling, or setting true while
        // already true, stores the flag and re-applies the last recorded resize width and height.
        // Repeating false is a no-op.
        if (!noResize && noResize == this.noResize) {
            return;
        }
        if (!this.noResize && noResize) {
            this.noResize = noResize;
            final RectF pos = new RectF(0.0f, 0.0f, (float)this.getWidth(), (float)this.getHeight());
            this.rectFToImagePos(pos, this.getShapeMatrix());
            this.noResizeRect.set(pos);
        }
        else {
            this.noResize = noResize;
            this.reSize(this.lastResizeWidth, this.lastResizeHeight);
        }
    }

    public void setNoteDirtyOnly(final boolean dirty) {
        // The visible flag is cleared by reading the old modified value, so this check must stay
        // before the assignment below. Once the note is already modified, later calls leave
        // visible untouched.
        if (!this.getNote().modified) {
            this.getNote().visible = false;
        }
        this.getNote().modified = dirty;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        this.getNote().noteInfo = noteInfo;
    }

    public NoteLocationListener noteLocationListener;

    public void setNoteLocationListener(NoteLocationListener listener) {
        this.noteLocationListener = listener;
    }

    public boolean setNoteName(String name) {
        return this.setNoteName(this.getNotePath(), name);
    }

    public void setNoteUserData(NoteUserData noteUserData) {
        this.noteUserData = noteUserData;
    }

    public void setOnActionChangedListener(OnActionChangedListener listener) {
        this.actionChangedListener = listener;
    }

    public void setOnAreaSelectListener(OnAreaSelectListener listener) {
        this.areaSelectListener = listener;
    }

    public void setOnBusyListener(OnBusyListener listener) {
        this.busyListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setOnDrawEevntListener(OnDrawEventListener eventLisener) {
        this.drawEventListener = eventLisener;
    }

    public void setOnEditTextListener(final OnEditTextListener listener) {
        this.editTextListener = listener;
    }

    public void setOnEventListener(final OnEventListener listener) {
        this.eventListener = listener;
    }

    public void setOnLayerChangedListener(LayerChangedListener layerChangedListener) {
        this.layerChangedListener = layerChangedListener;
    }

    public void setOnLongPressedListener(OnLongPressedListener listener) {
        this.longPressedListener = listener;
    }

    public void setOnMarkerSelectListener(OnMarkerSelectListener listener) {
        this.markerSelectListener = listener;
    }

    public void setOnModeChangedListener(OnModeChangedListener listener) {
        this.modeChangedListeners.add(listener);
    }

    public void setOnPageChangedListener(OnPageChangedListener changedListener) {
        this.pageChangedListener = changedListener;
    }

    public void setOnSaveRestoreProgressListener(OnSaveRestoreProgressListener listener) {
        this.saveRestoreListener = listener;
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        this.scaleChangedListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnSelectMoveListener(OnSelectMoveListener listener) {
        this.selectMoveListener = listener;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusChangedListener = listener;
    }

    public void setOnTextSelectListener(OnTextSelectListener listener) {
        this.textSelectListener = listener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    public void setOnUpgradeProListener(OnUpgradeProListener listener) {
        this.upgradeListener = listener;
    }

    public void setOnViewScrollListener(OnViewScrollListener listener) {
        this.viewScrollListener = listener;
    }

    public void setOnceDrawShape(boolean onceDrawShape) {
        this.allowSelect = onceDrawShape;
    }

    public void setOnlyOnePen(boolean one) {
        this.onlyOnePen = one;
    }

    public void setOnlyRead(final boolean onlyRead) {
        // The read-only state is kept in the field named dirty. The early return means the plugin
        // release notification fires only when the value actually flips.
        if (this.dirty == onlyRead) {
            return;
        }
        this.dirty = onlyRead;
        PanelPluginRegistry.notifyPanelRelease(this);
    }

    public void setOperating(boolean operating) {
        this.busyState.set(operating);
    }

    public void setPageAndDirty(int index) {
        // Unlike setCurrentPageIndex, this ignores the page that is already current. Only a real
        // page switch within range marks the note as modified.
        if (index >= 0 && index < this.pageCount() && index != this.getCurrentPageIndex()) {
            this.setPageIndex(index);
            this.pageScroller.requestPreload(index);
            this.setNoteDirtyOnly(true);
        }
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    public interface OnPenColorChangedListener {
        void onPenColorChanged(int color);
    }

    public interface OnNotePageChanged {
        void onChanged(final boolean curChanged);

        void onReset();
    }

    public interface JumpLinkerListener {
        void onJumpOther(float x, float y, LinkInfo linker);
    }

    public interface NoteLocationListener {
        void onChanged(NoteLocationHistory history);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode, int lastMode);
    }

    public interface OnActionChangedListener {
        void onActionChanged(final PanelManager panel, int layer, int trigger);
    }

    public interface OnDrawEventListener {
        void onDrawEventListener(Rect actRect);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager panel, MotionEvent event);
    }

    public interface MultiTapListener {
        boolean onTapListener(PanelManager panel, int count);

        boolean canHandleTap(PanelManager panel, int count);
    }

    public interface EraseListener {
        void onErase(float startX, float startY, float stopX, float stopY);

        void onEnd();
    }

    public interface OnSearchNoteListener {
        boolean onFound(NoteInfo noteInfo);

        boolean onNext(NoteInfo noteInfo);

        void onEnd(List<String> paths);
    }

    public interface OnSearchPageListener {
        boolean isStopSearch();

        boolean onFound(Page page);

        boolean onNext(int pageIndex);

        boolean clearPage(Page page);

        void onEnd(List<Integer> pages);
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to its PanelManager.
     */
    public class FingerMotion {
        public MotionEvent event;
        public boolean consumed;
    }
}
