package com.obtenor.paint.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import app.note.ActionHistory;
import app.note.BackgroundRenderer;
import app.note.Document;
import app.note.MaterialInserter;
import panel.MoveAnimationListener;
import app.note.NoteSession;
import app.note.PageRenderKt;
import app.note.PageRenderKt2;
import app.note.PanelHandler;
import app.note.SelectionOperations;
import app.note.TemplateEditor;
import app.ocr.NoteStore;
import app.ocr.PdfRenderer;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.AddMaterialAction;
import com.obtenor.paint.action.AreaSelectAction;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.drawable.AdvanceMaterial;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.note.NoteUserData;
import com.obtenor.paint.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanelManager {

    public Bitmap cacheBitmap;
    public boolean stopped = false;
    public boolean paused = false;
    public boolean enabled = true;
    public boolean readOnly = false;
    public NoteUserData noteUserData = new NoteUserData();
    public View board = null;
    public int sizeLimit = 50;
    public OnDoubleClickListener doubleClickListener = null;

    public OnAreaSelectListener areaSelectListener = null;
    public OnTextSelectListener textSelectListener = null;
    public OnMarkerSelectListener markerSelectListener = null;
    public OnSelectMoveListener selectMoveListener = null;
    public int actionMode = 0;
    public boolean completedDraw = false;
    public boolean canScroll = true;
    public boolean lockWrite = false;
    public OnViewScrollListener viewScrollListener = null;

    public float pendingOffset = 0;
    public OnStatusChangedListener statusChangedListener = null;

    public int actionIndex = 0;
    public OnActionChangedListener actionChangedListener = null;
    public OnPageChangedListener pageChangedListener = null;

    public boolean refreshPending = false;

    public Canvas workingCanvas = null;

    public Canvas backgroundCanvas = null;
    public boolean backgroundStopped = false;
    public EditorView touchHandler = null;
    public SelectionOperations selectionOperations = null;
    public MaterialInserter actionManager = null;
    public BackgroundRenderer backgroundAssist = null;
    public TemplateEditor templateManager = new TemplateEditor(this);
    public Rect clipRect = new Rect();
    public Context context = null;
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    public PdfRenderer asyncTaskRunner = new PdfRenderer(this);
    public EraseAction eraseAction = null;
    public List<OnDrawEventListener> drawEventListeners = new ArrayList<>();
    public boolean supportEraseDraw = false;
    public boolean touchLocked = false;
    public boolean dragDisabled = false;

    public boolean animating = false;
    public float downX = 0;
    public float downY = 0;
    public float lastX = 0;
    public float oldX = 0;
    public ValueAnimator animator = null;
    public float edgeMargin = 20;
    public boolean animationDone = false;
    public boolean drawEnabled = true;
    public boolean allowErase = true;
    public boolean scrollEnabled = true;
    public int stepLimit = 50;
    public MotionEvent lastMotionEvent = null;
    public Boolean inMoveAnimation;
    public boolean eventHandled;
    public int adjustPage;
    public boolean pendingFlag;
    public PanelHandler messageHandler;

    public AreaSelectAction areaSelectAction;
    public WorkMode workMode;

    public enum WorkMode {
        normal, templateEditing, reading
    }

    public void setNotePath(String androidStr) {
        getNote().notePath = androidStr;
    }

    public boolean isSwipeEnabled() {
        return allowErase;
    }

    public void setWorkMode(WorkMode workMode) {
        // Registered plugins are notified on every mode change, even if the mode is unchanged.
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
        // Returns early unless the list exceeds twice the step limit; with step 50, a list of 90
        // is kept (50 >= 40), while 120 leads to 70 removals (120 - 50).
        if (step >= actions.size() - step) {
            return;
        }

        int removeCount = actions.size() - step;

        for (int i = 0; i < removeCount; i++) {
            removeOldestAction(actions);
        }

        // actionIndex counts trims; after more than four, recycleActions runs on a new thread on
        // every further trim.
        actionIndex++;
        if (actionIndex > 4) {
            Utils.runInNewThread(o -> recycleActions(o));
        }
    }

    public final void removeOldestAction(List<Action> actions) {
        Action action = actions.get(0);
        Page page = getCurrentPage();
        // With no current page or an empty undo list, nothing is removed and the action is not
        // freed.
        if (page == null) {
            return;
        }

        if (page.actionHistory.canUndo().actions.size() <= 0) {
            return;
        }
        // Removing the oldest entry shifts the list down by one, so currentIndex is decremented to
        // keep pointing at the same action.
        page.actionHistory.canUndo().actions.remove(0);
        page.actionHistory.canUndo().currentIndex--;
        action.free();
    }

    public void addAction(Page page, Action action, String beginMaterialName) {
        if (page == null) {
            return;
        }

        ActionHistory actionHistory = getActions();
        // The copy is taken before the new action is added, so trimActions sizes its removals on
        // the list as it was before this action.
        List<Action> actions = new ArrayList<>(actionHistory.actions);

        action.page = page;
        action.layer = page.getCurrentLayer();
        action.layerIndex = getCurrentLayerIndex();
        page.setInfoLoaded(true);

        boolean hasLongTouch = false;
        MotionEvent lastEvent = touchHandler.getLastEvent();
        // A single pen stroke of at most 40 points, whose adjacent points are never more than 2 dp
        // apart and which lasted under 220 ms, is treated as a tap, not as writing.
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
                        // The history is saved only once, so repeated taps do not overwrite the
                        // first saved state.
                        if (!actionHistory.hasSaved()) {
                            actionHistory.save();
                        }
                        // Removing the pending message first leaves at most one text-editor
                        // request queued, fired 500 ms after the latest tap.
                        messageHandler.removeMessages(PanelHandler.MSG_OPEN_TEXT_EDITOR);
                        messageHandler.sendEmptyMessageDelayed(PanelHandler.MSG_OPEN_TEXT_EDITOR, 500);
                        hasLongTouch = true;
                    }
                }
            }
        }

        // Anything other than a tap drops the saved history state, so it cannot be restored later.
        if (!hasLongTouch) {
            actionHistory.discardSaved();
        }

        actionHistory.addAction(action);
        trimActions(getMaxStep(), actions);
        triggerActionChanged();

        // An erase can change what the other panel shows, so its cache is dropped and it is
        // redrawn.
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
        // A NaN coordinate places the audio at the centre of the view.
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
        // Screen coordinates are converted to page image coordinates through the page matrix.
        tempMatrix.offsetX = toImagePosX(x, currentPage.getMatrix(this));
        tempMatrix.offsetY = toImagePosY(y, currentPage.getMatrix(this));
        audioRecorder.doTransform(tempMatrix);
        getMaterialManager().addMaterial(getCurrentPage(), audioRecorder);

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

        // The GIF goes to the page found at the drop point, which may differ from the current
        // page.
        int targetIndex = findSuitPage(getCurrentPageIndex(), x, y);
        Page page = getPage(targetIndex);
        if (page == null) {
            return false;
        }

        GifImage gifImage = new GifImage(this, page, uri);
        Action action = new AddMaterialAction(gifImage);
        action.page = page;

        ShapeMatrix tempMatrix = new ShapeMatrix();
        tempMatrix.offsetX = toImagePosX(x, page.getMatrix(this));
        tempMatrix.offsetY = toImagePosY(y, page.getMatrix(this));
        gifImage.doTransform(tempMatrix);
        actionManager.addMaterial(action, gifImage, false, null);

        triggerActionChanged();
        reDrawWidthPadding(gifImage.rect());

        return true;
    }

    public boolean canBeSelected(Material material, boolean s_) {
        // When s_ is true, a locked AdvanceMaterial can never be selected.
        if (s_ && material instanceof AdvanceMaterial && ((AdvanceMaterial) material).isLocked()) {
            return false;
        }

        // Select type 1 allows only non-mark pen strokes; any other type allows every material
        // unless the current layer is not selectable.
        if (noteUserData.getSelectType() != 1) {
            Page page = getCurrentPage();
            // Without a current page nothing is selectable.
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

        // Clearing an empty page records no clean action.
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

        // Event 3 is sent to the listeners only when doRecycle is set.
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
        // Only fixed-page mode has a page clip; it returns null otherwise or for a null page.
        if (!isFixedPageMode()) {
            return null;
        }
        if (page == null) {
            return null;
        }

        getCurrentPageIndex();
        // Page info is loaded first so the width read below is valid.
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
        // The rect spans the page from (0, 0) to (width, fixed height), mapped to screen
        // coordinates.
        return new RectF(start, start2, end, end2);
    }

    public EraseAction getEraseAction(boolean create) {
        // The erase action is created lazily, only when asked for and none exists yet.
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
        // Example: x = 100, scaleX = 2, scale = 30 gives 170.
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

        // Image pages are never PDF pages, even with a document index set.
        if (page.pageInfo.type == NoteInfo.PageType.image) {
            return false;
        }

        Integer findex = page.getInfo().docIndex;
        // A document page type, or any document index of 0 or more, counts as a PDF page.
        if (page.pageInfo.type == NoteInfo.PageType.document || (findex != null && findex >= 0)) {
            return true;
        }

        return false;
    }

    public boolean jumpToMaterial(String str, String androidStr, int row_up, boolean one) {
        return PageRenderKt2.insertNoteAtPoint(this, str, androidStr, row_up, one, null, null);
    }

    /**
     * 显示动画,显示位置移动，调整显示比例
     */
	public void moveAnimation(final float startX, final float startY, float endX, float endY,
							  final float startScale, float endScale, boolean allow, long duration, final boolean saveNote, Interpolator interpolator) {
        if (allow) {
            // The distance is converted to screen units; an end position within twice the offset
            // threshold of pendingOffset snaps to pendingOffset.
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
            // The animated fraction starts just above zero, never at 0.
            anim = ValueAnimator.ofFloat(0.01f, 1);
            anim.setInterpolator(new DecelerateInterpolator(touchHandler.isDraggingState() ? 3 : 2));
        } else {
            anim = ValueAnimator.ofFloat(0.005f, 1);
            anim.setInterpolator(interpolator);
        }
        final boolean swipeVertical = actualSwipeVertical();
        // Default durations: a pure move takes 600 + 0.7 * distance ms along the swipe axis (dy =
        // 1000 gives 1300 ms); any scale change takes 200 ms.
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
        // Long animations (over 800 ms) or scale changes larger than 0.3 get a redraw scheduled
        // before they start.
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
        // This local downY (7/8 of the view height) hides the field of the same name; the field
        // was set just above, and upY is 1/8 of the height.
        final float upY = getHeight() / 8.0f;
        final float downY = getHeight() * 7 / 8.0f;

        Utils.currentTime();

        // Only one move animation may drive the matrix at a time, so any running one is cancelled
        // before being replaced.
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
                // The final scale is clamped into the allowed range in case the animation ended
                // outside it.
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
                // Scroll factor is 1 when the page occupies under 90% of the view height,
                // otherwise 2.
                getTouchManager(PanelManager.this).setScrollFactor((visionHeight < PanelManager.this.getHeight() * 0.9f) ? 1 : 2);

                setMoveAnimator(PanelManager.this, null);

                // After release, the page follow-up work is skipped.
                if (isReleased(PanelManager.this)) {
                    return;
                }

                getAdjustPage();

                if(PanelManager.this.isContinuousFixedPages()){
                    checkAndSuitFixedPage(getCurrentPageIndex());
                }

                boolean singlePageView = PanelManager.this.isSinglePageView();
                // Follow-up work runs on a new thread after a 50 ms delay in single-page view, 20
                // ms otherwise.
                Utils.runInNewThread(singlePageView ? 50 : 20, o -> onPageAnimationDone(page, singlePageView, n, o));

                // The animation flag stays set while the user is touching or touch mode is 4.
                if (!PanelManager.this.isTouching() && getTouchMode(PanelManager.this) != 4) {
                    inMoveAnimation = Boolean.FALSE;
                }

                anim2.cancel();

                if (PanelManager.this.isSelected()) {
                    handleSelectedRelease(getSelectionHelper(PanelManager.this).getSelection());
                }
            }

            private void onPageAnimationDone(final Page page, boolean singlePageView, NoteSession n, Object o) throws Exception {
                try {
                    // Page adjustment and full redraw only happen if the page is unchanged or
                    // pages are continuous.
                    if (getCurrentPage() == page || isContinuousFixedPages()) {
                        if (singlePageView) {
                            getAdjustPage();
                            if (adjustPage >= 0 && getCurrentPageIndex() != adjustPage) {
                                setPageIndexOnly(adjustPage, getPage(adjustPage).getMatrix(PanelManager.this));
                            }
                            // adjustPage is reset to -1 so the same adjustment is not applied
                            // again.
                            adjustPage = -1;
                            triggerPageChangeEvent(false);
                        }

                        redrawAll(PanelManager.this, true, true, null);
                    }
                    // 笔记未切换时才重绘背景
                    if (n == getNote()) {
                        reDrawBackground();
                    }
                } finally {
                    // Runs even when the work above throws, so the animation state is always
                    // finished and the screen redrawn.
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
        // Outside fixed-page mode the canvas is always restored; in fixed-page mode only while a
        // current page exists.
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
        // Out-of-range scales are rejected with -1 unless scaleOut is set, which bypasses the
        // range check.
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

            // Non-fixed mode: a freed, already dirty page with increment-usn set goes through the
            // full dirty path; otherwise only the note is marked dirty and the page's
            // increment-usn flag is cleared.
            if (isDirty() && page.isFreed() && page.isIncrementUsn()) {
                setDirty(true);
            } else {
                setNoteDirtyOnly(true);
                page.setInfoLoaded(true);
                page.setIncrementUsn(false);
            }
        } else {
			// In fixed-page mode the matrix is stored in the note info rather than on a page.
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

        // Page flags are set only when marking dirty; clearing leaves the page's loaded and
        // increment-usn flags as they were.
        if (page != null && dirty) {
            page.setInfoLoaded(dirty);
            if (dirty) {
                page.setIncrementUsn(true);
            }
        }
        // The change event fires only when moreEvent is set and the note goes from clean to dirty.
        if (moreEvent && !prevDirty && dirty) {
            notifyDirtyChanged(false);
        }
	}
}
