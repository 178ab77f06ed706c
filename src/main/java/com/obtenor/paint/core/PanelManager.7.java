package com.obtenor.paint.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import app.note.BackgroundRenderer;
import app.note.MaterialInserter;
import app.note.NoteLocationHistory;
import app.note.NoteManager;
import app.note.NoteSession;
import app.note.PageCacheManager;
import app.note.PageRenderKt;
import app.note.PageRenderKt2;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.note.VipChecker;
import app.ocr.ExpiryChecker;
import app.ocr.GestureController;
import app.ocr.ShapeRecognizer;
import org.caldavan.paint.action.InsertOfficeAction;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;

public class PanelManager {

    /************************ 参数设置 **************************/

    public static boolean officeEnabled;

    /**
     * This is applied to the background in the first init unless the default background is
     * movable.
     */
    public static int DEFAULT_BACKGROUND_COLOR = 0xFF333B3E; // 背景色

    public boolean onlyRead = false; // 笔记是否是只读

    public boolean showFullOffice = true; // 加载 office 文件是否显示完整的页面

    public boolean createDirHints = true;

    public boolean tripleFlash = false;

    public boolean transparentBackground = false;

    /************** 状态管理相关 ***********************/

    public AtomicBoolean busyState = new AtomicBoolean(false); // 编辑区的繁忙程度，可以设置并取回

    public boolean mark = false; // 圈划部分

    public enum HandWriteMode { // 惯用手模式
        RIGHT_HAND, // 右手
        LEFT_HAND // 左手，默认
    }

    /**
     * Left hand is the default, which puts the isCorner hot zone at the bottom left.
     */
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND; // 惯用手

    public boolean actionDone = false; /* 画面传递过来之后的动作是否被执行了 */

    public boolean autoShape = false; // 自动形状

    public boolean disableAutoShape = false; // 禁止自动形状

    public boolean supportSizeErase = false;

    public boolean stopAcc = false;

    public boolean stop = false; // 停止

    public boolean busy = false;

    /* 当前笔记信息 */
    public NoteUserData noteUserData = new NoteUserData();

    public View board = null;

    public int maxStep = 50;

    public boolean moveRealtime = true;

    public OnAreaSelectListener areaSelectListener = null; // 区域选择的监听器

    public boolean completedDraw = false; /* 完成绘图 */

    public boolean lockWrite = false; // 用于禁止继续落笔痕迹

    /**
     * This starts at 5, the value isIdle treats as idle.
     */
    public int status = 5;

    public int actionIndex = 0;

    public boolean singleVersion = false;

    public Canvas canvas = new Canvas();

    public Canvas backgroundCanvas = null;

    public boolean stopDrawBackground = false;

    public SurfaceHolder surfaceHolder = null;

    public boolean pageRecycle = true;

    /************************ 其他 **************************/

    public int mode = 0; // 绘制模式

    public boolean ready = false; // 编辑界面就绪

    public PanelGlView glView = null;

    public float refreshRate = 60.0F;

    public float edgeScale = 3.0F;
    public float widthEdgeScale = 3.0F;

    public boolean noResize = false;

    public PanelNetManager netManager = null;
    public PanelUserManager userManager = null;

    /************************ 初始化 **************************/

    public boolean initialized = false;

    public int screenWidth = 1920; // 实际的屏幕宽度

    public int defaultHeight = 1080;

    public ShapeRecognizer documentHandle = null;

    public GestureController drawHelper = new GestureController(this);

    public EditorView touchHandler = null;

    public NoteManager noteFileManager = null; // 文件管理

    public SelectionOperations pageLoader = null;

    public MaterialInserter actionManager = null;

    public BackgroundRenderer backgroundAssist = null; // 背景的处理

    public PageCacheManager pageScroller = new PageCacheManager(this);

    public TemplateEditor templateManager = new TemplateEditor(this);

    public MaterialDispatcher eventHelper = new MaterialDispatcher(this);

    /************************ 重要的全局变量 **************************/

    public boolean supportLongPressedSelected = true;

    public boolean supportMultiFingerMoveImage = true; // 多手指移动图片变换

    public boolean handleLongPressedForTouchMind = false;

    public boolean longSelectedFillable = true; // 移动选择之后是否可以填充

    /**
     * This is sized to the view only in the first init; a later init goes through reSize instead.
     */
    public Rect clipRect = new Rect();

    /************************ 当前运行时数据 **************************/

    public Context context = null; //缓存所属的Activity

    public int canvasWidth = 0; //画布的宽高

    public int canvasHeight = 0;

    public Bitmap backgroundBitmap;

    public Bitmap backgroundBitmap2;

    public Bitmap pageBitmap;

    public Bitmap backBitmap;

    public Bitmap cachedBitmap;

    /**
     * Its paint, color and width are set up in the first init.
     */
    public PenAction funPenAction = new FunPenAction(null); // 功能画笔

    public int subPenType = 0;

    public boolean supportEraseDraw = false;

    public boolean handlingRotationImage = false; /* 正在对图片进行旋转处理 */

    public boolean touching = false;

    public boolean keepMoveSelected = false;

    public int downPointerId = -1;

    public int downPageIndex = -1;

    public boolean dragDisabled = false;

    public boolean draggingImage = false; // 可能拖动了一个图片

    public float downX = 0.0F;

    public float animDuration = 20.0F;

    public boolean animating = false;

    public boolean onceDrawShape = true;

    public boolean moveLoadPart;

    public PaintFlagsDrawFilter drawFilter;

    public boolean dragAreaWithMarks;

    public boolean showMaterials;

    public boolean drawSelector;

    public boolean inNetPaint;

    public boolean usePostInMainThread;

    public PanelManager mainPanelManager;

    public boolean drawCellBackground;

    public boolean boardHidden;

    public boolean pageUniqueMode;

    public boolean defaultBackgroundMovable;

    public boolean enableScale;

    public boolean enableMoveAndScale;

    public boolean enablePathPrediction;

    public NoteSession noteSession;

    public boolean stopReDrawBitmap;

    public boolean eraseRealtime;

    public boolean supportMultiPen;

    public boolean shapeSticky;

    public boolean textSticky;

    public boolean removeAfterUp;

    public boolean destroy;

    public NoteLocationHistory locationHistory;

    public boolean offsetWindow;

    public boolean showSearchHint;

    public boolean disableAutoConvert;

    public boolean onlyOnePen;

    public boolean linkZoom;

    public void init(SurfaceHolder surfaceHolderInit, int width, int height) {
        surfaceHolder = surfaceHolderInit;

        // This is created on every call, including re-init, so it exists before either branch
        // below uses the panel.
        if (documentHandle == null) {
            documentHandle = new ShapeRecognizer(this);
        }

        // A repeated init keeps all bitmaps and settings and only resets the preview and resizes.
        // The display metrics, edge scales and clipRect are therefore computed on the first call
        // only.
        if (initialized) {
            resetPreview();
            reSize(width, height);
            return;
        }

        initialized = true;

        // This runs once per instance, because initialized blocks every later call from reaching
        // here.
        addOpenedPanel(this);

        long start = System.currentTimeMillis();

        DisplayMetrics metric = new DisplayMetrics();
        // context must be set before the first init, or this dereference fails.
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metric);
        screenWidth = metric.widthPixels; //实际宽度
        defaultHeight = metric.heightPixels;

        // A width or height of zero or less falls back to the real display size, including system
        // bars, taken from getRealMetrics.
        width = (width > 0) ? width : screenWidth; // 未指定时使用屏幕尺寸
        height = (height > 0) ? height : defaultHeight;

        clipRect.right = width;
        clipRect.bottom = height;

        XLog.dbg("PanelManager init 1.0.1, 2023-10-16-07:50:45");

        // The viewport is widened on its long side when the aspect ratio is beyond 1.3 and kept
        // even when near square. For example, 1920x1080 gives 1920 > 1080 * 1.3 = 1404, so
        // widthEdgeScale is 4 and edgeScale is 2.
        if (height > width * 1.3F) {
            edgeScale = 2.0F;
            widthEdgeScale = 4.0F;
        } else if (width > height * 1.3F) {
            edgeScale = 2.0F;
            widthEdgeScale = 4.0F;
        } else {
            edgeScale = 2.0F;
            widthEdgeScale = 2.0F;
        }

        // pageBitmap and backBitmap are larger than the view by width / widthEdgeScale and height
        // / edgeScale. For 1920x1080 that is 1920/4 + 1920 = 2400 by 1080/2 + 1080 = 1620 pixels,
        // so each scale must stay above zero.
        pageBitmap = Bitmap.createBitmap((int)(width / widthEdgeScale) + width, (int)(height / edgeScale) + height, Bitmap.Config.ARGB_8888);
        backBitmap = Bitmap.createBitmap((int)(width / widthEdgeScale) + width, (int)(height / edgeScale) + height, Bitmap.Config.ARGB_8888);

        canvas = new Canvas();
        canvas.setDrawFilter(drawFilter);

        canvasWidth = width;
        canvasHeight = height;

        // This is the drawing target of canvas and is exactly the view size, unlike the padded
        // page bitmaps.
        cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(cachedBitmap);

        funPenAction.initPaintBase();
        funPenAction.setPenColor(getPenColor());
        funPenAction.setPenWidth(getPenWidth());

        EraseAction.init();

        backgroundCanvas = new Canvas();
        backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        backgroundCanvas.setBitmap(backgroundBitmap);
        backgroundBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // backgroundAssist starts as null and must be assigned before the first init unless the
        // default background is movable.
        if (!isDefaultBackgroundMovable()) {
            backgroundAssist.applyBackgroundColor(DEFAULT_BACKGROUND_COLOR, false, false);
        }

        // This runs after the default color is applied, so a transparent background overrides that
        // color.
        if (isTransparentBackground()) {
            backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR); // 背景透明
        }

        // ready becomes true before the initial draws below, so code that checks isReady sees the
        // panel as usable during them.
        ready = true;

        setMaxImage(canvasWidth, canvasHeight);

        PenAction.init(canvasWidth, canvasHeight); // 画笔算法和图片设置
        PasteAction.resetOffsetShapeMatrix();

        resetPreview();

        // A transparent panel finishes setup on the calling thread. Otherwise initBackgroundTask
        // is handed to Utils.runInNewThread, so it may finish after init returns.
        if (isTransparentBackground()) {
            initPanel();
        } else {
            Utils.runInNewThread(100, o -> initBackgroundTask(o));
        }

        // The background is drawn only when a page is already loaded; with no current page it is
        // skipped.
        if (getCurrentPage() != null) {
            drawBackground();
        }

        drawScreen();

        // The surface buffer is pinned to the canvas size so cached bitmaps map to it one to one.
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(canvasWidth, canvasHeight);
        }

        XLog.dbg("PanelManager: " + (System.currentTimeMillis() - start));

        Utils.runInNewThread(o -> postInitTask(o));

        // This replaces the field default of 20 with 40 dp converted to pixels, and only on the
        // first init.
        animDuration = Utils.dpiTopixel(context, 40);

        VipChecker.serverVip = ExpiryChecker.Companion.checkServerVip(this);

        // Zoom is reset to 1 on first init. A re-init returns earlier and keeps the current zoom.
        pageScroller.updateZoomScale(1F); // 放大比例为 1 倍
    }

    public void initFixedDraw() {
        redrawFixedBitmap(true);
    }

    public boolean insertImage(String file, boolean autoAdjustSize, float pixelDensity, float factor) {
        return PageRenderKt2.insertImageAtPoint(this, file, autoAdjustSize, pixelDensity, factor);
    }

    public Image insertImageWithBitmap(Bitmap localbm, boolean autoAdjustSize, float pixelDensity, float factor) {
        return insertImage(localbm, autoAdjustSize, pixelDensity, factor, null);
    }

    public MultiText insertLink(LinkInfo info, float x, float y, boolean autoAdjustSize) {
        return PageRenderKt2.insertLink(this, info, x, y, autoAdjustSize);
    }

    /**
     * The action is recorded on the page returned by appendMaterial before redrawing. The insert
     * event is sent only when asked.
     */
    public void insertPPT(Activity activity, String file, boolean refresh) {

        PPTMaterial pptMaterial = new PPTMaterial(activity, this, file);

        Page page = actionManager.appendMaterial(pptMaterial);

        Action action = new InsertOfficeAction(pptMaterial);
        addAction(page, action);

        reDraw();

        if (refresh) {
            sendInsertPPTEvent(pptMaterial);
        }
    }

    /**
     * The steps follow the same order as insertPPT: append, record the action on the returned
     * page, redraw, then send the optional event.
     */
    public void insertPdf(Activity activity, String path, boolean refreshView) {
        PdfMaterial pdfMaterial = new PdfMaterial(activity, this, path);

        Page page = actionManager.appendMaterial(pdfMaterial);

        Action action = new InsertOfficeAction(pdfMaterial);
        addAction(page, action);

        reDraw();

        if (refreshView) {
            sendInsertPdfEvent(pdfMaterial);
        }
    }

    public Text insertText(String text, float drawableScale, float pixelDensity, float factor, boolean readOnly, boolean newCleanText) {
        return PageRenderKt2.insertText(this, text, drawableScale, pixelDensity, factor, readOnly, newCleanText, true, true, false);
    }

    /**
     * The steps follow the same order as insertPPT: append, record the action on the returned
     * page, redraw, then send the optional event.
     */
    public void insertWord(Activity activity, String file, boolean refresh) {

        WordMaterial wordMaterial = new WordMaterial(activity, this, file);

        Page page = actionManager.appendMaterial(wordMaterial);

        Action action = new InsertOfficeAction(wordMaterial);
        addAction(page, action);

        reDraw();

        if (refresh) {
            sendInsertWordEvent(wordMaterial);
        }
    }

    public boolean isActionDone() {
        return actionDone;
    }

    public boolean isAutoCenter() { // 是否文本自动居中
        return noteUserData.isAutoCenter();
    }

    /**
     * The local disableAutoConvert flag overrides the global setting.
     */
    public boolean isAutoCovertToText() {
        if (disableAutoConvert) {
            return false;
        }
        return getGlobalSettings().getAutoCovertToText();
    }

    /**
     * A side panel always follows its main panel's setting; its own autoShape field is ignored.
     */
    public boolean isAutoShape() {
        return mainPanelManager != null ? mainPanelManager.isAutoShape() : autoShape;
    }

    public boolean isBeyondPaper() {
        return noteUserData.isBeyondPaper();
    }

    public boolean isBusy() {
        return busy;
    }

    // 判断是否为空笔记本
    public boolean isClear() {
        List<Page> pages = getCurrentPages();

        for (Page page : pages) {
            if (!page.actionHistory.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /** 单击连接跳转 */
    public boolean isClickLinkJump() {
        return noteUserData.isClick4Jump();
    }

    public boolean isCompletedDraw() {
        return completedDraw;
    }

    public boolean isContinueSelect() {
        return noteUserData.isContinueSelect();
    }

    /**
     * The user's continuous-pages setting has no effect unless canUseProFeature allows it.
     */
    public boolean isContinuous() {
        return canUseProFeature() && noteUserData.isContinousPages();
    }

    public boolean isContinuousFixedPages() {
        return isFixedPageMode();
    }

    /** 点是否落在惯用手一侧的底角区域 */
    public boolean isCorner(float x, float y) {
        float width = getWidth();
        float height = getHeight();

        boolean corner = handWriteMode == HandWriteMode.LEFT_HAND ?
                new RectF(0, height * 0.7F, width * 0.2F, height).contains(x, y) :
                new RectF(width * 0.8F, height * 0.7F, width, height).contains(x, y);

        return corner;
    }

    public boolean isCreateDirHints() {
        return createDirHints;
    }

    public boolean isDefaultBackgroundMovable() {
        return defaultBackgroundMovable;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public boolean isDirty() {
        return getNote().modified;
    }

    public boolean isDisableAutoShape() {
        return disableAutoShape;
    }

    public boolean isDocumentNote(NoteInfo noteInfo) {
        return noteInfo != null && noteInfo.type == NoteInfo.NoteType.document;
    }

    public boolean isDoubleClickForUndo() {
        return noteUserData.isDoubleClickForUndo();
    }

    /**
     * Double pages need fixed-page mode and continuous mode. Continuous mode is itself gated by
     * canUseProFeature.
     */
    public boolean isDoublePageMode() {
        if (!isFixedPageMode() || !isContinuous()) {
            return false;
        }
        return noteUserData.isDoublePage();
    }

    public boolean isDragAreaWithMarks() {
        return dragAreaWithMarks;
    }

    public boolean isDrawCellBackground() {
        return drawCellBackground;
    }

    public boolean isDrawSelector() {
        return drawSelector;
    }

    /**
     * Mode values used here are 0 for pen, 1 for forced erase and 5 for shape drawing.
     */
    public boolean isDrawShapeMode() {
        return mode == 5;
    }

    /** 双击缩放模式 */
    public boolean isEnableDoubleClickZoom() {
        return noteUserData.isEnableDoubleClickZoom();
    }

    public boolean isEnableFingerPen() {
        return !noteUserData.isStylusMode();
    }

    public boolean isEnableMoveAndScale() {
        return enableMoveAndScale;
    }

    public boolean isEnableOffice() {
        return officeEnabled;
    }

    public boolean isEnablePathPrediction() {
        return enablePathPrediction;
    }

    public boolean isEnablePressureEraser() {
        return noteUserData.isPressureErase();
    }

    /**
     * Scaling needs both enableScale and enableMoveAndScale.
     */
    public boolean isEnableScale() {
        return enableScale && isEnableMoveAndScale();
    }

    public boolean isEraseBack() {
        return noteUserData.isEraseBack();
    }

    public boolean isEraseRealtime() {
        return eraseRealtime;
    }

    public boolean isForceErase() {
        return mode == 1;
    }

    public boolean isHandleLongPressedForTouchMind() {
        return handleLongPressedForTouchMind;
    }

    public boolean isHandlingRotationImage() {
        return handlingRotationImage;
    }

    public boolean isHideBoard() {
        return boardHidden;
    }

    public boolean isHighlightMaterialJump() {
        return noteUserData.isHighlightMaterialJump();
    }

    public boolean isHorizontalContinuous() {
        return isContinuous() && getNoteUserData().isHorizontalContinue();
    }

    public boolean isIdle() {
        return getStatus() == 5;
    }

    public boolean isInMoveAnimation() {
        return animating;
    }

    public boolean isInNetPaint() {
        return inNetPaint;
    }

    public boolean isInRoom() {
        return netManager != null && netManager.isInRoom();
    }

    /**
     * The panel is in text when exactly one Text material is selected. Otherwise, if auto convert
     * is on, it depends on whether the hand-writing recognizer holds a last text.
     */
    public boolean isInText() {
        if (isSelected()) { // 选择的区域
            List<Material> selectedMaterials = getSelectedMaterials();

            if (selectedMaterials.size() == 1
                    && selectedMaterials.get(0) instanceof Text) {
                return true;
            }
        }

        if (isAutoCovertToText()) {
            return getHandWriteAi().hasLastText();
        }

        return false;
    }

    public boolean isKeepMoveSelected() {
        return keepMoveSelected;
    }

    /**
     * Even numbers, including 0, are left pages.
     */
    public boolean isLeftPage(int number) {
        return number % 2 == 0;
    }

    public boolean isLinkZoom() {
        return linkZoom;
    }

    /** 是否锁定不可写 */
    public boolean isLockWrite() {
        return lockWrite;
    }

    public boolean isLongSelectedFillable() {
        return longSelectedFillable;
    }

    public boolean isMark() {
        return mark;
    }

    public boolean isMarkBottom() {
        return getTouchEventManager().isMarkBottomPen();
    }

    public boolean isMoveAnywhere() {
        return !noteUserData.isMoveAnyWhere();
    }

    public boolean isMoveLoadPart() {
        return moveLoadPart;
    }

    public boolean isMoveRealtime() {
        return moveRealtime;
    }

    /**
     * Statuses 3 and 4 are the panel move states, the same pair isPanelMoveStatus checks. A
     * running move animation also counts.
     */
    public boolean isMoving() {
        int status = getStatus();
        return status == 4 || status == 3 || animating;
    }

    public boolean isNoResize() {
        return noResize;
    }

    public boolean isOffsetWindow() {
        return offsetWindow;
    }

    public boolean isOnceDrawShape() {
        return onceDrawShape;
    }

    public boolean isOnlyOnePen() {
        return onlyOnePen;
    }

    /**
     * A side panel reports the main panel's read-only state, not its own onlyRead field.
     */
    public boolean isOnlyRead() {
        return mainPanelManager != null ? mainPanelManager.isOnlyRead() : onlyRead;
    }

    public boolean isOperating() {
        return busyState.get(); // 正在操作
    }

    public boolean isOriginalPdfPage() {
        Page currentPage = getCurrentPage();
        if (currentPage == null) {
            return false;
        }
        return isOriginalPdfPage(currentPage);
    }

    public boolean isPageRecycle() {
        return pageRecycle;
    }

    public boolean isPageUniqueMode() {
        return pageUniqueMode;
    }

    public boolean isPainting() {
        return mode == 0;
    }

    public boolean isPanelMoveStatus() {
        return status == 4 || status == 3;
    }

    public boolean isPaperMode(NoteInfo noteInfo) {
        return noteInfo != null && noteInfo.type == NoteInfo.NoteType.limited;
    }

    public boolean isPdfPageMode() {
        return isPdfPageMode(getCurrentPage());
    }

    public boolean isPenMode() {
        return mode == 0;
    }

    /**
     * Only the first pointer's tool type is checked.
     */
    public boolean isPenModeAndFingerTouch(MotionEvent event) {
        return !isEnableFingerPen() && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
    }

    /** 是否按压力的作用大小擦除*/
    public boolean isPressureEraseSize() {
        return noteUserData.isPressureSize();
    }

    /**
     * touchHandler must be non-null whenever autoShape is off, because it is consulted only then.
     */
    public boolean isQuickAutoShape() {
        if (isAutoShape()) {
            return true;
        }
        return touchHandler.isAutoShapeEnabled();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRemoveAfterUp() {
        return removeAfterUp;
    }

    public boolean isRoomLocked() {
        return netManager != null && netManager.isInRoom() && netManager.isRoomLocked();
    }

    public boolean isSavingCurrentNote() {
        return noteFileManager.isSaving();
    }

    public boolean isSelected() {
        return pageLoader.hasSelection() || hasSelectedDocumentText() || hasSelectedArea();
    }

    public boolean isShapeSticky() {
        return shapeSticky;
    }

    public boolean isShowFullOffice() {
        return showFullOffice;
    }

    /**
     * If another panel exists, materials show when either panel asks for them.
     */
    public boolean isShowMaterials() {
        PanelManager other = getOtherPanelManager();
        if (other != null) {
            return showMaterials || other.showMaterials;
        }

        return showMaterials;
    }

    public boolean isShowSearchHint() {
        return showSearchHint;
    }

    public boolean isSidePanelManager() {
        return mainPanelManager != null;
    }

    /** 当前是单页模式 */
    public boolean isSinglePageView() {
        if (!isFixedPageMode()) { // 流式笔记
            return false;
        }
        return !isContinuous();
    }

    public boolean isSingleVersion() {
        return singleVersion;
    }

    public boolean isStop() {
        return stop;
    }

    public boolean isStopAcc() {
        return stopAcc;
    }

    public boolean isStopDrawBackground2() {
        return stopDrawBackground;
    }

    public boolean isStopReDrawBitmap() {
        return stopReDrawBitmap;
    }

    public boolean isSupportEraseDraw() {
        return supportEraseDraw;
    }

    public boolean isSupportLongPressedSelected() {
        return supportLongPressedSelected;
    }

    /** 支持多手指移动图片*/
    public boolean isSupportMultiFingerMoveImage() {
        return supportMultiFingerMoveImage;
    }

    public boolean isSupportMultiPen() {
        return supportMultiPen;
    }

    public boolean isSupportSizeErase() {
        return supportSizeErase;
    }

    public boolean isSupportStopShape() {
        return noteUserData.isAutoShape();
    }

    public boolean isSwipeVerticalSetting() {
        return getSwipeOrientation() == SwipeOrientation.VERTICAL;
    }

    public boolean isTextSticky() {
        return textSticky;
    }

    public boolean isTouching() {
        return touching;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public boolean isTripleFlash() {
        return tripleFlash;
    }

    public boolean isUsePostInMainThread() {
        return usePostInMainThread;
    }

    public boolean isVipUser() {
        return VipChecker.checkVip(this);
    }

    /**
     * The panel counts as working while busyState is set or status is 0, 2 or 9. The idle status
     * is 5.
     */
    public boolean isWorking() {
        if (!isOperating() && status != 0 && status != 2 && status != 9) {
            return false;
        }
        return true;
    }

    /**
     * Any exception thrown while iterating, including from the runner, ends the iteration without
     * notice. Callers cannot tell a full pass from a partial one.
     */
    public void iterateContinuousPages(int startPosition, boolean mixed, ShapeMatrix matrix, boolean horizontal, boolean repeated, ContinuousPageRunner runner) {
        try {
            PageRenderKt.iteratePages(this, startPosition, mixed, matrix, horizontal, repeated, getWidth(), getHeight(), runner);
        } catch (Exception e) {
        }
    }

    public boolean isPointInRect(float x, float y) {
        return isInArea(x, y, null, null);
    }

    public void setKeepMoveSelected(boolean keepMoveSelected) {
        this.keepMoveSelected = keepMoveSelected;
    }

    /**
     * Nothing happens when the history has no location at this position. Otherwise busy is set
     * before loading starts on another thread.
     */
    public void jumpToLocation(int position) {
        NoteLocation location = locationHistory.jumpTo(position);
        if (location != null) {
            setBusy(true);

            Utils.runInNewThread(o -> loadLocation(location, o));
        }
    }

    public boolean jumpToMaterial(LinkInfo linkInfo, boolean selectMaterial) {
        return this.jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, selectMaterial);
    }

    /**
     * A positional link inserts at its stored point and points; any other link jumps to the
     * material by id.
     */
    public boolean jumpToPosition(LinkInfo linkInfo, boolean selectMaterial) {
        if (linkInfo.position) {
            return PageRenderKt2.insertNoteAtPoints(this,
                    linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, selectMaterial,
                    null, new PointF(linkInfo.x, linkInfo.y), linkInfo.points);
        } else {
            return this.jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, selectMaterial);
        }
    }

    public final boolean isInArea(Float downX, Float downY, Float moveX, Float moveY) {
        return PageRenderKt2.selectMaterialAt(this, downX, downY, moveX, moveY);
    }

    public void setDrawMode(int drawMode) {
        mode = drawMode;
    }

    public final boolean isPointInView(float x, float y) {
        return PageRenderKt2.handleTouchAt(this, x, y);
    }

    /**
     * This is ignored on a side panel, which keeps whatever noteSession it already has.
     */
    public void setPageLoader(NoteSession noteSession) {
        if (mainPanelManager != null) {
            return;
        }

        this.noteSession = noteSession;
    }

    public void loadPageBackground(Page page, ShapeMatrix shapeMatrix, boolean requested) {
        PageRenderKt2.loadPageContent(this, page, shapeMatrix, requested);
    }

    public final void releaseCaches() {
        PanelPluginRegistry.refreshCurrentPage(this);
    }

    /**
     * The note name changes only if the file exists. The count notification and the recognizer
     * clear run either way.
     */
    public void loadNote(String notePath) {
        File file = new File(notePath);
        if (file.exists()) {
            setNoteName2(file.getAbsolutePath());
        }

        PanelPluginRegistry.notifyCount(this, getNotePath());

        getHandWriteAi().clear2(true);
    }

    public void moveAnimation(float fromX, float fromY, float toX, float toY, float duration, float friction, boolean with, long phase, boolean forward) {
        moveAnimation(fromX, fromY, toX, toY, duration, friction, with, phase, forward, null);
    }

    public final void reDrawNoBackground() {
        notifyNotePageChanged(false);
    }

    public void setOffsetWindow(boolean offsetWindow) {
        this.offsetWindow = offsetWindow;
    }

    public enum SwipeOrientation {
        VERTICAL, // 垂直连续滚动
        HORIZONTAL, // 水平连续滚动
        CONTINUOUS, // 连续滚动
    }

    public interface ContinuousPageRunner {
        boolean run(Page page, ShapeMatrix matrix, int pageIndex);
    }
}
