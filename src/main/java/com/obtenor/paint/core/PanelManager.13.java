package com.obtenor.paint.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.MaterialList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import org.caldavan.paint.drawable.OfficeMaterial;
import data.BinaryObject;
import data.ByteArrayOutput;
import data.FileOutput;
import app.note.ActionHistory;
import app.note.BackgroundDrawThread;
import note.BackgroundImageLoader;
import app.note.BackupThread;
import app.note.MaterialInserter;
import app.note.NoteLocationHistory;
import app.note.OfficeShowController;
import app.note.PanelHandler;
import app.note.RedrawThread;
import app.ocr.PdfRenderer;
import app.ocr.ShapeRecognizer;

/**
 * 主面板控制类.
 */
public class PanelManager {

    public boolean enabled = false;

    // 书写习惯
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;

    public boolean busy2 = false;

    public NoteUserData noteUserData = new NoteUserData();

    public OnScaleChangedListener scaleChangedListener = null;

    public boolean backgroundStopped = false;

    public ShapeRecognizer documentHandle = null;

    public EditorView touchHandler = null;

    public MaterialInserter actionManager = null;

    public Context context = null;

    public PenAction funPenAction = new FunPenAction(null);

    public int subPenType = 0;

    public boolean drawingFlag2 = false;

    public float lastX = 0.0F;

    public EraseListener eraseListener = null;

    /**
     * These are boxed Booleans. Using one in a condition unboxes it, which throws
     * NullPointerException if null is ever assigned.
     */
    public Boolean firstOption = Boolean.FALSE;
    public Boolean secondOption = Boolean.FALSE;

    public boolean drawFlag = false;

    public long lastDrawTime = 0L;

    // 固定画面的背景图
    public Bitmap fixedBitmap = null;

    public MoveShape moveShape = new MoveShape();

    public Boolean thirdOption = Boolean.FALSE;

    public boolean moveFlag = false;

    public boolean moveLoadPart = true;

    public int moveCount = 0;

    /**
     * Atomic flags let the drawing threads and the UI thread read and flip these states without
     * holding a lock.
     */
    public AtomicBoolean initingFixedDrawing = new AtomicBoolean(false);

    public AtomicBoolean emptyFixedBackground = new AtomicBoolean(false);

    public Paint bitmapPaint = new Paint();

    public ShapeMatrix shapeMatrix = new ShapeMatrix();
    public ShapeMatrix fixedShapeMatrix = new ShapeMatrix();
    public ShapeMatrix moveShapeMatrix = new ShapeMatrix();

    /**
     * -1 marks that no pointer is active. Real pointer ids are never negative.
     */
    public int activePointer = -1;

    public boolean adjustFlag = false;

    public Matrix adjustMatrix = new Matrix();
    public Matrix inverseMatrix = new Matrix();

    /**
     * The second argument sets flags rather than clearing them: 3 is Paint.ANTI_ALIAS_FLAG (1)
     * plus Paint.FILTER_BITMAP_FLAG (2). Canvases using this filter smooth both edges and scaled
     * bitmaps, and no flag is cleared because the first argument is 0.
     */
    public PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);

    public boolean modified = false;

    public BackgroundDrawThread backgroundDrawThread = new BackgroundDrawThread(this);
    public RedrawThread redrawThread = new RedrawThread(this);

    /**
     * The semaphore starts with zero permits, so the first acquire() blocks until some thread
     * calls release().
     */
    public Semaphore taskSemaphore = new Semaphore(0);

    public AtomicBoolean syncDisabled = new AtomicBoolean(false);

    public boolean showMaterial = true;
    public boolean showSelection = true;
    public boolean drawSelector = true;

    public Paint blankPaint = new Paint();

    public boolean drawingMultiLine = false;

    public long lastActionTime = 0L;

    /**
     * -1 marks that no chart is current.
     */
    public int currentChart = -1;

    public float scrollWarningLine = 0.0F;

    public ShapeMatrix cachedMatrix = new ShapeMatrix();

    public boolean showAdjust = false;

    public boolean dragging = false;

    /**
     * Separate busy flags for general work, document work and event handling. Each is atomic so it
     * can be tested and set from other threads.
     */
    public AtomicBoolean busyNow = new AtomicBoolean(false);
    public AtomicBoolean documentBusy = new AtomicBoolean(false);
    public AtomicBoolean eventBusy = new AtomicBoolean(false);

    public boolean usePostInMainThread = false;

    public View rootView = null;
    // 子页内容
    public PanelManager sidePanelManager = null;
    // 主页内容
    public PanelManager mainPanelManager = null;

    // 选择线条颜色
    public int selectedEdgeColor = -12532481;

    public boolean drawCellBackground = true;

    // 填充颜色
    public int fillColor = 0;

    // 画笔颜色修改事件
    public List<OnPenColorChangedListener> penColorListeners = new ArrayList<>();

    /**
     * -16777216 is 0xFF000000, which is opaque black. Colors are packed ARGB ints, so any color
     * with full alpha has the top bit set and shows as a negative number.
     */
    public int penColor = -16777216;

    public int pageAnimDuration = 120;

    public boolean dependenceWidth = false;

    public float penWidth = 2.0F;

    public long backgroundTimestamp = 0L;

    public boolean boardHidden = false;

    public ActionHistory continuousPageInfo = new ActionHistory();

    public String userId = "0";

    /**
     * A note always starts with one page, and currentCount is zero-based against it.
     */
    public int pageCount = 1;

    public int currentCount = 0;

    public OnSaveRestoreProgressListener saveRestoreListener = null;

    public ArrayList<MaterialList.OnElementChangedListener> materialListeners = new ArrayList<>();

    // 同步Office材料到OfficeShowController
    public MaterialList.OnElementChangedListener<Material> materialChangedListener = new MaterialList.OnElementChangedListener<Material>() {
        @Override
        public void onElementAdded(Material element) {
            if (element instanceof OfficeMaterial) {
                PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().add((OfficeMaterial) element);
            }
        }

        @Override
        public void onElementRemoved(Material element) {
            // The single-element removal checks contains() before removing. The bulk removal below
            // removes without checking.
            if (element instanceof OfficeMaterial && PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().contains(element)) {
                PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().remove(element);
            }
        }

        @Override
        public void onElementsAdded(Collection elements) {
            // The raw Collection yields plain Objects, so each element is type-tested before it is
            // cast.
            for (Object element : elements) {
                if (element instanceof OfficeMaterial) {
                    PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().add((OfficeMaterial) element);
                }
            }
        }

        @Override
        public void onElementsRemoved(Collection elements) {
            for (Object element : elements) {
                if (element instanceof OfficeMaterial) {
                    PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().remove(element);
                }
            }
        }
    };

    public boolean pageUniqueMode = false;

    public boolean touchMoveBackground = false;

    // 是否可以缩放
    public boolean enableScale = true;

    public boolean enableMove = true;

    public boolean pathPredict = false;

    public BackupThread pageThread = new BackupThread();

    public BackgroundImageLoader backgroundImageLoader = new BackgroundImageLoader(this);

    public int backgroundLoadingImageCount = 0;

    public Rect backgroundLoadingImageRect = new Rect();

    public boolean rebuildStarted = false;

    public List<RebuildScreenThread> rebuildScreenThreads = new ArrayList<>();

    public ByteArrayOutput materialsOutput = null;
    public FileOutput materialsFileOutput = null;

    public boolean mErrorNote = false;

    public List<FunPen> netPens = new ArrayList<>();

    public boolean eraseRealtime = true;

    public boolean isHighlighting = false;

    /**
     * Upper bound on pens kept for this panel.
     */
    public int maxPen = 100;

    public boolean shapeSticky = true;

    public boolean textSticky = false;

    /**
     * Also a packed ARGB value with full alpha, hence the negative literal.
     */
    public int defaultStickyColor = -14654801;

    public boolean checkMarker = false;

    // 长按的时间，毫秒
    public int longPressedTime = 650;

    // 长按的误差，单位像素
    public int longPressedDistance = 5;

    public PanelHandler messageHandler = new PanelHandler(this);

    public ShapeMatrix contentMatrix = new ShapeMatrix();

    public DocumentSelectAction documentSelectAction = null;

    public AreaSelectAction areaSelectAction = null;

    public boolean destroy = false;

    public OnUpgradeProListener upgradeListener = null;

    public boolean locationMonitor = false;

    public NoteLocationListener noteLocationListener = null;

    // 页码历史对象
    public NoteLocationHistory locationHistory = new NoteLocationHistory(this);

    public JumpLinkerListener jumpLinkerListener = null;

    public int touchOffsetX = 0;
    public int touchOffsetY = 0;

    public boolean pinching = false;

    public DisplayMetrics displayMetrics = null;

    public OfficeShowController oldOfficeManager = new OfficeShowController(this);

    public List<OnNotePageChanged> notePageListeners = new ArrayList<>();

    public WorkMode workMode = WorkMode.normal;

    public String searchPattern = "";

    public boolean showSearchHint = false;

    public OnScrollListener scrollListener = null;

    public float penScale = 1.0F;

    public boolean disableAutoConvert = false;

    public PanelGlobalSettings globalSettings = null;

    public boolean optionEnabled = false;

    public boolean optionLocked = false;

    /**
     * All setup goes through init(). The no-argument constructor skips it, which leaves context
     * and the other fields at their declared defaults.
     */
    public PanelManager(Context context, boolean sidePanel) {
        init(context, sidePanel);
    }

    public PanelManager() {
    }

    /**
     * Paths are returned relative, with no leading separator, so the caller decides which note
     * directory they resolve against.
     */
    public static String getNoteActionRecorderFileRelativePath() {
        return "action_recorder.json";
    }

    public static String getNoteDataInfoFileRelativePath() {
        return "note_data.json";
    }

    public static String getNoteWareInfoFileRelativePath() {
        return "note.flag";
    }

    static public void initLibs(Context context) {
    }

    /**
     * 0, 2 and 1 are the values of MotionEvent.ACTION_DOWN, ACTION_MOVE and ACTION_UP.
     * Secondary-pointer down and up (5 and 6), and any action still carrying pointer-index bits,
     * match none of these helpers, so callers should pass the masked action.
     */
    public static final boolean isDownEvent(int action) {
        return action == 0;
    }

    public static final boolean isMoveEvent(int action) {
        return action == 2;
    }

    public static final boolean isUpEvent(int action) {
        return action == 1;
    }

    /**
     * A static entry point that forwards every argument in the same order to the instance method.
     * Reordering parameters here must be matched there.
     */
    public static void callPageAnimationUpdate(PanelManager manager, ValueAnimator animator, float startValue, float endValue,
            boolean animateScale, Page page, float startOffsetX, float startOffsetY, boolean animateOffset,
            float endOffsetX, float endOffsetY, boolean vertical, boolean finish, float centerX, float centerY,
            ValueAnimator nextAnimator) {
        manager.onPageAnimationUpdate(animator, startValue, endValue, animateScale, page, startOffsetX, startOffsetY,
                animateOffset, endOffsetX, endOffsetY, vertical, finish, centerX, centerY, nextAnimator);
    }

    public void updatePage(int pageIndex, boolean refresh) {
    }

    public void preparePage(int pageIndex, boolean refresh) {
    }

    public final void resetState() {
    }

    public boolean deletePageFromRecyle(int pageIndex) {
        return false;
    }

    public FunPenAction getNetPenAction() {
        return null;
    }

    /**
     * Screen offset is the negated content offset, and the matrix is not consulted. For example, a
     * content offset of 120 gives -120 on screen.
     */
    public float getOffsetXForScreen(ShapeMatrix matrix, float offsetX) {
        return -offsetX;
    }

    /**
     * Same rule as the X axis: an offset of 40 becomes -40. The matrix argument does not affect
     * the result.
     */
    public float getOffsetYForScreen(ShapeMatrix matrix, float offsetY) {
        return -offsetY;
    }

    public Bitmap getPagePartBimtap(Page page, Bitmap bitmap, int width, int height, Rect rect) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(int pageIndex, Bitmap bitmap, int width, int height) {
        return null;
    }

    public Bitmap getPageRecycleBitmap(Page page, Bitmap bitmap, int width, int height, boolean drawBackground, boolean drawMaterials) {
        return null;
    }

    public PdfRenderer.LinkerResult getPdfLinkerResult() {
        return null;
    }

    public String getSerial() {
        return "";
    }

    public void clearCache() {
    }

    @Deprecated
    public boolean isOldSelect() {
        return false;
    }

    public boolean isSlowDraw() {
        return false;
    }

    public boolean restorePageFromRecyle(int pageIndex) {
        return false;
    }

    public void setMaxImage(int width, int height) {
    }

    public void setOffsetThreshold(float threshold) {
    }

    @Deprecated
    public void setOldSelect(boolean oldSelect) {
    }

    public void setSwipeOrientation(SwipeOrientation orientation) {
    }

    public void startRebuild() {
    }

    // 3和4为激光笔
    public boolean isLaserPen(int penType) {
        // Pen types 3 and 4 are the values PenType.TYPE_LASER and TYPE_LASER_LINE return from
        // toValue(), so this test and the enum must change together.
        return penType == 3 || penType == 4;
    }

    public void unregisterReciever() {
    }

    public boolean isSpecialPenType(int penType) {
        // This set is broader than isLaserPen. It also includes the brush (2) and types 6 and 7,
        // which have no PenType constant.
        return penType == 3 || penType == 4 || penType == 6 || penType == 7 || penType == 2;
    }

    public interface OnTouchListener {
        /**
         * 发生Touch事件
         *
         * @param panel       对应的PanelManager对象
         * @param motionEvent 返回的MotionEvent事件
         */
        public void onTouchListener(PanelManager panel, MotionEvent motionEvent);
    }

    public interface MultiTapListener {
        /**
         * 多指轻触 事件
         *
         * @param panel       对应的PanelManager对象
         * @param fingerCount 手指数
         */
        public boolean onTapListener(PanelManager panel, int fingerCount);

        /**
         * 是否开启有效
         *
         * @param panel       对应的PanelManager对象
         * @param fingerCount 手指数
         * @return 如果不需要处理事件请返回false, 否则返回true
         */
        public boolean canHandleTap(PanelManager panel, int fingerCount);
    }

    public interface OnBusyListener {

        /**
         * 忙时触发事件
         *
         * @param isBegin 如果为true， 表示开始；否则为结束
         */
        void onBusyListener(boolean isBegin);
    }

    public interface OnEventListener {
        /**
         * 画面事件
         *
         * @param actionCode 事件代码
         * @param list       对象链表，一般为被操作对象
         * @param params     附加对象
         */
        void onEvent(int actionCode, List<? extends BinaryObject> list, Object params);
    }

    public interface OnModeChangedListener {
        /**
         * 书写模式变更
         *
         * @param mode   模式
         * @param subTab 模式下的子项
         */
        void onModeChanged(int mode, int subTab);
    }

    public interface OnActionChangedListener {
        /**
         * 画笔行为修改事件
         *
         * @param panel     面板
         * @param oldAction 原画笔行为
         * @param newAction 新画笔行为
         */
        void onActionChanged(PanelManager panel, int oldAction, int newAction);
    }

    public interface OnPageChangedListener {

        /**
         * 画面变更时触发
         *
         * @param panel     对应的PanelManager对象
         * @param pageIndex 新页号
         */
        void onPageChanged(PanelManager panel, int pageIndex);
    }

    public interface OnScrollListener {
        /**
         * 滚动的时候触发
         *
         * @param panel        对应的PanelManager对象
         * @param scrollBounds 滚动条的位置
         */
        void onScrolling(PanelManager panel, RectF scrollBounds);

        /**
         * 滚动状态变化时触发
         *
         * @param panel 对应的PanelManager对象
         * @param state 滚动状态
         */
        void onScrollStateChanged(PanelManager panel, ScrollState state);

        /**
         * 滚动结束时触发
         *
         * @param panel  对应的PanelManager对象
         * @param status 滚动到头、尾、中部
         */
        void onScrollEnd(PanelManager panel, ScrollEndState status);
    }

    public interface OnSelectMoveListener {
        /**
         * 移动选择对象的移动事件
         *
         * @param bounds 移动所在的位置
         */

        public void onSelectMove(Rect bounds);

        /**
         * 移动选择完毕
         *
         * @param bounds 最终位置
         */
        public void onSelectRelease(Rect bounds);

        /**
         * 点击已选择对象，触发此方法
         *
         * @param bounds   对象所在位置
         * @param text     选中的文字
         * @param richText 是否为richText
         */
        public void onSelectText(Rect bounds, String text, boolean richText);

        /**
         * 点击已选择对象，触发此方法
         *
         * @param bounds 对象所在位置
         */
        public void onSelectArea(Rect bounds);

        /**
         * 在没有选择区域上down时触发此方法
         */
        public void onSelectDown();

        /**
         * 显示右键菜单，触发此方法
         *
         * @param x 对应的x坐标
         * @param y 对应的y坐标
         */
        public void onContentMenu(float x, float y);

        /**
         * 隐藏右键菜单
         */
        public void hideContentMenu();
    }

    public interface OnTextSelectListener {
        /**
         * 开始选择文本
         */
        void onTextSelectStarted(PanelManager panel);

        /**
         * 移动选择对象的移动事件
         *
         * @param panel      对应的PanelManager对象
         * @param bounds     移动所在的位置
         * @param selectText 选择后的文本
         */

        void onTextSelecting(PanelManager panel, Rect bounds, String selectText);

        /**
         * 移动选择完毕
         *
         * @param panel      对应的PanelManager对象
         * @param bounds     最终位置
         * @param selectText 选择的文字
         * @param clickMode  是否为点击状态
         */
        public void onTextSelectReleased(PanelManager panel, Rect bounds, String selectText, boolean clickMode);
    }

    public interface OnAreaSelectListener {
        /**
         * 开始选择区域
         */
        void onAreaSelectStarted(PanelManager panel, float x, float y);

        /**
         * 移动选择对象的移动事件
         *
         * @param panel  对应的PanelManager对象
         * @param bounds 移动所在的位置
         */
        void onAreaSelecting(PanelManager panel, Rect bounds);

        /**
         * 移动选择完毕
         *
         * @param panel  对应的PanelManager对象
         * @param bounds 最终位置
         * @param area   选择的区域，这里返回的是图片
         */
        public void onAreaSelectReleased(PanelManager panel, Rect bounds, Bitmap area);
    }

    public interface OnMarkerSelectListener {
        /**
         * 选中书签时触发事件
         *
         * @param panel    对应的PanelManager对象
         * @param drawable 选择的书签
         */
        void onMarkerSelected(PanelManager panel, Material drawable);
    }

    public interface OnViewScrollListener {
        /**
         * 滚动的时候触发
         *
         * @param line_x_from 划线开始位置x
         * @param line_y_from 划线开始位置y
         * @param line_x_to   划线结束位置x
         * @param line_y_to   滑线结束位置y
         * @param line_top    预计滚动的距离
         */
        void onScrolling(float line_x_from, float line_y_from, float line_x_to, float line_y_to, float line_top, float line_percent);
    }


    public interface OnScaleChangedListener {

        /**
         * 画面缩小放大时触发
         *
         * @param scale 画面的缩小比率
         */
        public void onScaleChangedListener(float scale);
    }

    public interface OnStatusChangedListener {

        /**
         * 状态变更
         *
         * @param state 状态
         */
        public void onStatusChangedListener(int state);
    }

    public interface OnDrawEventListener {

        /**
         * 画笔发生变化
         *
         * @param rect 变化范围
         */
        public void onDrawEventListener(Rect rect);
    }

    public interface OnDoubleClickListener {

        /**
         * 在双击时触发
         *
         * @param x x坐标值
         * @param y y坐标值
         */
        public boolean onDoubleClick(float x, float y);
    }

    public interface OnLongPressedListener {

        /**
         * 在长按时触发
         *
         * @param event MotionEvent事件
         */
        public boolean onLongPressed(MotionEvent event);

    }

    public interface OnNotePageChanged {

        void onChanged(boolean accumulative);

        void onReset();

    }

    public interface EraseListener {
        void onErase(float prevX, float prevY, float currX, float currY);
        void onEnd();
    }

    public interface OnEditTextListener {
        void onEditText(Text text, int pageIndex);
    }

    public interface NoteLocationListener {
        void onChanged(NoteLocationHistory history);
    }

    public interface JumpLinkerListener {

        /**
         * 跳转到链接目标
         */
        public void onJumpOther(float absoluteX, float absoluteY, LinkInfo info);
    }

    public interface OnLinkListener {
        void onLinkEvent(boolean clickOfficeTag);
    }


    public interface OnUpgradeProListener {
        /**
         * 升级到pro，流程结束
         */
        void onUpgradePro();
    }



    public interface OnScanAllListener {

        /**
         * 开始识别
         */
        void onStartScan();

        /**
         * 是否继续
         *
         * @return true, 继续识别，false，停止识别
         */
        boolean onScan();

        /**
         * 页面识别进度
         *
         * @param index 当前进度值
         * @param max   总体页数
         */
        void onScanProgress(int index, int max);

        /**
         * 结束识别
         *
         * @param index 当前页数
         * @param max   总体页数
         */
        void onEndScan(int index, int max);
    }

    public interface OnSearchNoteListener {
        boolean onFound(NoteInfo note);

        boolean onNext(NoteInfo note);

        /**
         * 搜索结束
         */
        void onEnd(List<String> noteIds);
    }

    public interface OnSearchPageListener {
        boolean onFound(Page page);

        boolean onNext(int pageIndex);

        void onEnd(List<Integer> pageIndexList);

        boolean isStopSearch();

        boolean clearPage(Page page);
    }

    public interface OnSearchAllListener {
        boolean onNext(int pageIndex);

        void onEnd(List<Integer> pageIndexList);

        boolean isStopSearch();
    }


    public interface ContinuousPageRunner {

        /**
         * 向下移动，自动翻到下一页
         *
         * @param nextPage   下一个页面
         * @param matrix     内容矩阵
         * @param offsetDown 距离底边的距离
         * @return 是否指向下一页
         */
        public boolean run(Page nextPage, ShapeMatrix matrix, int offsetDown);

    }

    public interface ShowToast {
        /**
         * 显示Toast信息
         *
         * @param message 讯息内容
         */
        public void show(String message);
    }

    public interface OnSaveRestoreProgressListener {
        /**
         * 存储或者读取笔记的进度通知
         *
         * @param pageIndex 页面的序列号
         */
        public void onSaveRestoreProgress(int pageIndex);
    }

    public interface OnPenColorChangedListener {

        /**
         * 画笔的颜色修改时，触发此事件
         *
         * @param color 画笔的颜色，这里包含了alpha的值。
         */
        void onPenColorChanged(int color);
    }

    public enum SwipeOrientation {
        VERTICAL, HORIZONTAL, CONTINUOUS
    }

    /**
     * 画笔工具的枚举定义
     */
    public enum PenType {

        // 钢笔
        @SerializedName("0")
        TYPE_STEEL_PEN,

        // 荧光笔
        @SerializedName("1")
        TYPE_NITE_WRITER,

        // 刷子
        @SerializedName("2")
        TYPE_BRUSH,

        // 激光笔
        @SerializedName("3")
        TYPE_LASER,

        // 激光笔（线）
        @SerializedName("4")
        TYPE_LASER_LINE;

        public int toValue() {
            if (this == TYPE_BRUSH) {
                return 2;
            } else if (this == TYPE_NITE_WRITER) {
                return 1;
            } else if (this == TYPE_LASER) {
                return 3;
            } else if (this == TYPE_LASER_LINE) {
                return 4;
            } else {
                return 0;
            }
        }

        public static PenType get(int penType) {
            switch (penType) {
                case 1:
                    return TYPE_NITE_WRITER;
                case 2:
                    return TYPE_BRUSH;
                case 3:
                    return TYPE_LASER;
                case 4:
                    return TYPE_LASER_LINE;
                case 0:
                default:
                    return TYPE_STEEL_PEN;
            }
        }
    }

    public enum ScrollState {
        idle, scrolling
    }

    public enum ScrollEndState {
        top, halfTop, bottom, halfBottom, middle
    }

    public enum WorkMode {
        // 正常模式
        normal,

        // 编辑模板
        templateEditing,

        // 阅读模式
        reading
    }

    /**
     * 书写模式的枚举定义
     */
    public enum SmartMode {
        auto, // =0
        size,
        material,
        inverse,
        selection,
        none;

        /**
         * This overload takes an int and sits beside the compiler-generated valueOf(String). Cases
         * 0..5 follow declaration order, so valueOf(m.ordinal()) returns m for every constant. Any
         * other number gives size, not auto.
         */
        public static SmartMode valueOf(int value) {
            switch (value) {
                case 0:
                    return auto;
                case 1:
                    return size;
                case 2:
                    return material;
                case 3:
                    return inverse;
                case 4:
                    return selection;
                case 5:
                    return none;
                default:
                    return size;
            }
        }
    }

    public static enum HandWriteMode {
        RIGHT_HAND, LEFT_HAND
    }

    public static class SearchPageResult {
        public int index;
        public Page page;
    }

    public static class PageInScreen {
        /**
         * These are empty-range sentinels. The first page seen lowers first below
         * Integer.MAX_VALUE and raises last above -1, so min/max updates need no special first
         * case. While first > last, no page has been recorded.
         */
        public int first = Integer.MAX_VALUE;
        public int last = -1;
        public boolean down = true;
    }

    public static class MoveShape {
        /**
         * Scale starts at 0.0 until it is assigned, so a fresh MoveShape should not be used as a
         * divisor.
         */
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    /**
     * Unlike its static neighbours, this is an inner class. It keeps a reference to its
     * PanelManager and can only be created through an existing instance.
     */
    public class FingerMotion {
        public MotionEvent event;
        public boolean consumed;
    }

    public static class RebuildScreenThread {
        public boolean stop = false;
    }
}
