/*
 * Keeps two static registries that map short names to drawable and action classes, and a
 * SurfaceView panel that feeds touch and pinch gestures into a PanelManager. Lookups in both
 * directions go through the same ArrayMaps, so registerBuiltins must run before a name is
 * resolved. In PanelView, each touch goes in order to the raw listener, the manager's
 * finger-motion copy, the scale detector, and then the manager. A Handler posts delayed messages
 * that clear the manager's operating flag and send a follow-up PaintView touch. The ScaleListener
 * turns pinch gestures into manager scale and offset calls, and uses manager status 3 to mark an
 * active pinch.
 */
package com.obtenor.paint.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.ConvertImageAction;
import com.obtenor.paint.action.DeleteAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.InsertImageAction;
import com.obtenor.paint.action.InsertTextAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.MultiTextWidthAction;
import com.obtenor.paint.action.AddStickerAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.RotateAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.action.UpdateTextAction;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.AxisTool;
import com.obtenor.paint.drawable.BezierTool;
import com.obtenor.paint.drawable.CircleTool;
import com.obtenor.paint.drawable.EllipseTool;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Eraser;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.MarkFunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.ShapeTool;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.drawable.WaveTool;
import com.obtenor.paint.drawable.polygon.ArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.BothArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.CirclePolygon;
import com.obtenor.paint.drawable.polygon.ConePolygon;
import com.obtenor.paint.drawable.polygon.CubePolygon;
import com.obtenor.paint.drawable.polygon.CylinderPolygon;
import com.obtenor.paint.drawable.polygon.DashLinePolygon;
import com.obtenor.paint.drawable.polygon.EquTrianglePolygon;
import com.obtenor.paint.drawable.polygon.FrustumPolygon;
import com.obtenor.paint.drawable.polygon.HalfSpherePolygon;
import com.obtenor.paint.drawable.polygon.LinePolygon;
import com.obtenor.paint.drawable.polygon.PentagramPolygon;
import com.obtenor.paint.drawable.polygon.PyramidPolygon;
import com.obtenor.paint.drawable.polygon.RectanglePolygon;
import com.obtenor.paint.drawable.polygon.RhombusPolygon;
import com.obtenor.paint.drawable.polygon.RightTrianglePolygon;
import com.obtenor.paint.drawable.polygon.SpherePolygon;
import com.obtenor.paint.drawable.polygon.SquareFrustumPolygon;
import com.obtenor.paint.drawable.polygon.TrapeziumPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPrismPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPyramidPolygon;
import com.obtenor.paint.utils.XLog;
import com.obtenor.paint.views.ScaleGestureDetector;

import java.util.Iterator;
import java.util.Map;

import org.caldavan.paint.action.InsertOfficeAction;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;

public class PanelObjects {
    /**
     * Keyed by name. A later put with a key that is already present replaces the earlier class, so
     * registering twice under one name leaves a single entry.
     */
    static public Map<String, Class> drawableClasses = new ArrayMap<>();
    static public Map<String, Class> actionClasses = new ArrayMap<>();
    /**
     * Set only by registerBuiltins, and set before any registration, so a repeat call returns at
     * once and registers nothing.
     */
    static public boolean initialized = false;

    /**
     * The key is the simple name, so two action classes with the same simple name in different
     * packages share one slot, and the later call wins.
     */
    static public void registerAction(Class actionClass) {
        actionClasses.put(actionClass.getSimpleName(), actionClass);
    }

    static public void registerDrawable(Class drawableClass) {
        drawableClasses.put(drawableClass.getSimpleName(), drawableClass);
    }

    /**
     * Returns null when no class is registered under the name.
     */
    static public Class findActionClass(String name) {
        return actionClasses.containsKey(name) ? actionClasses.get(name) : null;
    }

    /**
     * Walks the values and the keys iterators in lockstep and relies on ArrayMap giving both in
     * the same index order. It compares fully qualified names, so the key it returns can differ
     * from the simple name: AddStickerAction.class yields "PasteAction". Unregistered classes give
     * "". A class stored under two keys yields whichever key comes first in map order.
     */
    static public String findActionName(Class actionClass) {
        String name = actionClass.getName();
        Iterator<String> keys = actionClasses.keySet().iterator();
        for (Class actionCls : actionClasses.values()) {
            if (name.equals(actionCls.getName())) {
                return keys.next();
            }
            keys.next();
        }
        return "";
    }

    /**
     * Returns null for unknown names, just like findActionClass.
     */
    static public Class findDrawableClass(String name) {
        return drawableClasses.containsKey(name) ? drawableClasses.get(name) : null;
    }

    /**
     * Uses the same lockstep walk as findActionName. Selector.class yields "SelectorMaterial"
     * because of its explicit key, and an unregistered class gives "".
     */
    static public String findDrawableName(Class drawableClass) {
        String name = drawableClass.getName();
        Iterator<String> keys = drawableClasses.keySet().iterator();
        for (Class clazz : drawableClasses.values()) {
            if (name.equals(clazz.getName())) {
                return keys.next();
            }
            keys.next();
        }
        return "";
    }

    public static void registerBuiltins() {
        if (initialized) {
            return;
        }
        initialized = true;

        registerDrawable(Pen.class);
        registerDrawable(FunPen.class);
        registerDrawable(Image.class);
        registerDrawable(EraseMaterial.class);
        registerDrawable(Eraser.class);
        // Put directly instead of through registerDrawable, so Selector is found under
        // "SelectorMaterial" and not under its simple name.
        drawableClasses.put("SelectorMaterial", Selector.class);
        registerDrawable(ShapeMaterial.class);
        registerDrawable(Text.class);
        registerDrawable(ArrowLinePolygon.class);
        registerDrawable(BothArrowLinePolygon.class);
        registerDrawable(CirclePolygon.class);
        registerDrawable(ConePolygon.class);
        registerDrawable(CubePolygon.class);
        registerDrawable(CylinderPolygon.class);
        registerDrawable(DashLinePolygon.class);
        registerDrawable(EquTrianglePolygon.class);
        registerDrawable(FrustumPolygon.class);
        registerDrawable(HalfSpherePolygon.class);
        registerDrawable(LinePolygon.class);
        registerDrawable(PyramidPolygon.class);
        registerDrawable(RectanglePolygon.class);
        registerDrawable(RhombusPolygon.class);
        registerDrawable(RightTrianglePolygon.class);
        registerDrawable(SpherePolygon.class);
        registerDrawable(SquareFrustumPolygon.class);
        registerDrawable(TrapeziumPolygon.class);
        registerDrawable(TriangularPrismPolygon.class);
        registerDrawable(TriangularPyramidPolygon.class);
        registerDrawable(MultiText.class);
        registerDrawable(PentagramPolygon.class);
        registerDrawable(MarkFunPen.class);
        registerDrawable(ShapeTool.class);
        registerDrawable(BezierTool.class);
        registerDrawable(CircleTool.class);
        registerDrawable(EllipseTool.class);
        registerDrawable(WaveTool.class);
        registerDrawable(AxisTool.class);
        registerDrawable(OfficeMaterial.class);
        registerDrawable(PdfMaterial.class);
        registerDrawable(WordMaterial.class);
        registerDrawable(PPTMaterial.class);
        registerDrawable(Polygon.class);
        registerDrawable(Material.class);
        registerDrawable(AudioRecorder.class);
        registerDrawable(GifImage.class);

        registerAction(FunPenAction.class);
        registerAction(PenAction.class);
        registerAction(CleanAction.class);
        registerAction(DeleteAction.class);
        registerAction(EraseAction.class);
        registerAction(EraseMaterialAction.class);
        registerAction(InsertImageAction.class);
        registerAction(MoveAndZoomAction.class);
        // AddStickerAction is stored under "PasteAction", the name saved histories use.
        actionClasses.put("PasteAction", AddStickerAction.class);
        registerAction(PolygonAction.class);
        registerAction(RotateAction.class);
        registerAction(SelectAction.class);
        registerAction(InsertTextAction.class);
        registerAction(InsertOfficeAction.class);
        registerAction(MultiTextWidthAction.class);
        registerAction(UpdateTextAction.class);
        registerAction(RotateAction.class);
        registerAction(ConvertImageAction.class);
        registerAction(Action.class);

    }

    /**
     * A SurfaceView that is its own surface callback and its own touch listener. Every constructor
     * goes through setup, which builds a new PanelManager with scaling enabled, so manager is
     * non-null once construction returns.
     */
    static public class PanelView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

        public SurfaceHolder holder = null;
        public boolean showing = false;
        public ScaleGestureDetector scaleDetector = null;
        public OnCreateListener createListener = null;
        public PanelManager.EraseListener eraseListener = null;
        public TouchListener rawTouchListener = null;
        public boolean drawOnSurface = true;
        public InitDoneListener initDoneListener = null;
        public TouchCallback onTouchListener = null;
        /**
         * Static and shared by every PanelView. It is read only in initPanel, so setAnnotatoin
         * must be called before a view is built to affect it.
         */
        public static boolean annotation;
        public int designWidth = 1920;
        public int designHeight = 1080;
        public Context context = null;
        public PointF position = new PointF(0.0f, 0.0f);

        public Surface surface;

        public static void logDebug(String info) {
            XLog.dbg(info);
        }

        public static void logInfo(String info) {
            XLog.info(info);
        }

        public static int checkSigned() {
            return PaintView.isSigned();
        }

        public static void setAnnotatoin(boolean inText) {
            annotation = inText;
        }

        public interface TouchListener {
            void onTouch(MotionEvent motionEvent);
        }

        public PanelView(Context context) {
            super(context);
            setup(context);
        }

        public PanelView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setup(context);
        }

        public PanelView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setup(context);
        }

        public PanelManager manager = null;
        public PanelNetManager netManager = null;

        public final void setup(Context context) {
            initPanel(context, true, null);
        }

        /**
         * In annotation mode, drawOnSurface is cleared and the surface keeps its default z-order.
         * Otherwise the surface is placed on top of the window. Both paths use a translucent
         * format. A supplied PanelManager is reused; otherwise a new one is created with the given
         * enableScale.
         */
        public final void initPanel(Context context, boolean enableScale, PanelManager panel) {
            long stime = System.currentTimeMillis();
            this.context = context;
            holder = getHolder();
            holder.addCallback(this);
            if (annotation) {
                drawOnSurface = false;
                getHolder().setFormat(PixelFormat.TRANSLUCENT);
            } else {
                setZOrderOnTop(true);
                setZOrderMediaOverlay(false);
                getHolder().setFormat(PixelFormat.TRANSLUCENT);
            }
            setOnTouchListener(this);

            // The ScaleListener reads manager from the enclosing view only when gestures arrive,
            // so creating it before manager is assigned below is fine. Stylus and quick scale are
            // turned off, and a minimum span of 1 lets two fingers very close together still count
            // as a pinch.
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            scaleDetector.setStylusScaleEnabled(false);
            scaleDetector.setQuickScaleEnabled(false);
            scaleDetector.setMinSpan(1);

            if (panel != null) {
                manager = panel;
                netManager = manager.getPanelNetManager();
            } else {
                manager = new PanelManager(context, enableScale);
                netManager = manager.getPanelNetManager();
            }

            // When this is reached from a constructor, field initializers have already set
            // initDoneListener to null, so the callback can fire only on a later direct call to
            // initPanel.
            if (this.initDoneListener != null) {
                this.initDoneListener.onInitDone();
            }

            // Logs how many milliseconds initialization took.
            logDebug("PanelView: " +( System.currentTimeMillis() -stime));
        }

        /**
         * Set by touches that arrive while the manager status is 3 or 4. It is read and reset on
         * the finger-up event.
         */
        public boolean needRedraw = false;

        /**
         * The no-argument Handler binds to the looper of the thread that builds the view. Message
         * 1 clears the manager's operating flag. Message 2 repeats the same PaintView.doTouch call
         * that onScaleBegin makes.
         */
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        manager.setOperating(false);
                        break;
                    case 2:
                        PaintView.doTouch(0, 0, 1, 0);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        public long lastTime = 0;

        /**
         * Always returns true, so the view keeps getting the rest of every gesture.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // A new touch within 30 ms of a finger-up cancels the pending follow-up touch that the
            // up event scheduled.
            handler.removeMessages(2);
            if (rawTouchListener != null) {
                rawTouchListener.onTouch(event);
            }

            // Only ACTION_UP counts as the end here. ACTION_CANCEL and a secondary pointer lifting
            // are treated as ongoing motion.
            boolean isUp = event.getActionMasked() == MotionEvent.ACTION_UP;

            // The event is copied with MotionEvent.obtain because the framework reuses the
            // original after dispatch. On up, null is passed to clear the stored motion.
            manager.setFingerMotion(!isUp, isUp ? null : MotionEvent.obtain(event));

            // Pinch detection is fed only while the manager is not busy, so a pinch cannot start
            // in the middle of a stroke.
            if (!manager.isWorking()) {
                scaleDetector.onTouchEvent(event);
            }

            // Status 3 is set by onScaleBegin. While the status is 3 or 4 the raw event is also
            // handed to the manager, and a final redraw is owed.
            if (manager.getStatus() == 4 || manager.getStatus() == 3) {
                manager.setMotionEvent(event);
                needRedraw = true;
            }

            manager.onTouch(event);

            // Each event pushes the operating timeout back. The flag clears 550 ms after the last
            // touch: an up at time t clears it at t+550, unless another event comes first.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 550);

            // On finger-up the status becomes 5, the owed redraw is posted at most once per
            // gesture, and the follow-up touch is queued for 30 ms later.
            if (isUp) {
                manager.setStatus(5);
                if (needRedraw) {
                    manager.postReDraw(false);
                }
                needRedraw = false;
                handler.sendEmptyMessageDelayed(2, 30);
            }

            return true;
        }

        public final float getScale() {
            return manager.getScale();
        }

        public void setTouchListener(TouchListener listener) {
            rawTouchListener = listener;
        }

        /**
         * An overload with a different parameter type from View.setOnTouchListener. It only stores
         * the callback and does not replace this view as its own touch listener.
         */
        public void setOnTouchListener(TouchCallback listener) {
            onTouchListener = listener;
        }

        public void setShowing(boolean showing) {
            this.showing = showing;
        }

        /**
         * Also forwards the listener to the manager, which exists from construction onward.
         */
        public void setEraseListener(PanelManager.EraseListener listener) {
            eraseListener = listener;
            manager.setEraseListener(listener);
        }

        public interface InitDoneListener {
            void onInitDone();
        }

        public void setOnInitDone(InitDoneListener listener) {
            initDoneListener = listener;
        }

        public interface OnCreateListener {
        }

        public void setOnCreateListener(OnCreateListener listener) {
            createListener = listener;
        }

        public interface TouchCallback {
        }

        /**
         * The result of checkSigned is discarded. The manager is initialized only the first time
         * it is not ready, using the view's current size, so a surface that is re-created later
         * does not reset it.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logInfo("surfaceCreated.");
            this.holder = holder;
            this.surface = holder.getSurface();
            checkSigned();

            if (!manager.isReady()) {
                manager.init(this.holder, getWidth(), getHeight());
            }
        }

        /**
         * The new width and height are only logged, not passed to the manager. A full redraw runs
         * and the panel is marked as showing.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            logInfo(String.format("surfaceChanged, %d, %d", width, height));

            manager.reDraw();
            showing = true;
        }

        /**
         * Only the showing flag is cleared. The manager keeps its state for the next
         * surfaceCreated.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logDebug("surfaceDestroyed");
            showing = false;
        }

        /**
         * Holds gesture-start state: the scale and the image-space focus are captured in
         * onScaleBegin and are not updated during onScale. Each onScale therefore measures from
         * the starting values.
         */
        public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

            public float scale = 1.0f;
            public float offsetX = 0.0f;
            public float offsetY = 0.0f;
            public float imageFocusX = 0;
            public float imageFocusY = 0;

            public float lastDx = -1, lastDy = -1;

            public boolean changed = false;
            public boolean scaleEnded = false;
            public boolean gestureDone = false;
            public boolean scrolled = false;
            public boolean zoomed = false;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (manager.isEnableMoveAndScale() && !manager.isWorking()) {
                    // Damp the detector's factor by half before applying it
                    float scaleFactor = scale * ((detector.getScaleFactor() * 1.0f - 1) / 2 + 1);
                    if (scaleFactor < manager.getMinScale()) {
                        scaleFactor = manager.getMinScale();
                    } else if (scaleFactor > manager.getMaxScale()) {
                        scaleFactor = manager.getMaxScale();
                    }

                    float focusX = detector.getFocusX();
                    float focusY = detector.getFocusY();

                    // Zoom starts only once the target differs from the start scale by at least
                    // 0.03; after that, zoomed stays true and every change applies. A factor of
                    // 1.04 gives 1.02, a difference of 0.02, so it is skipped and only panning
                    // happens.
                    if (zoomed || Math.abs(scaleFactor - scale) >= 0.03f) {
                        manager.scale(scaleFactor);
                        zoomed = true;
                    }

                    // The image point that was under the initial focus, scaled by the current
                    // scale, minus the current finger focus. With imageFocusX 100, scale 1.2 and
                    // focusX 90, dx is 30, so panning and zooming both go through this one offset
                    // call.
                    float dx = (imageFocusX * manager.getScale()) - focusX;
                    float dy = (imageFocusY * manager.getScale()) - focusY;

                    manager.offset(dx, dy);

                    changed = true;

                    // Redraws only when the offset moved more than one pixel since the last call.
                    // From (30, 10) to (30.5, 10.5) the distance is about 0.71, so there is no
                    // redraw. Because lastDx and lastDy start at -1, the first call almost always
                    // redraws.
                    double dist = Math.hypot(dx - lastDx, dy - lastDy);
                    if (dist > 1) {
                        manager.postReDraw(true);
                    }

                    lastDx = dx;
                    lastDy = dy;
                }

                // Returning false tells the detector that this event was not consumed.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The gesture is declined when move and scale are disabled or the manager is busy,
                // so no start state is captured and onScale does nothing.
                if (manager.isEnableMoveAndScale() && !manager.isWorking()) {
                    PaintView.doTouch(0, 0, 1, 0);
                    zoomed = false;
                    lastDy = lastDx = -1;
                    // Status 3 makes onTouch pass later events to setMotionEvent and owe a redraw
                    // at finger-up.
                    manager.setStatus(3);
                    scale = manager.getScale();
                    offsetX = manager.getOffsetX();
                    offsetY = manager.getOffsetY();
                    // The focus is kept in image coordinates so that onScale can hold the same
                    // image point under the fingers as the scale changes.
                    imageFocusX = manager.toImagePosX(detector.getFocusX());
                    imageFocusY = manager.toImagePosY(detector.getFocusY());

                    manager.getScale();

                    // Any current selection is cleared before zooming begins.
                    if (manager.getSelectAction().hasSelected()) {
                        manager.clearAndRefresh();
                    }
                    gestureDone = false;
                    changed = false;
                    scaleEnded = false;
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Runs whether or not onScaleBegin accepted the gesture. It posts one last redraw and
             * resets the per-gesture flags.
             */
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                manager.postReDraw(false);
                changed = false;
                scaleEnded = true;
                gestureDone = true;
            }
        }

    }
}
