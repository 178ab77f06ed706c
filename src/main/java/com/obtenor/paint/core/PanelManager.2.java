package com.obtenor.paint.core;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.tencent.olhct2soLibrary.OLHCT;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.resids.StringResIds;

import org.caldavan.kit.LibreOfficeKit;
import org.caldavan.paint.drawable.OfficeMaterial;
import app.note.BackgroundDrawThread;
import app.note.BackgroundRenderer;
import app.note.BackupThread;
import app.note.HandwritingConverter;
import panel.NoteLoader;
import app.note.NoteLocationHistory;
import app.note.NoteSession;
import app.note.NoteSyncManager;
import app.note.OfficeShowController;
import panel.PageBoundsHelper;
import panel.PageSwitcher;
import app.note.PanelHandler;
import panel.PenSettings;
import app.note.RedrawThread;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.ocr.ShapeRecognizer;
import stream.ByteArrayOutput;
import stream.FileOutput;

public class PanelManager {
    public static String NOTE_DIR;
    public static String NOTE_FILE_DIR;
    public static String PDF_DOC_DIR;
    public static String TEMPLATE_DIR;
    public static String BACKUP_NOTE_DIR;
    public static String RECYCLED_NOTE_DIR;
    public static String TEMP_DIR;
    public boolean enabled = false;
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    public NoteUserData noteUserData = new NoteUserData();
    public int panelMode = 0;
    public boolean readOnly = false;
    public boolean drawEnabled = true;
    public boolean fullScreen = false;
    public OnViewScrollListener viewScrollListener = null;
    public OnScaleChangedListener scaleChangedListener = null;
    public float minScale = 0.2F;
    public int clickPanelLinkCount = 5;
    public OnStatusChangedListener statusChangedListener = null;
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public int statusFlags = 0;
    public OnPageChangedListener pageChangedListener = null;
    public boolean scrollLocked = false;
    public Bitmap backgroundBitmap = null;
    /**
     * The vertical edge margin is getHeight() / (edgeScale * 2); with 3.0 and a height of 1200 the
     * margin is 200.
     */
    public float edgeScale = 3.0F;
    /**
     * The horizontal edge margin is getWidth() / (widthEdgeScale * 2); with 3.0 and a width of
     * 1080 the margin is 180.
     */
    public float widthEdgeScale = 3.0F;
    public ShapeRecognizer documentHandle = null;
    public SelectionOperations pageLoader = null;
    public BackgroundRenderer backgroundAssist = null;
    public HandwritingConverter gestureHandler = new HandwritingConverter(this);
    public PageSwitcher pageSwitcher = new PageSwitcher(this);
    public TemplateEditor templateEditor = new TemplateEditor(this);
    public EventHelper eventHelper = new EventHelper(this);
    public boolean keepDrawing = true;
    public boolean supportMultiFingerMoveImage = true;
    public boolean touchMoved = false;
    public boolean longSelectedFillable = true;
    public Rect clipRect = new Rect();
    public boolean pagesOutOfView = false;
    public boolean moveAnimationStopped = false;
    public Boolean moveAnimating;
    public Boolean scaleAnimating;
    public boolean pageLoading;
    public long lastDrawTime;
    public Bitmap fixedBitmap;
    public MoveShape moveShape;
    public Boolean backgroundReady;
    public boolean singleTouchDown;
    public boolean moveLoadPart;
    public int refreshCount;
    public AtomicBoolean initingFixedDrawing;
    public AtomicBoolean emptyFixedBackground;
    public Paint bitmapPaint;
    public ShapeMatrix currentMatrix;
    public ShapeMatrix pageMatrix;
    public ShapeMatrix fixedShapeMatrix;
    public int activePointer;
    public boolean drawMatrixSet;
    public Matrix drawMatrix;
    public Matrix inverseMatrix;
    public PaintFlagsDrawFilter drawFilter;
    public boolean autoSaveDrawing;
    public RedrawThread autoSaveThread;
    public BackgroundDrawThread drawer;
    public Semaphore drawSemaphore;
    public AtomicBoolean drawingFlag;
    public boolean dragAreaWithMarks;
    public boolean showMaterials;
    public boolean drawSelector;
    public Paint borderPaint;
    public boolean inNetPaint;
    public long scrollStartTime;
    public int adjustPage;
    public float adjustOffset;
    public ShapeMatrix savedMatrix;
    public boolean showAdjust;
    public boolean documentNoteFlag;
    public AtomicBoolean renderPending;
    public AtomicBoolean refreshPending;
    public AtomicBoolean loadPending;
    public boolean usePostInMainThread;
    public View rootView;
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;
    public int selectedEdgeColor;
    public boolean drawCellBackground;
    public int fillColor;
    public List<OnPenColorChangedListener> penColorListeners;
    public int penColor;
    public int strokeAlpha;
    public boolean dependenceWidth;
    public float penWidth;
    public long backgroundTimestamp;
    public boolean boardHidden;
    public PenSettings penSettings;
    public String currentNoteId;
    public int layoutColumns;
    public int layoutOffset;
    public OnSaveRestoreProgressListener saveRestoreListener;
    public ArrayList<MaterialList.OnElementChangedListener> materialListeners;
    public MaterialList.OnElementChangedListener<Material> materialChangedListener;
    public boolean isTokenMode;
    public boolean pageUniqueMode;
    public boolean enableScale;
    public boolean enableMoveAndScale;
    public boolean enablePathPrediction;
    public NoteSession noteSession;
    public BackupThread backupThread;
    public int backgroundLoadingImageCount;
    public Rect backgroundLoadingImageRect;
    public boolean backgroundLoaded;
    public List<RebuildScreenThread> rebuildScreenThreads;
    public ByteArrayOutput byteOutput;
    public FileOutput fileOutput;
    public boolean mErrorNote;
    public List<FunPen> netPens;
    public boolean eraseRealtime;
    public boolean isHighlighting;
    public int maxPen;
    public boolean shapeSticky;
    public boolean textSticky;
    public int defaultStickyColor;
    public boolean removeAfterUp;
    public int longPressedTime;
    public int longPressedDistance;
    public PanelHandler messageHandler;
    public ShapeMatrix contentMatrix;
    public DocumentSelectAction documentSelectAction;
    public AreaSelectAction areaSelectAction;
    public boolean destroy;
    public OnUpgradeProListener upgradeListener;
    public boolean locationUpdating;
    public NoteLocationListener noteLocationListener;
    public NoteLocationHistory locationHistory;
    public JumpLinkerListener jumpLinkerListener;
    public int touchOffsetX;
    public int touchOffsetY;
    public boolean touchOffsetEnabled;
    public DisplayMetrics displayMetrics;
    public OfficeShowController officeShowController;
    public List<OnNotePageChanged> notePageListeners;
    public WorkMode workMode;
    public String searchPattern;
    public boolean showSearchHint;
    public OnScrollListener scrollListener;
    public float penScale;
    public boolean disableAutoConvert;
    public PanelGlobalSettings globalSettings;
    public boolean settingsLoaded;
    public boolean linkZoom;

    /**
     * This pairs a touch event with a flag saying whether it was handled.
     */
    public class TouchEventRecord {
        public MotionEvent event;
        public boolean handled;
    }

    /**
     * This holds a rectangle together with the scale that goes with it; toString is for logging.
     */
    public static class MoveShape {
        public float scale;
        public Rect rect = new Rect();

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

    public PanelManager(Context context) {
        // All three Boolean flags start from the same Boolean.FALSE instance.
        Boolean initialFalse = Boolean.FALSE;
        moveAnimating = initialFalse;
        scaleAnimating = initialFalse;
        pageLoading = false;
        lastDrawTime = 0L;
        fixedBitmap = null;
        moveShape = new MoveShape();
        backgroundReady = initialFalse;
        singleTouchDown = false;
        moveLoadPart = true;
        refreshCount = 0;
        initingFixedDrawing = new AtomicBoolean(false);
        emptyFixedBackground = new AtomicBoolean(false);
        bitmapPaint = new Paint();
        currentMatrix = new ShapeMatrix();
        pageMatrix = new ShapeMatrix();
        fixedShapeMatrix = new ShapeMatrix();
        // Pointer ids from MotionEvent are never negative, so -1 matches no pointer.
        activePointer = -1;
        drawMatrixSet = false;
        drawMatrix = new Matrix();
        inverseMatrix = new Matrix();
        // The flags are cleared by 0 and set by 3, which adds Paint.ANTI_ALIAS_FLAG (1) and
        // Paint.FILTER_BITMAP_FLAG (2) to every paint drawn through this filter.
        drawFilter = new PaintFlagsDrawFilter(0, 3);
        autoSaveDrawing = false;
        autoSaveThread = new RedrawThread(this);
        drawer = new BackgroundDrawThread(this);
        // The semaphore starts with no permits, so the first acquire blocks until something
        // releases it.
        drawSemaphore = new Semaphore(0);
        drawingFlag = new AtomicBoolean(false);
        dragAreaWithMarks = true;
        showMaterials = true;
        drawSelector = true;
        borderPaint = new Paint();
        inNetPaint = false;
        scrollStartTime = 0L;
        // A negative adjustPage means none is set; the move animation then falls back to the
        // current page index.
        adjustPage = -1;
        adjustOffset = 0.0F;
        savedMatrix = new ShapeMatrix();
        showAdjust = false;
        documentNoteFlag = false;
        renderPending = new AtomicBoolean(false);
        refreshPending = new AtomicBoolean(false);
        loadPending = new AtomicBoolean(false);
        usePostInMainThread = false;
        rootView = null;
        sidePanelManager = null;
        mainPanelManager = null;
        selectedEdgeColor = -12532481;
        drawCellBackground = true;
        fillColor = 0;
        penColorListeners = new ArrayList<>();
        penColor = -16777216;
        strokeAlpha = 120;
        dependenceWidth = false;
        penWidth = 2.0F;
        backgroundTimestamp = 0L;
        boardHidden = false;
        penSettings = new PenSettings();
        currentNoteId = "0";
        layoutColumns = 1;
        layoutOffset = 0;
        saveRestoreListener = null;
        materialListeners = new ArrayList<>();
        // keeps the office show controller's material set in step with office materials on the page
        materialChangedListener = new MaterialList.OnElementChangedListener<Material>() {
            @Override
            public void onElementAdded(Material material) {
                if (material instanceof OfficeMaterial) {
                    PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().add((OfficeMaterial) material);
                }
            }

            @Override
            public void onElementRemoved(Material material) {
                // A single removal is only passed on when the view set already holds the material.
                if (material instanceof OfficeMaterial && PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().contains(material)) {
                    PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().remove(material);
                }
            }

            @Override
            public void onElementsAdded(Collection collection) {
                for (Object element : collection) {
                    if (element instanceof OfficeMaterial) {
                        PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().add((OfficeMaterial) element);
                    }
                }
            }

            @Override
            public void onElementsRemoved(Collection collection) {
                for (Object element : collection) {
                    if (element instanceof OfficeMaterial) {
                        PanelManager.getOfficeShowController(PanelManager.this).getMaterialsView().remove(element);
                    }
                }
            }
        };
        isTokenMode = false;
        pageUniqueMode = false;
        enableScale = true;
        enableMoveAndScale = true;
        enablePathPrediction = false;
        noteSession = new NoteSession();
        backupThread = new BackupThread(this);
        backgroundLoadingImageCount = 0;
        backgroundLoadingImageRect = new Rect();
        backgroundLoaded = false;
        rebuildScreenThreads = new ArrayList<>();
        byteOutput = null;
        fileOutput = null;
        mErrorNote = false;
        netPens = new ArrayList<>();
        eraseRealtime = true;
        isHighlighting = false;
        maxPen = 100;
        shapeSticky = true;
        textSticky = false;
        defaultStickyColor = -14654801;
        removeAfterUp = false;
        longPressedTime = 650;
        longPressedDistance = 5;
        messageHandler = new PanelHandler(this);
        contentMatrix = new ShapeMatrix();
        documentSelectAction = null;
        areaSelectAction = null;
        destroy = false;
        upgradeListener = null;
        locationUpdating = false;
        noteLocationListener = null;
        locationHistory = new NoteLocationHistory(this);
        jumpLinkerListener = null;
        touchOffsetX = 0;
        touchOffsetY = 0;
        touchOffsetEnabled = false;
        displayMetrics = null;
        officeShowController = new OfficeShowController(this);
        notePageListeners = new ArrayList<>();
        workMode = WorkMode.normal;
        searchPattern = "";
        showSearchHint = false;
        scrollListener = null;
        penScale = 1.0F;
        disableAutoConvert = false;
        globalSettings = null;
        settingsLoaded = false;
        linkZoom = false;
        // init runs last so that every field above already holds its starting value when it is
        // called.
        init(context, false);
    }

    public static boolean isMoveAnimationStopped(PanelManager manager) {
        return manager.moveAnimationStopped;
    }

    private void openNoteLocation(NoteLocation location, Object o) throws Exception {
        // Busy is cleared only after the load returns; an exception from loadNotePage propagates
        // and leaves it set.
        NoteLoader.loadNotePage(this, location.noteId, location.pageId, 0, true, location.shapeMatrix, null);
        setBusy(false);
    }

    public static int getClickPanelLinkCount(PanelManager manager) {
        return manager.clickPanelLinkCount;
    }

    private boolean visitVisiblePage(Page page, ShapeMatrix matrix, int index) {
        updateVisiblePage(getDocument(page), page, index, matrix);
        // This callback always returns false.
        return false;
    }

    public static SelectionOperations getPageLoader(PanelManager manager) {
        return manager.pageLoader;
    }

    // Grows bounds over the pages from the first (index 0) to lastIndex while iterating.
    private boolean unionPageBounds(RectF bounds, int lastIndex, Page page, ShapeMatrix matrix, int index) {
        RectF clipRect = getClipRect(page, matrix);
        if (clipRect != null) {
            // On a vertical swipe the first page fixes left, top and right; on a horizontal swipe
            // it fixes left, top and bottom.
            if (index == 0) {
                bounds.left = clipRect.left;
                bounds.top = clipRect.top;
                if (actualSwipeVertical()) {
                    bounds.right = clipRect.right;
                } else {
                    bounds.bottom = clipRect.bottom;
                }
                // In double page mode the right edge is widened to the second page, so a pair that
                // starts the range is fully covered.
                if (isDoublePageMode()) {
                    Page secondPage = getPage(1);
                    if (secondPage != null) {
                        float right = getClipRect(secondPage, secondPage.getMatrix(this)).right;
                        if (right > bounds.right) {
                            bounds.right = right;
                        }
                    }
                }
            }
            if (index == lastIndex) {
                // The union would pull top (vertical) or left (horizontal) toward the last page,
                // so the first page's value is put back afterwards.
                float top = bounds.top;
                float left = bounds.left;
                bounds.union(clipRect);
                if (actualSwipeVertical()) {
                    bounds.top = top;
                } else {
                    bounds.left = left;
                }
                // When the last page is a right-hand page, the left edge is widened to its partner
                // page.
                if (isDoublePageMode() && !isLeftPage(index)) {
                    Page leftPage = getPage(index - 1);
                    if (leftPage != null) {
                        float leftEdge = getClipRect(leftPage, leftPage.getMatrix(this)).left;
                        if (leftEdge < bounds.left) {
                            bounds.left = leftEdge;
                        }
                    }
                }
            }
        }
        // This callback always returns false.
        return false;
    }

    public static void callRefreshArea(PanelManager manager, boolean first, boolean second, Rect rect) {
        manager.refreshArea(first, second, rect);
    }

    private void runUpdateStatus(Object o) throws Exception {
        updateStatus();
    }

    public static void callResetMoveState(PanelManager manager) {
        manager.resetMoveState();
    }

    private void createNoteDirs(Object o) throws Exception {
        // A .nomedia file tells the Android media scanner to skip that directory.
        FileUtils.createNewFile(PDF_DOC_DIR + "/.nomedia");
        FileUtils.createNewFile(BACKUP_NOTE_DIR + "/.nomedia");
        FileUtils.createNewFile(RECYCLED_NOTE_DIR + "/.nomedia");
        FileUtils.createNewFile(NOTE_FILE_DIR + "/.nomedia");
        FileUtils.createNewFile(TEMPLATE_DIR + "/.nomedia");
        FileUtils.createNewFile(TEMP_DIR + "/.nomedia");
        // The hint file name comes from a string resource, so its name follows the device
        // language.
        if (isCreateDirHints()) {
            FileUtils.createNewFile(NOTE_DIR + "/" + getContext().getString(StringResIds.note_hint));
        }
        FileUtils.createNewFile(NOTE_DIR + "/cover/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/stickers/.nomedia");
        FileUtils.createNewFile(NOTE_DIR + "/user_manual/.nomedia");
        FileUtils.createNewFile(getPageManager().getDataDir() + "/.nomedia");
        try {
            File templateDir = new File(TEMPLATE_DIR);
            // A plain file sitting at the template path is deleted.
            if (templateDir.exists() && templateDir.isFile()) {
                templateDir.delete();
            }
            File tempDir = new File(TEMP_DIR);
            // The temp directory is removed only when no notes are open, so an open note's temp
            // files are kept. Any failure here is swallowed.
            if (getOpenedNotes().size() == 0 && tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (Exception e1) {}
    }

    public static OfficeShowController getOfficeShowController(PanelManager manager) {
        return manager.officeShowController;
    }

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
        ShapeMatrix edgeMatrix = new ShapeMatrix(matrix);
        float offsetX = edgeMatrix.offsetX;
        float edgeWidth = getWidth() / (widthEdgeScale * 2.0F);
        float scaleX = edgeMatrix.scaleX;
        // edgeWidth / scaleX * scaleX cancels out, so the net shift is edgeWidth in screen pixels;
        // with a width of 1080 and widthEdgeScale 3, the offset moves left by 180. A scale of 0
        // makes this NaN.
        edgeMatrix.offsetX = offsetX - edgeWidth / scaleX * scaleX;
        float offsetY = edgeMatrix.offsetY;
        float edgeHeight = getHeight() / (edgeScale * 2.0F);
        float scaleY = edgeMatrix.scaleY;
        // The vertical shift works the same way: a height of 1200 with edgeScale 3 moves the
        // offset up by 200.
        edgeMatrix.offsetY = offsetY - edgeHeight / scaleY * scaleY;
        // With extended width, the page's extended bounds are used instead of its plain clip rect.
        // A null extended bounds or screen rect adds nothing to the path.
        if (hasExtendWidth()) {
            RectF extendBounds = page.getExtendBounds();
            if (extendBounds != null) {
                RectF screenRect = PageBoundsHelper.getExtendedClipRect(this, info, extendBounds, edgeMatrix);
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

    private boolean drawPageWithEdge(Canvas canvas, Page page, ShapeMatrix matrix, int index) {
        ShapeMatrix edgeMatrix = new ShapeMatrix(matrix);
        float offsetX = edgeMatrix.offsetX;
        float edgeWidth = getWidth() / (widthEdgeScale * 2.0F);
        float scaleX = edgeMatrix.scaleX;
        // This is the same edge shift as in addPageClipPath, applied to a copy before the page is
        // drawn.
        edgeMatrix.offsetX = offsetX - edgeWidth / scaleX * scaleX;
        float offsetY = edgeMatrix.offsetY;
        float edgeHeight = getHeight() / (edgeScale * 2.0F);
        float scaleY = edgeMatrix.scaleY;
        edgeMatrix.offsetY = offsetY - edgeHeight / scaleY * scaleY;
        drawPage(canvas, page, edgeMatrix);
        return false;
    }

    private void openNoteLocationAndUpdate(NoteLocation location, Object o) throws Exception {
        // The note location is updated after the page is loaded and before busy is cleared; an
        // exception skips both.
        NoteLoader.loadNotePage(this, location.noteId, location.pageId, 0, true, location.shapeMatrix, null);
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
        // A stop request cancels the animator and clears the move state. moveAnimating is cleared
        // only when no touch is in progress, because an active gesture still counts as moving.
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
        // Fractions below 0.001 are ignored, so the first frame does not redraw at the start
        // position.
        if (fraction < 0.001) {
            return;
        }
        // A fraction repeated within 0.0001, or the frame at 1.0, is skipped, so no offset or
        // scale is applied on that call.
        if (!(Math.abs(lastAnimatedValue - fraction) < 0.0001F) && !(Math.abs(1.0F - fraction) < 0.0001F)) {
            lastAnimatedValue = fraction;
            float offsetY = startY + deltaY * fraction;
            if (isContinuousFixedPages() && checkVisible) {
                // pagesOutOfView is set true before the walk; if it is still true afterwards, the
                // animation is cancelled.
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
            // Offsets are applied only while the animated page is still current, or in continuous
            // fixed-page layout where all pages move together.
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
                    // This decides which end of the document is closer. With 10 pages and index 3,
                    // 3 < 7, so the start is nearer.
                    boolean nearStart = pageIndex < Math.abs(pageCount - pageIndex);
                    // Moving back near the start stops once the first page's top has passed
                    // topLimit. Moving forward near the end stops once the last page's bottom is
                    // above bottomLimit.
                    if (nearStart && !downward) {
                        Page firstPage = getPage(0);
                        if (getMaterialRender().getVisiblePages().contains(firstPage) && toScreenPosY(0.0F, firstPage.getMatrix(this)) > topLimit) {
                            cancelMoveAnimation();
                        }
                    } else if (!nearStart && downward) {
                        Page lastPage = getPage(pageCount - 1);
                        if (getMaterialRender().getVisiblePages().contains(lastPage) && toScreenPosY(lastPage.getSize().height, lastPage.getMatrix(this)) < bottomLimit) {
                            cancelMoveAnimation();
                        }
                    }
                }
            }
            // A redraw happens only after a move of more than 1 px or a scale change of more than
            // 0.01, which avoids a redraw for every small frame.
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
        NoteSyncManager.syncNote(this, s);
    }

    private void showToastRes(int resId, Object o) throws Exception {
        if (getContext() != null) {
            // A duration of 0 is Toast.LENGTH_SHORT. Nothing is shown when there is no context.
            Toast.makeText(getContext(), resId, 0).show();
        }
    }

    private void showToast(String s, Object o) throws Exception {
        if (getContext() != null) {
            Toast.makeText(getContext(), s, 0).show();
        }
    }

    /**
     * These paths are built from STORE_DIR on each call, so they follow whatever value it holds at
     * that moment.
     */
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
        // An OutOfMemoryError during the rebuild is swallowed, and the page is left as it was.
        try {
            rebuildPage(getCurrentPageIndex(), false);
        } catch (OutOfMemoryError e1) {}
    }

    public static void initHandwritingRecognizer(Context context, Object o) throws Exception {
        OLHCT.c(context.getAssets());
    }

    public static void finishAction(Action action, PanelManager manager, Object o) throws Exception {
        // The working canvas is released only for auto actions; the redraw happens in every case.
        if (action.isAuto()) {
            manager.releaseWorkingCanvas();
        }
        manager.reDraw();
    }

    public static boolean runActionOnPage(Page targetPage, Action action, PanelManager manager, Page page, ShapeMatrix matrix, int index) {
        if (page == targetPage) {
            // finishAction runs off the calling thread, so releasing the canvas and redrawing
            // happen asynchronously.
            Utils.runInNewThread(o -> finishAction(action, manager, o));
            // Returning true marks that the target page was reached; every other page returns
            // false.
            return true;
        }
        return false;
    }

    public static String addNoteDir(String s) {
        // The result is absolute, even when NOTE_FILE_DIR is relative.
        return new File(NOTE_FILE_DIR + "/" + s).getAbsolutePath();
    }

    public static void addOnNoteChangedListener(NoteChangeNotifier.OnNoteChangedListener listener) {
        NoteChangeNotifier.addListener(listener);
    }

    public static void addOpenedMagic(String s) {
        openedMagics.add(s);
    }

    public static int calculateGridColor(int color) {
        return Utils.calculateContrastingColor(color);
    }

    public static void enableOffice(boolean enable) {
        officeEnabled = enable;
    }

    public static void freePages(List<Page> list) {
        // Each page's render cache is recycled before the page is released. The list must not
        // contain null pages, and it is emptied at the end.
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
        return customer;
    }

    public static LinkInfo getLinkInfo() {
        return linkInfo;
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

    public static NoteSyncManager getNoteNetManager() {
        return noteNetManager;
    }
}
