package com.obtenor.paint.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import binary.BinaryObject;
import binary.ByteArrayOutput;
import binary.FileOutput;
import app.ocr.FeatureVersion;
import app.ocr.GestureController;
import ocr.InputHandler;
import app.ocr.PdfRenderer;
import app.ocr.ShapeRecognizer;
import ocr.StrokeState;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.views.PanelGlView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.note.PageOperator;
import app.note.BackgroundDrawThread;
import app.note.NoteSession;
import app.note.RedrawThread;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.note.HandwritingConverter;
import app.note.NoteManager;
import app.note.NoteLocationHistory;
import app.note.NoteSyncManager;
import note.NotePool;
import app.note.PanelHandler;
import app.note.OfficeShowController;
import app.note.MaterialInserter;
import app.note.PageCacheManager;
import app.note.ActionHistory;
import app.note.BackgroundRenderer;
import app.note.BackupThread;

import layer.LayerChangedListener;

/**
 * Holds the static configuration and paths shared by every panel, the listener interfaces, and the
 * per-panel state fields. Anything declared static here is shared across all instances.
 */
public class PanelManager {
    public final static String CORE_VERSION = "1.0.1";
    public static final int VERSION_ADD_ACTION_MANAGER = 2;
    public static final int VERSION_ADD_MOVEABLE_BACKGROUND = 3;
    public static final int VERSION_NEW_NOTE_INFO_STRUCT = 4;
    public static final String NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag";
    public static final String NOTE_PACKAGE_FORMAT = ".np";
    public static final String NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json";
    public static final int READ_NOTE_INDEX_ALL = -1;
    public static final int READ_NOTE_INDEX_DOCUMENT = -3;
    public static final int READ_NOTE_INDEX_STORE = -2;
    public static final String LINK_MINE_TYPE = "application/touchnotes.linkinfo";

    public static final boolean DEBUG_OBJECT_SAVE = false;
    public static final boolean SUPPORT_MEETING = true;

    public static final boolean FREE = false;
    public static final boolean SUPPORT_USER = true;

    /**
     * These are bit flags, so they can be combined: FIRST | SECOND == 3. NORMAL (0) means no flag
     * is set.
     */
    public static final int PEN_TYPE_NORMAL = 0;
    public static final int PEN_TYPE_FIRST = 1 << 0;
    public static final int PEN_TYPE_SECOND = 1 << 1;
    public static final float DEFAULT_PRESSURE_ERASER_THRESHOLD = 0.45f;
	public static final int DEFAULT_OPERATING_DELAY = 50;
    public static final int LONG_OPERATING_DELAY = 550;
    /**
     * Bit values as well: STAY is 0, DOWN is 1, UP is 2. DOWN | UP gives 3.
     */
    public static final int DRAG_DIRECTION_STAY = 0;
    public static final int DRAG_DIRECTION_DOWN = 1 << 0;
    public static final int DRAG_DIRECTION_UP = 1 << 1;
    public static final int PASTE_PAGE_SUCCESS = 0;       //粘贴页面成功
    public static final int PASTE_PAGE_LIMITED_TO_INFINITE = 1;
    public static final int PASTE_PAGE_INFINITE_TO_LIMITED = 2;
    public static final int PASTE_PAGE_WORKING = 3;//其他动作进行中，不允许粘贴
    public static final int PASTE_PAGE_BAD = 4; //其他原因，如页面格式错误导致的
    public static final float continuousPageLine = 2.2f;
    public static final String NOTE_FILE_DIR_NAME = "note";
    /**
     * One pool is created at class initialization and shared by all instances.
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
    /**
     * Stores the enum ordinal, not the constant itself. Reordering BackgroundType changes this
     * number.
     */
    public static int DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal();
    public static int DEFAULT_BACKGROUND_INTERVAL = 35;

    static {
        // Runs once, when the class is first initialized and before any instance exists. Static
        // fields declared above this block are already set when it runs. Those declared below are
        // not set yet.
        PanelObjects.registerBuiltins();
    }

    public static boolean debugFlag = false;
    public static String APP_NOTE_NAME = "note";
    public static String OLD_APP_NOTE_NAME = "note";
    /**
     * These paths are built once, when the class is initialized. Assigning APP_NOTE_NAME
     * afterwards does not change them. APP_NOTE_NAME must stay declared above these lines, because
     * a simple-name forward reference in a static initializer does not compile.
     */
    public static String NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";
    public static String NOTE_FONT_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/font/"; //字体目录
    public static String NOTE_FILE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/note/";
    /**
     * From here on the paths use the fixed segment "/note/" rather than APP_NOTE_NAME, so they
     * stay the same whatever APP_NOTE_NAME is set to.
     */
    public static String NOTE_USER_MANUAL_DIR = getStorageDirectory() + "/note/user_manual/";

    /**
     * NOTE_FILE_DIR_NAME is also "note", so the directory name appears twice. With a storage
     * directory of "/sdcard" this gives "/sdcard/note/note/.pdf/".
     */
    public static String PDF_DOC_DIR = getStorageDirectory() + "/note/" + NOTE_FILE_DIR_NAME + "/.pdf/";

    public static String OCR_FILE_SUFFIX = ".ocr";

    public static String TEMPLATE_DIR = getStorageDirectory() + "/note/template/";
    public static String SELF_CONTAINED_TEM = getStorageDirectory() + "/note/touchTem/";

    public static String STORE_DIR = getStorageDirectory() + "/note/store/";

    public static String BACKUP_NOTE_DIR = getStorageDirectory() + "/note/backup";
    public static String RECYCLED_NOTE_DIR = getStorageDirectory() + "/note/recycled";
    public static String LOG_FILE = getStorageDirectory() + "/britefen/log.txt";

    public static String TEMP_IMAGE_DIR = getStorageDirectory() + "/note/temp/image/";
    public static String TEMP_DIR = getStorageDirectory() + "/note/temp/";
    public static String PAGE_TEMP_DIR = getStorageDirectory() + "/note/page_temp/";
    public static String OCR_DIR = getStorageDirectory() + "/note/ocr/temp/";

    public static String PDF_CACHE_DIR = getStorageDirectory() + "/note/.pdfcache/";

    /**
     * Unlike PDF_DOC_DIR, this path has no trailing slash. Add "/" before appending a file name.
     * BACKUP_NOTE_DIR and RECYCLED_NOTE_DIR follow the same rule.
     */
    public static String PDF_OCR_DOC_DIR = getStorageDirectory() + "/note/" + NOTE_FILE_DIR_NAME + "/.pdf/ocr";

    public static boolean defaultFlag = true;

    // 这个就是目前的版本信息，后面需要升级的时候，需要指定版本信息
    public static final int CURRENT_NOTE_VERSION = FeatureVersion.latest.getVersion();

    public static float MAX_MOVE_DISTANCE = 200;
    public static boolean noPrivacy = false;
    public static String channelName = "common";
    public static String mChannel = "pad";
    /**
     * Each row holds three values. scaleTable below has the same 3x3 shape, and its second and
     * third columns match this table row for row: 150/100, 100/70, 50/35.
     */
    public static float[][] eraseSizes = new float[][]{
            {24, 150, 100},
            {5.2f, 100, 70},
            {3.5f, 50, 35}
    };
    public static float[][] scaleTable = new float[][]{
            {0.06f, 150, 100},
            {0.023f, 100, 70},
            {0.018f, 50, 35}
    };
    /**
     * 0x20000 is 1 << 17 (131072), a single bit that can be ORed into an event code and tested
     * with &.
     */
    public static int EVENT_FLAG_NET = 0x20000;           // 需要发送给主机的事件
    public static int eventCounter = 0;

    /**
     * One Rect is shared by every PanelManager and every thread that touches it. Its contents
     * belong to whichever caller wrote them last.
     */
    public static android.graphics.Rect sharedRect = new android.graphics.Rect();

    /**
     * Static fields, so one link listener and one current link are shared by all panels.
     */
    public static OnLinkListener linkListener = null;
    public static LinkInfo currentLinkInfo = null;
    public static NoteSyncManager noteSyncManager = new NoteSyncManager();

    public interface JumpLinkerListener {
        public void onJumpOther(float sourceX, float sourceY, LinkInfo linkInfo);
    }


    public interface OnNotePageChanged {
        public void onChanged(boolean newPage);

        public void onReset();

    }

    public interface OnSaveRestoreProgressListener {
        public void onSaveRestoreProgress(int progress);
    }

    public interface NoteLocationListener {
        public void onChanged(NoteLocationHistory noteLocation);
    }


    public interface ShowToast {
        public void show(String content);
    }

    public interface OnScrollListener {
        public void onScrolling(PanelManager panelManager, RectF srcRectF);

        public void onScrollStateChanged(PanelManager panelManager, ScrollState state);

        public void onScrollEnd(PanelManager panelManager, ScrollEndState state);
    }

    public interface OnPenColorChangedListener {
        public void onPenColorChanged(int color);
    }


    public interface OnViewScrollListener {
        public void onScrolling(float xOffset, float yOffset, float edgeLeft, float edgeTop, float edgeRight, float edgeBottom);
    }

    public interface OnScaleChangedListener {
        public void onScaleChangedListener(float zoomScale);
    }

    public interface OnStatusChangedListener {
        public void onStatusChangedListener(int status);
    }

    public interface OnActionChangedListener {
        public void onActionChanged(PanelManager panelmanager, int oldAction, int newAction);
    }

    public interface OnEditTextListener {
        public void onEditText(Text text, int pageIndex);
    }

    public interface OnPageChangedListener {
        public void onPageChanged(PanelManager panelManager, int pageN);
    }

    public interface OnModeChangedListener {
        public void onModeChanged(int mode, int pageIndex);
    }

    public interface OnEventListener {
        /**
         * The wildcard accepts a list of any BinaryObject subtype. Implementations can read
         * elements but cannot add to the list.
         */
        public abstract void onEvent(int eventCode, List<? extends BinaryObject> binaryObjects, Object parameter);
    }

    public interface OnDrawEventListener {
        public abstract void onDrawEventListener(android.graphics.Rect rect);
    }

    public interface OnTouchListener {
        public abstract void onTouchListener(PanelManager panelManager, MotionEvent event);
    }

    // 橡皮擦的时候，擦到了哪个页面上的点 srcX srcY 是所在页的坐标系
    public interface EraseListener {
        public abstract void onErase(float rawx, float rawy, float srcX, float srcY);

        public abstract void onEnd();
    }

    public interface MultiTapListener {
        public abstract boolean canHandleTap(PanelManager panelManager, int pageIndex);

        public abstract boolean onTapListener(PanelManager panelManager, int pageIndex);

    }

    public interface OnBusyListener {
        public abstract void onBusyListener(boolean isBusy);
    }

    public interface OnDoubleClickListener {
        boolean onDoubleClick(float x, float y);
    }

    public interface OnLongPressedListener {
        boolean onLongPressed(MotionEvent e);
    }

    public interface OnAreaSelectListener {
        void onAreaSelecting(PanelManager panelManager, Rect rect);

        void onAreaSelectStarted(PanelManager panelManager, float x, float y);

        void onAreaSelectReleased(PanelManager panelManager, Rect rect, Bitmap selectBmp);
    }

    public interface OnTextSelectListener {

        void onTextSelecting(PanelManager panelManager, Rect rect, String text);

        void onTextSelectStarted(PanelManager panelManager);

        void onTextSelectReleased(PanelManager panelManager, Rect rect, String text, boolean doubleTap);
    }

    public interface OnMarkerSelectListener {
        void onMarkerSelected(PanelManager panelManager, Material material);
    }

    public interface OnSelectMoveListener {
        void onSelectText(Rect rect, String text, boolean doubleTap);

        void onSelectArea(Rect rect);

        void onSelectMove(Rect rect);

        void onSelectRelease(Rect rect);

        void onSelectDown();

        void onContentMenu(float x, float y);

        void hideContentMenu();
    }

    public interface OnLinkListener {
        public void onLinkEvent(boolean createLink);
    }

    public interface OnUpgradeProListener {
        public void onUpgradePro();
    }

    public static ArrayList<String> recentNames = new ArrayList<>();
    public static ShowToast showToast = null;
    /**
     * This static list is shared by every panel. An ArrayList does no synchronization of its own.
     */
    public static List<PanelManager> instances = new ArrayList<PanelManager>();

    public Bitmap backgroundBitmap;
    public LayerChangedListener layerChangedListener;
    public Bitmap foregroundBitmap;
    public Bitmap screenBitmap;
    public EraseMaterialAction eraseMaterialAction;
    public Bitmap overlayBitmap;
    public Bitmap previewBitmap;
    public boolean released = false;
    public boolean busy = false;
    public boolean touchEnabled = true;
    public boolean drawEnabled = true;
    public boolean editing = false;
    public boolean readOnly = false;
    public AtomicBoolean saving = new AtomicBoolean(false);
    public boolean scaling = false;
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    public boolean fingerDrawing = false;
    public boolean penOnly = false;
    public boolean locked = false;
    public boolean previewMode = false;
    public boolean stopAcc = false;
    public boolean stop = false;
    public boolean destroyed = false;
    public NoteUserData noteUserData = new NoteUserData();
    public View view = null;
    /**
     * This is the literal 50, not a reference to DEFAULT_OPERATING_DELAY. Changing that constant
     * does not change this default.
     */
    public int operatingDelay = 50;
    public boolean autoSave = true;
    public MultiTapListener multiTapListener = null;
    public OnBusyListener busyListener = null;
    public OnDoubleClickListener doubleClickListener = null;
    public OnLongPressedListener longPressedListener = null;
    public OnAreaSelectListener areaSelectListener = null;
    public OnTextSelectListener textSelectListener = null;
    public OnMarkerSelectListener markerSelectListener = null;
    public OnSelectMoveListener selectMoveListener = null;
    public int mode = 0;
    public boolean scrollLocked = false;
    public boolean scaleEnabled = true;
    public boolean scrolling = false;
    public OnViewScrollListener viewScrollListener = null;
    public OnScaleChangedListener scaleChangedListener = null;
    /**
     * zoomScale starts at 1.0, inside this range. From the minimum to the maximum is roughly a 27x
     * spread (9.0 / 0.33).
     */
    public float MIN_SCALE_SIZE = 0.33f;
    public float MAX_SCALE_SIZE = 9.0f;
    public float scaleStep = 0.2f;
    public int touchSlop = 5;
    public float rotation = 0.0f;
    public OnStatusChangedListener statusChangedListener = null;
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public int status = 0;
    public OnActionChangedListener actionChangedListener = null;
    public OnEditTextListener editTextListener = null;
    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    public OnPageChangedListener pageChangedListener = null;
    public boolean pageChanging = false;
    public boolean redrawing = false;
    public Canvas screenCanvas = new Canvas();
    public Bitmap cacheBitmap = null;
    public Canvas cacheCanvas = null;
    public boolean cacheValid = false;
    public Bitmap laserBitmap = null;
    public Canvas laserCanvas = null;
    public int laserAlpha = 255;
    public Canvas overlayCanvas = null;
    public boolean surfaceCreated = false;
    public SurfaceHolder surfaceHolder = null;
    public boolean hardwareAccelerated = true;
    public int pageIndex = 0;
    /**
     * Starts at -1 so it differs from the initial pageIndex of 0.
     */
    public int lastPageIndex = -1;
    public int pageCount = 0;
    public boolean useGlView = false;
    public PanelGlView glView = null;
    public float edgeSize = 60.0f;
    public float edgeScale = 3.0f;
    public float widthEdgeScale = 3.0f;
    public boolean resizable = false;
    public boolean lastResizeStatus = false;
    /**
     * Negative start values can never equal a real width or height, so the first size compared
     * against them always counts as different.
     */
    public int lastResizeWidth = -5;
    public int lastResizeHeight = -5;
    public RectF noResizeRect = new RectF();
    public PanelNetManager netManager = null;
    public PanelUserManager userManager = null;
    public boolean meetingMode = false;
    public boolean hostMode = false;
    public int screenWidth = 1920;
    public int screenHeight = 1080;
    public PdfRenderer pdfRenderer = null;
    /**
     * Initializers that pass this run before the constructor body and before every later field
     * initializer. The objects built here and at the other new X(this) fields must not read
     * PanelManager fields declared further down, because those still hold null, 0 or false at that
     * moment.
     */
    public ShapeRecognizer shapeRecognizer = new ShapeRecognizer(this);
    public PanelFeature panelFeature = null;
    public NoteManager noteManager = null;
    public SelectionOperations selectionOperations = null;
    public MaterialInserter materialInserter = null;
    public PanelExtension panelExtension = null;
    public PageOperator pageOperator = null;
    public BackgroundRenderer backgroundRenderer = null;
    public HandwritingConverter handwritingConverter = new HandwritingConverter(this);
    public PageCacheManager pageCacheManager = new PageCacheManager(this);
    public TemplateEditor templateEditor = new TemplateEditor(this);
    public PanelDelegate panelDelegate = new PanelDelegate(this);
    public boolean showBackground = true;
    public boolean showMaterials = true;
    public boolean fullScreen = false;
    public boolean antiAlias = true;
    public Rect dirtyRect = new Rect();
    public Context context = null;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public PolygonAction polygonAction = null;
    public OnEventListener eventListener = null;
    public InputHandler inputHandler = new InputHandler(this);
    public GestureController gestureController = new GestureController(this);
    public StrokeState strokeState = new StrokeState();
    public EraseAction eraseAction = null;
    public PenAction penAction = new PenAction(this);
    public PenAction funPenAction = new FunPenAction(null);
    public PenType penType;
    /**
     * The chained assignment also sets penType, declared just above without an initializer, so
     * both fields start as TYPE_STEEL_PEN. Field initializers run in textual order, so penType
     * holds null for anything that runs before this line.
     */
    public PenType lastPenType = penType = PenType.TYPE_STEEL_PEN;
    public int penStyle = 0;
    public float zoomScale = 1.0f;
    public OnDrawEventListener drawEventListener = null;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public OnTouchListener touchListener = null;
    public List<OnTouchListener> touchListeners = new ArrayList<>();
    public int eraserSize = 15;
    public boolean eraserMode = false;
    public boolean pressureEraser = false;
    public boolean moving = false;
    public boolean longPressed = false;
    /**
     * MotionEvent pointer ids are never negative, so -1 means no pointer is being tracked.
     */
    public int activePointerId = -1;
    public int secondPointerId = -1;
    public boolean multiTouch = false;
    public boolean pinching = false;
    public float downX = 0.0f;
    public float downY = 0.0f;
    public float lastX = 0.0f;
    public float lastY = 0.0f;
    public long lastTouchTime = Utils.currentTime();
    public ValueAnimator scrollAnimator = null;
    public float minFlingDistance = 20.0f;
    public boolean flinging = false;
    public boolean animating = false;
    public boolean scrollXEnabled = true;
    public boolean scrollYEnabled = true;
    public boolean flingEnabled = true;
    public int clickDelay = 50;
    public EraseListener eraseListener = null;
    public MotionEvent lastMotionEvent = null;
    public FingerMotion fingerMotion = new FingerMotion();
    public boolean showFinger = false;
    public int pointerCount = 0;
    public String notePath = "";
    public ShapeMatrix shapeMatrix = new ShapeMatrix();
    /**
     * These boxed Booleans start as null until something assigns them. Unboxing one while it is
     * null throws NullPointerException, so check for null first.
     */
    public Boolean supportStylus;
    public Boolean supportPressure;
    public boolean moveShapeMode;
    public long lastDrawTime;
    public Bitmap moveShapeBitmap;
    public MoveShape moveShape;
    public Boolean stylusDetected;
    public boolean drawingFixed;
    public boolean fixedDrawingReady;
    public int fixedDrawingCount;
    /**
     * Declared without an initializer, so this is null until it is assigned. Calling get() or
     * set() before then throws NullPointerException. The same applies to redrawPending, loading,
     * loaded and closing.
     */
    public AtomicBoolean initingFixedDrawing;
    public AtomicBoolean emptyFixedBackground;
    public Paint bitmapPaint;
    public ShapeMatrix screenMatrix;
    public ShapeMatrix inverseMatrix;
    public ShapeMatrix tempMatrix;
    public int rotationAngle;
    public boolean rotated;
    public Matrix drawMatrix;
    public Matrix invertMatrix;
    public PaintFlagsDrawFilter drawFilter;
    public boolean filterEnabled;
    public RedrawThread redrawThread;
    public BackgroundDrawThread backgroundDrawThread;
    public Semaphore redrawSemaphore;
    public AtomicBoolean redrawPending;
    public boolean redrawRequested;
    public boolean fullRedraw;
    public boolean quickRedraw;
    public Paint debugPaint;
    public boolean showFps;
    public long lastFrameTime;
    public int frameCount;
    public float fps;
    public ShapeMatrix savedMatrix;
    public boolean showAdjust;
    public boolean adjusting;
    public AtomicBoolean loading;
    public AtomicBoolean loaded;
    public AtomicBoolean closing;
    public boolean attached;
    public View parentView;
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;
    public int sidePanelWidth;
    public boolean sidePanelShown;
    public int penColor;
    public List<OnPenColorChangedListener> penColorChangedListeners;
    public int pageWidth;
    public int pageHeight;
    public boolean dependenceWidth;
    public float pageRatio;
    public long lastSaveTime;
    public boolean modified;
    public ActionHistory actionHistory;
    public String notePassword;
    public int saveProgress;
    public int restoreProgress;
    public OnSaveRestoreProgressListener saveRestoreProgressListener;
    public ArrayList<MaterialList.OnElementChangedListener> elementChangedListeners;
    public MaterialList.OnElementChangedListener<Material> elementChangedListener;
    public boolean inserting;
    public boolean pasting;
    public boolean copying;
    public boolean undoing;
    public boolean redoing;
    public NoteSession noteSession;
    public BackupThread backupThread;
    public int backgroundLoadingImageCount;
    public Rect backgroundLoadingImageRect;
    public boolean rebuildingScreen;
    public List<RebuildScreenThread> rebuildScreenThreads;
    public ByteArrayOutput byteArrayOutput;
    public FileOutput fileOutput;
    public boolean mErrorNote;
    public List<FunPen> funPens;
    public boolean funPenEnabled;
    public boolean funPenDrawing;
    public int funPenIndex;
    public boolean ghostPenEnabled;
    public boolean ghostPenDrawing;
    public int ghostPenDelay;
    public boolean chalkEnabled;
    public int documentPageIndex;
    public int documentPageCount;
    public PanelHandler panelHandler;
    public ShapeMatrix documentMatrix;
    public DocumentSelectAction documentSelectAction;
    public AreaSelectAction areaSelectAction;
    public boolean isPro;
    public OnUpgradeProListener upgradeProListener;
    public boolean locationRecording;
    public NoteLocationListener noteLocationListener;
    public NoteLocationHistory noteLocation;
    public JumpLinkerListener jumpLinkerListener;
    public int linkSourcePage;
    public int linkTargetPage;
    public boolean linkJumping;
    public DisplayMetrics displayMetrics;
    public OfficeShowController officeShowController;
    public List<OnNotePageChanged> notePageChangedListeners;
    public WorkMode workMode;
    public String templatePath;
    public boolean templateModified;
    public OnScrollListener scrollListener;
    public float scrollOffset;
    public boolean scrollEnded;
    public PanelGlobalSettings globalSettings;
    public boolean globalSettingsLoaded;
    public boolean globalSettingsChanged;

    /**
     * The stop flag is read from this object, so each rebuild keeps its own instance in
     * rebuildScreenThreads.
     */
    public static class RebuildScreenThread {
        public boolean stop = false;
    }

    public enum WorkMode {
        normal,
        templateEditing,
        reading
    }

    /**
     * This is a non-static inner class, so each FingerMotion keeps a reference to its enclosing
     * PanelManager.
     */
    public class FingerMotion {
        public MotionEvent event;
        public boolean consumed;
    }

    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

        @Override
        public String toString() {
            return "MoveShape: " + rect + ", scale: " + scale;
        }
    }

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

}
