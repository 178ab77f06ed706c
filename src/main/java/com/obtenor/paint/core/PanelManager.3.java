package com.obtenor.paint.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.ShapeSelectAction;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NoteLocation;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.gson.note.PanelGlobalSettings;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.PanelGlView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.opencv.android.OpenCVLoader;

import app.note.ActionHistory;
import app.note.BackgroundRenderer;
import app.note.BackupThread;
import app.note.Document;
import app.note.NotePathUtils;
import app.note.NoteManager;
import app.note.PageCacheManager;
import app.note.PageOperator;
import app.note.PageRenderKt2;
import app.note.SelectionOperations;

import ocr.GestureState;

public class PanelManager {

    public static String APP_NOTE_NAME;

    public static String NOTE_DIR;
    public static String NOTE_FONT_DIR;
    public static String NOTE_FILE_DIR;
    public static String NOTE_USER_MANUAL_DIR;

    public static String PDF_DOC_DIR;
    public static String OCR_FILE_SUFFIX;
    public static String TEMPLATE_DIR;
    public static String STORE_DIR;
    public static String BACKUP_NOTE_DIR;
    public static String RECYCLED_NOTE_DIR;

    public static String LOG_FILE;
    public static String TEMP_IMAGE_DIR;
    public static String TEMP_DIR;
    public static String OCR_DIR;
    public static String PDF_CACHE_DIR;
    public static String PDF_OCR_DOC_DIR;

    public static boolean defaultFlag;
    public static boolean noPrivacy;
    public static String channelName;
    public static String mChannel;
    public static float[][] scaleTable;
    public static OnLinkListener linkListener;
    public static LinkInfo lastLinkInfo;
    public static List<PanelManager> instances;
    public static ArrayList<String> recentNames;

    public Bitmap pageBitmap;
    public Bitmap backBitmap;
    public EraseMaterialAction eraseMaterialAction;
    public Bitmap cacheBitmap;

    public boolean transparentBackground = false;
    public HandWriteMode handWriteMode = HandWriteMode.LEFT_HAND;
    public boolean actionDone = false;
    public boolean autoShape = false;
    public NoteUserData noteUserData = new NoteUserData();
    public PanelManager mainPanelManager;
    public OnMarkerSelectListener markerSelectListener = null;
    public OnSelectMoveListener selectMoveListener = null;
    public int status = 5;
    public float pendingOffset = 0;

    public interface OnActionChangedListener {
        void onActionChanged(PanelManager panelManager, int currentIndex, int endPageIndex);
    }

    public OnStatusChangedListener statusChangedListener = null;
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public int actionIndex = 0;

    public OnActionChangedListener actionChangedListener = null;

    public OnEditTextListener editTextListener = null;

    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();

    public OnPageChangedListener pageChangedListener = null;

    public boolean actionsChanged = false;
    public Canvas backgroundCanvas = null;

    public boolean backgroundStopped = false;
    public PageOperator drawHandler = null;
    public SelectionOperations pageLoader = null;
    public PageRenderer eraseHandler = null;
    public NoteManager noteFileManager = null;
    public BackgroundRenderer backgroundAssist = null;
    public PageCacheManager pageScroller = new PageCacheManager(this);
    public Context context = null;
    public GestureState gestureState = new GestureState();
    public float zoomScale = 1;
    public boolean drawingFlag2 = false;
    public ValueAnimator animator = null;
    public MotionEvent lastMotionEvent = null;
    public FingerMotion fingerMotion = new FingerMotion();
    public int pendingCount = 0;
    public String bgText = "";
    public int adjustPage;
    public float adjustOffset;
    public ShapeMatrix savedMatrix;
    public boolean showAdjust;
    public boolean usePostInMainThread;
    public View rootView;
    public BackupThread pageThread;

    public interface OnLinkListener {
        void onLinkEvent(boolean zoomed);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int oldMode, int newMode);
    }

    public static boolean hasLinkInfo() {
        return lastLinkInfo != null;
    }

    /**
     * 刷新文件路径名字，直接使用APP_NOTE_NAME
     */
    public static void refreshFileDirName(String newRootDir) {
        // Every path field is rebuilt from the new root. NOTE_DIR uses APP_NOTE_NAME directly,
        // while the others come from appDir. For example, root "X" gives NOTE_DIR = storage +
        // "/X/".
        APP_NOTE_NAME = newRootDir;

        String appDir = getStorageDirectory() + getAppNoteNameDirPart();
        NOTE_DIR = getStorageDirectory() + "/" + APP_NOTE_NAME + "/";
        NOTE_FONT_DIR = appDir + "/font/";
        NOTE_FILE_DIR = appDir + "/note/";
        NOTE_USER_MANUAL_DIR = appDir + "/user_manual/";
        PDF_DOC_DIR = appDir + "/note/.pdf/";
        // Not a directory, but it is reset on every call along with the paths.
        OCR_FILE_SUFFIX = ".ocr";
        TEMPLATE_DIR = appDir + "/template/";
        STORE_DIR = appDir + "/store/";
        // Unlike most paths here this one has no trailing separator, so inBackup and inRecycled
        // match it as a plain string prefix.
        BACKUP_NOTE_DIR = appDir + "/backup";
        RECYCLED_NOTE_DIR = appDir + "/recycled";
        LOG_FILE = appDir + "/britefen/log.txt";

        TEMP_IMAGE_DIR = appDir + "/temp/image/";
        TEMP_DIR = appDir + "/temp/";
        OCR_DIR = appDir + "/ocr/temp/";
        PDF_CACHE_DIR = appDir + "/.pdfcache/";
        PDF_OCR_DOC_DIR = appDir + "/note/.pdf/ocr";
    }


    /**
     * Runs at most once per process. It moves the temp, OCR and PDF cache locations into the
     * external cache directory and deletes whatever was at the old locations.
     */
    public static void refreshTempDirs(Context context) {
        Utils.dumpLine("@ " + defaultFlag);

        if(defaultFlag){
            return;
        }

        String externalCacheDir = context.getExternalCacheDir().getAbsolutePath();
        // Each old directory is deleted before its field is reassigned, because the field is the
        // only record of the old path. A failed delete is ignored and the path still moves.
        File tempImageDir = new File(TEMP_IMAGE_DIR);
        if (tempImageDir.exists()) {
            try {
                FileUtils.deleteDirectory(tempImageDir);
            } catch (Exception e) {
                //Ignore
            }
        }

        // The values set here have no trailing separator, unlike those set by refreshFileDirName,
        // so callers must add one before appending a name.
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

        // Set last, so an exception earlier in the method leaves the move to be retried on the
        // next call.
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


    /**
     * NOTE_FILE_DIR already ends with a separator, so this builds ".../note//note.flag".
     * java.io.File collapses the doubled separator.
     */
    public static String getNoteWareInfoFilePath() {
        return NOTE_FILE_DIR + "/note.flag";
    }

    public static String getNoteWareInfoFileBackupPath() {
        return NOTE_DIR + "/note.flag";
    }

    public static String getResPagePath(NoteInfo info, Page page) {
        return info.getResWithDir() + "/" + page.pageInfo.id + Page.FILE_SUFFIX;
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



    /**
     * Returns a copy, so callers can iterate while panels are added or removed.
     */
    public static List<PanelManager> getOpenedPanels() {
        return new ArrayList<>(instances);
    }

    /**
     * A null note counts as not fixed. Only the limited and document types use fixed pages.
     */
    public static boolean isFixedPageMode(NoteInfo info) {
        if (info == null) {
            return false;
        }

        NoteInfo.NoteType type = info.type;
        return type == NoteInfo.NoteType.limited || type == NoteInfo.NoteType.document;
    }

    /**
     * Extension checks are case-sensitive, so ".NCC" does not match.
     */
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

    /**
     * The file must not be null. There is no null guard here, unlike isNotePath.
     */
    public static boolean isNoteFile(File file) {
        return file.getName().endsWith(".ncc");
    }

    public static boolean isInNoteDir(String path) {
        File file = new File(path);
        // The prefix ends with a separator, and getAbsolutePath drops trailing separators. So the
        // note directory itself does not count as inside it.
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
        // True when the given path is an open panel's note path or any prefix of it. For example,
        // passing a folder that holds an open note returns true.
        String fileStr = new File(file).getAbsolutePath();
        for (PanelManager panelManager : instances) {
            if (panelManager.getNotePath().startsWith(fileStr)) {
                return true;
            }
        }

        return false;
    }

    public static String removeNoteDir(String path) {
        // replaceFirst treats the directory as a regular expression. If the path is not under
        // NOTE_FILE_DIR it is returned unchanged, except that a leading separator is still
        // stripped.
        String relative = path.replaceFirst(FileUtils.removeLastSeparator(NOTE_FILE_DIR), "");
        return relative.startsWith("/") ? relative.substring(1) : relative;
    }

    public static void removeOnNoteChangedListener(NoteChangeNotifier.OnNoteChangedListener listener) {
        NoteChangeNotifier.removeListener(listener);
    }

    /**
     * Removes only the first matching name if it was added more than once.
     */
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
        Selector.setRectColor(color);
    }



    /**
     * Nothing is initialised when noPrivacy is set. The channel label comes from the first
     * matching preload check, and falls back to mChannel.
     */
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

    /**
     * Text recognition is started on a new thread only when the toggle turns the setting on.
     * Turning it off does not stop a running pass.
     */
    public static void toggleAutoCovertText(Context context) {
        final PanelGlobalSettings settings = PanelGlobalSettings.Companion.getInstance();
        settings.setAutoCovertToText(!settings.getAutoCovertToText());

        if (settings.getAutoCovertToText()) {
            Utils.runInNewThread(thread -> recognizeText(context, thread));
        }
    }

    public static PageCacheManager getTouchManager(PanelManager panelManager) {
        return panelManager.pageScroller;
    }

    public static void setEraseStdSizes(float[][] sizes) {
        scaleTable = sizes;
    }

    /**
     * Reopens the saved note and page at its stored matrix, then clears the busy flag.
     */
    private void restoreLocation(NoteLocation noteLocation, Object action) throws Exception {
        PageRenderKt2.insertNoteAtPoint(this, noteLocation.noteId, noteLocation.pageId, 0, true, noteLocation.shapeMatrix, null);
        setBusy(false);
    }

    public static ValueAnimator setAnimator(PanelManager panelManager, ValueAnimator animator) {
        panelManager.animator = animator;
        return animator;
    }

    /**
     * Tool type 2 is MotionEvent.TOOL_TYPE_STYLUS. Only the first pointer of the event is checked.
     */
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
                currentPage.setInfoLoaded(true);
            }
        }


        // A secondary panel reports through the main panel's listener, so only one listener sees
        // changes from both panels.
        OnActionChangedListener listener;
        if (mainPanelManager == null) {
            listener = actionChangedListener;
        } else {
            listener = mainPanelManager.actionChangedListener;
        }
        if (listener != null && currentPage != null) {

            PanelGlView.Companion.clearPageCache(currentPage);
            final ActionHistory history = getActionHistory(getUserId());
            // Returning here also skips the sync of the other panel below.
            if (history == null) {
                return;
            }



            Page actionPage = null;
            int endPageIndex = -1;
            // Listener failures are swallowed. endPageIndex stays -1 if the lookup throws before
            // it is assigned.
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
                getHandWriteAi().process(action);
            }


        }

        // A link-zoomed other panel is synced first with autoOldErase false. That keeps the call
        // from bouncing back to this panel through the same path.
        PanelManager other = getOtherPanelManager();
        if (other != null) {
            if (other.isLinkZoom()) {
                other.syncLinkedPanels(true, false);
            }
            final ActionHistory history = getActionHistory(getUserId());
            if (history == null) {
                return;
            }

            // With no last action, or one without a page, the other panel re-renders everything.
            // Otherwise only a non-pen action is redrawn, on the continuous pages starting from
            // the other panel's current page.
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
                                        PanelManager.redrawActionOnPage(page, last, other, otherPage, sm, startIndex));
                    }

                    if (getMode() == 0 && !last.isAuto()) {
                        boolean isShapeSelect = last instanceof ShapeSelectAction;
                    }
                }
            }
        }
    }

    /**
     * The touch status is reset only when the mode actually changes. Listeners are notified and
     * handwriting recognition is disabled on every call.
     */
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
        return PageRenderKt2.undoLastAction(this);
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

        // Direct invalidate is used only on the main thread and only when posting is not
        // requested. postInvalidate can be called from any thread.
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


    /**
     * Keeps the opened-panel list free of duplicates.
     */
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
        // Clamping keeps only the on-screen part of the page. For example, a top of -300 and a
        // bottom of 900 on a 2000 px screen gives 0..900, an extent of 900.
        pageTop = pageTop < 0 ? 0 : pageTop;
        pageBottom = pageBottom > getHeight() ? getHeight() : pageBottom;

        // Overwritten on every call, even when no page overlaps, so savedMatrix must be non-null
        // before the first call.
        savedMatrix.set(sm);
        float screenWidth = getWidth();
        float screenHeight = getHeight();

        float pageWidth = noteFileManager.getPageWidth(page);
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

            // A negative adjustPage means no candidate has been taken yet. The extent is measured
            // along the scroll axis: height when swiping vertically, width otherwise.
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
            // During a touch in single-page view these thresholds decide alone. Both horizontal
            // paths return, so the largest-extent rule further down is never reached for them.
            if (isTouching() && isSinglePageView()) {
                if (!actualSwipeVertical()) {
                    if (showAdjust) {
                        XLog.dbg("scroll: " + isSwipeEnabled());
                    }
                    if (isSwipeEnabled()) {
                        // The page just before the touched one wins once its left edge is past a
                        // third of the width. On a 1080 px screen that means pageLeft > 360.
                        if (index + 1 == downIndex) {
                            if ((pageLeft - 0) > screenWidth / 3) {
                                adjustPage = index;
                                if (showAdjust) {
                                    Utils.dumpLine("set update page = " + index);
                                }
                                savedMatrix.set(sm);
                            }
                        } else {
                            // Any other page wins when its left edge lies strictly between 0 and a
                            // third of the width. For 1080 px that means 0 < pageLeft < 360. A
                            // page clamped to 0 never passes.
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
                            // The page after the touched one wins once more than a third of the
                            // width of it is visible. The offset is then measured from its left
                            // edge to the screen's right edge.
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
                    // Vertical page turning uses quarter-height thresholds. On a 2000 px screen
                    // the previous page wins while its bottom is below 500. Any other page wins
                    // while its top is between 0 and 500.
                    if (isVerticalPageTurn()) {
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
                        // Without vertical page turning, only the next page can win here. It needs
                        // more than a quarter of the height visible. If it does not, the method
                        // falls through to the largest-extent rule.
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
                // A page replaces the candidate only if it is strictly larger, so on a tie the
                // earlier page stays.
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

    /**
     * There are three outcomes. An empty rect means no background is pending. Null means the
     * background is not cornell and nothing is clipped. Otherwise the page rect is clipped out of
     * the canvas and returned.
     */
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

            // Canvas.clipOutRect needs API level 26 or later.
            canvas.clipOutRect(rect);
        }

        return rect;
    }

    /**
     * Runs once per instance, guarded by backgroundStopped.
     */
    public final void initPanel() {
        if (!backgroundStopped) {
            backgroundStopped = true;

            // Looper.prepare throws if the thread already has a looper, so it is called only when
            // there is none.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // A failed OpenCV load is only logged, and initialisation continues.
            if (!OpenCVLoader.initDebug()) {
                Log.d("paint", "library not found. Manager for initialization");
            } else {
                Log.d("paint", "library found inside package. Using it!");
            }

            XLog.dbg("customer: " + channelName);
            XLog.dbg("channel: " + mChannel);

            initUmeng(context);

            // The draw thread is started only when the build is not the single version.
            if (!isSingleVersion()) {
                FunPenAction.startDrawThread(this);
            }

            initComponents();

            // The mkdirs result is ignored, so an existing or uncreatable directory does not stop
            // initialisation.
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

    /**
     * Renders with changed set to false and no region. eraseHandler must already be set.
     */
    public final void requestRender(boolean nowInvalid) {
        scheduleRender(nowInvalid, false, null);
    }

    public final void scheduleRender(final boolean nowInvalid, boolean changed, final Rect rc) {
        eraseHandler.drawContent(nowInvalid, changed, rc);
    }
}
