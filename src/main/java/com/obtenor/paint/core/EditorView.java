/*
 * Takes each MotionEvent of the panel through handleTouch, which keeps a copy and hands the event
 * to dispatch. At each down, dispatch resets the per-touch state, picks a status with statusFor
 * and an Action with actionFor; later events go to that Action. If a second pointer arrives and
 * move-and-scale is enabled, the Action gets a cancel and moveAndZoom pans and scales the page
 * instead. When the touch ends the status returns to 5, a delayed cancel message is queued and a
 * short, still tap is scheduled as a single click. Pen colour, width and flags come from the
 * note's user data for the current pen type.
 */
package com.obtenor.paint.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.gson.note.NoteUserData;

import java.util.ArrayList;
import java.util.List;

import app.note.PanelHandler;

/**
 * The panel's touch handler: routes a page's touches to the current tool and action, moves and
 * zooms the page under two fingers, and keeps the state of the last touch that other parts read.
 */
public class EditorView {
    public static long longPressLimit = 650L;
    /**
     * Delay, in milliseconds, before MSG_CANCEL_TOUCH after each touch end; it copies
     * longPressLimit once when the class loads, so later changes to longPressLimit do not move it.
     */
    public static long delayLimit = longPressLimit;

    public final PanelManager panelManager;
    public final PanelHandler panelHandler;
    public float lastPressure = 0f;
    public boolean pressureSize = false;

    /**
     * A copy owned here: recycled when the next event replaces it.
     */
    private MotionEvent lastEvent = null;
    /**
     * Non-null only while dispatch runs.
     */
    private MotionEvent currentEvent = null;
    private float lastX, lastY, lastTouchPressure, downX, downY;
    private long lastMoveTime, lastTouchTime, lastEventTime;
    private final ShapeMatrix startMatrix = new ShapeMatrix();
    private final ShapeMatrix targetMatrix = new ShapeMatrix();
    /**
     * Points of the current pen stroke in image coordinates, cleared at each down and by
     * resetTouch.
     */
    private final List<PointF> autoShapePoints = new ArrayList<>();
    private final List<Pen> textRecognitionPens = new ArrayList<>();
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * selectionAtTouch records whether something was selected when the current touch began.
     */
    private boolean eraseOnly, textSelectEnabled, rectSelectEnabled, shapeMode, draggingState, selectionAtTouch;
    /**
     * Highest pointer count since the last down; above 1, the rest of the touch is a pan or zoom.
     */
    private int maxPointers = 0;
    // document text select: the OCR prompt's state
    public String pendingText = null;
    public boolean isFingerLocked = false;
    public final java.util.Set<String> ocrIgnoredDocuments = new java.util.HashSet<>();
    /**
     * Status picked at the last down; 5 is the status set when a touch ends.
     */
    private int touchStatus = 5;
    private Action touchAction = null;
    // Two-finger gesture start: span, scale and the image point under the focus.
    private float startSpan, startScale, imageFocusX, imageFocusY;

    public EditorView(PanelManager panelManager) {
        this.panelManager = panelManager;
        this.panelHandler = panelManager.getMessageHandler();
    }

    /**
     * Always returns what dispatch returns (true). The finally block runs even if dispatch throws,
     * so lastEvent is still replaced and currentEvent cleared.
     */
    public boolean handleTouch(MotionEvent event) {
        currentEvent = event;
        try {
            return dispatch(event);
        } finally {
            // The previous copy is recycled first, so one copy is held at a time. obtain copies
            // because the framework may reuse the original after dispatch.
            if (lastEvent != null) {
                lastEvent.recycle();
            }
            lastEvent = MotionEvent.obtain(event);
            currentEvent = null;
        }
    }

    private boolean dispatch(MotionEvent event) {
        PanelManager pm = panelManager;
        int action = event.getActionMasked();
        // Time, position and pressure are recorded for every event, moves and ups included, so the
        // getters report the newest one.
        lastTouchTime = lastEventTime = event.getEventTime();
        lastX = event.getX();
        lastY = event.getY();
        lastTouchPressure = event.getPressure();
        // A down starts a new touch: per-touch state is reset, and the matrix at touch start is
        // kept in startMatrix while targetMatrix starts equal to it.
        if (action == MotionEvent.ACTION_DOWN) {
            pm.touching = true;
            downX = lastX;
            downY = lastY;
            maxPointers = 0;
            draggingState = false;
            startMatrix.set(pm.getShapeMatrix());
            targetMatrix.set(startMatrix);
            autoShapePoints.clear();
            selectionAtTouch = pm.isSelected();
            pm.setTouchedPageIndex(pm.findSuitPage(pm.getCurrentPageIndex(), lastX, lastY));
            // actionFor reads the status back from the panel rather than using touchStatus.
            touchStatus = statusFor(event);
            pm.setStatus(touchStatus);
            touchAction = actionFor(pm.getStatus());
        } else if (action == MotionEvent.ACTION_MOVE) {
            lastMoveTime = event.getEventTime();
        }
        // Counted on every event, so a second finger is seen at its pointer down. For example, one
        // finger draws and a second lands: maxPointers becomes 2 and stays 2 until the next down,
        // even after that finger lifts.
        maxPointers = Math.max(maxPointers, event.getPointerCount());
        boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (maxPointers > 1 && pm.isEnableMoveAndScale()) {
            if (touchAction != null) {
                // The action gets a cancelled copy so it can drop its stroke. Clearing touchAction
                // keeps later events of this touch away from it.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                Action.onTouch(touchAction, pm, cancel);
                cancel.recycle();
                touchAction = null;
            }
            moveAndZoom(event, action);
        } else if (touchAction != null) {
            // Only pen strokes (status 0) feed the shape points, and a cancel adds none.
            if (pm.getStatus() == 0 && action != MotionEvent.ACTION_CANCEL) {
                autoShapePoints.add(new PointF(pm.toImagePosX(lastX), pm.toImagePosY(lastY)));
            }
            Action.onTouch(touchAction, pm, event);
        }
        if (ended) {
            pm.touching = false;
            touchAction = null;
            // Only moveAndZoom sets draggingState, so this branch ends a pan or zoom and asks for
            // a redraw.
            if (draggingState) {
                pm.setStatus(5, true);
                pm.postReDraw(false);
            } else {
                pm.setStatus(5);
            }
            // An eraser stroke lets the next touch erase too, until a moment has passed.
            panelHandler.sendEmptyMessageDelayed(PanelHandler.MSG_CANCEL_TOUCH, delayLimit);
            // A tap (as the document select action tells one from a selection) is a single click: a marker or a link under it.
            if (action == MotionEvent.ACTION_UP && maxPointers == 1 && event.getEventTime() - event.getDownTime() <= pm.getLongPressedTime()
                    && com.obtenor.paint.utils.Utils.pixelTodpi(pm.getContext(), (float) Math.hypot(lastX - downX, lastY - downY)) <= pm.getLongPressedDistance()) {
                panelHandler.scheduleSingleClick(lastX, lastY, 0);
            }
        }
        return true;
    }

    /** The status a touch starts: the pen button or eraser end, then the mode of the panel. */
    private int statusFor(MotionEvent event) {
        PanelManager pm = panelManager;
        // Checks run in order and the first match wins: an eraser tip beats the stylus button,
        // which beats the erase-only flags.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
            return pm.getPenPressureErase();
        }
        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0) {
            return pm.getPenButtonStatus();
        }
        if (eraseOnly || pm.isForceErase()) {
            return pm.getPenPressureErase();
        }
        if (pm.getMode() == 3) {
            // In select mode text selection wins when both are enabled: both on gives 11, neither
            // gives 6.
            return textSelectEnabled ? 11 : rectSelectEnabled ? 12 : 6;
        }
        return 0;
    }

    /**
     * Maps a status to the Action that receives the touch. Every status not listed, such as 4 or
     * 5, gives null, and the touch then reaches no action.
     */
    private Action actionFor(int status) {
        PanelManager pm = panelManager;
        switch (status) {
            case 2:
                // each erase is its own undo step: a new action per stroke, as for status 7
                pm.clearEraseAction();
                return pm.getEraseAction(true);
            case 7:
                // A new EraseMaterialAction for each touch, stored on the panel as the current
                // one.
                pm.eraseMaterialAction = new com.obtenor.paint.action.EraseMaterialAction();
                return pm.eraseMaterialAction;
            case 6:
                return pm.getSelectAction();
            case 11:
                // Created on first use, then returned through the getter.
                if (pm.documentSelectAction == null) pm.documentSelectAction = new com.obtenor.paint.action.DocumentSelectAction(pm);
                return pm.getDocumentSelectAction();
            case 12:
                return pm.getAreaSelectAction();
            case 0:
                return pm.getCurrentPenAction();
            default:
                return null;
        }
    }

    /**
     * The first call of a touch, and each pointer down or up, only record a baseline (span, scale,
     * image focus) and return. Later moves scale by the span ratio and re-offset the page.
     */
    private void moveAndZoom(MotionEvent event, int action) {
        PanelManager pm = panelManager;
        float focusX = 0, focusY = 0;
        int n = event.getPointerCount();
        // On a pointer up, the lifting pointer is left out, so the focus is the midpoint of the
        // fingers that stay.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (i == skip) continue;
            focusX += event.getX(i);
            focusY += event.getY(i);
            count++;
        }
        // A pointer up carries at least two pointers, so count is at least 1 here.
        focusX /= count;
        focusY /= count;
        // The span is measured between the first two pointers. With one pointer it is 0, which
        // skips scaling below, so one finger only pans.
        float span = n > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
        // Re-basing when the pointer set changes keeps the span ratio from jumping when a finger
        // is added or lifted.
        if (!draggingState || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            if (!draggingState) {
                draggingState = true;
                pm.setStatus(4, true);
            }
            startSpan = span;
            startScale = pm.getScale();
            imageFocusX = pm.toImagePosX(focusX);
            imageFocusY = pm.toImagePosY(focusY);
            return;
        }
        if (action != MotionEvent.ACTION_MOVE) {
            return;
        }
        if (startSpan > 0 && span > 0) {
            // For example, a start scale of 1.0, start span of 200 px and span of 300 px give 1.5,
            // which is then clamped to the panel's range; a maximum of 1.2 gives 1.2.
            float scale = Math.max(pm.getMinScale(), Math.min(pm.getMaxScale(), startScale * span / startSpan));
            pm.scale(scale);
        }
        // The offset is the recorded image focus times the current scale, minus the screen focus.
        // For example, an image focus x of 100 at scale 1.5 with a focus at 120 gives 30.
        pm.offset(imageFocusX * pm.getScale() - focusX, imageFocusY * pm.getScale() - focusY);
        // targetMatrix follows the page through the gesture, while startMatrix keeps its state at
        // the down.
        targetMatrix.set(pm.getShapeMatrix());
        pm.postReDraw(true);
    }

    /** Replays a down event as a long press: the touch starts again as a selection. */
    public void handleLongPress(MotionEvent event) {
        // Ignored while the panel is working; the given event goes to the select action as it
        // stands.
        if (event == null || panelManager.isWorking()) {
            return;
        }
        panelManager.setStatus(6);
        touchAction = actionFor(6);
        if (touchAction != null) {
            Action.onTouch(touchAction, panelManager, event);
        }
    }

    /** Draws the stroke being collected for shape recognition. */
    public void draw(Canvas canvas) {
        if (!shapeMode || autoShapePoints.size() < 2) {
            return;
        }
        shapePaint.setColor(getPenColor());
        // Points are stored in image units, so the width is scaled to the screen like the points.
        shapePaint.setStrokeWidth(getPenWidth() * panelManager.getScale());
        PointF prev = null;
        // Iterates a copy, so changes to the stroke list cannot disturb the loop.
        for (PointF p : new ArrayList<>(autoShapePoints)) {
            if (prev != null) {
                canvas.drawLine(panelManager.toScreenPosX(prev.x), panelManager.toScreenPosY(prev.y),
                        panelManager.toScreenPosX(p.x), panelManager.toScreenPosY(p.y), shapePaint);
            }
            prev = p;
        }
    }

    /**
     * Drops the current touch without changing the panel status. Events until the next down reach
     * no action.
     */
    public void resetTouch() {
        touchAction = null;
        draggingState = false;
        maxPointers = 0;
        autoShapePoints.clear();
        panelManager.touching = false;
    }

    /** A touch is in progress (until its up has been handled). */
    public boolean isGesturing() {
        return panelManager.touching;
    }

    /** Cancels a pending long press, so a hold the action handled is not replayed as a selection. */
    public void resetTouchState() {
        panelManager.removeLongMessage();
    }

    /** Closes a pending edit: the touch that opened it no longer goes to its action. */
    public void dismissEdit() {
        touchAction = null;
    }

    /**
     * Null until the current pen type is configured; each getter below falls back when it is.
     */
    private NoteUserData.Pen currentPen() {
        return panelManager.getNoteUserData().getPen(panelManager.getPenType());
    }

    public int getPenColor() {
        NoteUserData.Pen pen = currentPen();
        // Until the pens are configured, the panel's own colour and width stand.
        if (pen == null) return panelManager.penColor;
        return pen.getColor(pen.getColorIndex(), panelManager.getNoteUserData().getCustomColors());
    }

    public float getPenWidth() {
        NoteUserData.Pen pen = currentPen();
        if (pen == null) return panelManager.penWidth;
        return pen.getWidth(pen.getWidthIndex());
    }

    public int getPenAlpha() {
        NoteUserData.Pen pen = currentPen();
        // Fully opaque when no pen is configured.
        return pen == null ? 255 : pen.getAlpha();
    }

    public boolean isMarkBottomPen() {
        NoteUserData.Pen pen = currentPen();
        return pen != null && pen.isMarkBottom();
    }

    public boolean isAutoShapeEnabled() {
        NoteUserData.Pen pen = currentPen();
        // shapeMode turns it on whatever the pen says.
        return shapeMode || pen != null && pen.isAutoShape();
    }

    public void setShapeMode(boolean shapeMode) {
        this.shapeMode = shapeMode;
    }

    public void setEraseOnly(boolean eraseOnly) {
        this.eraseOnly = eraseOnly;
    }

    public void setTextSelectEnabled(boolean enabled) {
        this.textSelectEnabled = enabled;
    }

    public void setRectSelectEnabled(boolean enabled) {
        this.rectSelectEnabled = enabled;
    }

    /**
     * A value above 1 sends the rest of the touch to move and zoom, when that is enabled.
     */
    public void setMaxPointers(int maxPointers) {
        this.maxPointers = maxPointers;
    }

    public void setTouchStatus(int touchStatus) {
        this.touchStatus = touchStatus;
    }

    public boolean hasSelectionAtTouch() {
        return selectionAtTouch;
    }

    public boolean isDraggingState() {
        return draggingState;
    }

    /**
     * The live list, not a copy.
     */
    public List<PointF> getAutoShapePoints() {
        return autoShapePoints;
    }

    public List<Pen> getTextRecognitionPens() {
        return textRecognitionPens;
    }

    /**
     * Recycled at the next handled event, so it is valid only until then.
     */
    public MotionEvent getLastEvent() {
        return lastEvent;
    }

    public MotionEvent getCurrentEvent() {
        return currentEvent;
    }

    public float getLastX() {
        return lastX;
    }

    public float getLastY() {
        return lastY;
    }

    public float getLastTouchPressure() {
        return lastTouchPressure;
    }

    public long getLastMoveTime() {
        return lastMoveTime;
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public ShapeMatrix getStartMatrix() {
        return startMatrix;
    }

    public ShapeMatrix getTargetMatrix() {
        return targetMatrix;
    }
}
