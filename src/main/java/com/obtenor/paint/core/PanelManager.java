package com.obtenor.paint.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import app.note.ActionHistory;
import app.note.BackgroundDrawThread;
import app.note.BackgroundRenderer;
import app.note.BackupThread;
import app.note.Document;
import app.note.HandwritingConverter;
import app.note.MaterialInserter;
import app.note.NoteLocationHistory;
import app.note.NoteManager;
import app.note.NotePathUtils;
import app.note.NotePool;
import app.note.NotePoolEntry;
import app.diagnostics.StorageUtils;
import com.obtenor.paint.utils.BitmapUtils;
import app.note.NoteSearcher;
import app.note.NoteSession;
import app.note.CloudSync;
import app.note.OfficeShowController;
import app.note.PanelRenderer;
import app.note.PageOperator;
import app.note.PagePreviewRenderer;
import app.note.PageRenderKt;
import app.note.PageRenderKt2;
import app.note.PanelHandler;
import app.note.RedrawThread;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.note.VersionedActionStore;
import app.note.VipChecker;
import app.ocr.ExpiryChecker;
import app.ocr.FeatureVersion;
import app.ocr.GestureController;
import app.ocr.NoteStore;
import app.ocr.PdfRenderer;
import app.ocr.ShapeRecognizer;
import app.paint.steel.PenAttributes;
import app.resids.StringResIds;
import binary.BinaryObject;
import binary.ByteArrayOutput;
import binary.ContentReader;
import binary.FileOutput;
import com.britefen.pdf.PdfiumCore;
import com.google.gson.annotations.SerializedName;
import com.obtenor.ocr.OcrManager;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AddMaterialAction;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.AddStickerAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.action.ShapeSelectAction;
import com.obtenor.paint.drawable.AdvanceMaterial;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathPrediction;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.tencent.olhct2soLibrary.OLHCT;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import layer.LayerChangedListener;
import layer.LayerHelper;
import app.paint.steel.PenStroke.StrokeState;
import org.caldavan.kit.LibreOfficeKit;
import org.caldavan.paint.action.InsertOfficeAction;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;
import org.opencv.android.OpenCVLoader;
import panel.MoveAnimationListener;
import sync.SyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class PanelManager {
    public final static String CORE_VERSION = "1.0.1";

    /**
     * Note format versions; CURRENT_NOTE_VERSION below is taken from the newest FeatureVersion
     * rather than from these constants.
     */
    public static final int VERSION_ADD_ACTION_MANAGER = 2;

    public static final int VERSION_ADD_MOVEABLE_BACKGROUND = 3;

    public static final int VERSION_NEW_NOTE_INFO_STRUCT = 4;

    /**
     * File names inside the note folder; getNoteWareInfoFilePath and getNoteActionRecorderFilePath
     * build the same names from string literals instead of these constants.
     */
    public static final String NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag";

    public static final String NOTE_PACKAGE_FORMAT = ".np";

    public static final String NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json";

    /**
     * The read indexes are negative so they select a special scope and can never collide with a
     * real page index, which starts at 0.
     */
    public static final int READ_NOTE_INDEX_ALL = -1;

    public static final int READ_NOTE_INDEX_DOCUMENT = -3;

    public static final int READ_NOTE_INDEX_STORE = -2;

    public static final String LINK_MINE_TYPE = "application/touchnotes.linkinfo";


    public static final boolean DEBUG_OBJECT_SAVE = false;

    public static final boolean SUPPORT_MEETING = true;


    public static final boolean FREE = false;

    public static final boolean SUPPORT_USER = true;


    /**
     * FIRST and SECOND are single-bit flags (1 and 2), so both can be combined in one int; NORMAL
     * is the empty set.
     */
    public static final int PEN_TYPE_NORMAL = 0;

    public static final int PEN_TYPE_FIRST = 1 << 0;

    public static final int PEN_TYPE_SECOND = 1 << 1;

    public static final float DEFAULT_PRESSURE_ERASER_THRESHOLD = 0.45f;

	public static final int DEFAULT_OPERATING_DELAY = 50;

    public static final int LONG_OPERATING_DELAY = 550;

    /**
     * Bit flags as well: 0 means no drag, while DOWN (1) and UP (2) sit in separate bits.
     */
    public static final int DRAG_DIRECTION_STAY = 0;

    public static final int DRAG_DIRECTION_DOWN = 1 << 0;

    public static final int DRAG_DIRECTION_UP = 1 << 1;

    /**
     * Paste result codes numbered 0 to 4; only 0 means the paste went through.
     */
    public static final int PASTE_PAGE_SUCCESS = 0;
       //粘贴页面成功
    public static final int PASTE_PAGE_LIMITED_TO_INFINITE = 1;

    public static final int PASTE_PAGE_INFINITE_TO_LIMITED = 2;

    public static final int PASTE_PAGE_WORKING = 3;
//其他动作进行中，不允许粘贴
    public static final int PASTE_PAGE_BAD = 4;
 //其他原因，如页面格式错误导致的
    public static final float continuousPageLine = 2.2f;

    public static final String NOTE_FILE_DIR_NAME = "note";

    /**
     * Static, so every panel shares one pool of open notes; getOpenedNotes reads it and
     * createNoteDirs clears the temp folder only while it is empty.
     */
    public static final NotePool notePool = new NotePool();

    public static final int NOTE_PASSWORD_LENGTH = 32;

    public static final String WECHAT_MESSAGE_LOGIN_RESULT = "panelmanager.wechat.login.result";

    public static final String WECHAT_RESP_CODE = "wx_code";

    public static final String WECHAT_RESP_OPENID = "wx_resp_open_id";

    public static final String WECHAT_RESP_ERROR_CODE = "wx_resp_error_code";

    public static final String WECHAT_RESP_ERROR_STR = "wx_resp_error_str";

    /// begin default notePages configuration
    public static int DEFAULT_BACKGROUND_COLOR = 0xFF333B3E;

    public static int DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal();

    public static int DEFAULT_BACKGROUND_INTERVAL = 35;


    static {
        // Runs once when the class loads, before any panel is constructed.
        PanelObjects.registerBuiltins();
    }


    /**
     * Used as the office switch: enableOffice and setEnableOffice write it, isEnableOffice reads
     * it, and initialize schedules the office library start-up only while it is true.
     */
    public static boolean debugFlag = false;

    public static String APP_NOTE_NAME = "note";

    public static String OLD_APP_NOTE_NAME = "note";

    /**
     * These paths are computed from getStorageDirectory once at class load; after the storage root
     * or APP_NOTE_NAME changes they stay stale until refreshFileDirName rebuilds them.
     */
    public static String NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";

    public static String NOTE_FONT_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/font/";
 //字体目录
    public static String NOTE_FILE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/note/";

    public static String NOTE_USER_MANUAL_DIR = getStorageDirectory() + "/note/user_manual/";


    /**
     * The PDF folder sits inside the note files folder; initPanel creates it with mkdirs.
     */
    public static String PDF_DOC_DIR = getStorageDirectory() + "/note/" + NOTE_FILE_DIR_NAME + "/.pdf/";


    public static String OCR_FILE_SUFFIX = ".ocr";


    public static String TEMPLATE_DIR = getStorageDirectory() + "/note/template/";

    public static String SELF_CONTAINED_TEM = getStorageDirectory() + "/note/touchTem/";


    public static String STORE_DIR = getStorageDirectory() + "/note/store/";


    /**
     * inBackup and inRecycled test file paths against these two folders by prefix.
     */
    public static String BACKUP_NOTE_DIR = getStorageDirectory() + "/note/backup";

    public static String RECYCLED_NOTE_DIR = getStorageDirectory() + "/note/recycled";

    public static String LOG_FILE = getStorageDirectory() + "/britefen/log.txt";


    /**
     * refreshTempDirs may move TEMP_IMAGE_DIR, TEMP_DIR, OCR_DIR and PDF_CACHE_DIR into the app's
     * external cache folder.
     */
    public static String TEMP_IMAGE_DIR = getStorageDirectory() + "/note/temp/image/";

    public static String TEMP_DIR = getStorageDirectory() + "/note/temp/";

    public static String PAGE_TEMP_DIR = getStorageDirectory() + "/note/page_temp/";

    public static String OCR_DIR = getStorageDirectory() + "/note/ocr/temp/";


    public static String PDF_CACHE_DIR = getStorageDirectory() + "/note/.pdfcache/";


    public static String PDF_OCR_DOC_DIR = getStorageDirectory() + "/note/" + NOTE_FILE_DIR_NAME + "/.pdf/ocr";


    /**
     * refreshTempDirs returns at once while this is true; it starts true and is set true again
     * after a move.
     */
    public static boolean defaultFlag = true;


    // 这个就是目前的版本信息，后面需要升级的时候，需要指定版本信息
    public static final int CURRENT_NOTE_VERSION = FeatureVersion.latest.getVersion();


    /**
     * offsetRelative drops any single move larger than this many dp on either axis while free
     * scrolling is in effect.
     */
    public static float MAX_MOVE_DISTANCE = 200;

    /**
     * While true, initUmeng does nothing.
     */
    public static boolean noPrivacy = false;

    /**
     * channelName is returned by getCustomer and checked by initialize; mChannel is the analytics
     * channel used when no preload channel applies.
     */
    public static String channelName = "common";

    public static String mChannel = "pad";

    /**
     * Rows of three values; getMinEraseSize returns the first value of the last row (3.5 by
     * default), and setMode(1) sizes the eraser from the first row, giving 24 × 150.
     */
    public static float[][] eraseSizes = new float[][]{
            {24, 150, 100},
            {5.2f, 100, 70},
            {3.5f, 50, 35}
    };

    /**
     * Replaced wholesale by setEraseStdSizes and setStdEraseSize; the table is shared by every
     * panel.
     */
    public static float[][] scaleTable = new float[][]{
            {0.06f, 150, 100},
            {0.023f, 100, 70},
            {0.018f, 50, 35}
    };

    public static int EVENT_FLAG_NET = 0x20000;
           // 需要发送给主机的事件
    public static int eventCounter = 0;


    public static android.graphics.Rect sharedRect = new android.graphics.Rect();


    public static OnLinkListener linkListener = null;

    /**
     * The link pasteLink inserts; hasLinkInfo and getLinkInfo read it.
     */
    public static LinkInfo lastLinkInfo = null;

    public static CloudSync noteSyncManager = new CloudSync();


    public interface JumpLinkerListener {

        /**
         * 跳转到链接目标
         */
        public void onJumpOther(float absoluteX, float absoluteY, LinkInfo info);
    }


    /**
     * notifyNotePageChanged calls onChanged with its flag; updateNote calls onReset.
     */
    public interface OnNotePageChanged {

        void onChanged(boolean accumulative);

        void onReset();

    }


    public interface OnSaveRestoreProgressListener {
        /**
         * 存储或者读取笔记的进度通知
         *
         * @param pageIndex 页面的序列号
         */
        public void onSaveRestoreProgress(int pageIndex);
    }


    /**
     * updateNoteLocation passes the whole location history.
     */
    public interface NoteLocationListener {
        void onChanged(NoteLocationHistory history);
    }


    public interface ShowToast {
        /**
         * 显示Toast信息
         *
         * @param message 讯息内容
         */
        public void show(String message);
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


    public interface OnPenColorChangedListener {

        /**
         * 画笔的颜色修改时，触发此事件
         *
         * @param color 画笔的颜色，这里包含了alpha的值。
         */
        void onPenColorChanged(int color);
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


    public interface OnEditTextListener {
        void onEditText(Text text, int pageIndex);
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


    public interface OnModeChangedListener {
        /**
         * 书写模式变更
         *
         * @param mode   模式
         * @param subTab 模式下的子项
         */
        void onModeChanged(int mode, int subTab);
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


    public interface OnDrawEventListener {

        /**
         * 画笔发生变化
         *
         * @param rect 变化范围
         */
        public void onDrawEventListener(Rect rect);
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


    public interface EraseListener {
        void onErase(float prevX, float prevY, float currX, float currY);
        void onEnd();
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


    public interface OnMarkerSelectListener {
        /**
         * 选中书签时触发事件
         *
         * @param panel    对应的PanelManager对象
         * @param drawable 选择的书签
         */
        void onMarkerSelected(PanelManager panel, Material drawable);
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


    public interface OnLinkListener {
        void onLinkEvent(boolean clickOfficeTag);
    }



    public interface OnUpgradeProListener {
        /**
         * 升级到pro，流程结束
         */
        void onUpgradePro();
    }


    /**
     * Names are appended without a duplicate check; ArrayList.remove in removeOpenedMagic takes
     * out one occurrence per call.
     */
    public static ArrayList<String> recentNames = new ArrayList<>();

    public static ShowToast showToast = null;

    /**
     * init registers each panel here once and free removes it; getOpenedPanels hands out a copy.
     */
    public static List<PanelManager> instances = new ArrayList<PanelManager>();

    /**
     * Created at view size in init and drawn through backgroundCanvas; reSize replaces it when the
     * size changes.
     */
    public Bitmap backgroundBitmap = null;

    public LayerChangedListener layerChangedListener;

    public EraseMaterialAction eraseMaterialAction;


    public boolean released = false;
 // 停止

    public boolean busy = false;

    public boolean drawEnabled = true;

    public boolean readOnly = false;


    // 书写习惯
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;

    public boolean locked = false;


    public boolean stopAcc = false;


    public boolean stop = false;


    public boolean destroy = false;


    /**
     * Per-panel user preferences; many isX and getX methods read their value from here.
     */
    public NoteUserData noteUserData = new NoteUserData();


    public PanelGlView view = null;

    public MultiTapListener multiTapListener = null;

    public OnBusyListener busyListener = null;

    public OnDoubleClickListener doubleClickListener = null;


    public OnLongPressedListener longPressedListener = null;

    public OnAreaSelectListener areaSelectListener = null;

    public OnTextSelectListener textSelectListener = null;

    public OnMarkerSelectListener markerSelectListener = null;

    public OnSelectMoveListener selectMoveListener = null;


    /**
     * Drawing mode, kept in 0 to 8 by setMode: 0 is pen (isPenMode), 1 forced erase
     * (isForceErase), 5 shape drawing (isDrawShapeMode), and 3 gets selection handling in setMode.
     */
    public int mode = 0;

    public int defaultZoomLimit;

    public boolean scrollLocked = false;

    public boolean scrolling = false;

    public OnViewScrollListener viewScrollListener = null;


    public OnScaleChangedListener scaleChangedListener = null;

    /**
     * Lower scale bound for fixed-page notes outside single-page view; setMinScale changes it.
     */
    public float MIN_SCALE_SIZE = 0.33F;

    /**
     * getMaxScale adds 1 or 2 to this value depending on the note and the partner panel.
     */
    public float MAX_SCALE_SIZE = 9.0F;

    public float touchSlop = 20.0f;

    public OnStatusChangedListener statusChangedListener = null;

    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();

    /**
     * Touch status, starting at 5, which isIdle treats as idle; 3 and 4 are the moving statuses
     * and canZoomPanel allows 3, 4 and 5.
     */
    public int status = 5;


    public OnActionChangedListener actionChangedListener = null;


    public OnEditTextListener editTextListener = null;


    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();

    public OnPageChangedListener pageChangedListener = null;

    public Bitmap cachedBitmap = null;

    public int laserAlpha = 255;

    public SurfaceHolder surfaceHolder = null;

    /**
     * getCurrentPageIndex reads the index from the note info, not from this field.
     */
    public int pageIndex = 0;


    public int pageCount = 1;

    public float edgeSize = 60.0f;

    /**
     * Set by init and reSize to 2 or 4; the moving bitmaps are larger than the view by height /
     * edgeScale and width / widthEdgeScale.
     */
    public float edgeScale = 3.0F;

    public float widthEdgeScale = 3.0F;

    public boolean lastResizeStatus = false;

    /**
     * Size recorded by each reSize call so setNoResize can replay it; reSize ignores negative
     * sizes once the panel is initialised.
     */
    public int lastResizeWidth = -5;

    public int lastResizeHeight = -5;

    /**
     * setNoResize stores here the visible area in page coordinates at the moment resizing is
     * frozen.
     */
    public RectF noResizeRect = new RectF();


    public PanelNetManager netManager = null;

    public PanelUserManager userManager = null;


    /**
     * Replaced in init by the real display width.
     */
    public int screenWidth = 1920;


    /**
     * init creates the shape recognizer once, even when it runs again.
     */
    public ShapeRecognizer documentHandle = null;

    public NoteManager noteFileManager = null;

    /**
     * These helpers are built in initialize and stay null when the no-argument constructor is
     * used.
     */
    public SelectionOperations pageLoader = null;


    public MaterialInserter actionManager = null;

    public PageOperator drawHandler = null;

    public BackgroundRenderer backgroundAssist = null;

    /**
     * Field initialisers run before the constructor body, so these helpers receive the panel
     * before initialize has run.
     */
    public HandwritingConverter gestureHandler = new HandwritingConverter(this);

    public PanelRenderer pageScroller = new PanelRenderer(this);

    public TemplateEditor templateManager = new TemplateEditor(this);

    public boolean showBackground = true;

    public boolean showMaterials = true;

    public boolean fullScreen = false;

    public Rect dirtyRect = new Rect();


    /**
     * Null until setContext runs through initialize or create.
     */
    public Context context = null;

    /**
     * View size returned by getWidth and getHeight; 0 until init.
     */
    public int canvasWidth = 0;

    public int canvasHeight = 0;

    public PolygonAction polygonAction = null;

    public OnEventListener eventListener = null;

    public GestureController gestureController = new GestureController(this);

    public StrokeState strokeState = new StrokeState();


    public EraseAction eraseAction = null;

    public PenAction penAction = new PenAction(this);


    /**
     * getCurrentPenAction picks between this and penAction, and togglePen swaps this one between
     * the plain and fun pen kinds.
     */
    public PenAction funPenAction = new FunPenAction(null);


    public PenType penType;

    /**
     * The chained assignment sets both penType and lastPenType to the steel pen.
     */
    public PenType lastPenType = penType = PenType.TYPE_STEEL_PEN;

    public int penStyle = 0;

    public float zoomScale = 1;


    public OnDrawEventListener drawEventListener = null;

    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();


    public OnTouchListener touchListener = null;

    public List<OnTouchListener> touchListeners = new ArrayList<>();

    public boolean eraserMode = false;

    public boolean multiTouch = false;
 // 可能拖动了一个图片

    public float downX = 0.0F;

    public float downY = 0;


    public float lastX = 0.0F;

    public float lastY = 0.0f;

    public boolean flinging = false;


    public boolean animating = false;


    public EraseListener eraseListener = null;

    public MotionEvent lastMotionEvent = null;

    /**
     * setFingerMotion updates it; a null event keeps the stored one.
     */
    public FingerMotion fingerMotion = new FingerMotion();

    public int pointerCount = 0;



    public ShapeMatrix shapeMatrix = new ShapeMatrix();


    public long lastDrawTime = 0L;


    public MoveShape moveShape = new MoveShape();


    /**
     * Guards redrawFixedBitmap against a second build running at the same time; it is cleared in
     * that method's finally block.
     */
    public AtomicBoolean initingFixedDrawing = new AtomicBoolean(false);


    /**
     * Set by redrawFixedBitmap when a continuous document note skipped drawing into the fixed
     * bitmap.
     */
    public AtomicBoolean emptyFixedBackground = new AtomicBoolean(false);


    public Paint bitmapPaint = new Paint();

    public Matrix inverseMatrix = new Matrix();

    public Matrix drawMatrix = new Matrix();


    /**
     * Flags 3 add Paint.ANTI_ALIAS_FLAG (1) and Paint.FILTER_BITMAP_FLAG (2) to everything drawn
     * through a canvas using this filter.
     */
    public PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);

    /**
     * The worker threads are created with the panel but started only in create, each only if not
     * already alive.
     */
    public RedrawThread autoSaveThread = new RedrawThread(this);


    public BackgroundDrawThread drawer = new BackgroundDrawThread(this);

    public AtomicBoolean redrawPending = new AtomicBoolean(false);

    // Frame state of the page renderer (PageRenderer): the bitmap shown while moving and the
    // matrices that place it and the fixed bitmap on screen.
    public boolean quickDraw = false;
    public Matrix fixedMoveMatrix0 = new Matrix();
    public Matrix fixedMoveMatrix1 = new Matrix();
    public ShapeMatrix fixedMoveShapeMatrix = new ShapeMatrix();
    public Bitmap moveBitmap = null;
    public boolean moveBitmapDisabled = false;
    public boolean moveDrawStarted = false;
    public Boolean buildingMoveBitmap = Boolean.FALSE;
    public boolean useFixedEdge = true;
    public boolean showWorking = true;
    public int targetPageIndex = -1;
    public ShapeMatrix targetPageMatrix = new ShapeMatrix();
    public float fixedScale = -1f;
    public ShapeMatrix lastDrawShapeMatrix = new ShapeMatrix();
    public AtomicBoolean drawingFixedBitmap = new AtomicBoolean(false);
    public long moveStartTime = 0;

    public ShapeMatrix savedMatrix = new ShapeMatrix();


    public boolean showAdjust = false;

    public AtomicBoolean loading;

    // 子页内容
    public PanelManager sidePanelManager = null;

    // 主页内容
    public PanelManager mainPanelManager = null;


    /**
     * Opaque black in ARGB (0xFF000000).
     */
    public int penColor = -16777216;


    // 画笔颜色修改事件
    public List<OnPenColorChangedListener> penColorListeners = new ArrayList<>();

    public int pageWidth;


    /**
     * When true, getPenWidth returns penWidth directly, bypassing the mode and the EditorView.
     */
    public boolean dependenceWidth = false;


    /**
     * isDirty reads the session's modified flag, not this field.
     */
    public boolean modified = false;


    /**
     * One history for all pages of a continuous fixed-page note; getActionHistory returns it, or
     * the zoom-linked partner's.
     */
    public ActionHistory continuousPageInfo = new ActionHistory();

    public String notePassword;


    public ArrayList<MaterialList.OnElementChangedListener> materialListeners = new ArrayList<>();

    /**
     * getNote returns the main panel's session on side panels, and setPageLoader replaces this
     * only on a main panel.
     */
    public NoteSession noteSession = new NoteSession();


    public BackupThread pageThread = new BackupThread(this);


    public int backgroundLoadingImageCount = 0;


    public Rect backgroundLoadingImageRect = new Rect();


    /**
     * stopReDrawBitmap and scheduleReDraw flag each entry to stop while holding this list's lock.
     */
    public List<RebuildScreenThread> rebuildScreenThreads = new ArrayList<>();

    public FileOutput fileOutput = null;


    public boolean mErrorNote = false;


    /**
     * Delayed messages for touch end, matrix updates, scroll follow-up and lock checks all go
     * through this handler; callers remove and re-post them to debounce.
     */
    public PanelHandler messageHandler = new PanelHandler(this);


    /**
     * releaseSelectActions releases and clears both select actions; isSelected counts them as
     * selections.
     */
    public DocumentSelectAction documentSelectAction = null;


    public AreaSelectAction areaSelectAction = null;

    public boolean isPro;


    public OnUpgradeProListener upgradeListener = null;


    public NoteLocationListener noteLocationListener = null;


    // 页码历史对象
    public NoteLocationHistory locationHistory = new NoteLocationHistory(this);


    public JumpLinkerListener jumpLinkerListener = null;


    /**
     * Filled once by getDensity outside accelerated mode.
     */
    public DisplayMetrics displayMetrics = null;


    /**
     * materialChangedListener keeps this controller's view list in step with the Office materials
     * added and removed.
     */
    public OfficeShowController officeShowController = new OfficeShowController(this);


    public List<OnNotePageChanged> notePageListeners = new ArrayList<>();


    /**
     * setWorkMode changes it and notifies the plugins.
     */
    public WorkMode workMode = WorkMode.normal;


    public OnScrollListener scrollListener = null;

    public float scrollOffset = 0.0F;


    /**
     * Cached by getGlobalSettings from the shared singleton on first use.
     */
    public PanelGlobalSettings globalSettings = null;


    /**
     * Holds only a stop flag, set by stopReDrawBitmap and scheduleReDraw.
     */
    public static class RebuildScreenThread {
        public boolean stop = false;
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
     * An inner class, so each instance belongs to one panel.
     */
    public class FingerMotion {
        public MotionEvent event;
        public boolean consumed;
    }


    /**
     * Page bounds and scale reported by the preview helpers such as getPureBitmap and
     * getSuitBitmap.
     */
    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }


    /**
     * isCorner uses it to pick the bottom corner on the writing-hand side.
     */
    public static enum HandWriteMode {
        RIGHT_HAND, LEFT_HAND
    }


    public boolean enabled = false;

    public int panelMode = 0;

    public float minScale = 0.2F;

    public int clickPanelLinkCount = 5;

    public int statusFlags = 0;


    /**
     * getMultiMediaManager returns it, and onMaterialDeleted tells it about removed audio
     * recorders.
     */
    public MaterialDispatcher eventHelper = new MaterialDispatcher(this);

    public boolean keepDrawing = true;

    public boolean supportMultiFingerMoveImage = true;

    public boolean touchMoved = false;

    public boolean longSelectedFillable = true;

    public Rect clipRect = new Rect();

    public boolean pagesOutOfView = false;

    public boolean moveAnimationStopped = false;

    /**
     * Boxed flags compared by unboxing; beginMove builds the fixed bitmap only while moveAnimating
     * is false.
     */
    public Boolean moveAnimating = Boolean.FALSE;

    public Boolean scaleAnimating = Boolean.FALSE;

    public boolean pageLoading = false;


    // 固定画面的背景图
    public Bitmap fixedBitmap = null;

    public Boolean backgroundReady = Boolean.FALSE;

    public boolean singleTouchDown = false;


    public boolean moveLoadPart = true;

    public int refreshCount = 0;

    /**
     * redrawFixedBitmap stores the matrix the fixed bitmap was built for here.
     */
    public ShapeMatrix currentMatrix = new ShapeMatrix();

    public ShapeMatrix pageMatrix = new ShapeMatrix();

    /**
     * redrawFixedBitmap compares this with the current matrix to decide whether the running render
     * must stop.
     */
    public ShapeMatrix fixedShapeMatrix = new ShapeMatrix();


    public int activePointer = -1;

    public boolean drawMatrixSet = false;

    public boolean autoSaveDrawing = false;

    /**
     * Created with no permits, so an acquire blocks until some release.
     */
    public Semaphore drawSemaphore = new Semaphore(0);

    public AtomicBoolean drawingFlag = new AtomicBoolean(false);

    public boolean dragAreaWithMarks = true;

    public boolean drawSelector = true;

    public Paint borderPaint = new Paint();

    public boolean inNetPaint = false;

    public long scrollStartTime = 0L;

    public int adjustPage = -1;

    public float adjustOffset = 0.0F;

    public boolean documentNoteFlag = false;

    public AtomicBoolean renderPending = new AtomicBoolean(false);

    public AtomicBoolean refreshPending = new AtomicBoolean(false);

    public AtomicBoolean loadPending = new AtomicBoolean(false);


    /**
     * When true, invalidateView uses postInvalidate even on the main thread.
     */
    public boolean usePostInMainThread = false;


    public View rootView = null;


    // 选择线条颜色
    public int selectedEdgeColor = -12532481;


    public boolean drawCellBackground = true;


    // 填充颜色
    public int fillColor = 0;

    /**
     * Read by getStrokeAlpha in mode 5.
     */
    public int strokeAlpha = 120;


    public float penWidth = 2.0F;


    /**
     * drawBackground stamps the time of the last background redraw here.
     */
    public long backgroundTimestamp = 0L;


    public boolean boardHidden = false;


    public String currentNoteId = "0";

    public int layoutColumns = 1;

    public int layoutOffset = 0;


    public OnSaveRestoreProgressListener saveRestoreListener = null;


    // 同步Office材料到OfficeShowController
    public MaterialList.OnElementChangedListener<Material> materialChangedListener = new MaterialList.OnElementChangedListener<Material>() {
        @Override
        public void onElementAdded(Material element) {
            // Only Office materials enter the view's list; every other material is ignored.
            if (element instanceof OfficeMaterial) {
                PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().add((OfficeMaterial) element);
            }
        }

        @Override
        public void onElementRemoved(Material element) {
             
             
            // Removal checks membership first, so a material never added is passed over.
            if (element instanceof OfficeMaterial && PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().contains(element)) {
                PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().remove(element);
            }
        }

        @Override
        public void onElementsAdded(Collection elements) {
             
             
            // The raw Collection yields Objects, so each element is type-checked on its own.
            for (Object element : elements) {
                if (element instanceof OfficeMaterial) {
                    PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().add((OfficeMaterial) element);
                }
            }
        }

        @Override
        public void onElementsRemoved(Collection elements) {
            // Batch removal drops each Office material from the view's list.
            for (Object element : elements) {
                if (element instanceof OfficeMaterial) {
                    PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().remove(element);
                }
            }
        }
    };

    public boolean isTokenMode = false;


    /**
     * initialize switches it on for one channel id.
     */
    public boolean pageUniqueMode = false;


    // 是否可以缩放
    public boolean enableScale = true;

    /**
     * isEnableScale needs both this and enableScale.
     */
    public boolean enableMoveAndScale = true;

    public boolean enablePathPrediction = false;

    public boolean backgroundLoaded = false;

    public ByteArrayOutput byteOutput = null;


    public List<FunPen> netPens = new ArrayList<>();


    public boolean eraseRealtime = true;


    public boolean isHighlighting = false;


    public int maxPen = 100;


    public boolean shapeSticky = true;


    public boolean textSticky = false;


    public int defaultStickyColor = -14654801;

    public boolean removeAfterUp = false;


    // 长按的时间，毫秒
    public int longPressedTime = 650;


    // 长按的误差，单位像素
    public int longPressedDistance = 5;


    /**
     * postShapeMatrixUpdate copies the pending matrix here before posting MSG_APPLY_SHAPE_MATRIX.
     */
    public ShapeMatrix contentMatrix = new ShapeMatrix();

    public boolean locationUpdating = false;


    public int touchOffsetX = 0;

    public int touchOffsetY = 0;

    public boolean touchOffsetEnabled = false;


    /**
     * setSearchPattern also clears every page's OCR results.
     */
    public String searchPattern = "";


    public boolean showSearchHint = false;


    public float penScale = 1.0F;


    /**
     * When set, isAutoCovertToText returns false whatever the global setting says; newNoteTemp and
     * newNoteF set it.
     */
    public boolean disableAutoConvert = false;

    public boolean settingsLoaded = false;

    public boolean linkZoom = false;


    public class TouchEventRecord {
        public MotionEvent event;
        public boolean handled;
    }


    /**
     * Delegates with false, so no network manager is created.
     */
    public PanelManager(Context context) {
        this(context, false);
    }

    /**
     * All setup goes through initialize(). The no-argument constructor skips it, which leaves context
     * and the other fields at their declared defaults.
     */
    public PanelManager(Context context, boolean sidePanel) {
        // initialize receives this flag as withNetwork, so passing true is what creates a
        // PanelNetManager for the panel.
        initialize(context, sidePanel);
    }

    public PanelManager() {
    }


    public static boolean isMoveAnimationStopped(PanelManager manager) {
        return manager.moveAnimationStopped;
    }


    /**
     * Worker-thread body for forwardLocation: the location's page is loaded and the busy flag
     * cleared, a step that is skipped if loading throws.
     */
    private void openNoteLocation(NoteLocation location, Object o) throws Exception {
        PageRenderKt2.loadNotePage(this, location.noteId, location.pageId, 0, true, location.shapeMatrix, null);
        setBusy(false);
    }


    public static int getClickPanelLinkCount(PanelManager manager) {
        return manager.clickPanelLinkCount;
    }


    /**
     * Runner for getAdjustPage: each visited page goes to updateVisiblePage with its own matrix,
     * and false is returned for each page.
     */
    private boolean visitVisiblePage(Page page, ShapeMatrix matrix, int index) {
        updateVisiblePage(getDocument(page), page, index, matrix);
        return false;
    }


    public static SelectionOperations getPageLoader(PanelManager manager) {
        return manager.pageLoader;
    }


    // Grows bounds over the pages from the first (index 0) to lastIndex while iterating.
    private boolean unionPageBounds(RectF bounds, int lastIndex, Page page, ShapeMatrix matrix, int index) {
        // Runner for handleScrollStateChanged, which seeds bounds with -1 markers. Index 0 sets
        // the leading edges from the first page's clip, lastIndex unions the last page and
        // restores the leading edge, so pages in between leave bounds alone. Vertically, a first
        // page clipped to (0, -500, 1000, 342) and a last page reaching bottom 20000 give (0,
        // -500, 1000, 20000). If the walk reaches neither index, the markers stay.
        RectF clipRect = getClipRect(page, matrix);
        if (clipRect != null) {
            if (index == 0) {
                bounds.left = clipRect.left;
                bounds.top = clipRect.top;
                if (actualSwipeVertical()) {
                    bounds.right = clipRect.right;
                } else {
                    bounds.bottom = clipRect.bottom;
                }
                // In double-page mode the right edge is widened to page 1's clip right when that
                // lies further right.
                if (isDoublePageMode()) {
                    Page secondPage = getPage(1);
                    if (secondPage != null) {
                        float right = getClipRect(secondPage, secondPage.getMatrixFor(this)).right;
                        if (right > bounds.right) {
                            bounds.right = right;
                        }
                    }
                }
            }
            // At the last page the union grows the far edges, then the saved top (vertical) or
            // left (horizontal) is put back.
            if (index == lastIndex) {
                float top = bounds.top;
                float left = bounds.left;
                bounds.union(clipRect);
                if (actualSwipeVertical()) {
                    bounds.top = top;
                } else {
                    bounds.left = left;
                }
                // A last page at an odd index widens the left edge to its even partner's left.
                if (isDoublePageMode() && !isLeftPage(index)) {
                    Page leftPage = getPage(index - 1);
                    if (leftPage != null) {
                        float leftEdge = getClipRect(leftPage, leftPage.getMatrixFor(this)).left;
                        if (leftEdge < bounds.left) {
                            bounds.left = leftEdge;
                        }
                    }
                }
            }
        }
        return false;
    }


    public static void callRefreshArea(PanelManager manager, boolean first, boolean second, Rect rect) {
        manager.refreshArea(first, second, rect);
    }


    private void runUpdateStatus(Object o) throws Exception {
        notifyStatusChanged();
    }


    public static void callResetMoveState(PanelManager manager) {
        manager.resetMoveState();
    }


    /** Redraws the background when asked, then the materials in rect (everything when null). */
    public void refreshArea(boolean background, boolean force, Rect rect) {
        if (background) {
            reDrawBackground();
        }
        if (rect != null) {
            reDraw(rect);
        } else {
            reDraw(force);
        }
    }


    // Values of the last move-animation frame that was applied.
    public float lastAnimatedValue = 0;
    public float lastOffsetX = 0;
    public float lastOffsetY = 0;
    public float lastScale = 0;


    /** A move starts: its start time is taken and the fixed bitmap is built. */
    public void beginMove() {
        // Guarded by moveAnimating, so frames after the first neither restart the move clock nor
        // rebuild; redrawFixedBitmap also returns at once while its bitmap is valid.
        if (!moveAnimating) {
            moveStartTime = Utils.currentTime();
            initFixedDraw();
        }
    }


    /** A move ends: the bitmap shown while moving is dropped, and the next move builds it anew. */
    public void resetMoveState() {
        moveBitmap = null;
        moveBitmapDisabled = false;
        moveDrawStarted = false;
        lastAnimatedValue = 0;
        fixedDrawingValid = Boolean.FALSE;
    }


    /** Clears pagesOutOfView as soon as a visited page lies on screen. */
    public static class VisiblePageChecker implements ContinuousPageRunner {
        private final PanelManager manager;

        public VisiblePageChecker(PanelManager manager) {
            this.manager = manager;
        }

        @Override
        public boolean run(Page page, ShapeMatrix matrix, int pageIndex) {
            RectF clip = manager.getClipRect(page, matrix);
            // The clip is already in screen coordinates and is tested against the view (0, 0,
            // width, height); a null clip outside fixed-page mode never counts.
            if (clip != null && RectF.intersects(clip, new RectF(0, 0, manager.getWidth(), manager.getHeight()))) {
                manager.pagesOutOfView = false;
                return true;
            }
            return false;
        }
    }


    /** The new status paints with one of the two laser pens. */
    public boolean isLaserAction(int status) {
        // setStatus uses this to halt background drawing when a laser stroke starts.
        return status == 0 && (getPenType() == PenType.TYPE_LASER || getPenType() == PenType.TYPE_LASER_LINE);
    }


    /** After another panel changed the pages, the fixed bitmap is built again on the next move. */
    public void invalidateCache() {
        // addAction calls this on the partner panel after an erase.
        fixedDrawingValid = Boolean.FALSE;
    }


    /**
     * Runs on the UI thread 100 ms after moveAnimation starts with a selection: the selector is
     * hidden and the materials redrawn.
     */
    private void hideSelectionFrame(Object o) throws Exception {
        setDrawSelector(false);
        reDraw();
    }


    /**
     * Places an empty .nomedia file in each note folder, which the Android media scanner takes as
     * a sign to skip the folder.
     */
    private void createNoteDirs(Object o) throws Exception {
        FileUtils.createNewFile(PDF_DOC_DIR + "/.nomedia");
        FileUtils.createNewFile(BACKUP_NOTE_DIR + "/.nomedia");
        FileUtils.createNewFile(RECYCLED_NOTE_DIR + "/.nomedia");
        FileUtils.createNewFile(NOTE_FILE_DIR + "/.nomedia");
        FileUtils.createNewFile(TEMPLATE_DIR + "/.nomedia");
        FileUtils.createNewFile(TEMP_DIR + "/.nomedia");
        // With createDirHints on, an empty file named by the note_hint string is made in the app
        // folder too.
        if (isCreateDirHints()) {
            FileUtils.createNewFile(NOTE_DIR + "/" + getContext().getString(StringResIds.note_hint));
        }
        FileUtils.createNewFile(NOTE_DIR + "/cover/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/stickers/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/user_manual/.nomedia");
        FileUtils.createNewFile(getPageManager().getTempDir() + "/.nomedia");
        try {
            File templateDir = new File(TEMPLATE_DIR);
            // A plain file occupying the template folder's path is deleted.
            if (templateDir.exists() && templateDir.isFile()) {
                templateDir.delete();
            }
            File tempDir = new File(TEMP_DIR);
            // The temp folder is wiped only while the note pool holds no open note; errors from
            // either step are ignored.
            if (getOpenedNotes().size() == 0 && tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (Exception e1) {}
    }


    /** The notes open in the note pool. */
    public List<NotePoolEntry> getOpenedNotes() {
        // The pool is static, so every panel sees the same entries.
        return notePool.getEntries();
    }


    /** Once the panel is set up: when text conversion is on, the recognizer is loaded. */
    private void initComponents() {
        // Called at the end of initPanel; the recognizer loads on a worker thread.
        if (PanelGlobalSettings.Companion.getInstance().getAutoCovertToText()) {
            Utils.runInNewThread(o -> initHandwritingRecognizer(context, o));
        }
    }


    /**
     * With createCanvas, init runs with size 0, which falls back to the display size.
     */
    private void setupContext(Context context, boolean createCanvas) {
        setContext(context);
        if (createCanvas) {
            init(null, 0, 0);
        }
    }


    /**
     * Worker body that init schedules 100 ms after set-up.
     */
    private void initBackgroundTask(Object o) throws Exception {
        initPanel();
    }


    private void postInitTask(Object o) throws Exception {
        // Worker body started at the end of init to tell plugins the panel is ready.
        PanelPluginRegistry.notifyPanelReady(this);
    }


    /** Trimmed actions were freed; their memory is reclaimed. */
    private void recycleActions(Object o) throws Exception {
        // Worker body started by trimActions.
        System.gc();
    }


    /** The board is cleared for the page now shown; with redraw its background and materials are drawn again. */
    private void applyBoardAction(int page, boolean redraw) {
        cleanBoard();
        if (redraw && getPage(page) != null) {
            reDrawBackground();
            reDraw();
        }
    }


    /** The page at index is loaded; when it is the current page it is drawn again (at once with redraw). */
    public void onPageSelected(int index, boolean redraw) {
        // An index outside the session loads and draws nothing; redraw is passed on as reDraw's
        // force flag.
        Page page = getPageAndLoad(index);
        if (page != null && index == getCurrentPageIndex()) {
            reDrawBackground();
            reDraw(redraw);
        }
    }


    /** A single tap: a clickable material under it is clicked, or a link text jumps to its target. */
    private void handleClickAt(float x, float y) {
        Page page = getCurrentPage();
        if (page == null) {
            return;
        }
        ShapeMatrix m = page.getMatrixFor(this);
        // The tap goes to page coordinates: with offset (100, 200) and scale 2, screen (300, 400)
        // becomes (200, 300).
        int ix = (int) toImagePosX(x, m);
        int iy = (int) toImagePosY(y, m);
        // The first material containing the point that is clickable, has a mind-map target or is a
        // link text handles the tap; a containing material of none of these kinds is passed over.
        for (Material material : page.getCurrentMaterials()) {
            if (!material.rect().contains(ix, iy)) {
                continue;
            }
            if (material instanceof MaterialDispatcher.ClickListener) {
                ((MaterialDispatcher.ClickListener) material).onClicked();
                return;
            }
            if (material.getMindMapTarget() != null) {
                handleMarkerSelect(material);
                return;
            }
            // Link texts jump through the jump listener when one is set, otherwise jumpToPosition
            // opens the target and selects it.
            if (isClickLinkJump() && material instanceof MultiText && ((MultiText) material).getLinkInfo() != null) {
                LinkInfo link = ((MultiText) material).getLinkInfo();
                if (jumpLinkerListener != null) {
                    jumpLinkerListener.onJumpOther(x, y, link);
                } else {
                    jumpToPosition(link, true);
                }
                return;
            }
        }
    }


    public static boolean isReleased(PanelManager manager) {
        // Reports destroy, which free sets.
        return manager.destroy;
    }


    /** The move animation is over: the bitmap shown while moving is dropped. */
    public static void finishMoveAnimation(PanelManager manager) {
        // moveAnimating is cleared only when no finger is down.
        if (!manager.isTouching()) {
            manager.moveAnimating = Boolean.FALSE;
        }
        manager.resetMoveState();
    }


    public static OfficeShowController getOfficeShowController(PanelManager manager) {
        return manager.officeShowController;
    }


    /**
     * Scheduled by initialize 30 s after construction when office support is on.
     */
    public static void initOffice(Activity activity, Object o) throws Exception {
        LibreOfficeKit.initLibreOfficeKit(activity);
        XLog.dbg("init office plug done");
    }


    public static boolean setPagesOutOfView(PanelManager manager, boolean pagesOutOfView) {
        manager.pagesOutOfView = pagesOutOfView;
        return pagesOutOfView;
    }


    // Adds the page's clip area, widened by the edge margins, to the path.
    private boolean addPageClipPath(NoteInfo info, Path path, Page page, ShapeMatrix matrix, int index) {
        // Runner for redrawFixedBitmap's clip path. The matrix is shifted by the margins: offsetX
        // drops by width / (widthEdgeScale × 2), 240 on a 1920-wide view, which moves the content
        // 240 pixels right, so the clip matches the margin-shifted drawing in the larger bitmap.
        ShapeMatrix edgeMatrix = new ShapeMatrix(matrix);
        float offsetX = edgeMatrix.offsetX;
        float edgeWidth = getWidth() / (widthEdgeScale * 2.0F);
        float scaleX = edgeMatrix.scaleX;
        edgeMatrix.offsetX = offsetX - edgeWidth / scaleX * scaleX;
        float offsetY = edgeMatrix.offsetY;
        float edgeHeight = getHeight() / (edgeScale * 2.0F);
        float scaleY = edgeMatrix.scaleY;
        edgeMatrix.offsetY = offsetY - edgeHeight / scaleY * scaleY;
        // Notes with extended width clip to the page's extended bounds, others to the plain clip
        // rectangle.
        if (hasExtendWidth()) {
            RectF extendBounds = page.getExtendBounds();
            if (extendBounds != null) {
                RectF screenRect = rectFToScreenPos(new RectF(extendBounds), edgeMatrix);
                if (screenRect != null) {
                    path.addRect(screenRect, Path.Direction.CW);
                }
            }
        } else {
            RectF clipRect = getClipRect(page, edgeMatrix);
            if (clipRect != null) {
                path.addRect(clipRect, Path.Direction.CW);
            }
        }
        return false;
    }


    /**
     * Runner that draws each visible page with the same margin shift as addPageClipPath.
     */
    private boolean drawPageWithEdge(Canvas canvas, Page page, ShapeMatrix matrix, int index) {
        ShapeMatrix edgeMatrix = new ShapeMatrix(matrix);
        float offsetX = edgeMatrix.offsetX;
        float edgeWidth = getWidth() / (widthEdgeScale * 2.0F);
        float scaleX = edgeMatrix.scaleX;
        edgeMatrix.offsetX = offsetX - edgeWidth / scaleX * scaleX;
        float offsetY = edgeMatrix.offsetY;
        float edgeHeight = getHeight() / (edgeScale * 2.0F);
        float scaleY = edgeMatrix.scaleY;
        edgeMatrix.offsetY = offsetY - edgeHeight / scaleY * scaleY;
        drawPageToCanvas(page, canvas, edgeMatrix);
        return false;
    }


    private void openNoteLocationAndUpdate(NoteLocation location, Object o) throws Exception {
        PageRenderKt2.loadNotePage(this, location.noteId, location.pageId, 0, true, location.shapeMatrix, null);
        updateNoteLocation();
        setBusy(false);
    }


    private void releaseSelection(Object o) throws Exception {
        handleSelectedReleaseWithoutSetPage(null);
    }


    // One step of the move/scale animation: offset and scale are interpolated by the animated fraction.
    private void onMoveAnimationUpdate(ValueAnimator animator, float startY, float deltaY, boolean checkVisible, Page page,
            float startX, float deltaX, boolean animateScale, float startScale, float deltaScale, boolean checkEdges,
            boolean downward, float topLimit, float bottomLimit, ValueAnimator animation) {
        float fraction = (Float) animation.getAnimatedValue();
        if (moveAnimationStopped) {
            animator.cancel();
            resetMoveState();
            getAdjustPage();
            if (!isTouching()) {
                moveAnimating = Boolean.FALSE;
            }
            reDrawBackground();
            reDraw();
            return;
        }
        if (fraction < 0.001) {
            return;
        }
        if (!(Math.abs(lastAnimatedValue - fraction) < 0.0001F) && !(Math.abs(1.0F - fraction) < 0.0001F)) {
            lastAnimatedValue = fraction;
            float offsetY = startY + deltaY * fraction;
            if (isContinuousFixedPages() && checkVisible) {
                pagesOutOfView = true;
                iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false,
                        new VisiblePageChecker(this));
                if (pagesOutOfView) {
                    cancelMoveAnimation();
                }
            }
            beginMove();
            moveAnimating = Boolean.TRUE;
            backgroundLoaded = false;
            if (getCurrentPage() == page || isContinuousFixedPages()) {
                offset(startX + deltaX * fraction, offsetY);
                if (animateScale) {
                    scale(startScale + deltaScale * fraction, true);
                }
                if (!isTouching() && checkEdges && isContinuousFixedPages() && isSwipeVerticalSetting()) {
                    int pageIndex = this.adjustPage;
                    if (pageIndex < 0) {
                        pageIndex = getCurrentPageIndex();
                    }
                    int pageCount = pageCount();
                    boolean nearStart = pageIndex < Math.abs(pageCount - pageIndex);
                    if (nearStart && !downward) {
                        Page firstPage = getPage(0);
                        if (getMaterialRender().getVisiblePages().contains(firstPage) && toScreenPosY(0.0F, firstPage.getMatrixFor(this)) > topLimit) {
                            cancelMoveAnimation();
                        }
                    } else if (!nearStart && downward) {
                        Page lastPage = getPage(pageCount - 1);
                        if (getMaterialRender().getVisiblePages().contains(lastPage) && toScreenPosY(lastPage.getPageInfo().height, lastPage.getMatrixFor(this)) < bottomLimit) {
                            cancelMoveAnimation();
                        }
                    }
                }
            }
            if ((getCurrentPage() == page || isContinuousFixedPages()) && (Math.abs(lastOffsetY - getOffsetY()) > 1.0F
                    || Math.abs(lastOffsetX - getOffsetX()) > 1.0F || Math.abs(lastScale - getScale()) > 0.01)) {
                lastOffsetY = getOffsetY();
                lastOffsetX = getOffsetX();
                lastScale = getScale();
                reDraw();
            }
        }
    }


    private void redrawAll(Object o) throws Exception {
        reDrawBackground();
        reDraw();
    }


    private void notifyBusy(Object o) throws Exception {
        busyListener.onBusyListener(busy);
    }


    private void syncNote(String s, Object o) throws Exception {
        CloudSync.syncAddNote(this, s, o);
    }


    private void showToastRes(int resId, Object o) throws Exception {
        if (getContext() != null) {
            Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }


    private void showToast(String s, Object o) throws Exception {
        if (getContext() != null) {
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
        }
    }


    public static final String PASTER_MATERIALS_TEMP_FILE_PATH() {
        return STORE_DIR + "/paster.temp";
    }


    public static final String PASTER_PAGE_TEMP_FILE_DIR() {
        return STORE_DIR + "/paster_page";
    }


    public static final String PASTER_PAGE_TEMP_FILE_PATH() {
        return STORE_DIR + "/paster_page.temp";
    }


    private void rebuildCurrentPage(Object o) throws Exception {
        try {
            onPageSelected(getCurrentPageIndex(), false);
        } catch (OutOfMemoryError e1) {}
    }


    public static void initHandwritingRecognizer(Context context, Object o) throws Exception {
        OLHCT.c(context.getAssets());
    }


    public static void finishAction(Action action, PanelManager manager, Object o) throws Exception {
        if (action.isAuto()) {
            manager.releaseWorkingCanvas();
        }
        manager.reDraw();
    }


    public static boolean runActionOnPage(Page targetPage, Action action, PanelManager manager, Page page, ShapeMatrix matrix, int index) {
        if (page == targetPage) {
            Utils.runInNewThread(o -> finishAction(action, manager, o));
            return true;
        }
        return false;
    }


    public static String addNoteDir(String s) {
        return new File(NOTE_FILE_DIR + "/" + s).getAbsolutePath();
    }


    public static void addOnNoteChangedListener(NoteChangeNotifier.OnNoteChangedListener listener) {
        NoteChangeNotifier.addListener(listener);
    }


    public static void addOpenedMagic(String s) {
        recentNames.add(s);
    }


    public static int calculateGridColor(int color) {
        return Utils.calculateContrastingColor(color);
    }


    public static void enableOffice(boolean enable) {
        debugFlag = enable;
    }


    public static void freePages(List<Page> list) {
        for (Page page : list) {
            page.renderCache.recycle();
            page.release();
        }
        list.clear();
    }


    public static String getAppNoteNameDirPart() {
        return "/" + APP_NOTE_NAME;
    }


    public static String getAppRootDir() {
        return NOTE_DIR;
    }


    public static String getCustomer() {
        return channelName;
    }


    public static LinkInfo getLinkInfo() {
        return lastLinkInfo;
    }


    public static String getNetSyncTempFilePath() {
        return TEMP_DIR + "/net.temp";
    }


    public static String getNoteActionRecorderFilePath() {
        return NOTE_FILE_DIR + "/action_recorder.json";
    }


    public static String getNoteDataInfoFilePath() {
        return NOTE_FILE_DIR + "/" + getNoteDataInfoFileRelativePath();
    }


    public static String getNoteFileDir() {
        return NOTE_FILE_DIR;
    }


    public static CloudSync getNoteNetManager() {
        return noteSyncManager;
    }


    public Bitmap pageBitmap;

    public Bitmap backBitmap;


    public boolean transparentBackground = false;

    public boolean actionDone = false;

    public boolean autoShape = false;

    public float pendingOffset = 0;

    public int actionIndex = 0;


    public boolean actionsChanged = false;

    public Canvas backgroundCanvas = null;


    public boolean backgroundStopped = false;

    public PageRenderer eraseHandler = null;



    public boolean drawingFlag2 = false;

    public ValueAnimator animator = null;

    public int pendingCount = 0;

    public String bgText = "";


    public static boolean hasLinkInfo() {
        return lastLinkInfo != null;
    }


    /**
     * 刷新文件路径名字，直接使用APP_NOTE_NAME
     */
    public static void refreshFileDirName(String newRootDir) {
        APP_NOTE_NAME = newRootDir;

        String appDir = getStorageDirectory() + getAppNoteNameDirPart();
        NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";
        NOTE_FONT_DIR = appDir + "/font/";
        NOTE_FILE_DIR = appDir + "/note/";
        NOTE_USER_MANUAL_DIR = appDir + "/user_manual/";
        PDF_DOC_DIR = appDir + "/note/.pdf/";
        OCR_FILE_SUFFIX = ".ocr";
        TEMPLATE_DIR = appDir + "/template/";
        SELF_CONTAINED_TEM = appDir + "/touchTem/";
        STORE_DIR = appDir + "/store/";
        BACKUP_NOTE_DIR = appDir + "/backup";
        RECYCLED_NOTE_DIR = appDir + "/recycled";
        LOG_FILE = appDir + "/britefen/log.txt";

        TEMP_IMAGE_DIR = appDir + "/temp/image/";
        TEMP_DIR = appDir + "/temp/";
        PAGE_TEMP_DIR = appDir + "/page_temp/";
        OCR_DIR = appDir + "/ocr/temp/";
        PDF_CACHE_DIR = appDir + "/.pdfcache/";
        PDF_OCR_DOC_DIR = appDir + "/note/.pdf/ocr";
    }



    public static void refreshTempDirs(Context context) {
        Utils.dumpLine("@ " + defaultFlag);

        if(defaultFlag){
            return;
        }

        String externalCacheDir = context.getExternalCacheDir().getAbsolutePath();
        File tempImageDir = new File(TEMP_IMAGE_DIR);
        if (tempImageDir.exists()) {
            try {
                FileUtils.deleteDirectory(tempImageDir);
            } catch (Exception e) {
                //Ignore
            }
        }

        TEMP_IMAGE_DIR = externalCacheDir + "/" + getAppNoteNameDirPart() + "/temp/image";


        File tempDir = new File(TEMP_DIR);

        if (tempDir.exists()) {
            try {
                FileUtils.deleteDirectory(tempDir);
            } catch (Exception e) {
                //Ignore
            }
        }

        TEMP_DIR = externalCacheDir + getAppNoteNameDirPart() + "/temp";

        XLog.dbg("TEMP_DIR: " + TEMP_DIR);

        File ocrDir = new File(OCR_DIR);
        if (ocrDir.exists()) {
            try {
                FileUtils.deleteDirectory(ocrDir);
            } catch (Exception e) {
                //Ignore
            }
        }

        OCR_DIR = externalCacheDir + getAppNoteNameDirPart() + "/ocr/temp";

        File pdfCacheDir = new File(PDF_CACHE_DIR);
        if (pdfCacheDir.exists()) {
            try {
                FileUtils.deleteDirectory(pdfCacheDir);
            } catch (Exception e) {
                //Ignore
            }
        }

        PDF_CACHE_DIR = externalCacheDir + "/note/.pdfcache";

        defaultFlag = true;
    }




    /**
     * 获取存放普通的文件夹名称
     */
    public static String getStorageDirectory() {
        return NotePathUtils.getNotePath();
    }


    /**
     * 设置存放普通笔记的文件夹名称
     *
     * @param newName 新名称
     */
    public static void setStorageDirectory(String newName) {
        NotePathUtils.setNotePath(newName);
    }



    public static String getNoteWareInfoFilePath() {
        return NOTE_FILE_DIR + "/note.flag";
    }


    public static String getNoteWareInfoFileBackupPath() {
        return NOTE_DIR + "/note.flag";
    }


    public static String getResPagePath(NoteInfo info, Page page) {
        return info.getResWithDir() + "/" + page.pageInfo.id + Page.pageFileSuffix;
    }


    public static String getResourceTempDirectory() {
        return NOTE_DIR + "/.resource_temp/";
    }


    public static void setCustomer(String customer) {
        channelName = customer;
    }



    public static void setOnLinkListener(OnLinkListener listener) {
        linkListener = listener;
    }




    public static List<PanelManager> getOpenedPanels() {
        return new ArrayList<>(instances);
    }


    public static boolean isFixedPageMode(NoteInfo info) {
        if (info == null) {
            return false;
        }

        NoteInfo.NoteType type = info.type;
        return type == NoteInfo.NoteType.limited || type == NoteInfo.NoteType.document;
    }


    public static boolean isNotePath(String path) {
        if (path == null) {
            return false;
        }

        return path.endsWith(".ncc");
    }


    public static boolean isNotePackage(String path) {
        if (path == null) {
            return false;
        }

        return path.endsWith(".np");
    }


    public static boolean isNoteFile(File file) {
        return file.getName().endsWith(".ncc");
    }


    public static boolean isInNoteDir(String path) {
        File file = new File(path);
        if (file.getAbsolutePath().startsWith(NOTE_FILE_DIR)) {
            return true;
        } else {
            return false;
        }
    }



    public static boolean inBackup(String file) {
        File pageFile = new File(file);
        return pageFile.getAbsolutePath().startsWith(BACKUP_NOTE_DIR);
    }


    public static boolean inRecycled(String file) {
        File pageFile = new File(file);
        return pageFile.getAbsolutePath().startsWith(RECYCLED_NOTE_DIR);
    }


    public static boolean inNoteDir(String file) {
        File pageFile = new File(file);
        return pageFile.getAbsolutePath().startsWith(NOTE_FILE_DIR);
    }


    /**
     * 判断是否在正在打开的Panel的目录中。
     */
    public static boolean inOpenedPanelDir(String file) {
        String fileStr = new File(file).getAbsolutePath();
        for (PanelManager panelManager : instances) {
            if (panelManager.getNotePath().startsWith(fileStr)) {
                return true;
            }
        }

        return false;
    }


    public static String removeNoteDir(String path) {
        String relative = path.replaceFirst(FileUtils.removeLastSeparator(NOTE_FILE_DIR), "");
        return relative.startsWith("/") ? relative.substring(1) : relative;
    }


    public static void removeOnNoteChangedListener(NoteChangeNotifier.OnNoteChangedListener listener) {
        NoteChangeNotifier.removeListener(listener);
    }


    public static void removeOpenedMagic(String name) {
        recentNames.remove(name);
    }


    public static boolean hasOpenedMagic(String name) {
        return recentNames.contains(name);
    }





    public static void setEraseLineColor(int color) {
        EraseMaterial.setPaintColor(color);
    }


    public static void setSelectorLineColor(int color) {
        Selector.setLineColor(color);
    }


    public static void setSelectorRectColor(int color) {
        Selector.setHandleColor(color);
    }




    public static void initUmeng(Context context) {
        if (!PanelManager.noPrivacy) {

            String preloadChannel = PanelUtils.getPreloadChannel();

            if (PanelUtils.isLenovoPreload()) {
                UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY", "lenovo_pre", UMConfigure.DEVICE_TYPE_PHONE, "");
            } else if("HUAWEI-PRELOAD".equals(preloadChannel)){
                UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY", preloadChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
            } else {
                UMConfigure.init(context.getApplicationContext(), "YOUR_UMENG_APP_KEY", mChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
            }

            // 统计自动采集页面信息
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
    }




    public static void setAutoCovertText(boolean show) {
        PanelGlobalSettings.Companion.getInstance().setAutoCovertToText(show);
    }


    public static void toggleAutoCovertText(Context context) {
        final PanelGlobalSettings settings = PanelGlobalSettings.Companion.getInstance();
        settings.setAutoCovertToText(!settings.getAutoCovertToText());

        if (settings.getAutoCovertToText()) {
            Utils.runInNewThread(thread -> initHandwritingRecognizer(context, thread));
        }
    }


    public static PanelRenderer getTouchManager(PanelManager panelManager) {
        return panelManager.pageScroller;
    }


    public static void setEraseStdSizes(float[][] sizes) {
        scaleTable = sizes;
    }


    private void restoreLocation(NoteLocation noteLocation, Object action) throws Exception {
        PageRenderKt2.loadNotePage(this, noteLocation.noteId, noteLocation.pageId, 0, true, noteLocation.shapeMatrix, null);
        setBusy(false);
    }


    public static ValueAnimator setAnimator(PanelManager panelManager, ValueAnimator animator) {
        panelManager.animator = animator;
        return animator;
    }


    public static boolean isStylus(MotionEvent event) {
        return event.getToolType(0) == 2;
    }


    public static final boolean isStylusEvent(MotionEvent event) {
        return event.getToolType(0) == 2;
    }


    private void refreshScreen(Object s) throws Exception {
        drawScreen(null);
    }


    public void refreshPanels(boolean reRender) {
        syncLinkedPanels(reRender, true);
    }


    public void syncLinkedPanels(boolean reRender, boolean autoOldErase) {
        if (reRender) {
            setDirty(true, false);
        }

        actionsChanged = true;
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            if (reRender) {
                currentPage.setInfoDirty(true);
            }
        }


        OnActionChangedListener listener;
        if (mainPanelManager == null) {
            listener = actionChangedListener;
        } else {
            listener = mainPanelManager.actionChangedListener;
        }
        if (listener != null && currentPage != null) {

            PanelGlView.Companion.clearPageCache(currentPage);
            final ActionHistory history = getActionHistory(getUserId());
            if (history == null) {
                return;
            }



            Page actionPage = null;
            int endPageIndex = -1;
            try {
                Action preAction = history.previous();
                if (preAction != null) {
                    actionPage = preAction.page;
                }
                int currentIndex = history.getCurrentIndex();
                endPageIndex = indexOfPages(actionPage);
                listener.onActionChanged(this, currentIndex, endPageIndex);
            } catch (Exception e) {
                // Ignore
            }

            Action action = history.previous();
            if (action != null) {
                getHandWriteAi().onAction(action);
            }


        }

        PanelManager other = getOtherPanelManager();
        if (other != null) {
            if (other.isLinkZoom()) {
                other.syncLinkedPanels(true, false);
            }
            final ActionHistory history = getActionHistory(getUserId());
            if (history == null) {
                return;
            }

            Action last = history.previous();
            if (last == null) {
                other.reRenderAll(true);
            } else {
                Page page = last.page;
                if (page == null) {
                    other.reRenderAll(true);
                } else {
                    if (!(last instanceof PenAction)) {
                        other.iterateContinuousPages(
                                other.getCurrentPageIndex(), true, other.getShapeMatrix(), true, false,
                                (otherPage, sm, startIndex) ->
                                        PanelManager.runActionOnPage(page, last, other, otherPage, sm, startIndex));
                    }

                    if (getMode() == 0 && !last.isAuto()) {
                        boolean isShapeSelect = last instanceof ShapeSelectAction;
                    }
                }
            }
        }
    }


    public void dispatchModeChange(int oldMode, int newMode) {
        if (oldMode != newMode) {
            getTouchEventManager().setTouchStatus(0);

        }

        for (OnModeChangedListener listener : modeChangedListeners) {
            listener.onModeChanged(oldMode, newMode);
        }

        getHandWriteAi().setEnabled(false);
    }


    public boolean isReadyToDraw() {
        return PageRenderKt2.isReadyToDraw(this);
    }


    public void clearAndRefresh() {
        pageLoader.releaseSelection();
        releaseSelectActions();
    }


    public final void invalidateView(Rect screenRect) {
        View view = getView();
        if (view == null) {
            return;
        }

        if (Utils.isMainThread() && !usePostInMainThread) {
            if (rootView != null) {
                rootView.invalidate();
            }
            view.invalidate();
        } else {
            if (rootView != null) {
                rootView.postInvalidate();
            }
            view.postInvalidate();
        }
    }



    public final void addOpenedPanel(PanelManager panelManager) {
        if (!PanelManager.instances.contains(panelManager)) {
            PanelManager.instances.add(panelManager);
        }
    }


    public void sendStatusMessage(String msg) {
        if (pageThread != null) {
            pageThread.backupNote(msg);
        }
    }


    // Tracks which visible page should become the current page, based on how much of the screen it covers
    public void updateVisiblePage(Document document, Page page, int index, ShapeMatrix shapeMatrix) {

        ShapeMatrix sm = shapeMatrix;
        float pageHeight = getFixedPageHeight(document, page, index);
        float pageTop = toScreenPosY(0, sm);
        float pageBottom = toScreenPosY(pageHeight, sm);
        pageTop = pageTop < 0 ? 0 : pageTop;
        pageBottom = pageBottom > getHeight() ? getHeight() : pageBottom;

        savedMatrix.set(sm);
        float screenWidth = getWidth();
        float screenHeight = getHeight();

        float pageWidth = pageManager.getPageWidth(page);
        float pageLeft = toScreenPosX(0, sm);
        float pageRight = toScreenPosX(pageWidth, sm);
        pageLeft = pageLeft < 0 ? 0 : pageLeft;
        pageRight = pageRight > screenWidth ? screenWidth : pageRight;

        int downIndex = getDownPageIndex();
        RectF screenRc = new RectF(0, 0, screenWidth, screenHeight);
        RectF pageRc = new RectF(0, 0, pageWidth, pageHeight);
        rectFToScreenPos(pageRc, sm);

        if (RectF.intersects(pageRc, screenRc) ||
                screenRc.contains(pageRc) || pageRc.contains(screenRc)) {

            if (adjustPage < 0) {
                adjustPage = index;
                savedMatrix.set(sm);

                if (actualSwipeVertical()) {
                    // 垂直滑动，按高度计算
                    adjustOffset = pageBottom - pageTop;
                } else {
                    adjustOffset = pageRight - pageLeft;
                }

                if (showAdjust) {
                    XLog.dbg("adjust set: " + index + ", " + adjustOffset);
                    XLog.dbg("rect: " + pageRc + ": sm:" + sm);
                }

                return;
            }

            if (showAdjust) {
                XLog.dbg("touching: " + isTouching());
            }
            if (isTouching() && isSinglePageView()) {
                if (!actualSwipeVertical()) {
                    if (showAdjust) {
                        XLog.dbg("scroll: " + isSwipeEnabled());
                    }
                    if (isSwipeEnabled()) {
                        if (index + 1 == downIndex) {
                            if ((pageLeft - 0) > screenWidth / 3) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);
                            }
                        } else {
                            if (pageLeft > 0 && (screenWidth - pageLeft) > (screenWidth / 3) * 2) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);
                            }
                        }
                    } else {
                        if (index - 1 == downIndex) {
                            if ((pageRight - pageLeft) > (screenWidth / 3)) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);

                                adjustOffset = screenWidth - pageLeft;

                            }
                        } else {
                            if (screenWidth - pageLeft > (screenWidth / 3)) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);

                            }
                        }
                    }

                    return;
                } else {
                    if (actualSwipeVertical()) {
                        if (index + 1 == downIndex) {
                            if (pageBottom > (screenHeight / 4)) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);
                                adjustOffset = pageBottom - pageTop;

                            }
                        } else {
                            if (pageTop > 0 && (screenHeight - pageTop) > (screenHeight / 4) * 3) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);

                                adjustOffset = pageBottom - pageTop;
                            }
                        }

                        return;
                    } else {
                        if (index - 1 == downIndex) {
                            if ((getHeight() - pageTop) > (screenHeight / 4)) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);
                                adjustOffset = pageBottom - pageTop;

                                return;
                            }
                        }
                    }
                }

            }

            if (!actualSwipeVertical()) {
                if (showAdjust) {
                    XLog.dbg("# r = %.2f, l = %.2f, %.2f > %.2f ", pageRight, pageLeft, pageRight - pageLeft, adjustOffset);
                }
                if (pageRight - pageLeft > adjustOffset) {
                    adjustPage = index;
                    savedMatrix.set(sm);

                    adjustOffset = pageRight - pageLeft;

                    if (showAdjust) {
                        XLog.dbg("set " + index + ", " + adjustOffset);
                    }
                }
            } else {
                if (showAdjust) {
                    XLog.dbg("# b = %.2f, t = %.2f, %.2f > %.2f ", pageBottom, pageTop, pageBottom - pageTop, adjustOffset);
                }
                if (pageBottom - pageTop > adjustOffset) {
                    adjustPage = index;
                    savedMatrix.set(sm);

                    adjustOffset = pageBottom - pageTop;

                    if (showAdjust) {
                        XLog.dbg("set " + index + ", " + adjustOffset);
                    }
                }


            }
        }
    }


    public RectF clipBackgroundRect(Canvas canvas, Page page, ShapeMatrix shapeMatrix) {
        if (!backgroundAssist.isPending()) {
            return new RectF();
        }


        RectF rect = getPageRect2(page, shapeMatrix);
        // Only the cornell background keeps its area clipped out
        if (backgroundAssist.getBackgroundAssist(getNote(), page) != BackgroundAssist.cornell) {
            rect = null;
        }

        if (rect != null) {

            canvas.clipOutRect(rect);
        }

        return rect;
    }


    public final void initPanel() {
        if (!backgroundStopped) {
            backgroundStopped = true;

            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            if (!OpenCVLoader.initDebug()) {
                Log.d("paint", "library not found. Manager for initialization");
            } else {
                Log.d("paint", "library found inside package. Using it!");
            }

            XLog.dbg("channelName: " + channelName);
            XLog.dbg("channel: " + mChannel);

            initUmeng(context);

            if (!isSingleVersion()) {
                FunPenAction.startDrawThread(this);
            }

            initComponents();

            File pdfDoc = new File(PDF_DOC_DIR);
            pdfDoc.mkdirs();
        }
    }




    public void refreshRegion(Rect rc, boolean rePaint) {
        invalidateRegion(rc, rePaint, true);
    }


    public final void invalidateRegion(Rect rc, boolean changed, boolean nowInvalid) {
        invalidateView(rc);
    }


    public final void requestRender(boolean nowInvalid) {
        scheduleRender(nowInvalid, false, null);
    }


    public final void scheduleRender(final boolean nowInvalid, boolean changed, final Rect rc) {
        eraseHandler.checkRender(nowInvalid, changed, rc);
    }

    public boolean showFullOffice = true;

    public boolean createDirHints = true;

    public boolean singleVersion = false;


    public boolean drawPending = false;


    public Canvas canvas = new Canvas();

    public Bitmap drawBitmap = null;

    private Canvas workingCanvas = null;


    public boolean fixedFlag = false;


    public Bitmap drawBitmap2 = null;

    public Canvas fixedCanvas = null;

    public boolean stopDrawBackground = false;

    public Bitmap backgroundBitmap2;

    public boolean pageRecycle = true;


    public EditorView touchHandler = null;



    public int eraseRadius = 15;

    public boolean supportEraseDraw = false;


    public boolean dragDisabled = false;

    public boolean animationDone = false;


    public Boolean fixedDrawing = Boolean.FALSE;

    public Boolean hasFixedBitmap = Boolean.FALSE;

    public boolean proFeatureEnabled;


    public void addOnTouchListener(OnTouchListener listener) {
        touchListeners.add(listener);
    }


    public void drawCachedPage(Page page, Canvas canvas, ShapeMatrix matrix) {
        Document document = getDocument(page);
        Bitmap ret = document == null ? null : asyncTaskRunner.getCachedBitmap(document.getPath(), pageIndexOf(page));
        if (ret != null) {
            ShapeMatrix m = new ShapeMatrix(matrix);
            Matrix origin = new Matrix();
            Matrix pic = new Matrix();
            origin.reset();
            origin.setTranslate(-m.offsetX, -m.offsetY);
            origin.preScale(m.scaleX, m.scaleY);

            pic.postConcat(origin);
            canvas.drawBitmap(ret, pic, null);
        }
    }


    public void drawMaterials(
            Canvas canvas, ShapeMatrix matrix, List<Material> materials,
            Rect selectArea, boolean drawAll, Page page) {
        Paint paint = new Paint();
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
                boolean load = officeMaterial.loadOffice;
                officeMaterial.draw(canvas, matrix);
                officeMaterial.loadOffice = load;
                continue;
            }

            boolean immediate = material.isDrawImmediate();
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
        materialListeners.add(listener);
    }


    public void addOnDrawEventListener(OnDrawEventListener listener) {
        drawEventListeners.add(listener);
    }


    public void addOnModeChangedListener(OnModeChangedListener listener) {
        modeChangedListeners.add(listener);
    }


    public void addOnNotePageChanged(OnNotePageChanged changed) {
        notePageListeners.add(changed);
    }


    public void addOnPenColorChangedListener(OnPenColorChangedListener listener) {
        penColorListeners.add(listener);
    }


    public void addOnStatusChangedListener(OnStatusChangedListener listener) {
        statusChangedListeners.add(listener);
    }


    public boolean addPdfBackgroundPage(int position, int pdfPage, boolean flag) {
        return PageRenderKt2.addPdfBackgroundPage(this, position, pdfPage, flag);
    }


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
        instances.remove(manager);
    }


    public void backwardLocation() {
        if (locationHistory.canUndo()) {
            NoteLocation location = locationHistory.undo();
            if (location != null) {
                setBusy(true);
                PanelManager ret = this;
                Utils.runInNewThread(param -> ret.restoreLocation(location, param));
            }
        }
    }


    public MotionEvent getCurrentEvent() {
        return touchHandler.getCurrentEvent();
    }


    public void scheduleDelayedDraw() {
        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_TOUCH_END, 500L);
    }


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
                if (noteUserData.isOnlyEraseStroke()
                        && (material instanceof ShapeMaterial || material instanceof Image || material instanceof Text)) {
                    return false;
                }
                if (getCurrentPage() != null && !getCurrentPage().getCurrentLayer().editable) {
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
        boolean extend = indexOfPages(page) >= 0 && page.isDocumentPage() && noteInfo.hasExtend();
        PageInfo pageInfo = page.getPageInfo();
        float left = toScreenPosX(extend ? -pageInfo.width * noteInfo.getExtendLeft() : 0.0F, matrix);
        float right = toScreenPosX(extend ? pageInfo.width * (noteInfo.getExtendRight() + 1.0F) : pageInfo.width,
                matrix);
        float top = toScreenPosY(0.0F, matrix);
        float bottom = toScreenPosY(getFixedPageHeight(getCurrentDocument(), page), matrix);
        canvas.drawColor(Color.BLACK);
        canvas.clipRect(left, top, right, bottom);
    }


    public void closeNote() {
        NoteSession note = getNote();
        if (note != null) {
            freePages(note.pages);
        }
        setPageLoader(new NoteSession());
    }


    public boolean canBeSelected(Material material) {
        return canBeSelected(material, true);
    }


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
        return h.currentIndex > 0;
    }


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
        return this;
    }


    public  String getPdfPath2(){
        if (getNoteInfo() == null) {
            return "";
        }
        return getNoteInfo().getPdfPath();
    }


    public void flushMessages() {
        messageHandler.scheduleClearNetPens();
    }


    public int defaultPadding() {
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
        backgroundTimestamp = Utils.currentTime();
        PageRenderKt.drawBackground(this);
    }


    /**
     * 公用的背景绘制
     */
    public void drawBackgroundToCanvas(Canvas canvas, Rect rect) {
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
        Utils.runInNewThread(millis, param -> ret.refreshScreen(param));

    }


    public boolean drawingMaterial() {
        return drawingFlag.get();
    }


    public EraseListener getEraseListener() {
        return eraseListener;
    }


    public void processMessages() {
        messageHandler.clearNetPensNow();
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
        messageHandler.removeMessages(PanelHandler.MSG_APPLY_SHAPE_MATRIX);
    }


    public int findSuitPage(int curPage, float screenX, float screenY) {
        return PageRenderKt2.findPageAtPoint(this, curPage, screenX, screenY);
    }


    public void forwardLocation() {
        if (locationHistory.canRedo()) {
            NoteLocation location = locationHistory.redo();
            if (location != null) {
                setBusy(true);
                PanelManager ret = this;
                Utils.runInNewThread(param -> ret.openNoteLocation(location, param));
            }
        }
    }

    public boolean dirty = false;

    public View board = null;

    public int maxStep = 50;

    public boolean canScroll = true;

    public float minZoomOfInfinite = 0.2F;

    public int subMode = -1;

    public int lastMode = 0;

    public int fullScreenWidth = 1920;

    public int fullScreenHeight = 1080;

    public PageOperator pageManager = null;


    public PdfRenderer asyncTaskRunner = new PdfRenderer(this);

    public boolean zoomLinked = false;

    public int downPageIndex = -1;

    public float clickSameMaxDistance = 20.0F;

    public boolean animing = false;


    public void free() {
        if (isDirty()) {
            try {
                getNoteFileManager().saveCurrentNote();
            } catch (Exception e) {
                XLog.error("save note error", e);
            }
        }

        if (animing) {
            cancelMoveAnimation();
            Utils.sleep(30L);
        }

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        if (null != backgroundBitmap2) {
            synchronized (backgroundCanvas) {
                backgroundBitmap2.recycle();
            }
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }
        if (backBitmap != null) {
            backBitmap.recycle();
        }
        if (null != pageBitmap) {
            pageBitmap.recycle();
        }

        if (fixedBitmap != null && !fixedBitmap.isRecycled()) {
            fixedBitmap.recycle();
        }

        if (sidePanelManager != null) {
            sidePanelManager.free();
        }

        if (null == mainPanelManager) {
            List<Page> pages = getCurrentPages();
            for (Page page : pages) {
                List<Action> actions = page.getActions();
                for (Action action : actions) {
                    action.free();
                }
                pageManager.recyclePage(page);
            }

            getCurrentPages().clear();
            cleanActions();
        } else {
            mainPanelManager.sidePanelManager = null;
            if (mainPanelManager.isLinkZoom()) {
                FunPenAction.destroyDrawThread();
            }
        }

        removePanelManager(this);
        destroy = true;
        asyncTaskRunner.clearBitmapCaches();
    }


    public void freeNoteFromPool(String path) {
        notePool.removeNote(path, true);
    }


    // Brush, laser line and the nite writer's first sub type draw with the plain pen action.
    public PenAction getCurrentPenAction() {
        PenType penType = getPenType();
        if (penType != PenType.TYPE_BRUSH && penType != PenType.TYPE_LASER_LINE
                && (penType != PenType.TYPE_NITE_WRITER || getSubPenType() != 1)) {
            return funPenAction;
        }
        return penAction;
    }


    public void postShapeMatrixUpdate(ShapeMatrix matrix) {
        Handler h = messageHandler;
        h.removeMessages(PanelHandler.MSG_APPLY_SHAPE_MATRIX);
        contentMatrix.set(matrix);
        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_APPLY_SHAPE_MATRIX, 2000L);
    }


    public String generateTempNotePath() {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc";
    }


    public ActionHistory getActions() {
        return getActionHistory(getUserId());
    }


    public void getAdjustPage() {
        adjustPage = -1;
        if (!isContinuousFixedPages()) {
            return;
        }
        int currentPageIndex = getCurrentPageIndex();
        adjustOffset = -1.0F;
        PanelManager manager = this;
        iterateContinuousPages(currentPageIndex, true, getShapeMatrix(), true, false,
                (page, matrix, index) -> manager.visitVisiblePage(page, matrix, index));
    }


    public float getAllHeight() {
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            float fixedPageHeight = getFixedPageHeight(currentPage, getCurrentPageIndex());
            int pageCount = pageCount();
            if (isDoublePageMode()) {
                return fixedPageHeight * pageCount / 2.0F;
            }
            return fixedPageHeight * pageCount;
        }
        return 0.0F;
    }


    public float getAllWidth() {
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            return getFixedPageWidth(currentPage, getCurrentPageIndex()) * pageCount();
        }
        return 0.0F;
    }


    public AreaSelectAction getAreaSelectAction() {
        return areaSelectAction;
    }


    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }


    public Canvas getBackgroundCanvas() {
        return backgroundCanvas;
    }


    public BackgroundRenderer getBackgroundManager() {
        return backgroundAssist;
    }


    public int getBasePenColor() {
        return penColor;
    }


    public View getBoard() {
        return board;
    }


    public Canvas getCanvas() {
        return canvas;
    }


    /**
     * Centres the page horizontally. For example, a view width of 1080 and a page that maps to 800
     * screen pixels give (1080 - 800) / 2 = 140. An unknown page width (<= 0) or any failure falls
     * back to the page matrix's offset.
     */
    public float getCenterOffsetX(Page page) {
        if (page != null) {
            float toScreenWidth;
            int width;
            try {
                if (!page.isInfoLoaded()) {
                    page.loadFromDefaultPath();
                }
                float pageWidth = page.getPageInfo().width;
                if (pageWidth <= 0.0F) {
                    return page.getMatrixFor(this).offsetX;
                }
                toScreenWidth = toScreenWidth(pageWidth, page.getMatrixFor(this));
                width = getWidth();
            } catch (Exception e) {
                return page.getMatrixFor(this).offsetX;
            }
            return (width - toScreenWidth) / 2.0F;
        }
        return 0.0F;
    }


    public float getClickSameMaxDistance() {
        return clickSameMaxDistance;
    }


    public RectF getClipRect(Page page, ShapeMatrix matrix) {
        if (!isFixedPageMode()) {
            return null;
        }
        if (page == null) {
            return null;
        }
        // Pages of the note may reach past their width on the left and right.
        boolean extend = false;
        NoteInfo noteInfo = getNoteInfo();
        if (indexOfPages(page) >= 0 && page.isExtendable() && noteInfo.hasExtend()) {
            extend = true;
        }
        PageInfo info = page.getPageInfo();
        float left = toScreenPosX(extend ? -info.width * noteInfo.getExtendLeft() : 0.0F, matrix);
        Document currentDocument = getCurrentDocument();
        float right = toScreenPosX(extend ? info.width * (noteInfo.getExtendRight() + 1.0F) : info.width,
                matrix);
        float top = toScreenPosY(0.0F, matrix);
        float bottom = toScreenPosY(getFixedPageHeight(currentDocument, page), matrix);
        return new RectF(left, top, right, bottom);
    }


    public RectF getClipRectWithoutExtend(Page page) {
        return getClipRectWithoutExtend(page, page.getMatrixFor(this));
    }


    public Context getContext() {
        return context;
    }


    public Bitmap getCurrentBackgroundBitmap() {
        return backgroundBitmap;
    }


    public Bitmap getCurrentBitmap() {
        return cachedBitmap;
    }


    public Document getCurrentDocument() {
        Page currentPage = getCurrentPage();
        if (currentPage == null) {
            return null;
        }
        return getDocument(currentPage);
    }


    public int getCurrentLayerIndex() {
        return getNoteInfo().currentLayer;
    }


    public float getCurrentOffsetX() {
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            int currentPageIndex = getCurrentPageIndex();
            return getFixedPageWidth(currentPage, currentPageIndex) * currentPageIndex + getOffsetX() / getScale();
        }
        return 0.0F;
    }


    public float getCurrentOffsetY() {
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            int currentPageIndex = getCurrentPageIndex();
            return getFixedPageHeight(currentPage, currentPageIndex) * currentPageIndex + getOffsetY() / getScale();
        }
        return 0.0F;
    }


    public Page getCurrentPage() {
        List<Page> currentPages = getCurrentPages();
        int currentPageIndex = getCurrentPageIndex();
        if (currentPages != null && currentPageIndex >= 0 && currentPages.size() > currentPageIndex) {
            try {
                return currentPages.get(currentPageIndex);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }


    public int getCurrentPageIndex() {
        PanelManager mainPanelManager = this.mainPanelManager;
        if (mainPanelManager != null && (mainPanelManager.isFixedPageMode() || !this.mainPanelManager.isLinkZoom())) {
            return getNote().noteInfo.pageIndex2;
        }
        return getNote().noteInfo.pageIndex;
    }


    public List<Page> getCurrentPages() {
        return getNote().pages;
    }


    /** The current page at the centre of the view, as a position link; null without a page. */
    public LinkInfo getCurrentPosition() {
        Page page = getCurrentPage();
        if (page == null) {
            return null;
        }
        ShapeMatrix m = page.getMatrixFor(this);
        return LinkInfo.create(getNoteInfo(), page, toImagePosX(getWidth() / 2f, m), toImagePosY(getHeight() / 2f, m));
    }


    public List<String> getCustomBackgroundTemplate() {
        List<String> paths = new ArrayList<>();
        File dir = new File(PanelManager.TEMPLATE_DIR);
        File[] files = FileUtils.listFiles(dir);
        if (files != null) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                if (path.endsWith(".ncc") || StorageUtils.INSTANCE.isImageFile(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }


    public int getDefaultStickyColor() {
        return defaultStickyColor;
    }


    public float getDensity() {
        if (PaintView.isAccelerate()) {
            if (canvasWidth <= 3000 && canvasHeight <= 3000) {
                return 1.0F;
            }
            return 2.0F;
        } else {
            if (null == displayMetrics) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                displayMetrics = metrics;
            }
            return displayMetrics.density / 1.7F;
        }
    }


    public Document getDocument(int index) {
        Page page = getPage(index);
        if (page == null) {
            return null;
        }
        return getDocument(page);
    }


    public DocumentSelectAction getDocumentSelectAction() {
        return documentSelectAction;
    }


    public int getDownPageIndex() {
        if (isSinglePageView()) {
            return getCurrentPageIndex();
        }
        return downPageIndex;
    }


    public ShapeMaterial.DrawType getDrawShapeType() {
        return getGlobalSettings().getShapeDrawType();
    }


    public EraseAction getEraseAction() {
        return getEraseAction(true);
    }


    public int getFillColor() {
        if (getMode() == 5) {
            PanelManager otherPanelManager = getOtherPanelManager();
            if (isSidePanelManager() && otherPanelManager.isLinkZoom()) {
                return otherPanelManager.fillColor;
            }
            return fillColor;
        }
        return fillColor;
    }


    public float getFixedPageHeight(Page page, int index) {
        return getFixedPageHeight(getDocument(page), page);
    }


    public float getFixedPageWidth(Page page, int index) {
        return getFixedPageWidth(getDocument(page), page);
    }


    public int getFullScreenHeight() {
        return fullScreenHeight;
    }


    public int getFullScreenWidth() {
        return fullScreenWidth;
    }


    public PanelGlobalSettings getGlobalSettings() {
        if (null == globalSettings) {
            globalSettings = PanelGlobalSettings.Companion.getInstance();
        }
        return globalSettings;
    }


    public HandwritingConverter getHandWriteAi() {
        return gestureHandler;
    }


    public HandWriteMode getHandWriteMode() {
        return handWriteMode;
    }


    public int getHeight() {
        return canvasHeight;
    }


    public int getLastMode() {
        return lastMode;
    }


    public String getLastNotePath() {
        return noteFileManager.getCurrentNotePath();
    }


    public PenType getLastPenType() {
        return lastPenType;
    }


    public float getLastTouchPressure() {
        return touchHandler.getLastTouchPressure();
    }


    public LayerChangedListener getLayerChangedListener() {
        return layerChangedListener;
    }


    public Bitmap getLayerPreview(Page page, int layerIndex, Bitmap bitmap, int width, int height, int drawFlags) {
        PageInfo info = page.pageInfo;
        return getLayerPreview(page, layerIndex, bitmap, width, height, 0, 0, (int) info.width, (int) info.height,
                drawFlags);
    }


    public int getLongPressedDistance() {
        return longPressedDistance;
    }


    public int getLongPressedTime() {
        return longPressedTime;
    }


    public MaterialInserter getMaterialManager() {
        return actionManager;
    }


    public PageRenderer getMaterialRender() {
        return eraseHandler;
    }


    public List<Material> getMaterials() {
        return actionManager.getCurrentMaterials();
    }


    public int getMaxPen() {
        return maxPen;
    }


    public float getMaxScale() {
        PanelManager otherPanelManager = getOtherPanelManager();
        float maxScale;
        float extra;
        if (otherPanelManager != null && otherPanelManager.isLinkZoom()) {
            maxScale = MAX_SCALE_SIZE;
            extra = 2.0F;
        } else {
            if (!isFixedPageMode()) {
                return MAX_SCALE_SIZE;
            }
            maxScale = MAX_SCALE_SIZE;
            extra = 1.0F;
        }
        return maxScale + extra;
    }


    public int getMaxStep() {
        return maxStep;
    }


    public PanelHandler getMessageHandler() {
        return messageHandler;
    }


    public float getMinEraseSize() {
        float[][] sizes = eraseSizes;
        return sizes[sizes.length - 1][0];
    }


    public float getMinOffsetX() {
        return Utils.dpiTopixel(getContext(), isFixedPageMode() ? 40.0F + getOffsetThreshold() * 360.0F : 40.0F);
    }


    public float getMinScale(Page page) {
        return Math.min(getWidth() / pageManager.getPageWidth(page), getHeight() / pageManager.getPageHeight(page));
    }


    public float getMinZoomOfInfinite() {
        return minZoomOfInfinite;
    }


    public int getMode() {
        return mode;
    }


    public MaterialDispatcher getMultiMediaManager() {
        return eventHelper;
    }


    public MultiTapListener getMultiTabListener() {
        return multiTapListener;
    }


    public NoteSession getNote() {
        PanelManager mainPanelManager = this.mainPanelManager;
        if (mainPanelManager != null && mainPanelManager != this) {
            return mainPanelManager.getNote();
        }
        return noteSession;
    }


    public NoteManager getNoteFileManager() {
        return noteFileManager;
    }


    public NoteInfo getNoteInfo() {
        return getNote().noteInfo;
    }


    public List<NoteLocation> getNoteLocations() {
        return locationHistory.getLocations();
    }


    public String getNoteName() {
        NoteStore.fixNoteVersion(getNote().noteInfo, getNotePath());
        return getNote().noteInfo.getName();
    }


    public String getNotePath() {
        if (getNote().notePath != null) {
            return new File(getNote().notePath).getAbsolutePath();
        }
        return "";
    }


    public Bitmap getNotePreview(String path, Bitmap bitmap, int width, int height, int maxWidth, int maxHeight)
            throws Exception {
        // The thumbnail saved with the note (NoteStore.saveThumbnail), drawn into bitmap when one is given.
        Bitmap thumb = BitmapUtils.getBitmapFromFile(NoteInfo.getResDir(path) + "/thumb.png", maxWidth, maxHeight, null);
        if (thumb == null || bitmap == null) {
            return thumb;
        }
        new Canvas(bitmap).drawBitmap(thumb, null, new Rect(0, 0, width, height), null);
        thumb.recycle();
        return bitmap;
    }


    public NoteUserData getNoteUserData() {
        return noteUserData;
    }


    public float getOffsetThreshold() {
        return noteUserData.getLateralMovementResistance();
    }


    public float getOffsetX() {
        return getShapeMatrix().offsetX;
    }


    public float getOffsetXForEnd(ShapeMatrix matrix, float screenWidth) {
        return getOffsetXForWidth(matrix, screenWidth, getWidth());
    }


    public float getOffsetXForPosition(float position, float scaleX) {
        float ret = scaleX * getScale();
        return ret - position;
    }


    public float getOffsetXForStart(ShapeMatrix matrix, float width) {
        return getOffsetXForWidth(matrix, width, 0.0F);
    }


    public float getOffsetXForWidth(ShapeMatrix matrix, float width, float right) {
        float realWidth = width * matrix.scaleX;
        return realWidth - right;
    }


    public float getOffsetY() {
        return getShapeMatrix().offsetY;
    }


    public float getOffsetYForEnd(ShapeMatrix matrix, float screenHeight) {
        return getOffsetYForHeight(matrix, screenHeight, getHeight());
    }


    public float getOffsetYForHeight(ShapeMatrix matrix, float height, float bottom) {
        float realHeight = height * matrix.scaleY;
        return realHeight - bottom;
    }


    public float getOffsetYForPosition(float position, float scaleY) {
        float ret = scaleY * getScale();
        return ret - position;
    }


    public float getOffsetYForStart(ShapeMatrix matrix, float height) {
        return getOffsetYForHeight(matrix, height, 0.0F);
    }


    public OfficeShowController getOldOfficeManager() {
        return officeShowController;
    }


    public OnEditTextListener getOnEditTextListener() {
        return editTextListener;
    }


    public MaterialList.OnElementChangedListener<Material> getOnElementChangedListener() {
        return materialChangedListener;
    }


    public PanelManager getOtherPanelManager() {
        if (sidePanelManager != null) {
            return sidePanelManager;
        } else {
            return mainPanelManager != null ? mainPanelManager : null;
        }
    }


    public Page getPage(int index) {
        return pageManager.getCurrentPageAt(index);
    }


    public Page getPageAndLoad(int index) {
        List<Page> currentPages = getCurrentPages();
        if (index >= 0 && index < currentPages.size()) {
            Page page = currentPages.get(index);
            if (page != null && !page.isLoaded()) {
                try {
                    page.loadPage(getResPagePath(getNoteInfo(), page));
                } catch (Exception e) {
                    XLog.error("load page " + page.pageInfo.id, e);
                }
            }
            return page;
        }
        return null;
    }


    public Bitmap getPageBitmap(Page page, int layerIndex, Bitmap bitmap, int width, int height) {
        Document currentDocument = getCurrentDocument();
        NoteInfo noteInfo = getNoteInfo();
        PageInfo info = page.pageInfo;
        return getPagePreview(currentDocument, noteInfo, page, layerIndex, null, bitmap, width, height, 0, 0,
                (int) info.width, (int) info.height, page.getMatrixFor(this));
    }


    public PageOperator getPageManager() {
        return pageManager;
    }


    public Bitmap getPagePreview(NoteInfo info, Page page, Bitmap bitmap, int width, int height, int srcWidth,
            int srcHeight) {
        return getPagePreview(getCurrentDocument(), info, page, -1, null, bitmap, width, height, 0, 0, srcWidth,
                srcHeight, null);
    }


    public Rect getPageRect(int index) {
        return getPageRect(index, true);
    }


    public float getPageScreenBottom() {
        return toScreenPosY(getFixedPageHeight(getCurrentPage(), getCurrentPageIndex()));
    }


    public float getPageScreenRight() {
        return toScreenPosX(getFixedPageWidth(getCurrentPage(), getCurrentPageIndex()));
    }


    public RectF getPageWidthWithExtend(Page page) {
        RectF rect = new RectF();
        PageInfo info = page.getPageInfo();
        NoteInfo noteInfo = getNoteInfo();
        rect.right = info.width;
        rect.bottom = info.height;
        if (noteInfo.hasExtend()) {
            rect.left = -noteInfo.getExtendLeft() * info.width;
            rect.right += noteInfo.getExtendRight() * info.width;
        }
        return rect;
    }


    public PanelNetManager getPanelNetManager() {
        return netManager;
    }


    public PanelUserManager getPanelUserManager() {
        return userManager;
    }


    public String getPassword() {
        return getNote().name;
    }


    public PdfRenderer getPdfHelp() {
        return asyncTaskRunner;
    }


    public boolean pendingRefresh = false;

    public boolean penDown = false;

    public float refreshRate = 60.0F;

    public boolean noResize = false;


    public int subPenType = 0;


    public boolean drawFlag = false;


    public String userId = "0";

    public int downPointerId = -1;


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


    public enum SwipeOrientation {
        VERTICAL, HORIZONTAL, CONTINUOUS
    }


    public enum ScrollEndState {
        top, halfTop, bottom, halfBottom, middle
    }


    public Bitmap getPdfPageBitmap(Document pdfDocument, String password, Page page, float width, float height, ShapeMatrix matrix) {
        return asyncTaskRunner == null ? null : asyncTaskRunner.renderBackgroundBitmap(pdfDocument, password, page, (int)(width), (int)(height), matrix);
    }


    public Bitmap getPdfPagePreview(Document pdfDocument, NoteInfo noteInfo, Page page, int pageNo, Canvas canvas, Bitmap bitmap, int width, int height) {
        return PageRenderKt2.getPdfPagePreview(this, pdfDocument, noteInfo, page, pageNo, canvas, bitmap, width, height);
    }


    public SmartMode getPenButtonMode() {
        return SmartMode.valueOf(noteUserData.getPenButtonEraseMode());
    }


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
        return (mainPanelManager != null) ? mainPanelManager.getPenType() : penType;
    }


    public float getPenWidth() {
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
        List<PenAttributes> pensOnScreen = getCurrentPenAction().getPens();
        if (pensOnScreen.size() >= 1) {
            return pensOnScreen.get(0);
        }
        return null;
    }


    public final float getScale() {
        return getShapeMatrix().scaleX;
    }


    public Bitmap getScreenBitmap(int page, Bitmap target, int updownOffset, int leftRightOffset) {
        return getPagePreview(getNoteInfo(), getPage(page), target, updownOffset, leftRightOffset, canvasWidth, canvasHeight);
    }


    public float getScreenHeight() {
        Page currentPage = getCurrentPage();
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
        if (getCurrentPage() == null) {
            return new ShapeMatrix();
        }
        ShapeMatrix shapeMatrix = getCurrentPage().getMatrixFor(this);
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
        return (noteUserData.getPanelSwipeOrientation() == 1) ? SwipeOrientation.HORIZONTAL : SwipeOrientation.VERTICAL;
    }


    public String getTemplateFile() {
        return getNotePath();
    }


    public String getTemplateName(String notePath) {
        return templateManager.getNoteName(notePath);
    }


    public int getTouchDownPage() {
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
            return null;
        }
        return packageInfo.versionName;
    }


    public PanelGlView getView() {
        return view;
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


    public Canvas getWorkingCanvas() {
        fixedFlag = true;
        if (workingCanvas == null) {
            workingCanvas = new Canvas();
        }
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            return workingCanvas;
        }
        try {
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


    public PanelRenderer getScrollHelper() {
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


    public void handleDrawEventListener(Rect rect) {
        if (drawEventListener != null) {
            drawEventListener.onDrawEventListener(rect);
        }
        for (OnDrawEventListener onDrawEventListener : drawEventListeners) {
            onDrawEventListener.onDrawEventListener(rect);
        }
    }


    public void handleEventListener(int type, List<? extends BinaryObject> list, Object obj) {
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
        if (!isContinuousFixedPages()) {
            if (scrollListener != null) {
                scrollListener.onScrolling(this, new RectF(-1, -1, -1, -1));
            }
            return;
        }
        RectF rect = new RectF(0, -1, getWidth(), -1);
        if (!actualSwipeVertical()) {
            rect.right = -1;
        }
        final int pageCount = pageCount() - 1;
        int i2 = getCurrentPageIndex();
        ShapeMatrix currentPageSMatrix = new ShapeMatrix(getShapeMatrix());
        if (adjustPage >= 0) {
            Page changePage = getPage(adjustPage);
            if (changePage != null) {
                i2 = adjustPage;
                currentPageSMatrix.set(changePage.getMatrixFor(this));
            }
        }
        iterateContinuousPages(i2, true, currentPageSMatrix, true, false, (page1, shapeMatrix, pageIndex) -> unionPageBounds(rect, pageCount, page1, shapeMatrix, pageIndex));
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
        AddStickerAction.resetOffsetShapeMatrix();
        if (selectMoveListener != null) {
            selectMoveListener.onSelectMove(rect);
        }
    }


    public void handleSelectedRelease(Rect rect) {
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
        if (LibreOfficeKit.isPlugFileOk(context)) {
            return true;
        }
        return LibreOfficeKit.hasBuiltinPlugFile(context);
    }


    public boolean hasPassword() {
        return getNote().name != null && !getNote().name.isEmpty();
    }


    public boolean hasPasteMaterial() {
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
        return getCurrentPages().indexOf(page);
    }
 // 背景色

    public boolean onlyRead = false;


    public boolean tripleFlash = false;


    /************** 状态管理相关 ***********************/

    public AtomicBoolean busyState = new AtomicBoolean(false);
 // 编辑区的繁忙程度，可以设置并取回

    public boolean mark = false;
 // 自动形状

    public boolean disableAutoShape = false;
 // 禁止自动形状

    public boolean supportSizeErase = false;


    public boolean moveRealtime = true;
 // 区域选择的监听器

    public boolean completedDraw = false;
 /* 完成绘图 */

    public boolean lockWrite = false;
 // 绘制模式

    public boolean ready = false;


    /************************ 初始化 **************************/

    public boolean initialized = false;
 // 实际的屏幕宽度

    public int defaultHeight = 1080;


    public GestureController drawHelper = new GestureController(this);


    /************************ 重要的全局变量 **************************/

    public boolean supportLongPressedSelected = true;
 // 多手指移动图片变换

    public boolean handleLongPressedForTouchMind = false;


    public boolean handlingRotationImage = false;
 /* 正在对图片进行旋转处理 */

    public boolean touching = false;


    public boolean keepMoveSelected = false;


    public boolean draggingImage = false;


    public float animDuration = 20.0F;


    public boolean onceDrawShape = true;


    public boolean defaultBackgroundMovable;


    public boolean stopReDrawBitmap;


    public boolean supportMultiPen;


    public boolean offsetWindow;


    public boolean onlyOnePen;


    public void init(SurfaceHolder surfaceHolderInit, int width, int height) {
        surfaceHolder = surfaceHolderInit;

        if (documentHandle == null) {
            documentHandle = new ShapeRecognizer(this);
        }

        if (initialized) {
            resetMoveState();
            reSize(width, height);
            return;
        }

        initialized = true;

        addOpenedPanel(this);

        long start = System.currentTimeMillis();

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(metric);
        screenWidth = metric.widthPixels; //实际宽度
        defaultHeight = metric.heightPixels;

        width = (width > 0) ? width : screenWidth; // 未指定时使用屏幕尺寸
        height = (height > 0) ? height : defaultHeight;

        clipRect.right = width;
        clipRect.bottom = height;

        XLog.dbg("PanelManager init 1.0.1, 2023-10-16-07:50:45");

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

        pageBitmap = Bitmap.createBitmap((int)(width / widthEdgeScale) + width, (int)(height / edgeScale) + height, Bitmap.Config.ARGB_8888);
        backBitmap = Bitmap.createBitmap((int)(width / widthEdgeScale) + width, (int)(height / edgeScale) + height, Bitmap.Config.ARGB_8888);

        canvas = new Canvas();
        canvas.setDrawFilter(drawFilter);

        canvasWidth = width;
        canvasHeight = height;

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

        if (!isDefaultBackgroundMovable()) {
            backgroundAssist.applyBackgroundColor(DEFAULT_BACKGROUND_COLOR, false, false);
        }

        if (isTransparentBackground()) {
            backgroundCanvas.drawColor(0, PorterDuff.Mode.CLEAR); // 背景透明
        }

        ready = true;

        setMaxImage(canvasWidth, canvasHeight);

        PenAction.init(canvasWidth, canvasHeight); // 画笔算法和图片设置
        AddStickerAction.resetOffsetShapeMatrix();

        resetMoveState();

        // The note folders are made, and the temp folder cleared, before the panel is used: a note saved through the
        // temp folder must not meet that clearing on the background set-up thread.
        try { createNoteDirs(null); } catch (Exception ignored) {}

        if (isTransparentBackground()) {
            initPanel();
        } else {
            Utils.runInNewThread(100, o -> initBackgroundTask(o));
        }

        if (getCurrentPage() != null) {
            drawBackground();
        }

        drawScreen();

        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(canvasWidth, canvasHeight);
        }

        XLog.dbg("PanelManager: " + (System.currentTimeMillis() - start));

        Utils.runInNewThread(o -> postInitTask(o));

        animDuration = Utils.dpiTopixel(context, 40);

        VipChecker.serverVip = ExpiryChecker.Companion.isExpiredNow(this);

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


    public void insertPPT(Activity activity, String file, boolean refresh) {

        PPTMaterial pptMaterial = new PPTMaterial(this);
        pptMaterial.mActivity = activity;
        pptMaterial.mFilePath = file;

        Page page = actionManager.appendMaterial(pptMaterial);

        Action action = new InsertOfficeAction(pptMaterial);
        addAction(page, action);

        reDraw();

        if (refresh) {
            sendInsertPPTEvent(pptMaterial);
        }
    }


    public void insertPdf(Activity activity, String path, boolean refreshView) {
        PdfMaterial pdfMaterial = new PdfMaterial(this);
        pdfMaterial.mActivity = activity;
        pdfMaterial.mFilePath = path;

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


    public void insertWord(Activity activity, String file, boolean refresh) {

        WordMaterial wordMaterial = new WordMaterial(this);
        wordMaterial.mActivity = activity;
        wordMaterial.mFilePath = file;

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


    public boolean isAutoCovertToText() {
        if (disableAutoConvert) {
            return false;
        }
        return getGlobalSettings().getAutoCovertToText();
    }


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
        return debugFlag;
    }


    public boolean isEnablePathPrediction() {
        return enablePathPrediction;
    }


    public boolean isEnablePressureEraser() {
        return noteUserData.isPressureErase();
    }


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


    public boolean isPenModeAndFingerTouch(MotionEvent event) {
        return !isEnableFingerPen() && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
    }


    /** 是否按压力的作用大小擦除*/
    public boolean isPressureEraseSize() {
        return noteUserData.isPressureSize();
    }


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


    public boolean isWorking() {
        if (!isOperating() && status != 0 && status != 2 && status != 9) {
            return false;
        }
        return true;
    }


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


    public void jumpToLocation(int position) {
        NoteLocation location = locationHistory.jumpTo(position);
        if (location != null) {
            setBusy(true);

            Utils.runInNewThread(o -> openNoteLocationAndUpdate(location, o));
        }
    }


    public boolean jumpToMaterial(LinkInfo linkInfo, boolean selectMaterial) {
        return this.jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, selectMaterial);
    }


    public boolean jumpToPosition(LinkInfo linkInfo, boolean selectMaterial) {
        if (linkInfo.position) {
            return PageRenderKt2.loadNotePage(this,
                    linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, selectMaterial,
                    null, new PointF(linkInfo.x, linkInfo.y), linkInfo.points);
        } else {
            return this.jumpToMaterial(linkInfo.noteId, linkInfo.pageId, linkInfo.materialId, selectMaterial);
        }
    }


    public final boolean isInArea(Float downX, Float downY, Float moveX, Float moveY) {
        return PageRenderKt2.isInArea(this, downX, downY, moveX, moveY);
    }


    public void setDrawMode(int drawMode) {
        mode = drawMode;
    }


    public final boolean isPointInView(float x, float y) {
        return PageRenderKt2.isPointInView(this, x, y);
    }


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


    public void loadNote(String notePath) {
        File file = new File(notePath);
        if (file.exists()) {
            setNotePath(file.getAbsolutePath());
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

    boolean continuousRunning;

    static void setContinuousRunning(PanelManager panelManager, boolean running) {
        panelManager.continuousRunning = running;
    }

    public AtomicBoolean drawing = new AtomicBoolean(false);

    public boolean boundOffset = true;

    public boolean debugMode = false;

    public boolean workingCanvasActive = false;

    public Bitmap workingBitmap2 = null;

    public Canvas workingCanvas2 = null;

    public boolean paused = false;

    public int defaultWidth = 1920;

    public int touchPointerId = -1;

    public boolean loadingNote = false;

    public float lastTouchX = 0.0F;

    public float lastTouchY = 0.0F;

    public float lastTouchPressure = 0.0F;

    public long lastRedrawTime = Utils.currentTime();

    public boolean keepPendingRedraw = false;

    public boolean allowDraw = true;

    public boolean allowErase = true;

    public Boolean pendingRedraw;

    public AtomicBoolean rendering;


    public int penButtonForAuto()
    {
        return noteUserData.getEraseMode();
    }


    public NoteSession newNoteF(PanelManager sourcePanelManager) throws IOException
    {
        final Page page = new Page(sourcePanelManager);
        final NoteSession note = new NoteSession();

        String noteName = NOTE_FILE_DIR;
        String defaultName = getContext().getString(StringResIds.fast_note);
        if (noteName.charAt(noteName.length() - 1) == '/')
            noteName += defaultName;
        else
            noteName += "/" + defaultName;

        final List<String> fileList = NoteStore.syncNodeFiles(NOTE_FILE_DIR);
        if (!new File(noteName).exists())
            fileList.add(noteName);

        String defaultNoteName = noteName;
        if (defaultNoteName.charAt(defaultNoteName.length() - 1) == '/')
            defaultNoteName += defaultName;
        else
            defaultNoteName += "/" + defaultName;

        NoteInfo noteInfo = new NoteInfo();
        noteInfo.type = NoteInfo.NoteType.infinite;
        noteInfo.name = defaultName;

        note.modified = true;
        note.notePath = "";
        disableAutoConvert = true;
        note.pages.add(page);
        note.noteInfo.pageIndex = 0;

        final NoteSession rNote = this.noteFileManager.createNote(NoteInfo.NoteType.limited, FileUtils.getParentPath(defaultNoteName), noteInfo, true);
        sourcePanelManager.setPageLoader(rNote);
        sourcePanelManager.reDrawBackground();
        sourcePanelManager.reDraw();
        return rNote;
    }


    public NoteSession newNoteLoad(PanelManager sourcePanelManager, String noteDir, String noteName) throws Exception
    {
        new Page(sourcePanelManager);

        sourcePanelManager.noteFileManager.openNote(noteDir, noteName);
        final NoteSession rNote = sourcePanelManager.getNote();

        return rNote;
    }


    public NoteSession newNoteTemp() {
        final Page page = new Page(this);
        final NoteSession note = new NoteSession();

        note.modified = true;
        note.notePath = "";
        disableAutoConvert = true;
        note.pages.add(page);
        note.noteInfo.pageIndex = 0;

        setPageLoader(note);
        reDrawBackground();
        reDraw();
        return note;
    }


    public void notifyNotePageChanged(boolean isCancel) {
        for (OnNotePageChanged listener : notePageListeners) {
            listener.onChanged(isCancel);
        }
        PanelPluginRegistry.refreshPageView(this);
    }


    public void markMaterialDirty(Material material) {
        if (isContinuousFixedPages()) {
            if (material != null) {
                int index = findSuitPage(getCurrentPageIndex(), material);
                if (index >= 0 && index < pageCount()) {
                    Page page = getPage(index);
                    if (page != null) {
                        page.setInfoDirty(true);
                        setDirty(true);
                    }
                }
            }
        } else {
            setDirty(true);
        }
    }


    public void offset(float nx, float ny) {
        if (isOperating())
            return;

        if (Float.isNaN(nx) || Float.isInfinite(nx))
            nx = 0.f;
        if (Float.isNaN(ny) || Float.isInfinite(ny))
            ny = 0.f;

        getShapeMatrix().offsetX = nx;
        getShapeMatrix().offsetY = ny;

        if (!isFixedPageMode() && backgroundAssist.isLockedLeftTop2()) {
            float _nx = toScreenPosX(0);
            ShapeMatrix shapeMatrix = getShapeMatrix();
            float _scale = getScale();
            if (_nx > 1.f)
                shapeMatrix.offsetX = 0 * _scale;
            _nx = toScreenPosY(0);
            if (_nx > 1.f)
                shapeMatrix.offsetY = 0 * _scale;
        }

        if (!isFixedPageMode()) {
            Page page = getCurrentPage();
            if (page == null)
                return;
            if (isDirty() && page.freed && page.isIncrementUsn()) {
                boolean old = page.saved;
                setDirty(true);
                page.saved = old;
            } else {
                setNoteDirtyOnly(true);
                page.setInfoDirty(true);
                page.setIncrementUsn(false);
                page.saved = true;
            }
        } else {
            getNoteInfo().setShapeMatrix(getShapeMatrix());
            setNoteDirtyOnly(true);
        }

        handleScrollStateChanged();
        PanelPluginRegistry.notifyModeQuery(this);

        messageHandler.removeMessages(PanelHandler.MSG_CONTINUOUS_SCROLL);
        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_CONTINUOUS_SCROLL, 60);
    }


    public void offsetRelative(float dx, float dy, boolean unbounded) {
        boolean oldBoundOffset = boundOffset;
        if (unbounded)
            boundOffset = false;
        offsetRelative(dx, dy);
        boundOffset = oldBoundOffset;
    }


    public void onMaterialDeleted(List<Material> materials) {
        for (Material material : materials) {
            if (material instanceof AudioRecorder) {
                getMultiMediaManager().onMaterialRemoved(this, material);
            }
        }
    }


    public boolean onTouch(MotionEvent event) {
        if (mainPanelManager != null) {
            mode = mainPanelManager.getMode();
            subMode = mainPanelManager.getSubMode();
        }
        return touchHandler.handleTouch(event);
    }


    public final void notifyStatusChanged() {
        for (OnStatusChangedListener listener : statusChangedListeners) {
            listener.onStatusChangedListener(getStatus());
        }
        if (statusChangedListener != null)
            statusChangedListener.onStatusChangedListener(getStatus());
    }


    public void setPageIndex(int index) {
        if (mainPanelManager == null)
            getNote().noteInfo.pageIndex = index;
        else
            getNote().noteInfo.pageIndex2 = index;
        adjustPage = -1;
        stopReDrawBitmap();
        clearBoardAction(index);
    }


    public int pageCount() {
        return getCurrentPages().size();
    }


    public int pageIndexOf(Page page) {
        if (page == null)
            return -1;
        return getCurrentPages().indexOf(page);
    }


    public boolean pasteLink() {
        if (lastLinkInfo == null)
            return false;
        if (isFixedPageMode()) {
            insertLink(lastLinkInfo, -1, -1, true);
        } else {
            insertLink(lastLinkInfo, getWidth() / 2, getHeight() / 2, true);
        }
        return true;
    }


    public int pastePages(int index) {
        return PanelManagerPageExtend.pastePages(this, index);
    }


    public void postReDraw(final boolean redraw) {
        reDraw();
    }


    public void dispatchTouchListener(MotionEvent event) {
        if (touchListener != null)
            touchListener.onTouchListener(this, event);
    }


    public void setTouchEnabled(boolean enabled) {
        allowDraw = enabled;
    }


    public void dispatchTouchListeners(MotionEvent event) {
        for (OnTouchListener listener : touchListeners) {
            listener.onTouchListener(this, event);
        }
    }


    public void setPenEnabled(boolean enabled) {
        allowErase = enabled;
    }


    public void reDraw(Rect rect) {
        scheduleRender(true, true, rect);
    }


    public void reDrawAroundMaterial(final Material material) {
        if (!isSinglePageView() && isFixedPageMode()) {
            final ShapeMatrix newMatrix = getShapeMatrix();
            iterateContinuousPages(getCurrentPageIndex(), true
                    , newMatrix, true, false, new ContinuousPageRunner() {
                @Override
                public boolean run(Page page, ShapeMatrix shapeMatrix, int pageIndex) {
                    List<Material> matList = page.getMaterials();
                    if (matList.contains(material)) {
                        // 依次用新的方法变换成图像位置，原始位置，新的位置
                        Rect r = new Rect(material.rect());
                        rectToScreenPos(r, shapeMatrix);//图像位置转窗口位置
                        rectToImagePos(r, newMatrix);//窗口位置转换成原始位置
                        reDrawWidthPadding(r);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            reDrawWidthPadding(material.rect());
        }
    }


    public void reDrawBackground()
    {
        drawBackground();
    }


    public void reDrawWidthPadding(Rect rect, boolean useBackgroundCache)
    {
        Rect destRect = PanelUtils.rectAddWidth(rect,defaultPadding());
        scheduleRender(useBackgroundCache, true, destRect);
    }


    public void reRenderAll(boolean async)
    {
        if (!async) {
            reDrawBackground();
            reDraw();
        } else {
            Utils.runInNewThread(o -> redrawAll(o));
        }
    }


    public void reSize(int newWidth, int newHeight)
    {
        if (initialized && (newWidth < 0 || newHeight < 0))
            return;
        final boolean lastResizeStatus = this.lastResizeStatus;
        this.lastResizeStatus = noResize;
        this.lastResizeWidth = newWidth;
        this.lastResizeHeight = newHeight;
        clipRect.right = newWidth;
        clipRect.bottom = newHeight;
        final List<Bitmap> finishList = new ArrayList<>();
        if (!initialized) {
            init(null, newWidth, newHeight);
            return;
        }
        final boolean lastDraw = !this.lastResizeStatus;
        Utils.currentTime();
        isDocumentNote();
        getMaterialRender().stopRender();
        getMaterialRender().clearCache();
        if (!noResize) {
            clearFixedBitmap();
            setStatus(5, true);
            stopReDrawBitmap();
            cancelMoveAnimation();
        } else {
            setStatus(4, true);
            if (!this.lastResizeStatus) {
                initFixedDraw();
            }
            cancelMoveAnimation();
        }

        Page curPage = getCurrentPage();
        float fullScale = curPage != null ? canvasWidth / getFixedPageWidth(curPage, getCurrentPageIndex()) : 0;

        boolean isFullAdjust = false;
        if (curPage != null && Math.abs(getScale() - fullScale) < 0.02) {
            isFullAdjust = true;
        }

        if (newWidth <= 0)
            newWidth = 1920;
        if (newHeight <= 0)
            newHeight = 1080;
        boolean sizeChanged = newWidth != canvasWidth || newHeight != canvasHeight;
        if (cachedBitmap != null)
            sizeChanged = cachedBitmap.getWidth() != newWidth || cachedBitmap.getHeight() != newHeight;
        if (Math.abs(newWidth - canvasWidth) < 2)
            Math.abs(newHeight - canvasHeight);
        Rect oldMaxScrollRect = new Rect(0, 0, canvasWidth, canvasHeight);
        canvasWidth = newWidth;
        canvasHeight = newHeight;
        Rect newMaxScrollRect = new Rect(0, 0, newWidth, newHeight);
        pageScroller.updateZoomScale(1);
        final boolean isBigChanged = Math.abs(oldMaxScrollRect.right - newMaxScrollRect.right) > 5 && Math.abs(oldMaxScrollRect.bottom - newMaxScrollRect.bottom) > 30;
        if (sizeChanged && !noResize) {
            if (newHeight > newWidth * 1.3f) {
                edgeScale = 2; widthEdgeScale = 4;
            } else if (newWidth > newHeight * 1.3f) {
                edgeScale = 2; widthEdgeScale = 4;
            } else {
                edgeScale = 2; widthEdgeScale = 2;
            }
            Bitmap b = Bitmap.createBitmap((int)(newWidth / widthEdgeScale) + newWidth, (int)(newHeight / edgeScale) + newHeight, Bitmap.Config.ARGB_8888);
            if (pageBitmap != null && !pageBitmap.isRecycled())
                finishList.add(pageBitmap);
            pageBitmap = b;

            Bitmap tmpBitmap = backBitmap;
            b = Bitmap.createBitmap((int)(newWidth / widthEdgeScale) + newWidth, (int)(newHeight / edgeScale) + newHeight, Bitmap.Config.ARGB_8888);
            if (tmpBitmap != null && !tmpBitmap.isRecycled())
                finishList.add(tmpBitmap);
            backBitmap = b;

            tmpBitmap = cachedBitmap;
            b = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(b);
            if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                if (!isFixedPageMode())
                    canvas.drawBitmap(tmpBitmap, 0, 0, null);
                finishList.add(tmpBitmap);
            }
            cachedBitmap = b;

            tmpBitmap = backgroundBitmap;
            b = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            if (tmpBitmap != null && !tmpBitmap.isRecycled())
                finishList.add(backgroundBitmap);
            backgroundBitmap = b;
            backgroundCanvas = new Canvas();
            backgroundCanvas.setBitmap(backgroundBitmap);

            b = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            backgroundBitmap2 = b;
        }

        boolean updatedBitmapMatrix = Math.abs(newMaxScrollRect.right - oldMaxScrollRect.right) > 25 || Math.abs(oldMaxScrollRect.bottom - newMaxScrollRect.bottom) > 150;
        if (sizeChanged && isFixedPageMode() && (updatedBitmapMatrix || lastResizeStatus)) {

            float dstScale = 0;
            float fixedPageWidth = getFixedPageWidth(curPage, getCurrentPageIndex());
            float oldScale = canvasWidth / fixedPageWidth;
            dstScale = isFullAdjust ? oldScale : getScale();
            this.toImagePosX(newWidth / 2);
            float tmpMat = this.toImagePosY(newHeight / 2) * dstScale - newHeight / 2;

            ShapeMatrix shapeMatrix = getSuitScaleShapeMatrix(getCurrentPage(), dstScale);
            ShapeMatrix tmpMatrix = new ShapeMatrix();
            tmpMatrix.offsetY = tmpMat;
            tmpMatrix.scaleY = dstScale;
            tmpMatrix.scaleX = dstScale;
            tmpMatrix.offsetX = shapeMatrix.offsetX;
            shapeMatrix.set(tmpMatrix);
            if (isFullAdjust) {
                getShapeMatrix().set(shapeMatrix);
                drawScreen();
            } else if (shapeMatrix.offsetX < 0) {
                getShapeMatrix().set(shapeMatrix);
                drawScreen();
            }
        }

        for (Bitmap cache : finishList) {
            cache.recycle();
        }

        if (isSelected()) {
            handleSelectedRelease(getSelector().rect());
        }
        if (!lastDraw) {
            drawScreen();
            return;
        }
        setMaxImage(canvasWidth, canvasHeight);
        PenAction.init(canvasWidth, canvasHeight);

        if (sizeChanged) {

            if (isFixedPageMode() && (lastDraw || Math.abs(oldMaxScrollRect.right - newMaxScrollRect.right) > 30)) {
                if (isBigChanged) {
                    Page page = getCurrentPage();
                    if (page != null) {
                        float fixedPageWidth = getFixedPageWidth(getCurrentDocument(), page);
                        float oldw = toScreenWidth(fixedPageWidth);

                        float imagePosY = toImagePosY(0);
                        if (Math.abs(oldw - oldMaxScrollRect.right) < Utils.dpiTopixel(getContext(), 8)) {
                            ShapeMatrix shapeMatrix = getSuitScaleShapeMatrix(page, newWidth / fixedPageWidth);
                            page.getMatrixFor(this).set(shapeMatrix);
                        } else {
                            ShapeMatrix shapeMatrix = getSuitScaleShapeMatrix(page, getScale());
                            page.getMatrixFor(this).set(shapeMatrix);
                        }
                        float y = getOffsetYForPosition(0, imagePosY);
                        page.getMatrixFor(this).offsetY = y;
                    } else {
                        suitFixedPage(getCurrentPageIndex());
                    }
                }
            }

            if (noResize) {
                pendingRedraw = Boolean.TRUE;
            } else {
                clearFixedBitmap();
                reDrawBackground();
            }
            reDraw();
        }
        else
            getMaterialRender().clearCache();
    }


    public NoteInfo readNote(ContentReader reader, String type, List<Page> pages) throws Exception {
        return NoteStore.readNote(this, reader, type, pages, -1, false);
    }


    public Bitmap rebuildScreenBitmap(int pageIndex, boolean noStorage, ShapeMatrix inverse, Bitmap pixels)
    {
        return PageRenderKt.rebuildScreenBitmap(this, pageIndex, noStorage, inverse, pixels);
    }


    public RectF rectFToImagePos(RectF r, ShapeMatrix nMat) {
        r.set(toImagePosX(r.left, nMat), toImagePosY(r.top, nMat),
                toImagePosX(r.right, nMat), toImagePosY(r.bottom, nMat));
        return r;
    }


    public RectF rectFToScreenPos(RectF r, ShapeMatrix nMat) {
        r.set(toScreenPosX(r.left, nMat), toScreenPosY(r.top, nMat),
                toScreenPosX(r.right, nMat), toScreenPosY(r.bottom, nMat));
        return r;
    }


    public Rect rectToImagePos(Rect r) {
        r.set((int) toImagePosX(r.left), (int) toImagePosY(r.top),
                (int) toImagePosX(r.right), (int) toImagePosY(r.bottom));
        return r;
    }


    public Rect rectToScreenPos(Rect r) {
        r.set((int)toScreenPosX(r.left), (int)toScreenPosY(r.top),
                (int)toScreenPosX(r.right), (int)toScreenPosY(r.bottom));
        return r;
    }


    public boolean redo(boolean showToast) {
        return PageRenderKt2.redo(this, showToast);
    }


    public boolean releaseStatus() {
        removeLongMessage();
        resetActionDone();
        touchHandler.resetTouch();
        setBusy(false);
        if (!keepPendingRedraw)
            pendingRedraw = Boolean.FALSE;
        status = 5;
        return true;
    }


    public void releaseWorkingCanvas() {
        workingCanvasActive = false;
        if (workingCanvas != null)
            workingCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }


    public void releaseWorkingCanvas2() {
        if (workingCanvas2 != null)
            workingCanvas2.drawColor(0, PorterDuff.Mode.CLEAR);
        if (workingBitmap2 != null && !workingBitmap2.isRecycled())
            workingBitmap2.recycle();
        workingBitmap2 = null;
    }


    public void reloadNote() {
        try {
            setLockWrite(false);
            NoteSession note = NoteStore.openNote(this, getNotePath(), getNote().name);
            if (note != null) {
                setPageLoader(note);
                reRenderAll(true);
            }
        } catch (Exception e) {
        }
    }


    public void removeAllListeners() {
        touchListeners.clear();
        modeChangedListeners.clear();
        drawEventListeners.clear();
        penColorListeners.clear();
        materialListeners.clear();
        statusChangedListeners.clear();
        PanelPluginRegistry.clear();
    }


    public void removeLastAction() {
        undo(false);
    }


    public void removeLongMessage() {
        messageHandler.removeMessages(PanelHandler.MSG_REPLAY_DOWN_EVENT);
    }


    public void removeMaterialChangedListener(MaterialList.OnElementChangedListener l) {
        materialListeners.remove(l);
    }

    public OcrManager ocrManager = null;

    public int operationCount = 0;

    public LayerHelper layerHelper = new LayerHelper(this);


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


    public void resumeClipCanvas(Canvas canvas, Page page) {
        canvas.restore();
    }


    public final void initialize(Context context, boolean withNetwork) {
        XLog.dbg("enable office: " + PanelManager.debugFlag);
        if (PanelManager.debugFlag && context instanceof Activity) {
            final Activity activity = (Activity)context;
            Utils.runInNewThread(30000, pm -> PanelManager.initOffice(activity, pm));
        }
        this.setContext(context);
        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager wmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wmanager.getDefaultDisplay().getMetrics(dm);
        PdfiumCore.b.c(dm.densityDpi);
        this.backgroundAssist = new BackgroundRenderer(this);
        this.pageLoader = new SelectionOperations(this);
        this.noteFileManager = new NoteManager(this);
        this.actionManager = new MaterialInserter(this);
        this.eraseHandler = new PageRenderer(this);
        this.drawHandler = new PageOperator(this);
        this.pageManager = drawHandler;
        this.touchHandler = new EditorView(this);
        this.setCurrentPageIndex(0);
        if (withNetwork) {
            this.netManager = new PanelNetManager(this);
        }
        this.userManager = PanelUserManager.getInstance(this.context);
        this.layerHelper.prepare();
        // For one specific channelName id, page unique mode is switched on. The comparison is made in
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
        scrollPageTo(page, false);
    }


    public void scrollToRightBottom(int page) {
        scrollPageTo(page, true);
    }


    /** Moves the view so that the page's left-top (or right-bottom) corner meets the view's. */
    private void scrollPageTo(int index, boolean rightBottom) {
        Page page = getPage(index);
        RectF r = page == null ? null : getClipRect(page, page.getMatrixFor(this));
        if (r == null) {
            return;
        }
        if (rightBottom) {
            offset(getOffsetX() + r.right - getWidth(), getOffsetY() + r.bottom - getHeight());
        } else {
            offset(getOffsetX() + r.left, getOffsetY() + r.top);
        }
        reDraw();
    }


    public List<String> searchNoteFiles(String noteDirPath, String searchKeyword, OnSearchNoteListener listener) {
        final List<String> files = NoteSearcher.searchNotes(this, noteDirPath, searchKeyword, listener, false);
        if (listener != null) {
            listener.onEnd(files);
        }
        return files;
    }


    public List<Integer> searchPageInNote(NoteSession session, String searchKeyword, OnSearchPageListener listener) {
        final List<Integer> pages = NoteStore.searchPageNumbers(this, session, searchKeyword, listener);
        if (listener != null) {
            listener.onEnd(pages);
        }
        return pages;
    }


    public Rect selectedArea() {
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


    public void setBeyondPaper(boolean beyond) {
        this.noteUserData.setBeyondPaper(beyond);
    }


    public void setBoarBackgroundBitmap(Bitmap bitmap) {
        if (this.backgroundCanvas != null) {
            this.getBackgroundCanvas().drawBitmap(bitmap, 0.0f, 0.0f, new Paint());
        }
    }


    public void setBoard(final View board) {
        this.board = board;
    }


    public void setBusy(boolean busy) {
        if (!busy) {
            this.resetActionDone();
        }
        this.busy = busy;
        if (this.busyListener != null) {
            Utils.runInUIThread(pm -> this.busyListener.onBusyListener(this.busy));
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
        if (index < 0 || index >= this.pageCount()) {
            return;
        }
        this.setPageIndex(index);
        this.pageScroller.requestPreload(index);
    }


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


    public PanelManager setDefaultBackgroundMovable(boolean movable) {
        this.defaultBackgroundMovable = movable;
        return this;
    }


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


    public void setDragAreaWithMarks(boolean dragAreaWithMarks) {
        this.dragAreaWithMarks = dragAreaWithMarks;
    }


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


    public void setEnableFingerPen(boolean enableFingerPen) {
        this.noteUserData.setStylusMode(!enableFingerPen);
    }


    public PanelManager setEnableOffice(boolean flag) {
        PanelManager.debugFlag = flag;
        return this;
    }


    public void setEnablePathPrediction(boolean enable) {
        this.enablePathPrediction = enable;
    }


    public void setEnablePressureEraser(boolean enablePressureEraser) {
        this.noteUserData.setPressureErase(enablePressureEraser);
    }


    public void setEnableScale(boolean scale) {
        this.enableScale = scale;
    }


    public void setEraseBack(boolean eraseBack) {
        this.noteUserData.setEraseBack(eraseBack);
    }


    public void setEraseListener(EraseListener listener) {
        this.eraseListener = listener;
    }


    public void setEraseRealtime(boolean realtime) {
        this.eraseRealtime = realtime;
    }


    public void setEraseSize(float[][] sizes) {
        PanelManager.eraseSizes = sizes;
    }


    public void setExtendPageWidth(float left, float right) {
        PageRenderKt.setExtend(this, left, right);
    }


    public void setFillColor(int color) {
        this.fillColor = color;
    }


    public void setFingerMotion(boolean handled, MotionEvent event) {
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


    public void setHandleLongPressedForTouchMind(boolean handle) {
        this.handleLongPressedForTouchMind = handle;
    }


    public void setHandlingRotationImage(boolean is) {
        this.handlingRotationImage = is;
    }


    public void setInNetPaint(boolean inNetPaint) {
        this.inNetPaint = inNetPaint;
    }


    public void setJumpLinkerListener(JumpLinkerListener linkerListener) {
        this.jumpLinkerListener = linkerListener;
    }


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


    public void setLongSelectedFillable(boolean fillable) {
        this.longSelectedFillable = fillable;
    }


    public void setMainPenType(final PenType type) {
        if (this.mainPanelManager != null) {
            this.mainPanelManager.setMainPenType(type);
            return;
        }
        final PenType pt = this.penType;
        if (type == pt) {
            return;
        }
        this.lastPenType = pt;
        if (pt != type) {
            this.lastMode = this.mode;
        }
        this.penType = type;
        if (pt == PenType.TYPE_LASER_LINE || pt == PenType.TYPE_LASER) {
            this.dispatchModeChange(this.getMode(), this.getMode());
        }
    }


    public void setMark(boolean mark) {
        this.mark = mark;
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


    public void setMotionEvent(MotionEvent event) {
        this.lastMotionEvent = MotionEvent.obtain(event);
    }


    public void setMoveAnyWhere(boolean moveAnyWhere) {
        this.noteUserData.setMoveAnyWhere(!moveAnyWhere);
    }


    public void setMoveLoadPart(boolean loadPart) {
        this.moveLoadPart = loadPart;
    }


    public void setMoveRealtime(boolean realtime) {
        this.moveRealtime = realtime;
    }


    public void setMultiTabListener(MultiTapListener listener) {
        this.multiTapListener = listener;
    }


    public void setNoResize(final boolean noResize) {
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
        if (!this.getNote().modified) {
            this.getNote().visible = false;
        }
        this.getNote().modified = dirty;
    }


    public void setNoteInfo(NoteInfo noteInfo) {
        this.getNote().noteInfo = noteInfo;
    }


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
        this.onceDrawShape = onceDrawShape;
    }


    public void setOnlyOnePen(boolean one) {
        this.onlyOnePen = one;
    }


    public void setOnlyRead(final boolean onlyRead) {
        // The early return means the plugin release notification fires only when the value
        // actually flips.
        if (this.onlyRead == onlyRead) {
            return;
        }
        this.onlyRead = onlyRead;
        PanelPluginRegistry.notifyPanelRelease(this);
    }


    public void setOperating(boolean operating) {
        this.busyState.set(operating);
    }


    public void setPageAndDirty(int index) {
        if (index >= 0 && index < this.pageCount() && index != this.getCurrentPageIndex()) {
            this.setPageIndex(index);
            this.pageScroller.requestPreload(index);
            this.setNoteDirtyOnly(true);
        }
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


    public void setPageIndexOnly(int i, ShapeMatrix shapeMatrix) {
        cancelMoveAnimation();
        int currentPageIndex = getCurrentPageIndex();
        if (currentPageIndex == i) {
            return;
        }

        getScale();
        fixedDrawingValid = Boolean.FALSE;
        ShapeMatrix currMatrix = new ShapeMatrix(shapeMatrix);
        Page page = getPage(i);

        if (i != -1 && isFixedPageMode()) {
            Document ndoc = getDocument(page);
            ShapeMatrix fixedPageMatrix = getSuitFixedPageMatrix(ndoc, getCurrentPage(), currentPageIndex);
            if (fixedPageMatrix.nearMathEquals(currMatrix)) {
                fixedPageMatrix = getSuitFixedPageMatrix(ndoc, page, i);
                currMatrix.set(fixedPageMatrix);
            }
        }
        setNoteDirtyOnly(true);
        loadPageBackground(page, currMatrix, true);
        int previousIndex = i - 1;
        if (previousIndex >= 0) {
            Page previousPage = getPage(previousIndex);
            if (previousPage != null) {
                loadPageBackground(previousPage, currMatrix, false);
            }
        }
        Page nextPage = getPage(i + 1);
        if (nextPage != null) {
            loadPageBackground(nextPage, currMatrix, false);
        }
        setCurrentPageIndex(i);
        ShapeMatrix matrix2 = getShapeMatrix();
        if (!matrix2.nearMathEquals(currMatrix)) {
            page.getMatrixFor(this).set(currMatrix);
        }
        triggerPageChangeEvent(false);
    }



    public void setVersion(NoteSession ni, int version) {
        ni.version = version;
        for (Page p : ni.pages) {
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


    public static class PageInScreen {
        public int first = Integer.MAX_VALUE;
        public int last = -1;
        public boolean down = true;
    }


    public void showTost(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }


    public void showTostOnUi(int resId) {
        Utils.runInUIThread(o -> showTost(resId));
    }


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


    public boolean suitFixedPage(Page page, int pageIndex) {
        if (page == null) {
            return false;
        }
        ShapeMatrix shapeMatrix = new ShapeMatrix(page.getMatrixFor(this));
        ShapeMatrix suitFixedPageMatrix = getSuitFixedPageMatrix(getDocument(page), page, pageIndex);
        page.getMatrixFor(this).set(suitFixedPageMatrix);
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


    public synchronized void syncReDraw() {
        reDraw(true);
    }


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
                if (i < 0) {
                    break;
                }
            }
            if (!this.fixedShapeMatrix.nearMathEquals(getShapeMatrix())) {
                this.eraseHandler.stopRender();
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

            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.save();
            if (isPdfPageMode()) {
                PageInScreen pageInScreen = new PageInScreen();
                pageInScreen.first = getCurrentPageIndex();
                pageInScreen.last = getCurrentPageIndex();
                this.pageScroller.preloadPageInScreen(pageInScreen, getSwipeOrientation() == SwipeOrientation.VERTICAL ? this.allowDraw : this.allowErase);
            }
            if (!isContinuousFixedPages()) {
                ShapeMatrix shapeMatrix = new ShapeMatrix(getShapeMatrix());
                shapeMatrix.offsetX -= ((getWidth() / (this.widthEdgeScale * 2.0f)) / shapeMatrix.scaleX) * shapeMatrix.scaleX;
                shapeMatrix.offsetY -= ((getHeight() / (this.edgeScale * 2.0f)) / shapeMatrix.scaleY) * shapeMatrix.scaleY;
                clipBackgroundRect(canvas, getCurrentPage(), shapeMatrix);
            } else {
                NoteInfo noteInfo = getNoteInfo();
                if (!isBeyondPaper()) {
                    Path borderPath = new Path();
                    iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (requiredPage, shapeRequiredPage, requiredPageIndex) -> addPageClipPath(noteInfo, borderPath, requiredPage, shapeRequiredPage, requiredPageIndex)
                    );
                    canvas.clipPath(borderPath);
                }

                iterateContinuousPages(getCurrentPageIndex(), true, getShapeMatrix(), true, false, (requiredPage, shapeRequiredPage, requiredPageIndex) -> drawPageWithEdge(canvas, requiredPage, shapeRequiredPage, requiredPageIndex));
            }
            boolean renderedDocument;
            Paint paint = new Paint();
            paint.setAntiAlias(false);
            float width = getWidth() / (this.widthEdgeScale * 2.0f);
            float height = getHeight() / (this.edgeScale * 2.0f);
            if (documentNote && isDocumentNote() && isContinuous()) {
                if (documentNote && isDocumentNote() && isContinuous() && getPdfPath2().equals(this.bgText)) {
                    Utils.currentTime();
                    canvas.save();
                    canvas.translate(width, height);
                    getMaterialRender().drawMaterialsOnPageView(canvas, null, true);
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

            if (!renderedDocument && isShowMaterials()) {
                canvas.drawBitmap(getCurrentBitmap(), width, height, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                for (PageRenderer.PageMaterial pageMaterial : getMaterialRender().getOverlayMaterials()) {
                    Material material = pageMaterial.getMaterial();
                    if (material instanceof Pen) {
                        Pen pen = (Pen) material;
                        ShapeMatrix shapeMatrix2 = new ShapeMatrix(pageMaterial.getPage().getMatrixFor(this));
                        shapeMatrix2.offsetX -= ((getWidth() / (this.widthEdgeScale * 2.0f)) / shapeMatrix2.scaleX) * shapeMatrix2.scaleX;
                        shapeMatrix2.offsetY -= ((getHeight() / (this.edgeScale * 2.0f)) / shapeMatrix2.scaleY) * shapeMatrix2.scaleY;
                        Pen.configurePaint(pen.getPenInfo(), paint);
                        pen.drawStroke(canvas, shapeMatrix2, paint);
                    } else if (material instanceof ShapeTool) {
                        ShapeTool shapeTool = (ShapeTool) material;
                        ShapeMatrix shapeMatrix2 = new ShapeMatrix(pageMaterial.getPage().getMatrixFor(this));
                        shapeMatrix2.offsetX -= ((getWidth() / (this.widthEdgeScale * 2.0f)) / shapeMatrix2.scaleX) * shapeMatrix2.scaleX;
                        shapeMatrix2.offsetY -= ((getHeight() / (this.edgeScale * 2.0f)) / shapeMatrix2.scaleY) * shapeMatrix2.scaleY;
                        shapeTool.draw(canvas, shapeMatrix2, true);
                    }
                }
            }

            canvas.restore();
            this.fixedDrawingDone = true;
            if (documentNote && isDocumentNote()) {
                Canvas canvas2 = new Canvas(this.pageBitmap);
                PanelUtils.cleanCanvas(canvas2);
                canvas2.drawBitmap(this.backBitmap, 0.0f, 0.0f, this.bitmapPaint);
            }
            this.cachedShapeMatrix.set(getShapeMatrix());
            this.currentMatrix.set(getShapeMatrix());
            if (this.fixedDrawingValid) {
                return;
            }
            this.fixedDrawingValid = true;
            if (isPdfPageMode()) {
                return;
            }
            this.fixedDrawingIndex = -1;
        } finally {
            this.initingFixedDrawing.set(false);
        }
    }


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


    public void updateNote() {
        for (OnNotePageChanged onNotePageChanged : this.notePageListeners) {
            onNotePageChanged.onReset();
        }
    }


    public boolean updateNoteInfo(NoteInfo noteInfo) {
        return updateNoteInfo(noteInfo, getNotePath());
    }


    public void updateNoteLocation() {
        NoteLocationListener noteLocationListener = this.noteLocationListener;
        if (noteLocationListener != null) {
            noteLocationListener.onChanged(this.locationHistory);
        }
    }


    public void updateScreen(Canvas canvas, Rect rect) {
        this.eraseHandler.draw(canvas, rect);
    }


    public void updateSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }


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


    public boolean usingLaserPen() {
        return (getPenType() == PenType.TYPE_LASER || getPenType() == PenType.TYPE_LASER_LINE) && isPainting();
    }


    public boolean isAllowDraw() {
        return allowDraw;
    }


    public void setHighlightMode(boolean highlightMode) {
        this.highlightMode = highlightMode;
    }



    public Boolean fixedDrawingValid = Boolean.FALSE;

    public Boolean fixedDrawingDone;

    public View sideView;

    public int fixedDrawingIndex;

    public AtomicBoolean renderingBusy = new AtomicBoolean(false);

    public boolean reDrawingBitmap;

    public boolean reDrawStopped;

    public boolean inited = false;

    public boolean needRedraw = false;

    public boolean hideCursor = false;

    public boolean highlightMode = false;

    public boolean initialDrawn = false;

    public boolean useCache = false;

    public boolean verbose = false;

    public ShapeMatrix cachedShapeMatrix = new ShapeMatrix();

    public boolean inputEnabled;


    public void setSearchPattern(String pattern) {
        this.searchPattern = pattern;
        for (Page currentInfo : getCurrentPages()) {
            currentInfo.clearOcrResults();
        }
    }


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
        this.supportLongPressedSelected = support;
    }


    public void setSupportMultiFingerMoveImage(boolean support) {
        this.supportMultiFingerMoveImage = support;
    }


    public void setSupportMutltiPen(boolean supportMultiPen) {
        this.supportMultiPen = supportMultiPen;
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


    public void setView(PanelGlView panelGlView) {
        if (this.view == panelGlView) {
            return;
        }
        this.view = panelGlView;
        if (panelGlView != null) {
            panelGlView.postInvalidate();
        }
        Context context = this.context;
        if (context != null && (context instanceof Activity)) {
            this.refreshRate = ((Activity)context).getWindowManager().getDefaultDisplay().getRefreshRate();
            PathPrediction.setRefreshRate(this.refreshRate);
        }
    }

    public boolean flagR = false;

    public boolean stopped = false;

    public int sizeLimit = 50;

    public int actionMode = 0;

    public boolean touchLocked = false;

    public float oldX = 0;

    public float edgeMargin = 20;

    public boolean scrollEnabled = true;

    public int stepLimit = 50;

    public Boolean inMoveAnimation;

    public boolean eventHandled;

    public boolean pendingFlag;

    // Page fixing: the redraw thread keeps a document page's bitmap fixed while it moves (unless disabled).
    public boolean disablePageFix = false;
    public boolean isPageFixed = false;


    public void setNotePath(String androidStr) {
        getNote().notePath = androidStr;
    }


    public boolean isSwipeEnabled() {
        return allowErase;
    }


    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        PanelPluginRegistry.notifyModeChange(this);
    }


    public void clearPendingFlag() {
        pendingFlag = false;
    }


    public float getDefaultPadding() {
        return Utils.dpiTopixel(context, 3);
    }


    /**
     * 删除旧动作
     *
     * @param step    最大撤销步数
     * @param actions 添加新动作前的动作列表
     */
    public final void trimActions(int step, List<Action> actions) {
        if (step >= actions.size() - step) {
            return;
        }

        int removeCount = actions.size() - step;

        for (int i = 0; i < removeCount; i++) {
            removeOldestAction(actions);
        }

        actionIndex++;
        if (actionIndex > 4) {
            Utils.runInNewThread(o -> recycleActions(o));
        }
    }


    public final void removeOldestAction(List<Action> actions) {
        Action action = actions.remove(0);
        Page page = getCurrentPage();
        if (page == null) {
            return;
        }

        if (page.actionHistory.getHistory().actions.size() <= 0) {
            return;
        }
        page.actionHistory.getHistory().actions.remove(0);
        page.actionHistory.getHistory().currentIndex--;
        action.free();
    }


    public void addAction(Page page, Action action, String beginMaterialName) {
        if (page == null) {
            return;
        }

        ActionHistory actionHistory = getActions();
        List<Action> actions = new ArrayList<>(actionHistory.actions);

        action.page = page;
        action.layer = page.getCurrentLayer();
        action.layerIndex = getCurrentLayerIndex();
        page.setInfoDirty(true);

        boolean hasLongTouch = false;
        MotionEvent lastEvent = touchHandler.getLastEvent();
        if (lastEvent != null && action instanceof PenAction && action.materials.size() == 1) {
            long duration = lastEvent.getEventTime() - lastEvent.getDownTime();
            if (action.materials.get(0) instanceof Pen) {
                Pen pen = (Pen) action.materials.get(0);

                if (pen.getPointCount() <= 40) {
                    // 判断笔画中相邻点是否几乎没有移动
                    boolean isSamePoint = true;
                    for (int i = 1; i < pen.getPointCount(); i++) {
                        float distance = Utils.dpiTopixel(context, 2);
                        double pointDistance = Utils.pointDistance(pen.getPoint(i - 1), pen.getPoint(i));
                        if (pointDistance > distance) {
                            isSamePoint = false;
                            break;
                        }
                    }

                    if (isSamePoint && duration < 220) {
                        if (!actionHistory.hasSaved()) {
                            actionHistory.save();
                        }
                        messageHandler.removeMessages(PanelHandler.MSG_OPEN_TEXT_EDITOR);
                        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_OPEN_TEXT_EDITOR, 500);
                        hasLongTouch = true;
                    }
                }
            }
        }

        if (!hasLongTouch) {
            actionHistory.discardSaved();
        }

        actionHistory.addAction(action);
        trimActions(getMaxStep(), actions);
        triggerActionChanged();

        if (action instanceof EraseAction) {
            PanelManager panelManager = getOtherPanelManager();
            if (panelManager != null) {
                panelManager.invalidateCache();
                panelManager.reDraw();
            }
        }
    }


    public AudioRecorder addAudio(String androidStr, float x, float y) {
        File audioFile = new File(androidStr);
        if (!audioFile.exists()){
            return null;
        }
        if (Float.isNaN(x) || Float.isNaN(y)) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }

        Page currentPage = getCurrentPage();
        if (currentPage == null) {
            return null;
        }

        AudioRecorder audioRecorder = new AudioRecorder(this, currentPage, androidStr);
        ShapeMatrix tempMatrix = new ShapeMatrix();
        tempMatrix.offsetX = toImagePosX(x, currentPage.getMatrixFor(this));
        tempMatrix.offsetY = toImagePosY(y, currentPage.getMatrixFor(this));
        audioRecorder.doTransform(tempMatrix);
        getMaterialManager().insertOnPage(getCurrentPage(), audioRecorder);

        triggerActionChanged();
        reDrawWidthPadding(audioRecorder.rect());

        return audioRecorder;
    }


    public boolean addGif(String uri, float x, float y) {
        File gifFile = new File(uri);
        if (!gifFile.exists()) {
            return false;
        }

        if (Float.isNaN(x) || Float.isNaN(y)) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }

        int targetIndex = findSuitPage(getCurrentPageIndex(), x, y);
        Page page = getPage(targetIndex);
        if (page == null) {
            return false;
        }

        GifImage gifImage = new GifImage(this, page, uri);
        Action action = new AddMaterialAction(gifImage);
        action.page = page;

        ShapeMatrix tempMatrix = new ShapeMatrix();
        tempMatrix.offsetX = toImagePosX(x, page.getMatrixFor(this));
        tempMatrix.offsetY = toImagePosY(y, page.getMatrixFor(this));
        gifImage.doTransform(tempMatrix);
        actionManager.addMaterial(action, gifImage, false, null);

        triggerActionChanged();
        reDrawWidthPadding(gifImage.rect());

        return true;
    }


    public boolean canBeSelected(Material material, boolean s_) {
        if (s_ && material instanceof AdvanceMaterial && ((AdvanceMaterial) material).isLocked()) {
            return false;
        }

        if (noteUserData.getSelectType() != 1) {
            Page page = getCurrentPage();
            if (page == null) {
                return false;
            }
            Page.Layer layer = page.getCurrentLayer();
            if (layer != null && !layer.selectable) {
                return false;
            }
            return true;
        }

        if (material instanceof Pen && !material.isMark()) {
            return true;
        }

        return false;
    }


    public boolean checkAndSuitFixedPage(int offset, boolean forceReload) {
        return PageRenderKt2.adjustPageOffset(this, offset, forceReload);
    }


    public void cleanBoardAction(boolean doRecycle, String actionName) {
        cleanBoard();
        Page page = getCurrentPage();
        if (page == null) {
            return;
        }

        if (page.getCurrentMaterials().isEmpty()) {
            return;
        }

        CleanAction cleanAction = new CleanAction(this);
        cleanAction.doAction(this, null);
        addAction(page, cleanAction, actionName);
        PenAction.resetCanvas();

        if (isContinuousFixedPages()) {
            reDraw();
        }

        if (doRecycle) {
            handleEventListener(3, null, null);
        }
    }


    public boolean drawPageToCanvas(Page page, Canvas canvas, int startY, int scaleY) {
        return PageRenderKt2.drawPageToCanvas(this, page, canvas, startY, scaleY);
    }


    public void drawScreen(Rect dirtyRect) {
        refreshRegion(dirtyRect, false);
    }


    public boolean exitTemplateEditingMode(String androidStr, boolean validate) throws Exception {
        return templateManager.exitTemplateMode(androidStr, validate);
    }


    public int findSuitPage(int startIndex, Material material) {
        return PageRenderKt2.findPageForMaterial(this, startIndex, material, true);
    }


    public RectF getClipRectWithoutExtend(Page page, ShapeMatrix shapeMatrix) {
        if (!isFixedPageMode()) {
            return null;
        }
        if (page == null) {
            return null;
        }

        getCurrentPageIndex();
        if (!page.isInfoLoaded()) {
            page.loadFromDefaultPath();
        }
        getNoteInfo();
        PageInfo pageInfo = page.getInfo();

        float currentWidth;
        float currentHeight;

        currentWidth = pageInfo.width;
        float start = toScreenPosX(0, shapeMatrix);
        float end = toScreenPosX(currentWidth, shapeMatrix);
        float start2 = toScreenPosY(0, shapeMatrix);
        currentHeight = getFixedPageHeight(getCurrentDocument(), page);
        float end2 = toScreenPosY(currentHeight, shapeMatrix);
        return new RectF(start, start2, end, end2);
    }


    public EraseAction getEraseAction(boolean create) {
        if (create && eraseAction == null) {
            eraseAction = new EraseAction();
        }
        return eraseAction;
    }


    public float getFixedPageHeight(Document document, Page page, int mode) {
        return getFixedPageHeight(document, page);
    }


    public float getFixedPageWidth(Document document, Page page, int pageIndex) {
        return getFixedPageWidth(document, page);
    }


    public Bitmap getLayerPreview(Page page, int layerIndex, Bitmap outputBitmap, int windowWidth, int windowHeight, int pdfWidth, int pdfHeight, int pdfCropRight, int pdfCropBottom, int MAX_PAGE_COUNT) {
        return getLayerPreview(getCurrentDocument(), getNoteInfo(), page, layerIndex, null, outputBitmap, windowWidth, windowHeight, pdfWidth, pdfHeight, pdfCropRight, pdfCropBottom, null, MAX_PAGE_COUNT);
    }


    public NoteInfo getNoteInfo(String folderPath) {
        return NoteStore.readNoteInfoFromPath(folderPath);
    }


    public float getOffsetX(float x, float scale, ShapeMatrix shapeMatrix) {
        return x * shapeMatrix.getScaleX() - scale;
    }


    public float getOffsetY(float x, float scale, ShapeMatrix shapeMatrix) {
        return x * shapeMatrix.getScaleY() - scale;
    }


    public Bitmap getPagePreview(Page page, int mode, Bitmap inBmp, int width, int height) {
        return getPagePreview(page, mode, inBmp, width, height, 0, 0, (int) page.pageInfo.width, (int) page.pageInfo.height);
    }


    public Rect getPageRect(int index, boolean forceRecalc) {
        return PageRenderKt.getPageContentRect(this, index, forceRecalc);
    }


    public Bitmap getSuitBitmap(int mode, int layerIndex, int width, boolean checkWidth, boolean checkHeight) {
        return getSuitBitmap(mode, null, layerIndex, width, checkWidth, checkHeight);
    }


    public ShapeMatrix getSuitFixedPageMatrix(Document document, Page page, int index) {
        return getSuitFixedPageMatrix(document, page, index, canvasWidth, canvasHeight);
    }


    public Image insertImage(Bitmap bm, boolean isSource, float posX, float posY) {
        return insertImage(bm, isSource, posX, posY, null);
    }


    public Text insertText(String vrect, float posX, float posY, float fontSize, boolean isSource, boolean keepTextSize, boolean alignLeft) {
        return PageRenderKt2.insertText(this, vrect, posX, posY, fontSize, isSource, keepTextSize, true, alignLeft, false);
    }


    public boolean isDocumentNote() {
        return isDocumentNote(getNote().noteInfo);
    }


    public boolean isFixedPageMode() {
        return isFixedPageMode(getNote().noteInfo);
    }


    public boolean isPdfPageMode(Page page) {
        if (page == null) {
            return false;
        }

        if (page.pageInfo.type == NoteInfo.PageType.image) {
            return false;
        }

        Integer findex = page.getInfo().docIndex;
        if (page.pageInfo.type == NoteInfo.PageType.document || (findex != null && findex >= 0)) {
            return true;
        }

        return false;
    }


    public boolean jumpToMaterial(String str, String androidStr, int row_up, boolean one) {
        return PageRenderKt2.loadNotePage(this, str, androidStr, row_up, one, null, null);
    }


    /**
     * 显示动画,显示位置移动，调整显示比例
     */
	public void moveAnimation(final float startX, final float startY, float endX, float endY,
							  final float startScale, float endScale, boolean allow, long duration, final boolean saveNote, Interpolator interpolator) {
        if (allow) {
            final float halfDisBetweenPages = toScreenWidth(Math.abs(pendingOffset - endX));
            if (halfDisBetweenPages < getOffsetThreshold() * 2) {
                endX = pendingOffset;
            }
        }

        // 变化太小时不做动画
        if (Math.abs(startX - endX) < 1 && Math.abs(startY - endY) < 1 && Math.abs(startScale - endScale) < 0.001) {
            return;
        }

        // 移动
        final float dx = endX - startX;
        final float dy = endY - startY;
        final float dScale = endScale - startScale;
        final boolean zoom = !Utils.isFloatEqual(0, dScale);

        if (isSelected()) {
            Utils.runInUIThread(100, o -> hideSelectionFrame(o));
        }

        setStopDrawBackground2(true);
        messageHandler.removeMessages(PanelHandler.MSG_RESET_DRAW);

        final long time;
        ValueAnimator anim;
        if (interpolator == null) {
            anim = ValueAnimator.ofFloat(0.01f, 1);
            anim.setInterpolator(new DecelerateInterpolator(touchHandler.isDraggingState() ? 3 : 2));
        } else {
            anim = ValueAnimator.ofFloat(0.005f, 1);
            anim.setInterpolator(interpolator);
        }
        final boolean swipeVertical = actualSwipeVertical();
        if (duration <= 0) {
            if (Utils.isFloatEqual(startScale, endScale)) {
                if (swipeVertical) {
                    time = (long) (600 + (Math.abs(dy)) * 0.7);
                } else {
                    time = (long) (600 + (Math.abs(dx)) * 0.7);
                }
                anim.setDuration(time);
            } else {
                time = 200;
                anim.setDuration(time);
            }
        } else {
            anim.setDuration(duration);
            time = duration;
        }

        Utils.currentTime();
        final boolean page_appear = (time > 800) || Math.abs(dScale) > 0.3;
        if (page_appear) {
            scheduleReDraw(false);
        }
        toImageWidth(getHeight() / 2.0f);

        pauseMoveAnimation();
		animationDone = false;
        initFixedDraw();

        inMoveAnimation = Boolean.TRUE;
        final Page page = getCurrentPage();
        if (page == null) {
            return;
        }

        Utils.currentTime();
        // 记录动画开始时的偏移和缩放
        downX = getOffsetY();
        downY = getOffsetX();
        lastX = getScale();
        NoteSession n = getNote();
        oldX = 0;
        final boolean dyPositive = dy > 0;
        final float upY = getHeight() / 8.0f;
        final float downY = getHeight() * 7 / 8.0f;

        Utils.currentTime();

        if (animator != null) {
            animator.cancel();
        }
        animator = anim;
        ValueAnimator anim2 = anim;

        MoveAnimationListener listener = new MoveAnimationListener(this, anim, startY, dy, saveNote, page, startX, dx, zoom, startScale, dScale, swipeVertical, dyPositive, upY, downY);
        anim2.addUpdateListener(listener);
        anim2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                float changedScale = getScale();
                if (changedScale < getMinScale()) {
                    float min = getMinScale();
                    scale(min);
                }else if (changedScale > getMaxScale()) {
                    float max = getMaxScale();
                    scale(max);
                }

                animating = false;

                float height = page.getInfo().height;
                float visionHeight = toScreenWidth(height);
                getTouchManager(PanelManager.this).setScrollFactor((visionHeight < PanelManager.this.getHeight() * 0.9f) ? 1 : 2);

                setAnimator(PanelManager.this, null);

                if (isReleased(PanelManager.this)) {
                    return;
                }

                getAdjustPage();

                if(PanelManager.this.isContinuousFixedPages()){
                    checkAndSuitFixedPage(getCurrentPageIndex());
                }

                boolean singlePageView = PanelManager.this.isSinglePageView();
                Utils.runInNewThread(singlePageView ? 50 : 20, o -> onPageAnimationDone(page, singlePageView, n, o));

                if (!PanelManager.this.isTouching() && PanelManager.this.getStatus() != 4) {
                    inMoveAnimation = Boolean.FALSE;
                }

                anim2.cancel();

                if (PanelManager.this.isSelected()) {
                    handleSelectedRelease(getSelector().rect());
                }
            }

            private void onPageAnimationDone(final Page page, boolean singlePageView, NoteSession n, Object o) throws Exception {
                try {
                    if (getCurrentPage() == page || isContinuousFixedPages()) {
                        if (singlePageView) {
                            getAdjustPage();
                            if (adjustPage >= 0 && getCurrentPageIndex() != adjustPage) {
                                setPageIndexOnly(adjustPage, getPage(adjustPage).getMatrixFor(PanelManager.this));
                            }
                            adjustPage = -1;
                            triggerPageChangeEvent(false);
                        }

                        callRefreshArea(PanelManager.this, true, true, null);
                    }
                    // 笔记未切换时才重绘背景
                    if (n == getNote()) {
                        reDrawBackground();
                    }
                } finally {
                    finishMoveAnimation(PanelManager.this);

                    drawScreen();
                }
            }
        });
        anim2.start();
	}


    public void reDraw(Rect src_r, boolean pen) {
        scheduleRender(pen, true, src_r);
    }


    public void resetBoard(boolean rotate) {
        PageRenderKt2.resetBoard(this, rotate, true);
    }


    public void resumeClipCanvas(Canvas workingCanvas) {
        if (!isFixedPageMode()) {
            workingCanvas.restore();
            return;
        }

        Page page = getCurrentPage();
        if (page == null) {
            return;
        }

        workingCanvas.restore();
    }


    /**
     * 缩放
     *
     * @param scale 从1到n表示放大,1到0.n表示缩小
     */
    public int scale(float scale, boolean scaleOut) {
        if (!scaleOut && (scale < getMinScale() || scale > getMaxScale())) {
            return -1;
        }

        getShapeMatrix().scaleX = scale;
        getShapeMatrix().scaleY = scale;

        // 锁定左上角时，把位置复位
        if (!isFixedPageMode() && backgroundAssist.isLockedLeftTop2()) {
            float x = toScreenPosX(0);
            ShapeMatrix matrix = getShapeMatrix();
            if (x > 1) {
                matrix.offsetX = 0 * scale;
            }

            float y = toScreenPosY(0);
            if (y > 1) {
                matrix.offsetY = 0 * scale;
            }
        }

        if (!isFixedPageMode()) {
            Page page = getCurrentPage();
            if (page == null) {
                return 0;
            }

            if (isDirty() && page.freed && page.isIncrementUsn()) {
                setDirty(true);
            } else {
                setNoteDirtyOnly(true);
                page.setInfoDirty(true);
                page.setIncrementUsn(false);
            }
        } else {
			getNoteInfo().setShapeMatrix(getShapeMatrix());
			setNoteDirtyOnly(true);
        }

        handleOnScaleChanged();
        PanelPluginRegistry.notifyModeQuery(this);
        return 0;
    }


	public void setDirty(boolean dirty, boolean moreEvent) {
        NoteSession note = getNote();
        boolean prevDirty = note.modified;
        note.modified = dirty;
        note.visible = true;
        Page page = getCurrentPage();

        if (page != null && dirty) {
            page.setInfoDirty(dirty);
            if (dirty) {
                page.setIncrementUsn(true);
            }
        }
        if (moreEvent && !prevDirty && dirty) {
            notifyNotePageChanged(false);
        }
	}


    public float toImagePosX(float x, ShapeMatrix matrix) {
        return (x + matrix.offsetX) / matrix.scaleX;
    }


    public float toImagePosY(float y, ShapeMatrix matrix) {
        return (y + matrix.offsetY) / matrix.scaleY;
    }


    public float toImageWidth(float w, ShapeMatrix matrix) {
        return w / matrix.scaleX;
    }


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


    public void triggerPageChangeEvent(boolean isHand) {
        if (mainPanelManager == null) {
            if (pageChangedListener != null) {
                pageChangedListener.onPageChanged(this, getCurrentPageIndex());
            }
        }
        PenAction.resetCanvas();
        List<Material> materialList = new ArrayList<>(getMaterials());

        getOldOfficeManager().getMaterialList().clear();
        for (Material m : materialList) {
            if (m instanceof OfficeMaterial) {
                getOldOfficeManager().getMaterialList().add((OfficeMaterial) m);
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
        info.setUsn(info.getUsn() + 1);
        boolean result = updateNoteInfo(info, notePath);

        NoteFiles.Companion.syncNoteFile(info);

        Utils.runInNewThread(params -> syncNote(notePath, params));

        if (current) {
            releaseCaches();
        }

        return result;
    }


    public boolean setMode(int mode, boolean force, boolean needCheckRoom) {
        int oldMode = this.mode;
        if (oldMode == mode) return true;
        if (mode < 0 || mode >= 9 || isOperating()) return false;

        lastMode = this.mode;
        if (lastMode != 0 && isAutoCovertToText()) {
            getMessageHandler().convertToText();
        }

        if (this.mode == 3 && mode != 3) {
            handleSelectedRelease(null);
            MoveAndZoomAction.release();
            clearAndRefresh();
            reDraw();
        }

        this.mode = mode;

        if (this.mode == 3) {
            getSelectAction().setBeforeActionIndex(getActions().getCurrentIndex());
            handleSelectedDown();
        } else {
            releaseSelectActions();
        }
        if (this.mode == 1) {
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

        if (isLinkZoom()) {
            PanelManager another = getOtherPanelManager();
            if (another != null) another.setMode(mode, force, needCheckRoom);
        }

        return true;
    }


    public boolean setStatus(int status, boolean force) {
        if (!force && (status == this.status || isOperating())) {
            return false;
        }

        if (this.status == 7 && eraseMaterialAction != null) {
            actionManager.getCurrentMaterials().remove(eraseMaterialAction.getErase());
        }

        if (status != 5 && status != 0 && isAutoCovertToText()) {
            getMessageHandler().convertToText();
        }

        if (status == 4) {
            pendingOffset = getOffsetX();
        }
        if (this.status == 2) {
            touchHandler.setEraseOnly(true);
            if (eraseAction != null) {
                eraseAction.clearStatus();
            }
        }

        if (status == this.status) {
            return true;
        }

        if (isLaserAction(status)) {
            setStopDrawBackground2(true);
        }

        PenAction penAction = getCurrentPenAction();
        if (force) this.status = status;

        if (status != 0 && penAction != null) {
            penAction.clearStatus();
        }

        if (isContinuousFixedPages() && (status == 11 || status == 12 || status == 6 ||
                status == 2 || status == 7)) {
            if (status == 6) {
                Page page = getSelector().getPage();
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

            if (status == 3 && this.status != 3 ||
                    status == 4 && this.status != 4) {
                moveStartTime = Utils.currentTime();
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
        Utils.runInUIThread(params -> showTost(msg));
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
        if (getNote().operations.size() > 0) {
            return getNote().operations.get(0);
        }
        return null;
    }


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


    public float getFixedPageHeight(Document doc, Page page) {
        if (page == null) return 842.0f;

        PageInfo pageInfo = page.pageInfo;
        if (pageInfo != null && pageInfo.height > 0 && pageInfo.width > 0) {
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

        if (page.isDocumentPage()) {
            return asyncTaskRunner.getFixedPageHeight2(doc, page);
        }

        if (pageInfo == null) {
            return NoteInfo.A4_Page.height;
        }
        return pageInfo.orientation == NoteInfo.PageOrientation.landscape ?
                NoteInfo.A4_Page.width : NoteInfo.A4_Page.height;
    }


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


    public RectF getClipRect(Page page) {
        if (!isFixedPageMode()) return null;

        if (page == null)
            return null;

        getCurrentPageIndex();

        ShapeMatrix matrix = page.getMatrixFor(this);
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
        return PageRenderKt2.drawPage(this, document, note, page, pageIndex, baseCanvas, baseBitmap,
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
                rect, page.getMatrixFor(this), false, false);
    }


    public Bitmap getSuitBitmap(int pageId, boolean high, Bitmap bitmap, int
            newWidth, int newHeight, MoveShape result) {

        return PageRenderKt2.getBoardBitmap(this, pageId, high, bitmap,
                newWidth, newHeight, result);
    }


    public Text insertText(String text, float x, float y, float width, boolean center) {
        return PageRenderKt2.insertText(this, text, x, y, width, false, true,
                true, true, true);
    }


    public Image insertImage(String image, boolean fullWidth, boolean addAction) {
        return insertImage(image, fullWidth, addAction, 0, 0);
    }


    public Image insertImage(String image, boolean fullWidth, boolean addAction, float x,
                             float y) {
        return PageRenderKt2.insertImageFromPath(this, image, fullWidth, addAction, x, y);
    }


    public Image insertImage(Bitmap image, boolean fullWidth, float x, float y,
                             ShapeMatrix matrix, boolean notifyPageLoaded) {

        return PageRenderKt2.insertBitmap(this, image, fullWidth, x, y, matrix,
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



    public boolean isOriginalPdfPage(Page page) {
        if (page == null) return false;
        PageInfo info = page.getInfo();

        if (info.type == NoteInfo.PageType.image)
            return false;

        return info.type == NoteInfo.PageType.document &&
                info.docIndex != null &&
                info.backgroundMode != BackgroundType.pdf.ordinal() && info.origin;
    }


    public boolean dragging = false;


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


    public static final boolean isDownEvent(int action) {
        return action == 0;
    }


    public static final boolean isMoveEvent(int action) {
        return action == 2;
    }


    public static final boolean isUpEvent(int action) {
        return action == 1;
    }


    public static void callPageAnimationUpdate(PanelManager manager, ValueAnimator animator, float startValue, float endValue,
            boolean animateScale, Page page, float startOffsetX, float startOffsetY, boolean animateOffset,
            float endOffsetX, float endOffsetY, boolean vertical, boolean finish, float centerX, float centerY,
            ValueAnimator nextAnimator) {
        manager.onMoveAnimationUpdate(animator, startValue, endValue, animateScale, page, startOffsetX, startOffsetY,
                animateOffset, endOffsetX, endOffsetY, vertical, finish, centerX, centerY, nextAnimator);
    }


    public void updatePage(int pageIndex, boolean refresh) {
    }


    public void preparePage(int pageIndex, boolean refresh) {
    }


    /**
     * Before a page is drawn in the fixed-bitmap path, a page not loaded yet is queued for
     * loading.
     */
    public void preparePage(Document document, Page page, int pageIndex, ShapeMatrix matrix) {
        if (!page.isLoaded()) {
            pageScroller.requestPreload(pageIndex);
        }
    }


    /**
     * The fixed bitmap stands in for the pages while the panel moves (statuses 3 and 4).
     */
    public boolean needFixedDraw(int status) {
        return status == 3 || status == 4;
    }


    /**
     * Statuses other than idle (5) and the two move states edit the page.
     */
    public boolean isEditingStatus(int status) {
        return status != 5 && status != 3 && status != 4;
    }


    public long getMovingTime() {
        return Utils.currentTime() - moveStartTime;
    }


    public final void resetState() {
    }


    public boolean deletePageFromRecyle(int pageIndex) {
        return false;
    }


    public FunPenAction getNetPenAction() {
        return null;
    }


    public float getOffsetXForScreen(ShapeMatrix matrix, float offsetX) {
        return -offsetX;
    }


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
        return penType == 3 || penType == 4;
    }


    public void unregisterReciever() {
    }


    public boolean isSpecialPenType(int penType) {
        return penType == 3 || penType == 4 || penType == 6 || penType == 7 || penType == 2;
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


    public interface OnSearchAllListener {
        boolean onNext(int pageIndex);

        void onEnd(List<Integer> pageIndexList);

        boolean isStopSearch();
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


    public static class SearchPageResult {
        public int index;
        public Page page;
    }
}
