/*
 * Runs an eraser gesture: it removes or splits the strokes and shapes under a moving rectangle,
 * keeps per-page snapshots for undo and redo, and serializes the material id lists. onTouch sets
 * up on ACTION_DOWN, then for each later event builds screen rectangles for the previous and
 * current pointer positions. In realtime mode it calls doSplit at once; otherwise it queues an
 * EraseRequest and releases a permit so the static EraseThread drains the queue. doSplit hands off
 * to doSplit2 for fixed continuous pages and to doSplit1 otherwise, and both record a page's
 * material list in beforeRemoveMaps before the first change to that page. On ACTION_UP or
 * ACTION_CANCEL, onTouch waits for the queue to empty, redraws, and calls releaseTouch, which
 * fills afterRemoveMaps and registers the action for undo and redo; the eraser size, paints,
 * trajectory and queue are static and so shared by every instance.
 */
package com.obtenor.paint.action;

import app.paint.steel.PenAttributes;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.view.MotionEvent;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.BezierTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.Eraser;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.gson.note.EraserMode;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.caldavan.paint.drawable.OfficeMaterial;

import binary.DataReader;
import binary.DataWriter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Instance fields hold one gesture's state and its undo snapshots, while the static fields are
 * shared between the UI thread, every instance and the worker thread.
 */
public class EraseAction extends Action {
    /**
     * When true, isAccDraw returns false even if PaintView reports acceleration, which forces the
     * non-accelerated drawing path; set through setNormalDraw.
     */
    public static boolean mNormalDraw = false;

    /**
     * Eraser size in screen pixels, used for the drawn overlay, the swept rectangles and the
     * farMove threshold; resetSize scales it and reset restores the defaults.
     */
    public static int width = 100; // 橡皮檫的默认大小
    public static int height = 70;
    /**
     * Base sizes that resetSize multiplies by its scale factor.
     */
    public static int DEFAULT_WIDTH = 100;
    public static int DEFAULT_HEIGHT = 70;
    private final static int ERASE_MARGIN = 20;
    /** 待擦除的矩形区域,图片坐标 */
    private static Rect mEffectRect = new Rect();
    /** 橡皮檫的运动轨迹 */
    public static Eraser mEraser = null;
    /** 橡皮檫的画笔，每次画矩形 */
    private transient static Paint mEraserPaint = null;
    /** 橡皮擦的画笔 */
    public static transient Paint mErasePaint = null;
    /** 橡皮檫的位图 */
    private transient static Bitmap mEraserBitmap = null;
    /** 上次橡皮檫的位置信息 */
    public static Rect mLastEraseRect = new Rect();

    /** 一次擦除移动，交给计算线程处理 */
    public static class EraseRequest {
        /**
         * Screen rectangle at the previous pointer position; it is a copy, so later changes to
         * onTouch's locals don't reach the worker, which converts it to image coordinates.
         */
        public Rect previousRect;
        /**
         * Screen rectangle at the current pointer position, copied and converted in the same way
         * as previousRect.
         */
        public Rect currentRect;
        /**
         * A copy made with MotionEvent.obtain, so it stays readable after dispatch; the worker
         * checks it for ACTION_UP to detect the last request of a gesture.
         */
        public MotionEvent event;
        /**
         * The action whose manager reference, split maps and flags the worker uses when it runs
         * doSplit.
         */
        public EraseAction action;
        /**
         * Copied from onTouch, where it is true when the last measured distance exceeds the eraser
         * width.
         */
        public boolean farMove;
    }

    /**
     * Single worker started in the static initializer; terminateCalThread stops it.
     */
    public static EraseThread mCalThread;
    /**
     * Counts wake-ups for the worker; onTouch releases one permit per queued request and
     * terminateCalThread releases one to stop the thread.
     */
    public static Semaphore mCalSem;
    /**
     * FIFO queue of pending erase moves; every add, remove and clear synchronizes on this list.
     */
    public static ArrayList<EraseRequest> packages;

    /**
     * Set on every onTouch call and cleared on ACTION_UP or ACTION_CANCEL; the worker's
     * end-of-gesture branch runs only after it is false.
     */
    public static boolean touching = false;
    /**
     * When true, onTouch erases with the last pointer in the event rather than searching for
     * pointer id 0 or the nearest pointer; loaded from the system property at class load and
     * changed by setActiveErase.
     */
    public static boolean sAtiveTouchEerase = false;
    public static final String PROPERTY_ACTIVE_ERASE = "persist.sys.active_erase";
    /**
     * writeObject raises the base class's version to this value, and readObject reads the shape-id
     * section only when the stored version is at or above this same threshold.
     */
    public long serialVersionUID = 20190107L;
    /**
     * Manager materials at ACTION_DOWN; writeObject stores their ids, and linkMaterial rebuilds
     * the list from those ids after readObject.
     */
    public ArrayList<Material> mBeforeMaterials = new ArrayList<>();
    /**
     * Materials after the erase; doAction copies them into the target list, and they are filled by
     * linkMaterial or setAfterMaterials.
     */
    public ArrayList<Material> mAfterMaterials = new ArrayList<>();

    /**
     * Set to true when the trajectory restarts mid-gesture, and set back to false by the worker
     * once a gesture ends.
     */
    private boolean mLockSize = false; //是否锁定橡皮擦大小

    /**
     * Truncates after scaling, for example scale 1.5 gives 150 by 105 and scale 0.33 gives 33 by
     * 23, because 70 × 0.33 = 23.1.
     */
    public static void resetSize(float scale) {
        EraseAction.width = (int)(EraseAction.DEFAULT_WIDTH * scale);
        EraseAction.height = (int)(EraseAction.DEFAULT_HEIGHT * scale);
    }
    /**
     * Restores the default 100 by 70 size.
     */
    public static void resetSize() {
        EraseAction.resetSize(1f);
    }

    static {
        // Starts with no permits, so the worker blocks until the first release.
        mCalSem = new Semaphore(0);

        // Only the exact string "true" turns active-pointer erasing on; any other value, including
        // the "false" default, leaves it off.
        if ("true".equals(Utils.getSystemProperty(PROPERTY_ACTIVE_ERASE, "false"))) {
            sAtiveTouchEerase = true;
        }

        // The static initializer runs once per class load, so exactly one worker is started here.
        if (mCalThread == null) {
            mCalThread = new EraseThread();
            mCalThread.start();
        }

        // The worker reads this list only after it gets a permit, and the semaphore starts with
        // none.
        packages = new ArrayList<>();
    }

    /**
     * Worker loop: it waits for a permit, drains the queue in FIFO order, splits materials for
     * each request, and at the end of a gesture redraws and marks the manager idle.
     */
    public static class EraseThread extends Thread {
        /**
         * Checked right after each wake-up; terminateCalThread sets it and then releases a permit
         * so a blocked worker returns.
         */
        public boolean stopped = false;

        @Override
        public void run() {
            // Collects image-space dirty rectangles over all requests of a gesture; it is cleared
            // only after the non-accelerated redraw at gesture end.
            Rect actionAllRuleRawRect = new Rect();
            while (true) {
                try {
                    // Blocks until onTouch queues a request or terminateCalThread asks the thread
                    // to stop.
                    mCalSem.acquire();

                    if (stopped) {
                        return;
                    }
                    // Takes any extra permits, so one wake-up handles several releases; the while
                    // loop below still processes every queued request. For example, with three
                    // pending permits, acquire takes one, tryAcquire takes a second and
                    // acquire(availablePermits) takes the third.
                    if (mCalSem.tryAcquire()) {
                        mCalSem.acquire(mCalSem.availablePermits());
                    }

                    // The size is read without the lock, so it is checked again inside the lock
                    // before removing the head.
                    while (EraseAction.packages.size() > 0) {
                        EraseRequest pkg;
                        synchronized (EraseAction.packages) {
                            if (EraseAction.packages.isEmpty()) {
                                break;
                            }
                            pkg = EraseAction.packages.remove(0);
                        }
                        // mManager is a weak reference set in onTouch; if the manager has been
                        // collected, run returns and the worker thread ends.
                        PanelManager mgr = pkg.action.mManager.get();
                        if (mgr == null) {
                            return;
                        }
                        Rect previousRect = pkg.previousRect;
                        Rect currentRect = pkg.currentRect;
                        // The requests carry screen rectangles; splitting works in image
                        // coordinates.
                        previousRect = mgr.rectToImagePos(previousRect);
                        currentRect = mgr.rectToImagePos(currentRect);
                        MotionEvent event = pkg.event;
                        // 在房间中时，把擦除区域通知出去
                        if (mgr.isInRoom()) {
                            JSONArray dataArr = new JSONArray();
                            JSONObject preObj = new JSONObject();
                            JSONObject curObj = new JSONObject();
                            preObj.put("left", previousRect.left);
                            preObj.put("right", previousRect.right);
                            preObj.put("bottom", previousRect.bottom);
                            preObj.put("top", previousRect.top);
                            curObj.put("left", currentRect.left);
                            curObj.put("right", currentRect.right);
                            curObj.put("bottom", currentRect.bottom);
                            curObj.put("top", currentRect.top);

                            dataArr.put(mgr.getRoleIndex());
                            dataArr.put(preObj);
                            dataArr.put(curObj);
                            mgr.handleEventListener(34, null, dataArr.toString());
                        }

                        // Changes the page's material lists; the result is null when nothing was
                        // split, or an empty Rect when doSplit1 throws.
                        Rect rawDirtyRect = pkg.action.doSplit(mgr, previousRect, currentRect, pkg.action);

                        if (rawDirtyRect != null) {
                            actionAllRuleRawRect.union(rawDirtyRect);
                        }
                        // This is the last queued request and it is an ACTION_UP: only the
                        // non-accelerated path redraws the collected area and clears it, and both
                        // paths then pause 30 ms before the check below.
                        if (EraseAction.packages.isEmpty() && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (!PaintView.isAccelerate()) {
                                mgr.reDrawWidthPadding(actionAllRuleRawRect);
                                actionAllRuleRawRect.setEmpty();
                            }
                            Thread.sleep(30);
                        }

                        // Needs onTouch to have cleared touching, so this runs once the gesture
                        // has ended and the queue is empty. It unlocks the size, schedules the
                        // clearing of mLastEraseRect after 1000 ms, and marks the manager not
                        // busy.
                        if (!EraseAction.touching && EraseAction.packages.isEmpty() && event.getActionMasked() == MotionEvent.ACTION_UP) {
                            pkg.action.setLockSize(false);
                            EraseAction.touching = false;
                            EraseAction.mHandler.removeMessages(0);
                            EraseAction.mHandler.sendEmptyMessageDelayed(0, 1000);
                            mgr.setBusy(false);
                            PaintView.doTouch(0, 0, 1, 0);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, including interruption and JSON errors, are logged, and the loop
                    // goes back to waiting on the semaphore.
                    XLog.error("erase thread semaphore: " + Utils.getStackTrace(e));
                }
            }
        }

    }

    /**
     * drawEraser rescales this bitmap to width by height when their sizes differ, and keeps the
     * scaled copy here.
     */
    public static void setEraserBitmap(Bitmap bitmap) {
        mEraserBitmap = bitmap;
    }

    /**
     * Centers the eraser on (x, y) and draws it on the given canvas, creating the shared overlay
     * paint on first use. For example, x=200 and y=150 with size 100 by 70 give (150,115,250,185).
     * An odd width loses a pixel, since 101/2 is 50. The returned rectangle is kept as
     * mLastEraseRect so the next move can clear it.
     */
    public static Rect drawEraser(Canvas canvas, int x, int y) {
        if (mEraserPaint == null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCFCCCCCC);
            paint.setAntiAlias(true);
            paint.setDither(true);
            // The blur mask is left off on 4K.
            if (!PaintView.is4k) {
                paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.INNER));
            }
            mEraserPaint = paint;
        }

        Rect effectRect = new Rect();
        // Without a bitmap it draws a rounded rectangle with radius 5; with one it draws the
        // bitmap at the same top-left corner and takes the rectangle from the bitmap's size.
        if (mEraserBitmap == null) {
            int left = x - (width / 2);
            int top = y - (height / 2);
            int right = x + (width / 2);
            int bottom = y + (height / 2);
            effectRect.set(left, top, right, bottom);
            RectF eraserRect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(eraserRect, 5, 5, mEraserPaint);
        } else {
            int left = x - (width / 2);
            int top = y - (height / 2);
            // Rescaling replaces the static bitmap, so later calls reuse the scaled copy until the
            // size changes again.
            if (mEraserBitmap.getWidth() != width || mEraserBitmap.getHeight() != height) {
                mEraserBitmap = BitmapUtils.scaleBitmap(mEraserBitmap, width, height);
            }
            effectRect.set(left, top, left + mEraserBitmap.getWidth(), top + mEraserBitmap.getHeight());
            canvas.drawBitmap(mEraserBitmap, left, top, mEraserPaint);
        }

        return effectRect;
    }

    /**
     * Builds the CLEAR-mode paint that onTouch passes to each new Eraser, so this needs to run
     * before a gesture starts to give it a non-null paint.
     */
    public static void init() {
        mErasePaint = new Paint();
        mErasePaint.setStrokeCap(Paint.Cap.SQUARE);
        mErasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mErasePaint.setColor(0);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Same geometry as the Canvas overload, but it draws on the manager's canvas, uses 2 dp
     * converted to pixels for the blur and the corner radius, and draws the bitmap without a
     * paint. Both overloads share mEraserPaint, so whichever creates it first sets its blur
     * radius.
     */
    public static Rect drawEraser(PanelManager panelManager, int x, int y) {
        final float margin = Utils.dpiTopixel(panelManager.getContext(), 2);
        if (mEraserPaint == null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCFCCCCCC);
            paint.setAntiAlias(true);
            paint.setDither(true);
            if (!PaintView.is4k) {
                paint.setMaskFilter(new BlurMaskFilter(margin, BlurMaskFilter.Blur.INNER));
            }
            mEraserPaint = paint;
        }

        Rect effectRect = new Rect();
        if (mEraserBitmap == null) {
            int left = x - (width / 2);
            int top = y - (height / 2);
            int right = x + (width / 2);
            int bottom = y + (height / 2);
            effectRect.set(left, top, right, bottom);
            RectF eraserRect = new RectF(left, top,
                    right, bottom);
            panelManager.getCanvas().drawRoundRect(eraserRect, margin, margin, mEraserPaint);
        } else {
            int left = x - (width / 2);
            int top = y - (height / 2);
            if (mEraserBitmap.getWidth() != width || mEraserBitmap.getHeight() != height) {
                mEraserBitmap = BitmapUtils.scaleBitmap(mEraserBitmap, width, height);
            }
            effectRect.set(left, top, left + mEraserBitmap.getWidth(), top + mEraserBitmap.getHeight());
            panelManager.getCanvas().drawBitmap(mEraserBitmap, left, top, null);
        }

        return effectRect;
    }

    private long spendTime = 0;

    public static void setNormalDraw(boolean mode) {
        mNormalDraw = mode;
    }

    /**
     * True only when PaintView reports acceleration and normal drawing isn't forced.
     */
    private boolean isAccDraw(PanelManager panelManager) {
        return !mNormalDraw && PaintView.isAccelerate();
    }

    /**
     * Runs when forced or when the manager isn't working. If any material was removed or split in
     * this gesture, it snapshots each changed page into afterRemoveMaps and registers this action
     * on the current page for undo. Otherwise, in erase-back mode, it resets the panel mode.
     * Either way finish is set.
     */
    private void releaseTouch(PanelManager panelManager, boolean force) {
        if (force || !panelManager.isWorking()) {
            if (mSplit) {
                // The keys of beforeRemoveMaps are the pages doSplit1 or doSplit2 changed, so the
                // after-snapshots cover the same pages as undo; a page that is no longer found
                // gets no after list.
                for (Integer index : beforeRemoveMaps.keySet()) {
                    Page page = panelManager.getPage(index);
                    if (null != page) {
                        afterRemoveMaps.put(index, new ArrayList<>(page.getCurrentMaterials()));
                    }
                }
                panelManager.getCurrentPage();
                panelManager.addAction(panelManager.getCurrentPage(), this);

                // Set at ACTION_DOWN when the other manager shows this manager's current page, so
                // that view is redrawn as well.
                if (drawOtherPanelManager) {
                    PanelManager otherPanelManager = panelManager.getOtherPanelManager();
                    if (otherPanelManager != null) {
                        otherPanelManager.reDraw();
                    }
                }
            } else if (panelManager.isEraseBack()){
                panelManager.setAllPanelMode(0);
            }
            finish = true;
        }
    }

    /**
     * Copy of the manager's materials taken when a gesture starts; its size decides whether
     * realtime erasing is allowed.
     */
    private List<Material> backupMaterial = null;
    /**
     * Union of the screen rectangles touched during the gesture; at the end it is converted to
     * image coordinates for the final redraw and the effect rectangle.
     */
    private Rect mAllRect = new Rect();
    private boolean updateScreen = false;
    private boolean drawOtherPanelManager = false;
    private Rect mWorkedRect = new Rect();
    /**
     * Screen position of the pointer chosen on the previous event; the previous rectangle and the
     * history distance check start from it.
     */
    private float mLastX;
    private float mLastY;
    private long mLastTouchEventTime = 0;
    /**
     * Set when a material was split; doSplit2 resets it at its start, and both split methods
     * return a dirty rectangle only while it is set.
     */
    public boolean hasSplit = false;
    /**
     * True once any material was removed or split during the gesture; releaseTouch records the
     * action only when it is set.
     */
    private boolean mSplit = false;
    /**
     * Scratch references to the material being split, overwritten for each material in the split
     * loops.
     */
    public PenAttributes steelPen;
    public Pen pen;
    public FunPen funPen;
    /**
     * Result of splitting the current material, reset before each one is tested.
     */
    public boolean split = false;
    /**
     * Overlay rectangle drawn last in the accelerated transparent path, cleared before the next
     * overlay is drawn.
     */
    private Rect mLastAccRect = new Rect();
    /**
     * Message 0 clears mLastEraseRect. onTouch removes any pending message on each event, and it
     * is sent again with a 1000 ms delay when a gesture ends, so the old overlay area is forgotten
     * only after a second of no erasing.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mLastEraseRect.setEmpty();
        }
    };

    // 开始滑动时记住偏移量
    private static float mOffsetX = 0;
    /**
     * Manager offset divided by scale at ACTION_DOWN, in image units. For example, offset 300 at
     * scale 2 gives 150. Both split methods shift the padded rectangles back by it and pass it to
     * splitByRegion.
     */
    private static float mOffsetY = 0;

    /**
     * Handles each touch event. It returns false, leaving the previous position unchanged, when a
     * history step jumps farther than allowed, and true otherwise.
     */
    @Override
    public boolean onTouch(PanelManager panelManager, MotionEvent event) {
        // The third argument to doTouch is 0 in accelerated drawing and 1 otherwise; the worker
        // and the gesture end send the same 1 call.
        if (isAccDraw(panelManager)) {
            PaintView.doTouch(0, 0, 0, 0);
        } else {
            PaintView.doTouch(0, 0, 1, 0);
        }
        boolean result = true;
        int action = event.getActionMasked();
        touching = true;
        // Set only once, on the first touch; the worker reaches the manager through this weak
        // reference in each request's action.
        if (mManager == null) {
            mManager = new WeakReference<>(panelManager);
        }
        final ShapeMatrix sm = panelManager.getShapeMatrix();
        Rect effectRect = null;
        // Keeps the previous overlay rectangle from being cleared while the gesture continues, so
        // filterRect can cover it.
        mHandler.removeMessages(0);
        boolean realTimeErase = false;
        // Set-up runs on ACTION_DOWN and also when no trajectory exists, for example after a
        // gesture end set mEraser to null.
        if (mEraser == null || action == MotionEvent.ACTION_DOWN) {
            spendTime = 0;

            mOffsetX = (panelManager.getOffsetX() / panelManager.getScale());
            mOffsetY = (panelManager.getOffsetY() / panelManager.getScale());

            mLastX = event.getX();
            mLastY = event.getY();
            PanelUtils.sendInEraseMode(panelManager.getContext(), true);
            backupMaterial = new ArrayList<>(panelManager.getMaterials());
            mAllRect.setEmpty();
            mEffectRect.setEmpty();
            mLastAccRect.setEmpty();
            // Looks through the other manager's continuous pages for the same Page object as this
            // manager's current page; the callback returns true on a match.
            PanelManager panelMgr = panelManager.getOtherPanelManager();
            if (panelMgr != null) {
                final Page currentPage = panelManager.getCurrentPage();
                drawOtherPanelManager = false;
                panelMgr.iterateContinuousPages(panelMgr.getCurrentPageIndex(), true, panelMgr.getShapeMatrix(), true, false, (page, shapeMatrix, pageIndex) -> {
                    if (currentPage == page) {
                        drawOtherPanelManager = true;
                        return true;
                    } else {
                        return false;
                    }
                });
            } else {
                drawOtherPanelManager = false;
            }
        }
        if (backupMaterial == null) {
            backupMaterial = new ArrayList<>(panelManager.getMaterials());
        }
        // Realtime mode splits on this thread; otherwise each move is queued for the worker.
        realTimeErase = panelManager.isEraseRealtime() && backupMaterial.size() < 10000000;
        final Canvas transpCanvas;
        Paint p = null;
        // Starts from the last overlay rectangle, so the redrawn area also covers where the old
        // overlay was drawn.
        Rect filterRect = new Rect(mLastEraseRect);
        float screenX = 0;
        float screenY = 0;
        float mScale = panelManager.getScale();
        // Largest allowed jump between consecutive history points, MAX_MOVE_DISTANCE converted
        // from dp to pixels; with fewer than two history samples it is raised to the larger
        // manager dimension, so only very long jumps are rejected.
        float maxMeterial = Utils.dpiTopixel(panelManager.getContext(), PanelManager.MAX_MOVE_DISTANCE);
        int historySize;
        // The large starting value lets the first candidate pointer win. A single-pointer event
        // with no history keeps it, so farMove comes out true.
        float distance = 1000000;
        // 获取用于擦除的实际点
        int index;
        // Outside active mode, a multi-pointer event other than ACTION_DOWN uses pointer id 0 if
        // present, otherwise the pointer closest to the last position by |dx|+|dy|. For example,
        // with the last position (100,100) and pointers at (110,100) and (300,300), the distances
        // are 10 and 400, so the first is chosen. Any other event uses index 0.
        if (!sAtiveTouchEerase) {
            index = -1;
            if (action != MotionEvent.ACTION_DOWN && event.getPointerCount() != 1) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    float deltaX = event.getX(i) - mLastX;
                    float deltaY = event.getY(i) - mLastY;
                    if (event.getPointerId(i) == 0) {
                        index = i;
                        break;
                    } else {
                        float tmp = Math.abs(deltaX) + Math.abs(deltaY);
                        if (tmp < distance) {
                            distance = tmp;
                            index = i;
                        }
                    }
                }
            }
            if (index == -1) {
                index = 0;
            }
        } else {
            index = event.getPointerCount() - 1;
        }
        screenX = event.getX(index);
        screenY = event.getY(index);
        // Image coordinates go to the trajectory, while the overlay and the swept rectangles stay
        // in screen coordinates.
        float x = panelManager.toImagePosX(screenX);
        float y = panelManager.toImagePosY(screenY);
        long eventTime = event.getEventTime();
        float moveX = mLastX;
        float moveY = mLastY;
        historySize = event.getHistorySize();
        if (historySize < 2) {
            maxMeterial = Math.max(panelManager.getWidth(), panelManager.getHeight());
        }
        // Skipped on ACTION_UP. Each history step is measured from the previous one, and a single
        // step over the limit rejects the whole event before mLastX and mLastY are updated, so the
        // next event is measured from the same old point.
        if (action != MotionEvent.ACTION_UP) {
            for (int i = 0; i < historySize; i++) {
                float historicalX = event.getHistoricalX(i);
                float historicalY = event.getHistoricalY(i);
                if ((distance = (float) Utils.pointDistance(moveX, moveY, historicalX, historicalY)) > maxMeterial) {
                    return false;
                }
                moveX = historicalX;
                moveY = historicalY;
            }
        }
        // distance is the last history step length, or the pointer-search or starting value when
        // there is no history.
        final boolean farMove = distance > width ? true : false;
        // The previous position is saved before it is overwritten, because the previous rectangle
        // is built from it.
        float lastX = mLastX;
        float lastY = mLastY;
        mLastX = screenX;
        mLastY = screenY;
        mLastTouchEventTime = eventTime;
        // Gesture start: it makes a new trajectory sized for the current scale, snapshots the
        // before materials, resets mSplit, prepares office materials in a room, and draws the
        // first overlay.
        if (mEraser == null || action == MotionEvent.ACTION_DOWN) {
            updateScreen = true;
            mEraser = new Eraser((int) (width * mScale), (int) (height * mScale), mErasePaint);
            mEraser.addPoint(x, y);
            mBeforeMaterials.clear();
            mBeforeMaterials.addAll(panelManager.getMaterials());
            mSplit = false;
            if (!isAccDraw(panelManager)) {
                PaintView.doTouch(0, 0, 0, 0);
            }
            if (panelManager.isInRoom()) {
                final List<OfficeMaterial> officeMaterials = panelManager.getOldOfficeManager().getMaterialList();
                for (OfficeMaterial officeMaterial : officeMaterials) {
                    officeMaterial.initErase();
                }
            }

            transpCanvas = panelManager.getWorkingCanvas();
            // With a transparent background under acceleration, the current bitmap is copied onto
            // the working canvas and pushed to the screen before the overlay is drawn.
            if (panelManager.isTransparentBackground() && PaintView.isAccelerate()) {
                transpCanvas.drawBitmap(panelManager.getCurrentBitmap(), 0, 0, null);
                panelManager.drawScreen();
            }

            mLastEraseRect = drawEraser(transpCanvas, (int) screenX, (int) screenY);

            effectRect = mLastEraseRect;
            filterRect.union(effectRect);
            mLastAccRect.set(effectRect);
            mAllRect.union(filterRect);
            // In mark mode the accelerated refresh covers the whole screen; otherwise it covers
            // only filterRect.
            if (isAccDraw(panelManager)) {
                if (panelManager.isMark()) {
                    PenAction.drawAcc(panelManager, new Rect(0, 0, panelManager.getWidth(), panelManager.getHeight()));
                } else {
                    PenAction.drawAcc(panelManager, filterRect, this);
                }
            } else {
                panelManager.drawScreen(filterRect);
            }
        } else {
            float last_x = lastX;
            float last_y = lastY;
            // A trajectory with no last point is restarted at this point and the size is locked;
            // this event only refreshes the screen and erases nothing.
            PointF preRate = mEraser.getLastPoint();
            // 轨迹没有上一个点时重新开始
            if (mEraser == null || preRate == null) {
                mEraser = new Eraser((int) (width * mScale), (int) (height * mScale), mErasePaint);
                setLockSize(true);
                mEraser.addPoint(x, y);
                panelManager.drawScreen(filterRect);
                return result;
            }
            // preRect1 is centered on the previous position and preRect on the current one. For
            // example, a move from (100,100) to (130,110) with size 100 by 70 gives
            // (50,65,150,135) and (80,75,180,145).
            Rect preRect1 = new Rect((int) (last_x - width / 2), (int) (last_y - height / 2), (int) (last_x
                    + width / 2), (int) (last_y + height / 2));

            Rect preRect = new Rect((int) (screenX - width / 2), (int) (screenY - height / 2), (int) (screenX
                    + width / 2), (int) (screenY + height / 2));
            Rect previousRect = preRect1;
            Rect currentRect = preRect;

            EraseRequest eraseRequest = null;
            // The request copies both rectangles; it is queued only outside realtime mode, and the
            // worker is woken after the preview below has been drawn.
            eraseRequest = new EraseRequest();
            eraseRequest.previousRect = new Rect(previousRect);
            eraseRequest.currentRect = new Rect(currentRect);
            eraseRequest.event = MotionEvent.obtain(event);
            eraseRequest.action = this;
            eraseRequest.farMove = farMove;
            if (!realTimeErase) {
                synchronized (packages) {
                    packages.add(eraseRequest);
                }
            }
            long spend = Utils.currentTime();
            // The dirty area is the union of both rectangles and the old overlay; tmpDirty is its
            // image-space version, used for material hit tests.
            Rect preMaxRect = new Rect(previousRect);
            Rect curMaxRect = new Rect(currentRect);
            Rect dirtyRect = preMaxRect;
            dirtyRect.union(curMaxRect);
            dirtyRect.union(filterRect);
            Rect tmpDirty = new Rect(dirtyRect);
            panelManager.rectToImagePos(tmpDirty);

            p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            final Canvas canvas = panelManager.getCanvas();
            // Realtime mode splits right away using the request's rectangles converted to image
            // coordinates, adds the returned area, and redraws it with padding.
            if (realTimeErase) {
                Rect rawDirtyRect = doSplit(panelManager, panelManager.rectToImagePos(eraseRequest.previousRect), panelManager.rectToImagePos(eraseRequest.currentRect), EraseAction.this);
                if (rawDirtyRect != null) {
                    tmpDirty.union(rawDirtyRect);
                }
            }

            if (realTimeErase) {
                panelManager.reDrawWidthPadding(tmpDirty);
                spendTime = Utils.currentTime() - spend;
            }

            // Queued mode draws a preview: it clears the dirty area on the manager canvas within a
            // clip, then redraws the non-Pen materials there. Office materials erase themselves
            // against the rectangles and mark the action split, while pens are split later by the
            // worker through doSplit.
            if (!realTimeErase) {
                canvas.save();
                canvas.clipRect(dirtyRect);
                canvas.drawRect(dirtyRect, p);

                // Drawing errors in the preview are ignored so the overlay and queue steps below
                // still run.
                try {
                    List<Material> materials = new ArrayList<>(panelManager.getMaterials());

                    if (realTimeErase) {
                        PanelUtils.rectAddWidth(tmpDirty, ERASE_MARGIN);
                    }
                    for (Material material : materials) {
                        if (material == null || material instanceof Pen){
                            continue;
                        }
                        if (material instanceof OfficeMaterial && material.isValid()){
                            OfficeMaterial officeMaterial = (OfficeMaterial) material;
                            Rect erasePreRect = new Rect(previousRect);
                            Rect erasecurRect = new Rect(currentRect);
                            if (officeMaterial.erase(erasePreRect, erasecurRect)) {
                                setSplit(true);
                            }
                            officeMaterial.draw(canvas, sm);
                        } else if (material.isValid() && material.intersect(tmpDirty)) {
                            material.draw(canvas, sm);
                        }
                    }

                } catch (Exception ex) {
                }

                try {
                    canvas.restore();
                } catch (Exception ex) {
                }
            }

            // The working canvas holds the overlay; realtime mode clears all of it, while queued
            // mode clears only the old overlay rectangle.
            final Canvas accCanvas = panelManager.getWorkingCanvas();
            if (realTimeErase) {
                PanelUtils.cleanCanvas(accCanvas);
            }


            // No new overlay is drawn on ACTION_UP, so nothing remains on screen after the finger
            // lifts.
            if (!isAccDraw(panelManager)) {
                if (!realTimeErase && !mLastEraseRect.isEmpty()) {
                    accCanvas.drawRect(mLastEraseRect, p);
                }
                if (action != MotionEvent.ACTION_UP) {
                    mLastEraseRect = drawEraser(accCanvas, (int) (screenX), (int) (screenY));
                }
            } else {
                if (!realTimeErase) {
                    accCanvas.drawRect(mLastEraseRect, p);
                }
                if (action != MotionEvent.ACTION_UP) {
                    mLastEraseRect = drawEraser(accCanvas, (int) (screenX), (int) (screenY));
                }
            }

            // The dirty area grows by 3 pixels. Non-accelerated drawing pushes it at once and
            // marks the action finished on ACTION_UP or ACTION_POINTER_UP. Accelerated drawing
            // adds it to filterRect and mAllRect.
            final Rect accDirtyRect = PanelUtils.rectAddWidth(dirtyRect, 3);
            if (!isAccDraw(panelManager)) {
                panelManager.drawScreen(accDirtyRect);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    finish = true;
                }
            } else {
                filterRect.union(accDirtyRect);
                mAllRect.union(accDirtyRect);
                Rect canvasRegion = new Rect(accDirtyRect);
                canvasRegion.union(mLastAccRect);
                // With a transparent background and a previous overlay, the old overlay is cleared
                // and a new one drawn. In mark mode, the union of the dirty area and both overlays
                // goes to PenAction.drawEraser together with the working bitmap.
                if (panelManager.isTransparentBackground() && !mLastAccRect.isEmpty()) {
                    if (panelManager.isMark()) {
                        final Canvas bitmapCanvas = panelManager.getWorkingCanvas();
                        Rect workingCanvasRegion = new Rect(accDirtyRect);
                        workingCanvasRegion.union(mLastAccRect);
                        bitmapCanvas.drawRect(workingCanvasRegion, p);
                        mLastAccRect = drawEraser(bitmapCanvas, (int) screenX, (int) screenY);
                        mLastEraseRect.set(mLastAccRect);
                        workingCanvasRegion.union(mLastAccRect);
                        PenAction.drawEraser(panelManager, workingCanvasRegion, panelManager.getWorkingBitmap());
                        if (workingCanvasRegion.left < 0) {
                            workingCanvasRegion.left = 0;
                        }
                        if (workingCanvasRegion.top < 0) {
                            workingCanvasRegion.top = 0;
                        }
                    } else {
                        // Outside mark mode, the overlay is drawn on the manager canvas through
                        // the other overload, the dirty area is refreshed, and the working canvas
                        // is cleared there.
                        accCanvas.drawRect(mLastAccRect, p);
                        mLastAccRect = drawEraser(panelManager, (int) screenX, (int) screenY);
                        mLastEraseRect.set(mLastAccRect);
                        PenAction.drawAcc(panelManager, accDirtyRect, null);
                        accCanvas.drawRect(accDirtyRect, p);
                    }
                } else {
                    PenAction.drawAcc(panelManager, accDirtyRect, null);
                }
            }

            // The trajectory point is in image coordinates.
            mEraser.addPoint(x, y);

            // One permit per queued request; in realtime mode nothing was queued, so nothing is
            // released.
            if (!realTimeErase) mCalSem.release();

            // End of the gesture. touching is cleared first so the worker's final branch can run
            // once the queue is empty. The wait loop polls every 20 ms until the worker has taken
            // every queued request, so none is dropped and the last one, an ACTION_UP, marks the
            // manager idle; the queue is then already empty when packages.clear() runs.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                mEraser = null;
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, 1000);

                while (packages.size() > 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                synchronized (packages) {
                    packages.clear();
                }

                // mAllRect is converted to image coordinates, redrawn, stored for getEffectRect
                // and passed to the draw listeners. After 280 ms, on the io scheduler,
                // PaintView.erase receives the same rectangle. releaseTouch is forced, so the
                // action is recorded even if the manager is still working.
                Rect effectRect1 = new Rect(mAllRect);
                panelManager.rectToImagePos(effectRect1);
                panelManager.reDraw(effectRect1, true);
                mEffectRect.set(effectRect1);
                panelManager.handleDrawEventListener(new Rect(effectRect1));
                panelManager.drawScreen();
                final Rect finalEffectRect = effectRect1;
                Observable.timer(280, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(aLong -> {
                            PaintView.erase(finalEffectRect.left, finalEffectRect.top, finalEffectRect.right, finalEffectRect.bottom);
                        });
                releaseTouch(panelManager, true);
                PaintView.doTouch(0, 0, 1, 0);
            }
        }

        return result;
    }

    /**
     * Picks doSplit2 for fixed continuous pages and doSplit1 otherwise. A doSplit1 exception
     * becomes an empty, non-null Rect, while doSplit2 exceptions reach the caller, where the
     * worker logs them.
     */
    private Rect doSplit(PanelManager panelManager, Rect previousRect, Rect currentRect, EraseAction action) {
        Rect rawDirtyRect = null;
        if (panelManager.isFixedPageMode() && panelManager.isContinuous()) {
            rawDirtyRect = doSplit2(panelManager, previousRect, currentRect, action);
        } else {
            try {
                rawDirtyRect = doSplit1(panelManager, previousRect, currentRect, action);
            } catch (Exception e) {
                return new Rect();
            }
        }
        return rawDirtyRect;
    }

    /**
     * Keyed by page index. Each page's material list is copied only before its first change in a
     * gesture, because the containsKey check keeps the earliest copy; undo restores these lists.
     */
    private Map<Integer, List<Material>> beforeRemoveMaps = new ArrayMap<>();
    /**
     * Filled by releaseTouch from each changed page's final materials; redo restores these lists.
     */
    private Map<Integer, List<Material>> afterRemoveMaps = new ArrayMap<>();

    // 非连续页模式下的擦除
    private Rect doSplit1(PanelManager panelManager, Rect previousRect, Rect currentRect, EraseAction action) {
        Rect rawDirtyRect = new Rect();
        Rect rect = new Rect(previousRect);
        rect.union(currentRect);
        Rect preRect = new Rect(previousRect);
        Rect curRect = new Rect(currentRect);
        PanelUtils.rectAddWidth(preRect, 1);
        PanelUtils.rectAddWidth(curRect, 1);
        Rect effectErect = new Rect();
        effectErect.union(previousRect);
        effectErect.union(currentRect);
        preRect.offset((int) -mOffsetX, (int) -mOffsetY);
        curRect.offset((int) -mOffsetX, (int) -mOffsetY);
        Region r = PanelUtils.rectToRegion(preRect, curRect);
        Rect eraseRect = new Rect();
        rawDirtyRect.union(rect);
        final com.obtenor.paint.core.Page page = panelManager.getPage(panelManager.getTouchDownPage());
        List<Material> materials = null;
        int page_index = panelManager.getTouchDownPage();
        if (page == null) {
            return new Rect();
        } else {
            materials = page.getCurrentMaterials();
        }
        // Walks back to front from the first size, and also checks i against the current size
        // because removals shrink the list; removing index 4 of 5, for example, leaves index 3
        // unaffected.
        int initSize = materials.size();

        Rect screenRect = new Rect(0, 0, panelManager.getWidth(), panelManager.getHeight());
        panelManager.rectToImagePos(screenRect);
        // Unless the eraser mode is all, canPenBeErased decides which pens and shapes may be
        // touched.
        boolean hasRestricts = panelManager.getGlobalSettings().getEraserMode() != EraserMode.all;
        for (int i = initSize - 1; i >= 0 && i < materials.size(); i--) {
            Material material = materials.get(i);

            if (material instanceof Pen || material instanceof ShapeTool) {
                if (hasRestricts && !panelManager.canPenBeErased(material)) {
                    continue;
                }

                List<Material> newPens = null;
                Rect elemRect = material.rect();
                if (initSize > 10000 && !(elemRect.bottom >= screenRect.top && elemRect.top <= screenRect.bottom && elemRect.right >= screenRect.left
                        && elemRect.left <= screenRect.right)) { //对象过多时，屏幕外对象不处理
                    continue;
                }
                // A material lying wholly inside the swept rect is removed outright and records
                // this action, without being split; the page is snapshotted first, for undo.
                if (material.containInRect(rect)) {
                    if (!beforeRemoveMaps.containsKey(page_index)) {
                        beforeRemoveMaps.put(page_index, new ArrayList<>(materials));
                    }
                    mSplit = true;
                    material.actions().add(action);
                    // Removal without a split sets mSplit but not hasSplit.
                    materials.remove(material);
                    continue;
                }
                // Only materials whose bounds intersect the swept rectangle are offered for
                // splitting; each kind puts its pieces into newPens.
                split = false;
                if (Rect.intersects(elemRect, rect)) {
                    newPens = new ArrayList<>();
                    if (material instanceof FunPen) {
                        pen = (Pen) material;
                        funPen = (FunPen) pen;
                        steelPen = funPen.getContent();
                        split = steelPen.splitByRegion(previousRect, currentRect, r, newPens, pen.actions(), false, (int) mOffsetX, (int) mOffsetY);
                    } else if (material instanceof ShapeTool) {
                        ShapeTool tool = (ShapeTool) material;
                        split = tool.split(previousRect, currentRect, newPens);
                        if (split) {
                            // Circles, Bézier shapes and filled shapes add their whole bounds to
                            // the dirty area, so the redraw covers the full shape.
                            if (tool instanceof CircleTool || tool instanceof BezierTool || tool.hasFillColor()) {
                                rawDirtyRect.union(tool.rect());
                            }
                        }
                    } else if (material instanceof Pen) {
                        pen = (Pen) material;
                        // A failed pen split leaves split false, so the pen stays as it was.
                        try {
                            split = pen.splitOutsideRegion(previousRect, currentRect, newPens);
                        } catch (Exception e) {
                        }
                    }

                }

                // On a split, the page is snapshotted, the original is removed, and each piece is
                // tagged with this action and inserted through the material manager.
                if (split) {
                    hasSplit = true;
                    mSplit = true;
                    if (!beforeRemoveMaps.containsKey(page_index)) {
                        beforeRemoveMaps.put(page_index, new ArrayList<>(materials));
                    }
                    action.setSplit(true);

                    try {
                        materials.remove(material);
                    } catch (NoSuchElementException e) {
                    }

                    for (int j = 0; j < newPens.size(); j++) {
                        Material newPen = newPens.get(j);
                        newPen.actions().add(action);
                        panelManager.getMaterialManager().insertOnPage(page, newPen);
                    }
                }
            }
        }
        // Returns the swept rectangle plus any added shape bounds when hasSplit is set; otherwise
        // it returns null, so the worker adds nothing to its redraw area.
        if (hasSplit) {
            return rawDirtyRect;
        }
        return null;
    }

    /**
     * Applies the same removal and splitting to each continuous page from the touch-down page
     * onward, using each page's own shape matrix; it returns null if the touch-down page is
     * missing.
     */
    private Rect doSplit2(final PanelManager panelManager, final Rect pr, final Rect cr, final EraseAction action) {
        Rect rawDirtyRect = new Rect();
        final Rect rect = new Rect(pr);
        rect.union(cr);
        pen = null;
        final Rect preRect = new Rect(pr);
        final Rect curRect = new Rect(cr);
        PanelUtils.rectAddWidth(preRect, 1);
        PanelUtils.rectAddWidth(curRect, 1);
        final Rect effectErect = new Rect();
        effectErect.union(pr);
        effectErect.union(cr);
        preRect.offset((int) -mOffsetX, (int) -mOffsetY);
        curRect.offset((int) -mOffsetX, (int) -mOffsetY);
        final Rect elemRect = new Rect();
        rawDirtyRect.union(rect);
        hasSplit = false;
        split = false;
        final com.obtenor.paint.core.Page page = panelManager.getPage(panelManager.getTouchDownPage());
        if (page == null) {
            return null;
        }
        ShapeMatrix mShapeMatrix = new ShapeMatrix(page.getMatrixFor(panelManager));
        panelManager.iterateContinuousPages(panelManager.getTouchDownPage(), true, panelManager.getShapeMatrix(), true, true, new PanelManager.ContinuousPageRunner() {
            @Override
            public boolean run(com.obtenor.paint.core.Page page, ShapeMatrix shape_matrix, int page_index) {
                final List<Material> materials = page.getCurrentMaterials();
                int initSize = materials.size();
                final Rect m_pr = new Rect(pr);
                final Rect m_cr = new Rect(cr);
                final Rect m_effectErect = new Rect(effectErect);
                final Rect m_rect = new Rect(rect);
                // Each rectangle is taken from image to screen and then into this page's image
                // space, so a single screen sweep lands in the right place on every page.
                panelManager.rectToScreenPos(m_pr);
                panelManager.rectToImagePos(m_pr, shape_matrix);
                panelManager.rectToScreenPos(m_cr);
                panelManager.rectToImagePos(m_cr, shape_matrix);
                panelManager.rectToScreenPos(m_effectErect);
                panelManager.rectToImagePos(m_effectErect, shape_matrix);
                panelManager.rectToScreenPos(m_rect);
                panelManager.rectToImagePos(m_rect, shape_matrix);
                final Rect m_preRect = new Rect(preRect);
                final Rect m_curRect = new Rect(curRect);
                panelManager.rectToScreenPos(m_preRect);
                panelManager.rectToImagePos(m_preRect, shape_matrix);
                panelManager.rectToScreenPos(m_curRect);
                panelManager.rectToImagePos(m_curRect, shape_matrix);
                final Region m_r = PanelUtils.rectToRegion(m_preRect, m_curRect);
                final Rect m_elemRect = new Rect(m_effectErect);

                for (int i = initSize - 1; i >= 0 && i < materials.size(); i--) {
                    Material material = materials.get(i);
                    // Filters with canBeErased, then skips anything that isn't a pen or shape, or
                    // that is invalid.
                    if (!panelManager.canBeErased(material)) {
                        continue;
                    }
                    if (!(material instanceof Pen || material instanceof ShapeTool)) {
                        continue;
                    }
                    List<Material> newPens = null;
                    split = false;
                    if (!material.isValid()) {
                        continue;
                    }
                    elemRect.set(material.rect());
                    if (material.containInRect(m_rect)) {
                        if (!beforeRemoveMaps.containsKey(page_index)) {
                            beforeRemoveMaps.put(page_index, new ArrayList<>(materials));
                        }
                        mSplit = true;
                        material.actions().add(action);
                        try {
                            materials.remove(material);
                        } catch (NoSuchElementException e) {
                        }
                        continue;
                    }

                    if (Rect.intersects(elemRect, m_rect)) {
                        newPens = new ArrayList<>();
                        if (material instanceof FunPen) {
                            pen = (Pen) material;
                            funPen = (FunPen) pen;
                            steelPen = funPen.getContent();
                            split = steelPen.splitByRegion(m_pr, m_cr, m_r, newPens, pen.actions(), false, (int) mOffsetX, (int) mOffsetY);
                        } else if (material instanceof ShapeTool) {
                            ShapeTool tool = (ShapeTool) material;
                            split = tool.split(m_pr, m_cr, newPens);
                            if (split) {
                                if (tool instanceof CircleTool || tool instanceof BezierTool || tool.hasFillColor()) {
                                    rawDirtyRect.union(tool.rect());
                                }
                            }
                        } else if (material instanceof Pen) {
                            pen = (Pen) material;
                            try {
                                split = pen.splitOutsideRegion(m_pr, m_cr, newPens);
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (split) {
                        if (!beforeRemoveMaps.containsKey(page_index)) {
                            beforeRemoveMaps.put(page_index, new ArrayList<>(materials));
                        }
                        hasSplit = true;
                        mSplit = true;
                        action.setSplit(true);
                        try {
                            materials.remove(material);
                        } catch (NoSuchElementException e) {
                        }

                        for (int j = 0; j < newPens.size(); j++) {
                            Material newPen = newPens.get(j);
                            newPen.actions().add(action);
                            panelManager.getMaterialManager().insertOnPage(page, newPen);
                        }
                    }
                }

                // Returns false for every page.
                return false;
            }
        });

        // hasSplit was reset at the start of this call, so a rectangle comes back only if a split
        // happened on one of the iterated pages.
        if (hasSplit) {
            return rawDirtyRect;
        }
        return null;
    }

    /**
     * Reads the base fields, then a count followed by 4-byte ids for the before list and again for
     * the after list. A short read returns false. The shape list is read only for newer versions.
     * Ids are resolved to materials later by linkMaterial.
     */
    @Override
    public boolean readObject(DataReader reader) throws IOException {
        super.readObject(reader);
        byte[] buffer = new byte[4];
        mBeforeMaterialIdList = new ArrayList<Integer>();
        mAfterMaterialIdList = new ArrayList<Integer>();
        mShapeMaterialIdList = new ArrayList<Integer>();
        int beforeCnt = Utils.readInputStreamInt(reader, buffer);
        int id = 0;
        for (int i = 0; i < beforeCnt; ++i) {
            if (reader.read(buffer) != 4) {
                return false;
            }
            id = Utils.byteArrayToInt(buffer);
            mBeforeMaterialIdList.add(id);
        }
        int afterCnt = Utils.readInputStreamInt(reader, buffer);
        for (int i = 0; i < afterCnt; ++i) {
            if (reader.read(buffer) != 4) {
                return false;
            }
            id = Utils.byteArrayToInt(buffer);
            mAfterMaterialIdList.add(id);
        }

        if (readVersionId >= 20190107) {
            int shapeCnt = Utils.readInputStreamInt(reader, buffer);
            for (int i = 0; i < shapeCnt; ++i) {
                id = Utils.readInputStreamInt(reader, buffer);
                mShapeMaterialIdList.add(id);
            }
        }

        return true;
    }

    /**
     * Writes the base fields at least at this class's version, then the before count and ids, the
     * after count and ids, and a zero shape count, so a reader of the newer format gets an empty
     * shape list.
     */
    @Override
    public boolean writeObject(DataWriter writer) throws IOException {
        if (super.serialVersionUID < serialVersionUID) {
            super.serialVersionUID = serialVersionUID;
        }
        super.writeObject(writer);
        int beforeCnt = mBeforeMaterials.size();
        writer.write(Utils.intToByteArray(beforeCnt));
        for (int i = 0; i < beforeCnt; ++i) {
            Material material = mBeforeMaterials.get(i);
            writer.write(Utils.intToByteArray(material.getId()));
        }
        int afterCnt = mAfterMaterials.size();
        writer.write(Utils.intToByteArray(afterCnt));
        for (int i = 0; i < afterCnt; ++i) {
            Material material = mAfterMaterials.get(i);
            writer.write(Utils.intToByteArray(material.getId()));
        }
        // 形状 id 的数量，固定写 0
        writer.write(Utils.intToByteArray(0));
        return true;
    }

    /**
     * Replaces the target materials with the after list.
     */
    @Override
    public void doAction(PanelManager panelManager, Material oldMaterial) {
        getTargeMaterials(panelManager).clear();
        getTargeMaterials(panelManager).addAll(mAfterMaterials);
    }

    /**
     * After materials come first, followed by any before materials not already present by equals.
     * For example, after [A,B] and before [B,C] give [A,B,C].
     */
    @Override
    public List<Material> getAllMaterials() {
        List<Material> all = new ArrayList<>();
        all.addAll(mAfterMaterials);
        for (Material m : mBeforeMaterials) {
            if (!all.contains(m)) {
                all.add(m);
            }
        }
        return all;
    }

    public List<Material> getBeforeMaterials() {
        return mBeforeMaterials;
    }

    public List<Material> getAfterMaterials() {
        return mAfterMaterials;
    }

    /**
     * For each changed page, the layer at layerIndex is refilled with the before snapshot. Pages
     * that aren't found and out-of-range layers are skipped. The returned rectangle is empty.
     */
    @Override
    public Rect undo(PanelManager panelManager) {

        for (Integer key : beforeRemoveMaps.keySet()) {
            int currentIndex = panelManager.getCurrentPageIndex();
            com.obtenor.paint.core.Page page1 = panelManager.getPage(key);
            if (page1 == null) continue;
            List<Page.Layer> layers1 = page1.getLayers();
            if (layerIndex >= 0 && layerIndex < layers1.size()) {
                Page.Layer layer1 = layers1.get(layerIndex);
                layer1.materials.clear();
                List<Material> before = beforeRemoveMaps.get(key);
                layer1.materials.addAll(before);
            }
        }
        Rect rawDirtyRect = new Rect();
        rawDirtyRect.setEmpty();
        return rawDirtyRect;
    }

    /**
     * Mirrors undo with the after snapshots taken by releaseTouch, and also returns an empty
     * rectangle.
     */
    @Override
    public Rect redo(PanelManager panelManager) {

        Rect rawDirtyRect = new Rect();
        for (Integer key : afterRemoveMaps.keySet()) {
            int currentIndex = panelManager.getCurrentPageIndex();
            com.obtenor.paint.core.Page page1 = panelManager.getPage(key);
            if (page1 == null) continue;
            List<Page.Layer> layers1 = page1.getLayers();
            if (layerIndex >= 0 && layerIndex < layers1.size()) {
                Page.Layer layer1 = layers1.get(layerIndex);
                layer1.materials.clear();
                List<Material> after = afterRemoveMaps.get(key);
                layer1.materials.addAll(after);
            }
        }
        rawDirtyRect.setEmpty();
        return rawDirtyRect;
    }


    /**
     * The id lists are created only by readObject, so that call comes first. Matches follow the
     * order of the given list, and a material given twice is added twice.
     */
    @Override
    public void linkMaterial(List<Material> materials) {
        for (Material m : materials) {
            int id = m.getId();
            if (mBeforeMaterialIdList.contains(id)) {
                mBeforeMaterials.add(m);
            }
            if (mAfterMaterialIdList.contains(id)) {
                mAfterMaterials.add(m);
            }
        }

    }
    public boolean isLockSize() {
        return mLockSize;
    }

    /**
     * 是否锁住橡皮擦大小
     * @param mLockSize
     */
    public void setLockSize(boolean mLockSize) {
        this.mLockSize = mLockSize;
    }

    /**
     * Clears shared static state as well: the overlay paint is rebuilt lazily on the next draw,
     * the custom bitmap is dropped, and the size returns to the defaults.
     */
    public void reset() {
        mSplit = false;
        mLastTouchEventTime = 0;
        mEraser = null;
        mEraserPaint = null;
        mEraserBitmap = null;
        width = EraseAction.DEFAULT_WIDTH;
        height = EraseAction.DEFAULT_HEIGHT;
    }

    /**
     * Stores the given list reference; doAction and writeObject read it from then on.
     */
    public void setAfterMaterials(ArrayList<Material> mAfterMaterials) {
        this.mAfterMaterials = mAfterMaterials;
    }

    public void setBeforeMaterials(ArrayList<Material> mBeforeMaterials) {
        this.mBeforeMaterials = mBeforeMaterials;
    }

    /**
     * Returns a copy of the image rectangle saved at the last gesture end.
     */
    public static Rect getEffectRect() {
        return new Rect(mEffectRect);
    }

    /**
     * Also writes the system property, so the static initializer reads the same choice at the next
     * class load.
     */
    public static void setActiveErase(boolean active) {
        sAtiveTouchEerase = active;
        Utils.setSystemProperty(PROPERTY_ACTIVE_ERASE, active ? "true" : "false");
    }

    // 终止计算线程
    public static void terminateCalThread() {
        if (mCalThread != null) {
            mCalThread.stopped = true;
        }
        mCalSem.release();
    }

    /**
     * Filled by readObject and turned into materials by linkMaterial; the shape ids are read but
     * never resolved.
     */
    private List<Integer> mBeforeMaterialIdList = null;
    private List<Integer> mAfterMaterialIdList = null;
    private List<Integer> mShapeMaterialIdList = null;
    /**
     * Set by releaseTouch, and by onTouch on ACTION_UP or ACTION_POINTER_UP in non-accelerated
     * drawing.
     */
    private boolean finish = false;

    public static Bitmap getEraserBitmap() {
        return mEraserBitmap;
    }


    public boolean isFinish() {
        return finish;
    }

    public void setSplit(boolean split) {
        mSplit = split;
    }

    /**
     * Like reset, but it keeps the eraser size, paint and bitmap.
     */
    public void clearStatus() {
        mSplit = false;
        mLastTouchEventTime = 0;
        mEraser = null;
    }
}
