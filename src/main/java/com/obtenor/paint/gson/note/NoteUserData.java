/*
 * Holds the user's editor, pen, sync and layout settings for the note app as one plain object,
 * with a default for every field and getters and setters that mostly pass values straight through.
 * A few accessors do more: the cloud user and password are stored encrypted through CloudCrypto,
 * getDid creates an id on first read, the two sensitivity getters clamp to 0..1, setPath accepts
 * only paths under PanelManager.NOTE_FILE_DIR, and isMoveAnyWhere ignores its field. Pens are kept
 * in two lists indexed by PanelManager.PenType.toValue(), and each nested Pen resolves its colour
 * and width indexes against its own arrays plus a caller-supplied list of custom colours.
 * TextInfo, ShapeInfo and HwAi are nested groups of settings owned by this object.
 */
package com.obtenor.paint.gson.note;

import android.graphics.Color;
import android.view.WindowManager;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import crypto.CloudCrypto;
import crypto.ExcerptedItem;

import com.google.gson.annotations.SerializedName;

/**
 * Every field has an initializer, and the only constructor takes no arguments, so a fresh instance
 * is a complete default configuration; when Gson builds one through that constructor, keys missing
 * from the JSON keep these defaults.
 */
public class NoteUserData {
    // 文件路径
    private String path = "";
    // 模板背景色
    private int backgroundColor = Color.WHITE;
    // 模板背景类型
    private int backgroundMode = BackgroundType.line.ordinal();
    // 模板密度
    private int backgroundDensity = 35;
    // 模板下标
    private int backgroundItemPosition = 0;
    // 橡皮檫大小
    private int eraseSize = 12;
    // 橡皮檫模式
    private int eraseMode = 1;
    // 笔按下时切换橡皮檫
    private int penButtonEraseMode = 1;
    // 笔按下时切换橡皮檫模式
    private int penPressureEraseMode = 1;
    private boolean eraseBack = false;
    // 允许双击缩放
    private boolean enableDoubleClickZoom = true;
    /**
     * Empty until getDid first runs, which fills it with a generated 32-character id and keeps it
     * for later reads.
     */
    private String did = "";

    // 点击链接条
    private boolean click4Jump = true;
    // 启动后进入书架
    private boolean launchBookshelf = true;
    // 显示上下页按钮
    private boolean showPageButtons = true;
    // 显示笔菜单
    private boolean showPenMenu = true;
    // 隐藏工具栏
    private boolean hideToolBar = false;

    // 随时移动
    private boolean moveAnyWhere = true;

    // 书写曲线度(线条柔顺度)
    private int penCurveLevel = 1;
    // 书架使用目录
    private boolean showCatalogInBookshelf = true;
    // 显示Tab
    private boolean showTabs = true;
    // 简洁工具栏
    private boolean simpleToolbar = false;
    // 隐藏笔工具栏
    private boolean hidePenToolbar = false;
    // 预览模式总是固定
    private boolean fixedPreview = false;

    // 禁用手势模式
    private int disableGuestureMode = 0;
    private boolean showVisitedHistory = true;
    private boolean addPageAndSet = true;
    // 双击撤销
    private boolean doubleClickForUndo = false;
    // 自动同步最新一条笔记
    private boolean autoSyncNoteLatest = false;

    //自动同步笔记（所有）
    private boolean autoSyncNote = true;
    //只在wifi网络状态下自动同步
    private boolean onlyAutoSyncWithWifi = true;

    //允许出边界
    private boolean beyondPaper = true;
    // 连续选择
    private boolean continueSelect = false;
    // 素材热点点击跳转
    private boolean highlightMaterialJump = true;
    // 文档框选点击选择
    private boolean clickSelectForDocumentSelect = true;
    // 文档框选什么也没选返回
    private boolean returnForDocumentSelectNothing = false;
    // 范围框选没选中任何内容退出选择模式
    private boolean exitWhileAreaSelectNothing = false;
    // 选择素材块时如果手指落点不在素材块范围内，且拖动出的范围也不在素材块范围内，同样选中素材块
    private boolean trySelectMaterialOnSelectUpFail = false;

    // 连续模式
    private boolean continousPages = true;
    // 保持已选中的模板样式
    private boolean addTemplateDefault = false;
    // 保持已选中的笔颜色模板
    private boolean addDefaultPenColors = false;
    // 保持已选中的底色模板
    private boolean addDefaultBackgroundColors = false;
    // 自定义颜色
    private List<Integer> customColors = new ArrayList<>();
    // 自定义底色
    private List<Integer> customBackgroundColors = new ArrayList<>();
    // 自定义笔色
    private List<Integer> customPenColors = new ArrayList<>();
    // 滑动方向
    private int panelSwipeOrientation = 0;
    // 深色模式
    private int darkMode = -1;

    /**
     * cloudUser and cloudPwd hold ciphertext when written through setCloudUserEncrypt and
     * setCloudPasswordEncrypt, but the plain setters store whatever they are given; the decrypt
     * getters assume the ciphertext form.
     */
    private String cloudUser = "";
    private String cloudPwd = "";
    /**
     * Also used as the first argument of the ExcerptedItem that both decrypt getters build, so
     * changing it changes the item used for decryption.
     */
    private String cloudServer = "";
    private String cloudPath = "";
    private boolean fullScreen = false;
    private int handWriteMode = 0;
    /**
     * Owned by this object and replaced as a whole by setTextInfo; the getter hands out the live
     * instance, so edits to it change these settings directly.
     */
    private NoteUserData.TextInfo textInfo = new NoteUserData.TextInfo();
    /**
     * Public and without accessors, so callers read and write the two flags directly on this
     * instance.
     */
    public HwAi hwAi = new HwAi();

    private boolean captureNotification = false;
    private int openErrorCount = 0;

    /**
     * Positioned by PenType.toValue(): the pen for a type sits at that index, and lookups past the
     * end return null instead of throwing.
     */
    public List<Pen> pens = new ArrayList<>();
    /**
     * Same indexing as pens but for the floating pen set; the capitalized name is also the JSON
     * key under Gson's default field naming.
     */
    public List<Pen> FloatPens = new ArrayList<>();

    private int penIndex = 0;
    private boolean autoShape = true;
    private boolean stylusMode = false;
    private boolean pressureErase = true;
    /**
     * Default cutoff used with pressureErase; stored and returned without range checks.
     */
    private float pressureEraseThreshold = 0.45f;

    /**
     * The float* fields are public and also have getters and setters, so they can change without
     * going through any accessor.
     */
    public int floatColor = Color.BLACK;
    public float floatWidth = 2.0f;
    public boolean floatAutoShape = false;
    public int floatEraseSize = 13;
    public boolean floatSketch = false;
    public PanelManager.PenType floatPenType = PanelManager.PenType.TYPE_STEEL_PEN;

    private boolean lastImageLib = false;
    private String lastImageDir = "";
    private String lastPdfDir = "";
    private String lastNoteDir = "";
    private String lastExportImageDir = "";
    private String lastExportPdfDir = "";
    private float lateralMovementResistance = 0.1F;
    private String searchHome = "";

    /**
     * Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow later add
     * and remove; the default toolbar holds the single entry "addPage".
     */
    private List<String> toolbars = new ArrayList<>(Arrays.asList(new String[]{"addPage"}));
    /**
     * Same default and the same mutable copy as toolbars, kept as a separate list so changes to
     * one do not affect the other.
     */
    private List<String> htoolbars = new ArrayList<>(Arrays.asList(new String[]{"addPage"}));

    /**
     * These six values are stored and returned unchanged; no accessor in this class relates them
     * to each other.
     */
    private boolean hvO = true;
    private float hvX = 0;
    private float hvY = 100;
    private boolean hvVO = true;
    private float hvVX = 0;
    private float hvVY = 120;
    private boolean showBookshelfMoreMenu = true;
    /**
     * Replaced as a whole by setPenBoxData; the getter returns the live object.
     */
    private PenBoxSet penBoxData = new PenBoxSet();
    private boolean showPenBox = true;
    private boolean penBoxToEdge = false;
    private boolean doublePage = false;
    private boolean showOldPreviewMenu = false;
    private boolean showPreviewOnRight = false;
    private float bookScale = 1.0F;
    private float pageScale = 1.0F;
    private boolean pressureSize = false;
    private float pagePosX = 0.95F;
    private float pagePosY = 0.10F;
    /**
     * The three pen-button actions all start as DoubleClickAction.SELECTION, and the finger-tap
     * actions below start as DoubleClickAction.NONE; setters accept any int without checking it
     * against those constants.
     */
    private int doubleClickPenFunction = DoubleClickAction.SELECTION;
    private int doubleClickHuaweiPen = DoubleClickAction.SELECTION;
    private int secondPenFunction = DoubleClickAction.SELECTION;
    private boolean doubleClickAndShow = true;
    private boolean autoCenter = false;
    private boolean showPenBoxWidth = true;
    private float minZoomPage = 0.2F;
    private int fingerTap2 = DoubleClickAction.NONE;
    private int fingerTap3 = DoubleClickAction.NONE;
    private int fingerTap4 = DoubleClickAction.NONE;
    private boolean showFloat = false;
    private boolean undoRedoRight = false;
    private boolean autoTranslate = false;
    private boolean longPressMenu = true;
    private boolean fingerLongPressed = false;
    private boolean coverMark = false;
    private NoteUserData.ShapeInfo shapeInfo = new NoteUserData.ShapeInfo();
    private boolean isScanAll = false;
    private boolean onlyScanInCharging = true;
    private boolean useSpeedForPenCurve = false;
    /**
     * Valid range is 0..1; the setter stores any value and getPressureSensitivity clamps it on
     * read.
     */
    private float pressureSensitivity = 0.5f;
    /**
     * Same 0..1 rule as pressureSensitivity, enforced only by getSpeedSensitivity.
     */
    private float speedSensitivity = 0;
    private boolean textSelectedMode = true;
    private boolean textSelectWithOcr = true;
    private boolean ocrInDocumentSelectAction = true;
    private boolean horizontalContinue = false;
    private boolean penDoubleClickLink = false;
    private boolean revertToEraseAllAfterWriting = true;
    private int selectType = 0;
    private boolean onlyEraseStroke = false;
    private boolean keepScreenOn = true;
    private boolean showPageIndex = true;
    /**
     * Defaults to -1; nothing in this class interprets the value, it is only stored and returned.
     */
    private float zoomHeight = -1;
    private boolean autoBackupToLocal = true;
    private boolean turnOnPush = true;
    /**
     * Defaults to -1 alongside averageTouchType 0; both are plain stored values here.
     */
    private float averageTouchSize = -1;
    private int averageTouchType = 0;
    private boolean volumeForPage = false;
    /**
     * Declared as ArrayList rather than List, so the matching setters require an ArrayList.
     */
    private ArrayList<Integer> shapeColors = new ArrayList<>();
    private ArrayList<Integer> shapeFillColors = new ArrayList<>();
    private int shapeFillColor = 0;
    private int shapeColorIndex = 0;
    private int shapeFillColorIndex = 0;

    /**
     * Refers to constants declared below it, which compiles because static constants are
     * initialized before any instance field.
     */
    private int selectedClick = SELECTED_CLICK_PAINT;//点击选择
    /**
     * Only these two values are named; setSelectedClick does not reject others.
     */
    public static final int SELECTED_CLICK_MENU = 0; //点击弹出菜单
    public static final int SELECTED_CLICK_PAINT = 1;//点击进入画笔状态

    private boolean isShowLayer = false;
    private boolean isSimpleLayers = false;
    private float layerX = 0.9F;
    private float layerY = 0.5F;

    /**
     * Public and without accessors; starts empty.
     */
    public ArrayList<Integer> pdfMarkColorList = new ArrayList<>();
    public boolean shapeAuxiliaryLine = true;
    public boolean shapeAuxiliaryAutoClose = false;
    private boolean noScalePenWidth = false;

    public float getAverageTouchSize() {
        return averageTouchSize;
    }

    public int getAverageTouchType() {
        return averageTouchType;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundDensity() {
        return backgroundDensity;
    }

    public int getBackgroundItemPosition() {
        return backgroundItemPosition;
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    public float getBookScale() {
        return bookScale;
    }

    /**
     * Builds the key item from the current cloudServer and an empty string, then decrypts the
     * stored cloudPwd; setCloudPasswordEncrypt instead takes its item from the caller, so the two
     * sides line up only when the caller uses the same server and empty second value.
     */
    public String getCloudPasswordDecrypt() {
        ExcerptedItem excerptedItem = new ExcerptedItem(cloudServer, "");
        return CloudCrypto.instance.decrypt(cloudPwd, excerptedItem);
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public String getCloudPwd() {
        return cloudPwd;
    }

    public String getCloudServer() {
        return cloudServer;
    }

    public String getCloudUser() {
        return cloudUser;
    }

    /**
     * Same scheme as getCloudPasswordDecrypt, applied to cloudUser.
     */
    public String getCloudUserDecrypt() {
        ExcerptedItem excerptedItem = new ExcerptedItem(cloudServer, "");
        return CloudCrypto.instance.decrypt(cloudUser, excerptedItem);
    }

    public List<Integer> getCustomBackgroundColors() {
        return customBackgroundColors;
    }

    public List<Integer> getCustomColors() {
        return customColors;
    }

    public List<Integer> getCustomPenColors() {
        return customPenColors;
    }

    public int getDarkMode() {
        return darkMode;
    }

    /**
     * Creates the id lazily: a null field, as Gson can leave it when the JSON has null, or an
     * empty one gets a new value from Utils.getUUID32, which is written back so every later call
     * returns the same id until setDid changes it.
     */
    public String getDid() {
        if (did == null || did.isEmpty()) {
            did = Utils.getUUID32();
        }
        return did;
    }

    public int getDisableGuestureMode() {
        return disableGuestureMode;
    }

    public int getDoubleClickHuaweiPen() {
        return doubleClickHuaweiPen;
    }

    public int getDoubleClickPenFunction() {
        return doubleClickPenFunction;
    }

    public int getEraseMode() {
        return eraseMode;
    }

    public int getEraseSize() {
        return eraseSize;
    }

    public int getFingerTap2() {
        return fingerTap2;
    }

    public int getFingerTap3() {
        return fingerTap3;
    }

    public int getFingerTap4() {
        return fingerTap4;
    }

    public int getFloatColor() {
        return floatColor;
    }

    /**
     * The PenType value is used directly as a list index; a negative value or one at or past
     * FloatPens.size() returns null, so callers must handle a missing pen.
     */
    public Pen getFloatPen(PanelManager.PenType type) {
        int index = type.toValue();
        if (index >= 0 && index < FloatPens.size())
            return FloatPens.get(index);
        return null;
    }

    public List<Pen> getFloatPens() {
        return FloatPens;
    }

    public float getFloatWidth() {
        return floatWidth;
    }

    /**
     * The backing field, declared near the end of the class, has no initializer, so this returns
     * null until setFloatWindow is called.
     */
    public WindowManager.LayoutParams getFloatWindow() {
        return floatWindow;
    }

    public float getFloatX() {
        return floatX;
    }

    public float getFloatY() {
        return floatY;
    }

    public int getHandWriteMode() {
        return handWriteMode;
    }

    public List<String> getHtoolbars() {
        return htoolbars;
    }

    public float getHvVX() {
        return hvVX;
    }

    public float getHvVY() {
        return hvVY;
    }

    public float getHvX() {
        return hvX;
    }

    public float getHvY() {
        return hvY;
    }

    public String getLastExportImageDir() {
        return lastExportImageDir;
    }

    public String getLastExportPdfDir() {
        return lastExportPdfDir;
    }

    public String getLastImageDir() {
        return lastImageDir;
    }

    public String getLastNoteDir() {
        return lastNoteDir;
    }

    public String getLastPdfDir() {
        return lastPdfDir;
    }

    public float getLateralMovementResistance() {
        return lateralMovementResistance;
    }

    public float getLayerX() {
        return layerX;
    }

    public float getLayerY() {
        return layerY;
    }

    public float getMinZoomPage() {
        return minZoomPage;
    }

    public int getOpenErrorCount() {
        return openErrorCount;
    }

    public float getPagePosX() {
        return pagePosX;
    }

    public float getPagePosY() {
        return pagePosY;
    }

    public float getPageScale() {
        return pageScale;
    }

    public int getPanelSwipeOrientation() {
        return panelSwipeOrientation;
    }

    public String getPath() {
        return path;
    }

    /**
     * Example: with three pens loaded, a type whose toValue() is 3 gets null, while 0..2 return
     * the pens in list order.
     */
    public Pen getPen(PanelManager.PenType type) {
        int index = type.toValue();
        if (index >= 0 && index < pens.size())
            return pens.get(index);
        return null;
    }

    public PenBoxSet getPenBoxData() {
        return penBoxData;
    }

    public int getPenButtonEraseMode() {
        return penButtonEraseMode;
    }

    /**
     * Falls back to 0 when getPen finds no pen for the type, so a missing pen looks the same as
     * one on its first colour.
     */
    public int getPenColorIndex(PanelManager.PenType type) {
        Pen pen = getPen(type);
        if (pen == null)
            return 0;
        return pen.getColorIndex();
    }

    public int getPenCurveLevel() {
        return penCurveLevel;
    }

    public int getPenIndex() {
        return penIndex;
    }

    public int getPenPressureEraseMode() {
        return penPressureEraseMode;
    }

    /**
     * Same fallback as getPenColorIndex: 0 when the pen is missing.
     */
    public int getPenWidthIndex(PanelManager.PenType type) {
        Pen pen = getPen(type);
        if (pen == null)
            return 0;
        return pen.getWidthIndex();
    }

    public List<Pen> getPens() {
        return pens;
    }

    public float getPressureEraseThreshold() {
        return pressureEraseThreshold;
    }

    /**
     * Clamps and writes the clamped value back into the field, so a stored 1.3 becomes 1 and -0.2
     * becomes 0 from then on; NaN fails both comparisons and is returned as is.
     */
    public float getPressureSensitivity() {
        if (pressureSensitivity < 0)
            pressureSensitivity = 0;
        if (pressureSensitivity > 1)
            pressureSensitivity = 1;
        return pressureSensitivity;
    }

    public String getSearchHome() {
        return searchHome;
    }

    public int getSecondPenFunction() {
        return secondPenFunction;
    }

    public int getSelectType() {
        return selectType;
    }

    public int getSelectedClick() {
        return selectedClick;
    }

    public int getShapeColorIndex() {
        return shapeColorIndex;
    }

    public ArrayList<Integer> getShapeColors() {
        return shapeColors;
    }

    public int getShapeFillColor() {
        return shapeFillColor;
    }

    public int getShapeFillColorIndex() {
        return shapeFillColorIndex;
    }

    public ArrayList<Integer> getShapeFillColors() {
        return shapeFillColors;
    }

    public NoteUserData.ShapeInfo getShapeInfo() {
        return shapeInfo;
    }

    /**
     * Same clamp-and-store rule as getPressureSensitivity, for the speed value.
     */
    public float getSpeedSensitivity() {
        if (speedSensitivity < 0)
            speedSensitivity = 0;
        if (speedSensitivity > 1)
            speedSensitivity = 1;
        return speedSensitivity;
    }

    public NoteUserData.TextInfo getTextInfo() {
        return textInfo;
    }

    public List<String> getToolbars() {
        return toolbars;
    }

    public float getZoomHeight() {
        return zoomHeight;
    }

    public boolean isAddDefaultBackgroundColors() {
        return addDefaultBackgroundColors;
    }

    public boolean isAddDefaultPenColors() {
        return addDefaultPenColors;
    }

    public boolean isAddPageAndSet() {
        return addPageAndSet;
    }

    public boolean isAddTemplateDefault() {
        return addTemplateDefault;
    }

    public boolean isAutoBackupToLocal() {
        return autoBackupToLocal;
    }

    public boolean isAutoCenter() {
        return autoCenter;
    }

    public boolean isAutoShape() {
        return autoShape;
    }

    public boolean isAutoSyncNote() {
        return autoSyncNote;
    }

    public boolean isAutoSyncNoteLatest() {
        return autoSyncNoteLatest;
    }

    public boolean isAutoTranslate() {
        return autoTranslate;
    }

    public boolean isBeyondPaper() {
        return beyondPaper;
    }

    public boolean isCaptureNotification() {
        return captureNotification;
    }

    public boolean isClick4Jump() {
        return click4Jump;
    }

    public boolean isClickSelectForDocumentSelect() {
        return clickSelectForDocumentSelect;
    }

    public boolean isContinousPages() {
        return continousPages;
    }

    public boolean isContinueSelect() {
        return continueSelect;
    }

    public boolean isCoverMark() {
        return coverMark;
    }

    public boolean isDoubleClickAndShow() {
        return doubleClickAndShow;
    }

    public boolean isDoubleClickForUndo() {
        return doubleClickForUndo;
    }

    public boolean isDoublePage() {
        return doublePage;
    }

    public boolean isEnableDoubleClickZoom() {
        return enableDoubleClickZoom;
    }

    public boolean isEraseBack() {
        return eraseBack;
    }

    public boolean isExitWhileAreaSelectNothing() {
        return exitWhileAreaSelectNothing;
    }

    public boolean isFingerLongPressed() {
        return fingerLongPressed;
    }

    public boolean isFixedPreview() {
        return fixedPreview;
    }

    public boolean isFloatAutoShape() {
        return floatAutoShape;
    }

    public boolean isFloatSketch() {
        return floatSketch;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isHidePenToolbar() {
        return hidePenToolbar;
    }

    public boolean isHideToolBar() {
        return hideToolBar;
    }

    public boolean isHighlightMaterialJump() {
        return highlightMaterialJump;
    }

    public boolean isHorizontalContinue() {
        return horizontalContinue;
    }

    public boolean isHvO() {
        return hvO;
    }

    public boolean isHvVO() {
        return hvVO;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean isLastImageLib() {
        return lastImageLib;
    }

    public boolean isLaunchBookshelf() {
        return launchBookshelf;
    }

    public boolean isLongPressMenu() {
        return longPressMenu;
    }

    // 随时移动目前总是关闭，不读取保存的设置
    public boolean isMoveAnyWhere() {
        // Returns a constant, so setMoveAnyWhere and the saved field have no effect on what
        // callers see.
        return false;
    }

    public boolean isNoScalePenWidth() {
        return noScalePenWidth;
    }

    public boolean isOcrInDocumentSelectAction() {
        return ocrInDocumentSelectAction;
    }

    public boolean isOnlyAutoSyncWithWifi() {
        return onlyAutoSyncWithWifi;
    }

    public boolean isOnlyEraseStroke() {
        return onlyEraseStroke;
    }

    public boolean isOnlyScanInCharging() {
        return onlyScanInCharging;
    }

    public boolean isPenBoxToEdge() {
        return penBoxToEdge;
    }

    public boolean isPenDoubleClickLink() {
        return penDoubleClickLink;
    }

    public boolean isPressureErase() {
        return pressureErase;
    }

    public boolean isPressureSize() {
        return pressureSize;
    }

    public boolean isReturnForDocumentSelectNothing() {
        return returnForDocumentSelectNothing;
    }

    public boolean isRevertToEraseAllAfterWriting() {
        return revertToEraseAllAfterWriting;
    }

    public boolean isScanAll() {
        return isScanAll;
    }

    public boolean isShowBookshelfMoreMenu() {
        return showBookshelfMoreMenu;
    }

    public boolean isShowCatalogInBookshelf() {
        return showCatalogInBookshelf;
    }

    public boolean isShowFloat() {
        return showFloat;
    }

    public boolean isShowLayer() {
        return isShowLayer;
    }

    public boolean isShowOldPreviewMenu() {
        return showOldPreviewMenu;
    }

    public boolean isShowPageButtons() {
        return showPageButtons;
    }

    public boolean isShowPageIndex() {
        return showPageIndex;
    }

    public boolean isShowPenBox() {
        return showPenBox;
    }

    public boolean isShowPenBoxWidth() {
        return showPenBoxWidth;
    }

    public boolean isShowPenMenu() {
        return showPenMenu;
    }

    public boolean isShowPreviewOnRight() {
        return showPreviewOnRight;
    }

    public boolean isShowTabs() {
        return showTabs;
    }

    public boolean isShowVisitedHistory() {
        return showVisitedHistory;
    }

    public boolean isSimpleLayers() {
        return isSimpleLayers;
    }

    public boolean isSimpleToolbar() {
        return simpleToolbar;
    }

    public boolean isStylusMode() {
        return stylusMode;
    }

    public boolean isTextSelectWithOcr() {
        return textSelectWithOcr;
    }

    public boolean isTextSelectedMode() {
        return textSelectedMode;
    }

    public boolean isTrySelectMaterialOnSelectUpFail() {
        return trySelectMaterialOnSelectUpFail;
    }

    public boolean isTurnOnPush() {
        return turnOnPush;
    }

    public boolean isUndoRedoRight() {
        return undoRedoRight;
    }

    public boolean isUseSpeedForPenCurve() {
        return useSpeedForPenCurve;
    }

    public boolean isVolumeForPage() {
        return volumeForPage;
    }


    public void setAddDefaultBackgroundColors(boolean addDefaultBackgroundColors) {
        this.addDefaultBackgroundColors = addDefaultBackgroundColors;
    }

    public void setAddDefaultPenColors(boolean addDefaultPenColors) {
        this.addDefaultPenColors = addDefaultPenColors;
    }

    public void setAddPageAndSet(boolean addPageAndSet) {
        this.addPageAndSet = addPageAndSet;
    }

    public void setAddTemplateDefault(boolean addTemplateDefault) {
        this.addTemplateDefault = addTemplateDefault;
    }

    public void setAutoBackupToLocal(boolean autoBackupToLocal) {
        this.autoBackupToLocal = autoBackupToLocal;
    }

    public void setAutoCenter(boolean autoCenter) {
        this.autoCenter = autoCenter;
    }

    public void setAutoShape(boolean autoShape) {
        this.autoShape = autoShape;
    }

    public void setAutoSyncNote(boolean autoSyncNote) {
        this.autoSyncNote = autoSyncNote;
    }

    public void setAutoSyncNoteLatest(boolean autoSyncNoteLatest) {
        this.autoSyncNoteLatest = autoSyncNoteLatest;
    }

    public void setAutoTranslate(boolean autoTranslate) {
        this.autoTranslate = autoTranslate;
    }

    public void setAverageTouchSize(float averageTouchSize) {
        this.averageTouchSize = averageTouchSize;
    }

    public void setAverageTouchType(int averageTouchType) {
        this.averageTouchType = averageTouchType;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundDensity(int backgroundDensity) {
        this.backgroundDensity = backgroundDensity;
    }

    public void setBackgroundItemPosition(int backgroundItemPosition) {
        this.backgroundItemPosition = backgroundItemPosition;
    }

    public void setBackgroundMode(int backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setBeyondPaper(boolean beyondPaper) {
        this.beyondPaper = beyondPaper;
    }

    public void setBookScale(float bookScale) {
        this.bookScale = bookScale;
    }

    public void setCaptureNotification(boolean captureNotification) {
        this.captureNotification = captureNotification;
    }

    public void setClick4Jump(boolean click4Jump) {
        this.click4Jump = click4Jump;
    }

    public void setClickSelectForDocumentSelect(boolean clickSelectForDocumentSelect) {
        this.clickSelectForDocumentSelect = clickSelectForDocumentSelect;
    }

    /**
     * Encrypts with the caller's item and overwrites cloudPwd; getCloudPasswordDecrypt later
     * rebuilds its item from cloudServer, so that field should already hold the server the item
     * was built from.
     */
    public void setCloudPasswordEncrypt(String text, ExcerptedItem excerptedItem) {
        this.cloudPwd = CloudCrypto.instance.encrypt(text, excerptedItem);
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    /**
     * Stores the value unchanged, so it should already be ciphertext if getCloudPasswordDecrypt is
     * going to read it.
     */
    public void setCloudPwd(String cloudPwd) {
        this.cloudPwd = cloudPwd;
    }

    public void setCloudServer(String cloudServer) {
        this.cloudServer = cloudServer;
    }

    /**
     * Stores the value unchanged, with the same expectation as setCloudPwd.
     */
    public void setCloudUser(String cloudUser) {
        this.cloudUser = cloudUser;
    }

    /**
     * Encrypting counterpart of setCloudUser, with the same item rule as setCloudPasswordEncrypt.
     */
    public void setCloudUserEncrypt(String text, ExcerptedItem excerptedItem) {
        this.cloudUser = CloudCrypto.instance.encrypt(text, excerptedItem);
    }

    public void setContinousPages(boolean continousPages) {
        this.continousPages = continousPages;
    }

    public void setContinueSelect(boolean continueSelect) {
        this.continueSelect = continueSelect;
    }

    public void setCoverMark(boolean coverMark) {
        this.coverMark = coverMark;
    }

    /**
     * Stores the caller's list reference, so later changes to that list change these settings too;
     * the same holds for the other list setters.
     */
    public void setCustomBackgroundColors(List<Integer> customBackgroundColors) {
        this.customBackgroundColors = customBackgroundColors;
    }

    public void setCustomColors(List<Integer> customColors) {
        this.customColors = customColors;
    }

    public void setCustomPenColors(List<Integer> customPenColors) {
        this.customPenColors = customPenColors;
    }

    public void setDarkMode(int darkMode) {
        this.darkMode = darkMode;
    }

    /**
     * Setting null or an empty string makes the next getDid call generate and store a new id.
     */
    public void setDid(String did) {
        this.did = did;
    }

    public void setDisableGuestureMode(int disableGuestureMode) {
        this.disableGuestureMode = disableGuestureMode;
    }

    public void setDoubleClickAndShow(boolean doubleClickAndShow) {
        this.doubleClickAndShow = doubleClickAndShow;
    }

    public void setDoubleClickForUndo(boolean doubleClickForUndo) {
        this.doubleClickForUndo = doubleClickForUndo;
    }

    public void setDoubleClickHuaweiPen(int doubleClickHuaweiPen) {
        this.doubleClickHuaweiPen = doubleClickHuaweiPen;
    }

    public void setDoubleClickPenFunction(int doubleClickPenFunction) {
        this.doubleClickPenFunction = doubleClickPenFunction;
    }

    public void setDoublePage(boolean doublePage) {
        this.doublePage = doublePage;
    }

    public void setEnableDoubleClickZoom(boolean enableDoubleClickZoom) {
        this.enableDoubleClickZoom = enableDoubleClickZoom;
    }

    public void setEraseBack(boolean eraseBack) {
        this.eraseBack = eraseBack;
    }

    public void setEraseMode(int eraseMode) {
        this.eraseMode = eraseMode;
    }

    public void setEraseSize(int eraseSize) {
        this.eraseSize = eraseSize;
    }

    public void setExitWhileAreaSelectNothing(boolean exitWhileAreaSelectNothing) {
        this.exitWhileAreaSelectNothing = exitWhileAreaSelectNothing;
    }

    public void setFingerLongPressed(boolean fingerLongPressed) {
        this.fingerLongPressed = fingerLongPressed;
    }

    public void setFingerTap2(int fingerTap2) {
        this.fingerTap2 = fingerTap2;
    }

    public void setFingerTap3(int fingerTap3) {
        this.fingerTap3 = fingerTap3;
    }

    public void setFingerTap4(int fingerTap4) {
        this.fingerTap4 = fingerTap4;
    }

    public void setFixedPreview(boolean fixedPreview) {
        this.fixedPreview = fixedPreview;
    }

    public void setFloatAutoShape(boolean floatAutoShape) {
        this.floatAutoShape = floatAutoShape;
    }

    public void setFloatColor(int floatColor) {
        this.floatColor = floatColor;
    }

    /**
     * Replaces the whole floating pen list; indexes used by getFloatPen then refer to the new
     * list.
     */
    public void setFloatPens(List<Pen> pens) {
        this.FloatPens = pens;
    }

    public void setFloatSketch(boolean floatSketch) {
        this.floatSketch = floatSketch;
    }

    public void setFloatWidth(float floatWidth) {
        this.floatWidth = floatWidth;
    }

    /**
     * Stores the layout object by reference; later changes to it by the caller change the stored
     * value too.
     */
    public void setFloatWindow(WindowManager.LayoutParams floatWindow) {
        this.floatWindow = floatWindow;
    }

    public void setFloatX(float floatX) {
        this.floatX = floatX;
    }

    public void setFloatY(float floatY) {
        this.floatY = floatY;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setHandWriteMode(int handWriteMode) {
        this.handWriteMode = handWriteMode;
    }

    public void setHidePenToolbar(boolean hidePenToolbar) {
        this.hidePenToolbar = hidePenToolbar;
    }

    public void setHideToolBar(boolean hideToolBar) {
        this.hideToolBar = hideToolBar;
    }

    public void setHighlightMaterialJump(boolean highlightMaterialJump) {
        this.highlightMaterialJump = highlightMaterialJump;
    }

    public void setHorizontalContinue(boolean horizontalContinue) {
        this.horizontalContinue = horizontalContinue;
    }

    public void setHtoolbars(List<String> htoolbars) {
        this.htoolbars = htoolbars;
    }

    public void setHvO(boolean hvO) {
        this.hvO = hvO;
    }

    public void setHvVO(boolean hvVO) {
        this.hvVO = hvVO;
    }

    public void setHvVX(float hvVX) {
        this.hvVX = hvVX;
    }

    public void setHvVY(float hvVY) {
        this.hvVY = hvVY;
    }

    public void setHvX(float hvX) {
        this.hvX = hvX;
    }

    public void setHvY(float hvY) {
        this.hvY = hvY;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public void setLastExportImageDir(String lastExportImageDir) {
        this.lastExportImageDir = lastExportImageDir;
    }

    public void setLastExportPdfDir(String lastExportPdfDir) {
        this.lastExportPdfDir = lastExportPdfDir;
    }

    public void setLastImageDir(String lastImageDir) {
        this.lastImageDir = lastImageDir;
    }

    public void setLastImageLib(boolean lastImageLib) {
        this.lastImageLib = lastImageLib;
    }

    public void setLastNoteDir(String lastNoteDir) {
        this.lastNoteDir = lastNoteDir;
    }

    public void setLastPdfDir(final String lastPdfDir) {
        this.lastPdfDir = lastPdfDir;
    }

    public void setLateralMovementResistance(float lateralMovementResistance) {
        this.lateralMovementResistance = lateralMovementResistance;
    }

    public void setLaunchBookshelf(boolean launchBookshelf) {
        this.launchBookshelf = launchBookshelf;
    }

    public void setLayerX(float layerX) {
        this.layerX = layerX;
    }

    public void setLayerY(float layerY) {
        this.layerY = layerY;
    }

    public void setLongPressMenu(boolean longPressMenu) {
        this.longPressMenu = longPressMenu;
    }

    public void setMinZoomPage(float minZoomPage) {
        this.minZoomPage = minZoomPage;
    }

    /**
     * Stored and saved, but isMoveAnyWhere never reads it.
     */
    public void setMoveAnyWhere(boolean moveAnyWhere) {
        this.moveAnyWhere = moveAnyWhere;
    }

    public void setNoScalePenWidth(boolean noScalePenWidth) {
        this.noScalePenWidth = noScalePenWidth;
    }

    public void setOcrInDocumentSelectAction(boolean ocrInDocumentSelectAction) {
        this.ocrInDocumentSelectAction = ocrInDocumentSelectAction;
    }

    public void setOnlyAutoSyncWithWifi(boolean onlyAutoSyncWithWifi) {
        this.onlyAutoSyncWithWifi = onlyAutoSyncWithWifi;
    }

    public void setOnlyEraseStroke(boolean onlyEraseStroke) {
        this.onlyEraseStroke = onlyEraseStroke;
    }

    public void setOnlyScanInCharging(boolean onlyScanInCharging) {
        this.onlyScanInCharging = onlyScanInCharging;
    }

    public void setOpenErrorCount(int openErrorCount) {
        this.openErrorCount = openErrorCount;
    }

    public void setPagePosX(float pagePosX) {
        this.pagePosX = pagePosX;
    }

    public void setPagePosY(float pagePosY) {
        this.pagePosY = pagePosY;
    }

    public void setPageScale(float pageScale) {
        this.pageScale = pageScale;
    }

    public void setPanelSwipeOrientation(int panelSwipeOrientation) {
        this.panelSwipeOrientation = panelSwipeOrientation;
    }

    /**
     * Accepts the path only when it starts with PanelManager.NOTE_FILE_DIR and otherwise keeps the
     * old value without any signal; a null argument throws NullPointerException at startsWith.
     */
    public void setPath(String path) {
        if (path.startsWith(PanelManager.NOTE_FILE_DIR))
            this.path = path;
    }

    public void setPenBoxData(PenBoxSet penBoxData) {
        this.penBoxData = penBoxData;
    }

    public void setPenBoxToEdge(boolean penBoxToEdge) {
        this.penBoxToEdge = penBoxToEdge;
    }

    public void setPenButtonEraseMode(int penButtonEraseMode) {
        this.penButtonEraseMode = penButtonEraseMode;
    }

    public void setPenCurveLevel(int penCurveLevel) {
        this.penCurveLevel = penCurveLevel;
    }

    public void setPenDoubleClickLink(boolean penDoubleClickLink) {
        this.penDoubleClickLink = penDoubleClickLink;
    }

    public void setPenIndex(int penIndex) {
        this.penIndex = penIndex;
    }

    public void setPenPressureEraseMode(int penPressureEraseMode) {
        this.penPressureEraseMode = penPressureEraseMode;
    }

    /**
     * Replaces the pen list; getPen and the index getters then resolve against the new list.
     */
    public void setPens(List<Pen> pens) {
        this.pens = pens;
    }

    public void setPressureErase(boolean pressureErase) {
        this.pressureErase = pressureErase;
    }

    public void setPressureEraseThreshold(float pressureEraseThreshold) {
        this.pressureEraseThreshold = pressureEraseThreshold;
    }

    /**
     * No clamping here; out-of-range values are fixed the next time getPressureSensitivity runs.
     */
    public void setPressureSensitivity(float pressureSensitivity) {
        this.pressureSensitivity = pressureSensitivity;
    }

    public void setPressureSize(boolean pressureSize) {
        this.pressureSize = pressureSize;
    }

    public void setReturnForDocumentSelectNothing(boolean returnForDocumentSelectNothing) {
        this.returnForDocumentSelectNothing = returnForDocumentSelectNothing;
    }

    public void setRevertToEraseAllAfterWriting(boolean revertToEraseAllAfterWriting) {
        this.revertToEraseAllAfterWriting = revertToEraseAllAfterWriting;
    }

    /**
     * Writes the field named isScanAll, which is also the JSON key under Gson's default naming.
     */
    public void setScanAll(boolean scanAll) {
        isScanAll = scanAll;
    }

    public void setSearchHome(String searchHome) {
        this.searchHome = searchHome;
    }

    public void setSecondPenFunction(int secondPenFunction) {
        this.secondPenFunction = secondPenFunction;
    }

    public void setSelectType(int selectType) {
        this.selectType = selectType;
    }

    public void setSelectedClick(int selectedClick) {
        this.selectedClick = selectedClick;
    }

    public void setShapeColorIndex(int shapeColorIndex) {
        this.shapeColorIndex = shapeColorIndex;
    }

    public void setShapeColors(ArrayList<Integer> shapeColors) {
        this.shapeColors = shapeColors;
    }

    public void setShapeFillColor(int shapeFillColor) {
        this.shapeFillColor = shapeFillColor;
    }

    public void setShapeFillColorIndex(int shapeFillColorIndex) {
        this.shapeFillColorIndex = shapeFillColorIndex;
    }

    public void setShapeFillColors(ArrayList<Integer> shapeFillColors) {
        this.shapeFillColors = shapeFillColors;
    }

    public void setShapeInfo(NoteUserData.ShapeInfo shapeInfo) {
        this.shapeInfo = shapeInfo;
    }

    public void setShowBookshelfMoreMenu(boolean showBookshelfMoreMenu) {
        this.showBookshelfMoreMenu = showBookshelfMoreMenu;
    }

    public void setShowCatalogInBookshelf(boolean showCatalogInBookshelf) {
        this.showCatalogInBookshelf = showCatalogInBookshelf;
    }

    public void setShowFloat(boolean showFloat) {
        this.showFloat = showFloat;
    }

    /**
     * Backs onto the field isShowLayer; isSimpleLayers follows the same pattern.
     */
    public void setShowLayer(boolean showLayer) {
        isShowLayer = showLayer;
    }

    public void setShowOldPreviewMenu(boolean showOldPreviewMenu) {
        this.showOldPreviewMenu = showOldPreviewMenu;
    }

    public void setShowPageButtons(boolean showPageButtons) {
        this.showPageButtons = showPageButtons;
    }

    public void setShowPageIndex(boolean showPageIndex) {
        this.showPageIndex = showPageIndex;
    }

    public void setShowPenBox(boolean showPenBox) {
        this.showPenBox = showPenBox;
    }

    public void setShowPenBoxWidth(boolean showPenBoxWidth) {
        this.showPenBoxWidth = showPenBoxWidth;
    }

    public void setShowPenMenu(boolean showPenMenu) {
        this.showPenMenu = showPenMenu;
    }

    public void setShowPreviewOnRight(boolean showPreviewOnRight) {
        this.showPreviewOnRight = showPreviewOnRight;
    }

    public void setShowTabs(boolean showTabs) {
        this.showTabs = showTabs;
    }

    public void setShowVisitedHistory(boolean showVisitedHistory) {
        this.showVisitedHistory = showVisitedHistory;
    }

    public void setSimpleLayers(boolean simpleLayers) {
        isSimpleLayers = simpleLayers;
    }

    public void setSimpleToolbar(boolean simpleToolbar) {
        this.simpleToolbar = simpleToolbar;
    }

    /**
     * Unchecked like setPressureSensitivity; the getter does the clamping.
     */
    public void setSpeedSensitivity(float speedSensitivity) {
        this.speedSensitivity = speedSensitivity;
    }

    public void setStylusMode(boolean stylusMode) {
        this.stylusMode = stylusMode;
    }

    public void setTextInfo(NoteUserData.TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    public void setTextSelectWithOcr(boolean textSelectWithOcr) {
        this.textSelectWithOcr = textSelectWithOcr;
    }

    public void setTextSelectedMode(boolean textSelectedMode) {
        this.textSelectedMode = textSelectedMode;
    }

    public void setToolbars(List<String> toolbars) {
        this.toolbars = toolbars;
    }

    public void setTrySelectMaterialOnSelectUpFail(boolean trySelectMaterialOnSelectUpFail) {
        this.trySelectMaterialOnSelectUpFail = trySelectMaterialOnSelectUpFail;
    }

    public void setTurnOnPush(boolean turnOnPush) {
        this.turnOnPush = turnOnPush;
    }

    public void setUndoRedoRight(boolean undoRedoRight) {
        this.undoRedoRight = undoRedoRight;
    }

    public void setUseSpeedForPenCurve(boolean useSpeedForPenCurve) {
        this.useSpeedForPenCurve = useSpeedForPenCurve;
    }

    public void setVolumeForPage(boolean volumeForPage) {
        this.volumeForPage = volumeForPage;
    }

    public void setZoomHeight(float zoomHeight) {
        this.zoomHeight = zoomHeight;
    }

    /**
     * Default text style: black, size 38, no extra spacing, a transparent underlay colour and an
     * empty font name.
     */
    public static class TextInfo {
        private boolean bold = false;
        private boolean italic = false;
        private boolean underline = false;
        private String font = "";
        private int color = Color.BLACK;
        private int size = 38;
        private float spacingAdd = 0;
        private int textUnderColor = Color.TRANSPARENT;

        public int getColor() {
            return color;
        }

        public String getFont() {
            return font;
        }

        public int getSize() {
            return size;
        }

        public float getSpacingAdd() {
            return spacingAdd;
        }

        public int getTextUnderColor() {
            return textUnderColor;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isUnderline() {
            return underline;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setFont(String font) {
            this.font = font;
        }

        public void setItalic(boolean italic) {
            this.italic = italic;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setSpacingAdd(float spacingAdd) {
            this.spacingAdd = spacingAdd;
        }

        public void setTextUnderColor(int textUnderColor) {
            this.textUnderColor = textUnderColor;
        }

        public void setUnderline(boolean underline) {
            this.underline = underline;
        }
    }


    /**
     * colors and widths start as null, so most methods that index them or read their length throw
     * until both arrays are set, by deserialization or setColors and setWidths. colorIndex covers
     * two ranges: below colors.length it selects a preset in colors, and from colors.length upward
     * it selects an entry of the custom colour list passed to getColor.
     */
    public static class Pen {
        /**
         * Pins the JSON key to "type", so renaming the Java field keeps stored pens readable.
         */
        @SerializedName("type")
        private PanelManager.PenType type = PanelManager.PenType.TYPE_STEEL_PEN;
        private int colorIndex = 0;
        private int widthIndex = 0;
        private int[] colors = null;
        private float[] widths = null;
        private int subType = 0;
        /**
         * Default alpha 120; stored as given, with no range check.
         */
        private int alpha = 120;
        private boolean markBottom = true;
        private boolean autoShape = false;

        public int getAlpha() {
            return alpha;
        }

        // 下标超出预设颜色时取自定义颜色
        public int getColor(int style, List<Integer> customColors) {
            // Resolves a colour index without using colorIndex. Example with 8 presets: style 3
            // returns colors[3]; style 10 gives custom index 2 and returns customColors.get(2) if
            // that list has at least 3 entries, otherwise white; any negative style returns white
            // before colors is touched.
            if (style < 0)
                return Color.WHITE;
            if (style >= colors.length) {
                int index = style - colors.length;
                if (index >= 0 && index < customColors.size())
                    return customColors.get(index);
                else
                    return Color.WHITE;
            }
            return colors[style];
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int[] getColors() {
            return colors;
        }

        /**
         * Inverse of setCustomColorIndex; it is negative while a preset is selected, for example
         * -5 when colorIndex is 3 and there are 8 presets.
         */
        public int getCustomColorIndex() {
            return colorIndex - colors.length;
        }

        public int getSubType() {
            return subType;
        }

        public PanelManager.PenType getType() {
            return type;
        }

        /**
         * Out-of-range indexes, negative ones included, fall back to width 2.
         */
        public float getWidth(int style) {
            if (style >= 0 && style < widths.length) {
                return widths[style];
            } else {
                return 2;
            }
        }

        public int getWidthIndex() {
            return widthIndex;
        }

        public float[] getWidths() {
            return widths;
        }

        public boolean isAutoShape() {
            return autoShape;
        }

        /**
         * True exactly when getColor would read from the custom list, even if that list turns out
         * too short and the result is white.
         */
        public boolean isCustomColor() {
            return colorIndex >= colors.length;
        }

        public boolean isMarkBottom() {
            return markBottom;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setAutoShape(boolean autoShape) {
            this.autoShape = autoShape;
        }

        /**
         * Edits the preset array in place; indexes in the custom range are ignored because custom
         * colours live in the caller's list.
         */
        public void setColor(int style, int color) {
            if (style >= 0 && style < colors.length) {
                colors[style] = color;
            }
        }

        public void setColorIndex(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        public void setColors(int[] colors) {
            this.colors = colors;
        }

        /**
         * Converts a position in the custom list into the shared index space: with 8 presets,
         * custom entry 3 becomes colorIndex 11.
         */
        public void setCustomColorIndex(int customColorIndex) {
            this.colorIndex = colors.length + customColorIndex;
        }

        public void setMarkBottom(boolean markBottom) {
            this.markBottom = markBottom;
        }

        public void setSubType(int subType) {
            this.subType = subType;
        }

        public void setType(PanelManager.PenType type) {
            this.type = type;
        }

        /**
         * Edits the width array in place and ignores out-of-range indexes instead of growing the
         * array.
         */
        public void setWidth(int style, float width) {
            if (style >= 0 && style < widths.length) {
                widths[style] = width;
            }
        }

        public void setWidthIndex(int widthIndex) {
            this.widthIndex = widthIndex;
        }

        public void setWidths(float[] widths) {
            this.widths = widths;
        }

        /**
         * Same lookup as getWidth(int) applied to widthIndex, including the fallback to 2.
         */
        public float getWidth() {
            if (widthIndex >= 0 && widthIndex < widths.length) {
                return widths[widthIndex];
            } else {
                return 2;
            }
        }

        /**
         * Changes only the currently selected preset; while colorIndex is in the custom range
         * nothing changes.
         */
        public void setColor(int color) {
            if (colorIndex >= 0 && colorIndex < colors.length) {
                colors[colorIndex] = color;
            }
        }

        /**
         * Writes the width at widthIndex; nothing happens when the index is out of range.
         */
        public void setWidth(float width) {
            if (widthIndex >= 0 && widthIndex < widths.length) {
                widths[widthIndex] = width;
            }
        }

        /**
         * Same resolution as getColor(int, List) using colorIndex; with 8 presets and colorIndex 9
         * it returns the second custom colour, or white when fewer than 2 exist.
         */
        public int getColor(List<Integer> customColors) {
            if (colorIndex < 0)
                return Color.WHITE;
            if (colorIndex >= colors.length) {
                int index = colorIndex - colors.length;
                if (index >= 0 && index < customColors.size())
                    return customColors.get(index);
                else
                    return Color.WHITE;
            }
            return colors[colorIndex];
        }
    }

    /**
     * Two public flags with no accessors; the outer object creates one instance at construction.
     */
    public static class HwAi {
        public boolean compactLines = false;
        public boolean colorSplit = true;
    }

    /**
     * The floating-window fields sit after the nested classes but belong to the outer object like
     * the rest; floatWindow stays null until set, while floatX and floatY start at 0.
     */
    private WindowManager.LayoutParams floatWindow;

    private float floatX = 0;
    private float floatY = 0;

    /**
     * Doing nothing here means every default comes from the field initializers above.
     */
    public NoteUserData() {
    }

    /**
     * Default shape style: black, stroke width 3, fully opaque (alpha 255), independent off;
     * setters store values without range checks.
     */
    public static class ShapeInfo {
        private int color = Color.BLACK;
        private float strokeWidth = 3;
        private int alpha = 255;
        private boolean independent = false;

        public int getAlpha() {
            return alpha;
        }

        public int getColor() {
            return color;
        }

        public float getStrokeWidth() {
            return strokeWidth;
        }

        public boolean isIndependent() {
            return independent;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setIndependent(boolean independent) {
            this.independent = independent;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }
    }
}
