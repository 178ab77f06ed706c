package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.note.BackgroundRenderer;
import app.note.NoteManager;
import app.note.NoteSession;
import app.note.PageRenderKt;
import app.note.PageRenderKt2;
import notes.PageScroller;
import app.note.PanelHandler;
import reader.ContentReader;
import app.resids.StringResIds;
import app.ocr.NoteStore;

public class PanelManager
{
    public static String NOTE_FILE_DIR;
    public static LinkInfo lastLinkInfo;

    public Bitmap pageBitmap;
    public Bitmap backBitmap;
    public Bitmap cachedBitmap;
    public Bitmap backgroundBitmap;
    public Bitmap backgroundBitmap2;
    public boolean locked = false;
    public boolean readOnly = false;
    public AtomicBoolean drawing = new AtomicBoolean(false);
    public boolean released = false;
    public NoteUserData noteUserData = new NoteUserData();
    public View board = null;
    public boolean showBackground = true;
    public OnBusyListener busyListener = null;
    public boolean boundOffset = true;
    public boolean debugMode = false;
    public int status = 5;
    public OnStatusChangedListener statusChangedListener = null;
    public List<OnStatusChangedListener> statusChangedListeners = new ArrayList<>();
    public List<OnModeChangedListener> modeChangedListeners = new ArrayList<>();
    public OnPageChangedListener pageChangedListener = null;
    public Canvas canvas = new Canvas();
    public Canvas workingCanvas = null;
    public boolean workingCanvasActive = false;
    public Bitmap workingBitmap2 = null;
    public Canvas workingCanvas2 = null;
    public Canvas backgroundCanvas = null;
    public int mode = 0;
    public int subMode = -1;
    public float edgeScale = 3.0F;
    public float widthEdgeScale = 3.0F;
    public boolean noResize = false;
    public boolean lastResizeStatus = false;
    public int lastResizeWidth = -5;
    public int lastResizeHeight = -5;
    public boolean initialized = false;
    public boolean paused = false;
    public int defaultWidth = 1920;
    public int defaultHeight = 1080;
    public EditorView touchHandler = null;
    public NoteManager noteFileManager = null;
    public BackgroundRenderer backgroundAssist = null;
    public PageScroller pageScroller = new PageScroller(this);
    public Rect clipRect = new Rect();
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    public PenAction penAction = new PenAction(this);
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public OnTouchListener touchListener = null;
    public List<OnTouchListener> touchListeners = new ArrayList<>();
    public int touchPointerId = -1;
    public boolean loadingNote = false;
    public float lastTouchX = 0.0F;
    public float lastTouchY = 0.0F;
    public float lastTouchPressure = 0.0F;
    public long lastRedrawTime = Utils.currentTime();
    public boolean keepPendingRedraw = false;
    public boolean scrolling = false;
    public boolean allowDraw = true;
    public boolean allowErase = true;
    public Boolean pendingRedraw;
    public AtomicBoolean rendering;
    public int adjustPage;
    public PanelManager mainPanelManager;
    public List<OnPenColorChangedListener> penColorListeners;
    public ArrayList<MaterialList.OnElementChangedListener> materialListeners;
    public PanelHandler messageHandler;
    public List<OnNotePageChanged> notePageListeners;
    public boolean disableAutoConvert;

    public interface ContinuousPageRunner {
        boolean run(Page page, ShapeMatrix matrix, int pageIndex);
    }

    public interface OnStatusChangedListener {
        void onStatusChangedListener(int status);
    }

    public interface OnTouchListener {
        void onTouchListener(PanelManager manager, MotionEvent event);
    }

    public interface OnNotePageChanged {
        void onChanged(boolean cancel);

        void onReset();
    }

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
        // NOTE_FILE_DIR must be non-empty, since charAt reads its last character.
        if (noteName.charAt(noteName.length() - 1) == '/')
            noteName += defaultName;
        else
            noteName += "/" + defaultName;

        final List<String> fileList = NoteStore.syncNodeFiles(NOTE_FILE_DIR);
        if (!new File(noteName).exists())
            fileList.add(noteName);

        // The name is appended a second time. With dir "/notes" and name N this gives
        // "/notes/N/N", and the parent path of that is passed to createNote.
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

        // The returned note comes from createNote, and it is this note that gets attached and
        // drawn.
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
        // In continuous fixed-page mode only the page holding the material is marked. A null
        // material or no matching page marks nothing dirty.
        if (isContinuousFixedPages()) {
            if (material != null) {
                int index = findSuitPage(getCurrentPageIndex(), material);
                if (index >= 0 && index < pageCount()) {
                    Page page = getPage(index);
                    if (page != null) {
                        page.setInfoLoaded(true);
                        setDirty(true);
                    }
                }
            }
        } else {
            // In other modes the panel is marked dirty whatever the material is.
            setDirty(true);
        }
    }

    public void offset(float nx, float ny) {
        if (isOperating())
            return;

        // NaN or infinite offsets are zeroed so the shape matrix always stays finite.
        if (Float.isNaN(nx) || Float.isInfinite(nx))
            nx = 0.f;
        if (Float.isNaN(ny) || Float.isInfinite(ny))
            ny = 0.f;

        getShapeMatrix().offsetX = nx;
        getShapeMatrix().offsetY = ny;

        // With the left-top lock, an image origin landing more than one pixel right of or below
        // the screen edge resets that axis offset to 0.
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
            // A freed page is marked dirty for its content, but its saved flag is put back so
            // scrolling alone does not mark it unsaved.
            if (isDirty() && page.isFreed() && page.isIncrementUsn()) {
                boolean old = page.saved;
                setDirty(true);
                page.saved = old;
            } else {
                // Otherwise only the note is marked dirty, and the page is flagged saved, since a
                // new offset is not a content change.
                setNoteDirtyOnly(true);
                page.setInfoLoaded(true);
                page.setIncrementUsn(false);
                page.saved = true;
            }
        } else {
            getNoteInfo().setShapeMatrix(getShapeMatrix());
            setNoteDirtyOnly(true);
        }

        handleScrollStateChanged();
        PanelPluginRegistry.notifyModeQuery(this);

        // Removing before re-posting debounces: only the last offset within 60 ms triggers the
        // continuous scroll message.
        messageHandler.removeMessages(PanelHandler.MSG_CONTINUOUS_SCROLL);
        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_CONTINUOUS_SCROLL, 60);
    }

    public void offsetRelative(float dx, float dy, boolean unbounded) {
        // Bounding is turned off only for this call and the earlier flag is restored afterwards.
        boolean oldBoundOffset = boundOffset;
        if (unbounded)
            boundOffset = false;
        offsetRelative(dx, dy);
        boundOffset = oldBoundOffset;
    }

    public void onMaterialDeleted(List<Material> materials) {
        for (Material material : materials) {
            if (material instanceof AudioRecorder) {
                getMultiMediaManager().removeMaterial(this, material);
            }
        }
    }

    public boolean onTouch(MotionEvent event) {
        // A secondary panel copies the main panel's mode and sub-mode on every touch, so both
        // handle input the same way.
        if (mainPanelManager != null) {
            mode = mainPanelManager.getMode();
            subMode = mainPanelManager.getSubMode();
        }
        return touchHandler.handleTouch(event);
    }

    public final void notifyStatusChanged() {
        // Listeners in the list are notified first, then the single listener.
        for (OnStatusChangedListener listener : statusChangedListeners) {
            listener.onStatusChangedListener(getStatus());
        }
        if (statusChangedListener != null)
            statusChangedListener.onStatusChangedListener(getStatus());
    }

    public void setPageIndex(int index) {
        // The main panel stores its index in pageIndex and a secondary panel in pageIndex2, so the
        // two can show different pages of one note.
        if (mainPanelManager == null)
            getNote().noteInfo.pageIndex = index;
        else
            getNote().noteInfo.pageIndex2 = index;
        // Resetting adjustPage to -1 drops any pending page adjustment when the page is changed
        // directly.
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
            // Fixed-page mode passes -1,-1 rather than a position; free mode places the link at
            // the view centre.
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
        // Only continuous multi-page fixed mode needs the per-page matrix, since each page has its
        // own offset.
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
            // The async path renders on a new thread instead of the caller's thread.
            Utils.runInNewThread(o -> renderAllInBackground(o));
        }
    }

    public void reSize(int newWidth, int newHeight)
    {
        // Negative sizes are ignored only once initialized; before that they go straight to init,
        // which also receives the clip rect set just below.
        if (initialized && (newWidth < 0 || newHeight < 0))
            return;
        // Captures the previous noResize value before it is overwritten, so later steps can tell
        // whether the last resize was also a no-resize one.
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
        // Because lastResizeStatus was just set to noResize, lastDraw is simply !noResize.
        final boolean lastDraw = !this.lastResizeStatus;
        Utils.currentTime();
        isDocumentNote();
        getMaterialRender().cancelRender();
        getMaterialRender().invalidate();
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
        // canvasWidth still holds the old width here, so this is the scale that fits the page to
        // the old width, e.g. 1080 / 1440 = 0.75.
        float fullScale = curPage != null ? canvasWidth / getFixedPageWidth(curPage, getCurrentPageIndex()) : 0;

        boolean isFullAdjust = false;
        // A scale within 0.02 of the fit-width scale counts as fit-width, so the page is refitted
        // to the new width further down.
        if (curPage != null && Math.abs(getScale() - fullScale) < 0.02) {
            isFullAdjust = true;
        }

        // Non-positive sizes fall back to 1920x1080, which only happens before init has completed.
        if (newWidth <= 0)
            newWidth = 1920;
        if (newHeight <= 0)
            newHeight = 1080;
        boolean sizeChanged = newWidth != canvasWidth || newHeight != canvasHeight;
        // When a cache bitmap exists, its dimensions decide whether the size changed, not the
        // stored canvas fields.
        if (cachedBitmap != null)
            sizeChanged = cachedBitmap.getWidth() != newWidth || cachedBitmap.getHeight() != newHeight;
        if (Math.abs(newWidth - canvasWidth) < 2)
            Math.abs(newHeight - canvasHeight);
        // The old bounds must be captured before canvasWidth and canvasHeight are overwritten.
        Rect oldMaxScrollRect = new Rect(0, 0, canvasWidth, canvasHeight);
        canvasWidth = newWidth;
        canvasHeight = newHeight;
        Rect newMaxScrollRect = new Rect(0, 0, newWidth, newHeight);
        pageScroller.updateZoomScale(1);
        // Both conditions must hold: width off by more than 5 and height by more than 30.
        final boolean isBigChanged = Math.abs(oldMaxScrollRect.right - newMaxScrollRect.right) > 5 && Math.abs(oldMaxScrollRect.bottom - newMaxScrollRect.bottom) > 30;
        if (sizeChanged && !noResize) {
            // An aspect ratio beyond 1.3 adds a quarter of the width as margin; near-square views
            // add half. For 1080x1920 the page bitmap is 1080/4+1080 = 1350 by 1920/2+1920 = 2880.
            if (newHeight > newWidth * 1.3f) {
                edgeScale = 2; widthEdgeScale = 4;
            } else if (newWidth > newHeight * 1.3f) {
                edgeScale = 2; widthEdgeScale = 4;
            } else {
                edgeScale = 2; widthEdgeScale = 2;
            }
            Bitmap b = Bitmap.createBitmap((int)(newWidth / widthEdgeScale) + newWidth, (int)(newHeight / edgeScale) + newHeight, Bitmap.Config.ARGB_8888);
            // Old bitmaps are only collected here and are recycled after all replacements and
            // matrix changes, so nothing is freed while a field still points to it.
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
                // In free mode the old screen content is copied to the top-left of the new cache,
                // so something stays visible until the redraw finishes.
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

        // Either a width change over 25 or a height change over 150 counts as a layout change.
        boolean updatedBitmapMatrix = Math.abs(newMaxScrollRect.right - oldMaxScrollRect.right) > 25 || Math.abs(oldMaxScrollRect.bottom - newMaxScrollRect.bottom) > 150;
        // lastResizeStatus here is the local copy, meaning noResize was set on the previous call.
        if (sizeChanged && isFixedPageMode() && (updatedBitmapMatrix || lastResizeStatus)) {

            float dstScale = 0;
            float fixedPageWidth = getFixedPageWidth(curPage, getCurrentPageIndex());
            // canvasWidth already holds the new width, so this is the fit-width scale for the new
            // view.
            float oldScale = canvasWidth / fixedPageWidth;
            dstScale = isFullAdjust ? oldScale : getScale();
            this.toImagePosX(newWidth / 2);
            // Keeps the image point at the vertical centre in place. With image y 500, scale 2 and
            // new height 1000, offsetY = 500*2 - 500 = 500.
            float tmpMat = this.toImagePosY(newHeight / 2) * dstScale - newHeight / 2;

            ShapeMatrix shapeMatrix = getSuitScaleShapeMatrix(getCurrentPage(), dstScale);
            ShapeMatrix tmpMatrix = new ShapeMatrix();
            tmpMatrix.offsetY = tmpMat;
            tmpMatrix.scaleY = dstScale;
            tmpMatrix.scaleX = dstScale;
            tmpMatrix.offsetX = shapeMatrix.offsetX;
            shapeMatrix.set(tmpMatrix);
            // The matrix is only applied when fitting the width or when the page overhangs on the
            // left.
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
            handleSelectedRelease(getSelector().getSelectedMaterials());
        }
        // With noResize the screen is redrawn from existing content, and max image, pen and
        // background setup are skipped.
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
                        // If the page filled the old width within 8dp, it is refitted to the new
                        // width; otherwise the current scale is kept.
                        if (Math.abs(oldw - oldMaxScrollRect.right) < Utils.dpiTopixel(getContext(), 8)) {
                            ShapeMatrix shapeMatrix = getSuitScaleShapeMatrix(page, newWidth / fixedPageWidth);
                            page.getShapeMatrix(this).set(shapeMatrix);
                        } else {
                            ShapeMatrix shapeMatrix = getSuitScaleShapeMatrix(page, getScale());
                            page.getShapeMatrix(this).set(shapeMatrix);
                        }
                        // Restores the image y that sat at the top of the screen before the
                        // resize.
                        float y = getOffsetYForPosition(0, imagePosY);
                        page.getShapeMatrix(this).setOffsetY(y);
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
            getMaterialRender().invalidate();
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
        // A redraw request survives the reset only when keepPendingRedraw is set.
        if (!keepPendingRedraw)
            pendingRedraw = Boolean.FALSE;
        // Status goes back to 5, the same value the field starts with.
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
        // The bitmap is recycled and the field nulled, so calling this again does nothing more.
        if (workingBitmap2 != null && !workingBitmap2.isRecycled())
            workingBitmap2.recycle();
        workingBitmap2 = null;
    }

    public void reloadNote() {
        try {
            // Write lock is released before reopening. If opening throws or returns null, the
            // current note stays attached and the error is swallowed.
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
        // Also clears the shared plugin registry, not just this panel's lists.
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
}
