/*
 * Records a freehand eraser lasso and finds the materials it encloses. onTouch feeds each sample
 * into a smoothing helper, which gives the dashed outline on screen, and into a raw polygon that
 * is closed on ACTION_UP. drawPreview and draw render the outline. eraseIntersecting then turns
 * the polygon into a Region and tests materials against it. The stroke paint and dash pattern are
 * static and shared by every instance.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.ArrayMap;
import android.view.MotionEvent;

import data.TouchPoint;

import com.obtenor.paint.core.Page;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.PathHelp;
import com.obtenor.paint.utils.XLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @描述 擦除图元
 */
public class EraseMaterial extends Material {

  /**
   * Shared solid stroke. The dash effect is applied only to copies, so this paint stays undashed
   * for the single-point preview.
   */
  public static Paint strokePaint;
  public static DashPathEffect dashEffect;

  public transient Path pathShape = new Path();
  public transient Path linePath = new Path();
  /**
   * Lasso polygon built from the raw samples and closed on ACTION_UP. eraseIntersecting tests
   * materials against it.
   */
  public transient Path eraseRegionPath = new Path();
  public PathHelp pathHelper = new PathHelp(4);
  /**
   * Every sample is kept, and its count decides whether anything is drawn or erased.
   */
  public ArrayList<TouchPoint> touchPoints = new ArrayList<>();

  static {
    strokePaint = new Paint();
    strokePaint.setColor(Color.rgb(0x40, 0xc4, 0xff));
    strokePaint.setAntiAlias(true);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setSubpixelText(true);
    strokePaint.setStrokeWidth(4);
    strokePaint.setStyle(Paint.Style.STROKE);

    float length = strokePaint.getStrokeWidth();
    // With a stroke width of 4 the pattern is 4 on and 12 off, repeated, starting 1 unit into it.
    dashEffect = new DashPathEffect(new float[] { length, length * 3, length, length * 3 }, 1);
  }

  public EraseMaterial() {
  }

  /**
   * Static, so this changes the lasso color for every instance.
   */
  public static void setPaintColor(int color) {
    strokePaint.setColor(color);
  }

  public EraseMaterial(PanelManager mgr) {
    super(mgr);
    this.mManager = new WeakReference<>(mgr);
  }

  public void onTouch(float x, float y, int action) {
    touchPoints.add(new TouchPoint(x, y));

    if (action == MotionEvent.ACTION_DOWN) {
      // A new stroke starts a fresh smoothing helper, so earlier points are not joined to it.
      pathHelper = new PathHelp(4);
    }

    pathHelper.onTouch(x, y, action);
    pathShape = pathHelper.getPath();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        linePath.moveTo(x, y);
        eraseRegionPath.moveTo(x, y);
        break;

      case MotionEvent.ACTION_MOVE:
        linePath.lineTo(x, y);
        eraseRegionPath.lineTo(x, y);
        break;

      case MotionEvent.ACTION_UP:
        linePath.lineTo(x, y);
        eraseRegionPath.lineTo(x, y);
        eraseRegionPath.close();
    }
  }

  @Override
  public void draw(Canvas canvas, ShapeMatrix matrix) {
    // A single point has no outline to dash, so nothing is drawn until a second sample arrives.
    if (touchPoints.size() <= 1) {
      return;
    }
    Paint paint = new Paint(strokePaint);
    paint.setPathEffect(dashEffect);
    canvas.drawPath(pathShape, paint);
  }

  public void drawPreview(PanelManager panelManager, float x, float y) {
    if (touchPoints.size() < 1) {
      return;
    }

    Rect dirty = new Rect();

    // With one sample, a dot is drawn and a square one stroke width around it is refreshed. For
    // example, x=100, y=50 and width 4 give (96,46)-(104,54).
    if (touchPoints.size() == 1) {
      Canvas canvas = panelManager.getCanvas();
      canvas.drawPoint(x, y, strokePaint);
      int w = (int) strokePaint.getStrokeWidth();

      dirty.set((int) x - w, (int) y - w, (int) x + w, (int) y + w);
      panelManager.drawScreen(dirty);
      return;
    }

    Paint p = new Paint(strokePaint);
    p.setPathEffect(dashEffect);
    Path path = new Path();
    pathHelper.addToPath(path);

    panelManager.getCanvas().drawPath(path, p);
    pathHelper.pointsToRect(dirty, 3);
    panelManager.drawScreen(dirty);
  }

  public Map<Integer, List<Material>> eraseIntersecting(PanelManager panelManager) {
    ArrayMap<Integer, List<Material>> result = new ArrayMap<>();
    RectF bound = new RectF();

    // Fewer than three samples cannot enclose an area, so an empty map is returned.
    if (touchPoints.size() < 3) {
      return result;
    }

    Region eraseRegion = new Region();
    // Works on a copy so the stored lasso is not changed. Closing it again does no harm if
    // ACTION_UP already closed it.
    Path path = new Path(eraseRegionPath);
    path.close();
    path.computeBounds(bound, true);
    Rect rect = new Rect();
    PanelUtils.rectFtoRect(bound, rect, 0);
    XLog.error("bound " + rect.toShortString());

    // Clipping to the lasso's own bounds keeps the Region no larger than the lasso.
    eraseRegion.setPath(path, new Region(rect));

    List<Material> materials = panelManager.getMaterials();
    int size = materials.size();

    if (panelManager.isContinuousFixedPages()) {
      // On continuous pages, each page's materials are tested in that page's coordinates and are
      // only collected, not removed here.
      panelManager.iterateContinuousPages(panelManager.getCurrentPageIndex(), true, panelManager.getShapeMatrix(), true, true, new PanelManager.ContinuousPageRunner() {

        @Override
        public boolean run(Page page, ShapeMatrix shapeMatrix, int pageIndex) {
          List<Material> mResult = new ArrayList<>();
          ShapeMatrix tempMatrix = new ShapeMatrix(panelManager.getShapeMatrix());

          // Temporarily swaps in this page's matrix so isInRegion measures in that page's space.
          // The saved copy is restored afterwards whether or not anything matched.
          panelManager.getShapeMatrix().set(shapeMatrix);
          for (Material materia: page.getCurrentMaterials()) {
            if (!panelManager.canBeErased(materia)) {
              continue;
            }

            if (materia.isInRegion(panelManager, eraseRegion)) {
              mResult.add(materia);
            }
          }

          panelManager.getShapeMatrix().set(tempMatrix);

          // Pages without hits get no map entry, so an empty map means nothing was enclosed.
          if (!mResult.isEmpty()) {
            result.put(pageIndex, mResult);
          }

          return false;
        }
      });
    } else {
      List<Material> mResult = new ArrayList<>();

      // Walking from the last index down keeps the remaining indices valid if removal shortens
      // this same list.
      for (int i = size - 1; i >= 0; i--) {
        Material m = materials.get(i);

        if (!panelManager.canBeErased(m)) {
          continue;
        }

        // On a single page, each erasable material is deselected. Enclosed ones are removed
        // through the material manager and reported under the current page index.
        m.setSelected(false);

        if (m.isInRegion(panelManager, eraseRegion)) {
          panelManager.getMaterialManager().removeMaterial(m);
          mResult.add(m);
        }
      }

      if (!mResult.isEmpty()) {
        result.put(panelManager.getCurrentPageIndex(), mResult);
      }
    }

    return result;
  }

  @Override
  public Rect rect() {
    // Empty bounds and no-op transforms, so the lasso is never moved the way drawn content is.
    return new Rect(0, 0, 0, 0);
  }

  @Override
  public void transform(Matrix m) {
  }

  @Override
  public void transform(ShapeMatrix matrix) {
  }

  @Override
  public void doTransform(ShapeMatrix mm) {
  }

  @Override
  public void undoTransform(ShapeMatrix mm) {
  }

}
