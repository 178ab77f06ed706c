package com.obtenor.paint.core;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.DocumentSelectAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import layer.LayerChangedListener;
import app.note.ActionHistory;
import app.note.BackgroundRenderer;
import app.note.Document;
import app.note.HandwritingConverter;
import com.obtenor.paint.core.MaterialManager;
import app.note.NoteLocationHistory;
import app.note.NoteManager;
import note.NotePool;
import note.NoteRecord;
import app.note.NoteSession;
import note.OldOfficeManager;
import note.PageManager;
import app.note.PanelHandler;
import note.PanelHelper;
import app.ocr.NoteStore;
import app.ocr.PdfRenderer;

public class PanelManager {
    /**
     * Static, so the pool is shared by every panel in the process.
     */
    public static final NotePool notePool = new NotePool();
    public static String TEMPLATE_DIR;
    public static String TEMP_DIR;
    public static float[][] eraseSizes;
    public Bitmap pageBitmap;
    public LayerChangedListener layerChangedListener;
    public Bitmap backBitmap;
    public Bitmap cachedBitmap;
    public Bitmap backgroundBitmap;
    public Bitmap backgroundBitmap2;
    public boolean dirty = false;
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    public NoteUserData noteUserData = new NoteUserData();
    public View board = null;
    public int maxStep = 50;
    public MultiTapListener multiTapListener = null;
    public OnBusyListener busyListener = null;
    public boolean canScroll = true;
    public float MAX_SCALE_SIZE = 9.0F;
    public float minZoomOfInfinite = 0.2F;
    public OnEditTextListener editTextListener = null;
    public Canvas canvas = new Canvas();
    public Canvas backgroundCanvas = null;
    public int mode = 0;
    public int subMode = -1;
    public int lastMode = 0;
    public PanelNetManager netManager = null;
    public PanelUserManager userManager = null;
    public int fullScreenWidth = 1920;
    public int fullScreenHeight = 1080;
    public EditorView touchHandler = null;
    public NoteManager noteFileManager = null;
    public MaterialManager materialManager = null;
    public MaterialRender materialRender = null;
    public PageManager pageManager = null;
    public BackgroundRenderer backgroundAssist = null;
    public HandwritingConverter gestureHandler = new HandwritingConverter(this);
    public NoteRecord noteRecord = new NoteRecord(this);
    public SwipeHandler eventHelper = new SwipeHandler(this);
    public Context context = null;
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    public PdfRenderer asyncTaskRunner = new PdfRenderer(this);
    public PenAction penAction = new PenAction(this);
    public PenAction funPenAction = new FunPenAction(null);
    /**
     * Also sets penType, so both start as the steel pen.
     */
    public PenType lastPenType = penType = PenType.TYPE_STEEL_PEN;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public int eraseRadius = 15;
    public boolean zoomLinked = false;
    public int downPageIndex = -1;
    public float clickSameMaxDistance = 20.0F;
    public boolean animing = false;
    public Bitmap fixedBitmap;
    public int adjustPage;
    public float adjustOffset;
    public PanelManager sidePanelManager;
    public PanelManager mainPanelManager;
    public int fillColor;
    public int penColor;
    public MaterialList.OnElementChangedListener<Material> materialChangedListener;
    public NoteSession noteSession;
    public int maxPen;
    public int defaultStickyColor;
    public int longPressedTime;
    public int longPressedDistance;
    public PanelHandler messageHandler;
    public ShapeMatrix contentMatrix;
    public DocumentSelectAction documentSelectAction;
    public AreaSelectAction areaSelectAction;
    public boolean destroyed;
    public NoteLocationHistory noteLocationHistory;
    public DisplayMetrics displayMetrics;
    public OldOfficeManager oldOfficeManager;
    public PanelGlobalSettings globalSettings;

    public enum HandWriteMode {
        RIGHT_HAND,
        LEFT_HAND
    }

    public interface MultiTapListener {

        boolean canHandleTap(PanelManager panelManager, int pointerCount);

        boolean onTapListener(PanelManager panelManager, int pointerCount);
    }

    public interface OnEditTextListener {

        void onEditText(Text materials, int t);
    }

    public void free() {
        // The note is saved first, while pages and bitmaps are still alive. A failed save is only
        // logged, and freeing goes on.
        if (isDirty()) {
            try {
                getNoteFileManager().saveCurrentNote();
            } catch (Exception e) {
                XLog.error("save note error", e);
            }
        }

        // A running move animation is cancelled, with a short wait, before any bitmap is recycled
        // below, so it is not left drawing into recycled bitmaps.
        if (animing) {
            cancelMoveAnimation();
            Utils.sleep(30L);
        }

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
        if (null != backgroundBitmap2) {
            // Recycling happens while holding the background canvas lock, so drawing that holds
            // the same lock never touches a recycled bitmap. backgroundCanvas must not be null
            // whenever backgroundBitmap2 is set.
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

        // Unlike the bitmaps above, this one is checked for being already recycled.
        if (fixedBitmap != null && !fixedBitmap.isRecycled()) {
            fixedBitmap.recycle();
        }

        // The side panel is freed before this one, and its own free() clears the main panel's
        // reference to it.
        if (sidePanelManager != null) {
            sidePanelManager.free();
        }

        // Only the main panel owns the pages. A side panel reads the main panel's session through
        // getNote(), so freeing pages from it would clear the main panel's note.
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
            // The shared pen draw thread is stopped only when the main panel was zoom-linked to
            // this side panel.
            if (mainPanelManager.isLinkZoom()) {
                FunPenAction.destroyDrawThread();
            }
        }

        unregisterManager(this);
        destroyed = true;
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
        // Any pending apply is dropped first. A burst of updates is therefore applied once, 2000
        // ms after the last one.
        Handler h = messageHandler;
        h.removeMessages(PanelHandler.MSG_APPLY_SHAPE_MATRIX);
        contentMatrix.set(matrix);
        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_APPLY_SHAPE_MATRIX, 2000L);
    }

    public String generateTempNotePath() {
        // TEMP_DIR must be set first. The result is a unique ".ncc" file directly under it.
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc";
    }

    public ActionHistory getActions() {
        return getActionHistory(getUserId());
    }

    public void getAdjustPage() {
        // This method returns nothing. It resets adjustPage to -1 and, only for continuous fixed
        // pages, recomputes adjustPage and adjustOffset by walking the pages from the current one.
        adjustPage = -1;
        if (!isContinuousFixedPages()) {
            return;
        }
        int currentPageIndex = getCurrentPageIndex();
        adjustOffset = -1.0F;
        PanelManager manager = this;
        iterateContinuousPages(currentPageIndex, true, getShapeMatrix(), true, false,
                (page, matrix, index) -> manager.updateAdjustPage(page, matrix, index));
    }

    public float getAllHeight() {
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            float fixedPageHeight = getFixedPageHeight(currentPage, getCurrentPageIndex());
            int pageCount = pageCount();
            if (isDoublePageMode()) {
                // Two pages share each row in double-page mode. For example, a height of 1000 with
                // 6 pages gives 3000. An odd count gives half a row, so 5 pages give 2500. Every
                // page is assumed to have the current page's height.
                return fixedPageHeight * pageCount / 2.0F;
            }
            return fixedPageHeight * pageCount;
        }
        return 0.0F;
    }

    public float getAllWidth() {
        Page currentPage = getCurrentPage();
        if (currentPage != null) {
            // Pages are laid side by side, all assumed to have the current page's width.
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
     * screen pixels give (1080 - 800) / 2 = 140. An unknown height (<= 0) or any failure falls
     * back to the page matrix's offset.
     */
    public float getCenterOffsetX(Page page) {
        if (page != null) {
            float toScreenWidth;
            int width;
            try {
                if (!page.isInfoLoaded()) {
                    page.loadInfo();
                }
                float height = page.getPageInfo().height;
                if (height <= 0.0F) {
                    return page.getMatrix(this).offsetX;
                }
                toScreenWidth = toScreenWidth(height, page.getMatrix(this));
                width = getWidth();
            } catch (Exception e) {
                return page.getMatrix(this).offsetX;
            }
            return (width - toScreenWidth) / 2.0F;
        }
        return 0.0F;
    }

    public float getClickSameMaxDistance() {
        return clickSameMaxDistance;
    }

    public RectF getClipRect(Page page, ShapeMatrix matrix) {
        // Returns null outside fixed-page mode or for a null page, so callers must handle no clip.
        if (!isFixedPageMode()) {
            return null;
        }
        if (page == null) {
            return null;
        }
        // Pages of the note may reach past their width on the left and right.
        boolean extend = false;
        NoteInfo noteInfo = getNoteInfo();
        // Extension applies only to a page that belongs to this note, is extendable itself, and
        // whose note has extension set. For example, with width 1000, extendLeft 0.5 and
        // extendRight 0.5 the clip spans -500..1500 in page units before mapping to the screen.
        if (indexOfPages(page) >= 0 && page.isExtendable() && noteInfo.hasExtend()) {
            extend = true;
        }
        PageInfo info = page.getPageInfo();
        float left = toScreenPosX(extend ? -info.width * noteInfo.getExtendLeft() : 0.0F, matrix);
        Document currentDocument = getCurrentDocument();
        float right = toScreenPosX(extend ? info.width * (noteInfo.getExtendRight() + 1.0F) : info.width,
                matrix);
        float top = toScreenPosY(0.0F, matrix);
        // The bottom edge uses the current page's document, not necessarily the document of the
        // given page.
        float bottom = toScreenPosY(getFixedPageHeight(currentDocument, page), matrix);
        return new RectF(left, top, right, bottom);
    }

    public RectF getClipRectWithoutExtend(Page page) {
        return getClipRectWithoutExtend(page, page.getMatrix(this));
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
            // Page-space X of the view: page width times index, plus the offset divided by the
            // scale. For example, 1000 * 2 + 300 / 1.5 = 2200.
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
        // An index outside the page list gives null instead of throwing.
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
        // A side panel keeps its own page index (pageIndex2) when the main panel is in fixed-page
        // mode or is not zoom-linked. Otherwise both panels follow the same pageIndex.
        if (mainPanelManager != null && (mainPanelManager.isFixedPageMode() || !this.mainPanelManager.isLinkZoom())) {
            return getNote().noteInfo.pageIndex2;
        }
        return getNote().noteInfo.pageIndex;
    }

    public List<Page> getCurrentPages() {
        return getNote().pages;
    }

    public LinkInfo getCurrentPosition() {
        return PanelHelper.getCurrentPosition(this);
    }

    public List<String> getCustomBackgroundTemplate() {
        List<String> paths = new ArrayList<>();
        File dir = new File(PanelManager.TEMPLATE_DIR);
        File[] files = FileUtils.listFiles(dir);
        if (files != null) {
            for (File file : files) {
                String path = file.getAbsolutePath();
                // Lists note files (.ncc) and images. A missing or unreadable directory gives an
                // empty list.
                if (path.endsWith(".ncc") || Utils.isImageFile(path)) {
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
        // On the accelerated path the density is 1 unless either canvas side exceeds 3000, which
        // gives 2. Otherwise it is the display density divided by 1.7, so a density of 3.4 gives
        // 2.0. The display metrics are read once and cached, which requires context to be set.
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
        // In single-page view the pressed page is always the current page.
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

    /**
     * In mode 5, a side panel whose main panel is zoom-linked uses the main panel's fill colour.
     */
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
        // Lazily bound to the shared settings instance on first use.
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
        return noteRecord.getLastNotePath();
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
        PageInfo info = page.info;
        // The source rectangle is the whole page, with its size truncated to whole units.
        return getLayerPreview(page, layerIndex, bitmap, width, height, 0, 0, (int) info.width, (int) info.height,
                drawFlags);
    }

    public int getLongPressedDistance() {
        return longPressedDistance;
    }

    public int getLongPressedTime() {
        return longPressedTime;
    }

    public MaterialManager getMaterialManager() {
        return materialManager;
    }

    public MaterialRender getMaterialRender() {
        return materialRender;
    }

    public List<Material> getMaterials() {
        return materialManager.getMaterials();
    }

    public int getMaxPen() {
        return maxPen;
    }

    public float getMaxScale() {
        // Zoom-linked panels allow 2 above MAX_SCALE_SIZE, which is 11 by default. Fixed-page mode
        // allows 1 above, which is 10. Otherwise the limit is 9.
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
        // The first value of the last row of eraseSizes. The table must be set and non-empty
        // before this is called.
        return sizes[sizes.length - 1][0];
    }

    public float getMinOffsetX() {
        // The resistance widens the margin in fixed-page mode. For example, a resistance of 0.5
        // gives 40 + 180 = 220 dp before conversion to pixels.
        return Utils.dpiTopixel(getContext(), isFixedPageMode() ? 40.0F + getOffsetThreshold() * 360.0F : 40.0F);
    }

    public float getMinScale(Page page) {
        // The larger of the two scales that would fit the whole page. For example, a 1920x1080
        // view and a 1000x1414 page give min(1.92, 0.76) = 0.76.
        return Math.min(getWidth() / pageManager.getPageWidth(page), getHeight() / pageManager.getPageHeight(page));
    }

    public float getMinZoomOfInfinite() {
        return minZoomOfInfinite;
    }

    public int getMode() {
        return mode;
    }

    public SwipeHandler getMultiMediaManager() {
        return eventHelper;
    }

    public MultiTapListener getMultiTabListener() {
        return multiTapListener;
    }

    public NoteSession getNote() {
        PanelManager mainPanelManager = this.mainPanelManager;
        // A side panel always works on the main panel's session, so both panels edit the same
        // note, pages and info.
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
        return noteLocationHistory.getLocations();
    }

    public String getNoteName() {
        // The stored name is synced with the note path before it is read.
        NoteStore.syncName(getNote().noteInfo, getNotePath());
        return getNote().noteInfo.getName();
    }

    public String getNotePath() {
        if (getNote().path != null) {
            return new File(getNote().path).getAbsolutePath();
        }
        // Returns an empty string, not null, when the note has no path.
        return "";
    }

    public Bitmap getNotePreview(String path, Bitmap bitmap, int width, int height, int maxWidth, int maxHeight)
            throws Exception {
        return PanelHelper.getNotePreview(this, path, bitmap, width, height, maxWidth, maxHeight);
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
        // For example, scaleX 100 at scale 2 with position 50 gives 150.
        float ret = scaleX * getScale();
        return ret - position;
    }

    public float getOffsetXForStart(ShapeMatrix matrix, float width) {
        return getOffsetXForWidth(matrix, width, 0.0F);
    }

    public float getOffsetXForWidth(ShapeMatrix matrix, float width, float right) {
        // Page extent in screen pixels minus the given edge. For example, width 1000 at scale 2
        // with the right edge at 1920 gives 80. The start variant uses edge 0 and the end variant
        // uses the view width.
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

    public OldOfficeManager getOldOfficeManager() {
        return oldOfficeManager;
    }

    public OnEditTextListener getOnEditTextListener() {
        return editTextListener;
    }

    public MaterialList.OnElementChangedListener<Material> getOnElementChangedListener() {
        return materialChangedListener;
    }

    public PanelManager getOtherPanelManager() {
        // Prefers the side panel. A side panel gets its main panel, and a lone panel gets null.
        if (sidePanelManager != null) {
            return sidePanelManager;
        } else {
            return mainPanelManager != null ? mainPanelManager : null;
        }
    }

    public Page getPage(int index) {
        return pageManager.getPage(index);
    }

    public Page getPageAndLoad(int index) {
        List<Page> currentPages = getCurrentPages();
        // An out-of-range index gives null. A page that fails to load is logged and returned
        // unloaded, so callers may still get a page without content.
        if (index >= 0 && index < currentPages.size()) {
            Page page = currentPages.get(index);
            if (page != null && !page.isLoaded()) {
                try {
                    page.load(getResPagePath(getNoteInfo(), page));
                } catch (Exception e) {
                    XLog.error("load page " + page.info.id, e);
                }
            }
            return page;
        }
        return null;
    }

    public Bitmap getPageBitmap(Page page, int layerIndex, Bitmap bitmap, int width, int height) {
        Document currentDocument = getCurrentDocument();
        NoteInfo noteInfo = getNoteInfo();
        PageInfo info = page.info;
        // Renders the whole page for the given layer with the page's own matrix, using the current
        // page's document.
        return getPagePreview(currentDocument, noteInfo, page, layerIndex, null, bitmap, width, height, 0, 0,
                (int) info.width, (int) info.height, page.getMatrix(this));
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public Bitmap getPagePreview(NoteInfo info, Page page, Bitmap bitmap, int width, int height, int srcWidth,
            int srcHeight) {
        // Layer -1 and a null matrix are passed here.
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
            // The rectangle is in page units. For example, width 1000 with extendLeft 0.25 and
            // extendRight 0.5 gives left -250 and right 1500. Unlike getClipRect, this does not
            // check whether the page itself is extendable.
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
        return getNote().password;
    }

    public PdfRenderer getPdfHelp() {
        return asyncTaskRunner;
    }
}
