/*
 * An abstract drawable that shows one page of a paged document as a bitmap on the panel and keeps
 * a separate stroke list for each page. Subclasses supply the page count, page switching and
 * drawing. This class maps the page bitmap through the move matrix and then its own shape matrix
 * to get the on-panel rectangle, and hit tests, full-screen fitting, icon taps and export all
 * build on that. Every transform is passed on to the strokes of every page. Erasing is a
 * three-step sequence: initErase snapshots the page lists, erase edits the current page, and
 * getEraseInfos returns the before and after lists.
 */
package org.caldavan.paint.drawable;

import app.paint.steel.PenAttributes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import binary.DataReader;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.resids.DrawableRes;

import binary.DataWriter;

public abstract class OfficeMaterial extends Material {
	/**
	 * Action codes accepted by click.
	 */
	public static final int ACTION_NEXT = 1;
	public static final int ACTION_PREVIOUS = 2;
	public static final int ACTION_SHRINK = 3;

	public int DEFAULT_WIDTH = 1920;
	public int DEFAULT_HEIGHT = 1080;

	/**
	 * Rendered page image returned by getBitmap; while it is null, getActualRectF takes its size
	 * from tmpBitmap instead.
	 */
	public Bitmap bitmap = null;
	public String mFilePath;// 文件路径
	public boolean initDone = false;
	public boolean loadOffice = true;// 下次显示时是否需要载入ppt文件

	public static final String tmpDir = PanelManager.getStorageDirectory()
			+ "/note/tmpoffice/";
	/**
	 * Placeholder image decoded by the first constructor and shared by every instance afterwards.
	 */
	public static Bitmap tmpBitmap = null;
	public int height;
	public int width;

	// 每页的笔迹
	public List<List<Pen>> mPens = new ArrayList<List<Pen>>();

	public abstract void addPen(Pen pen);

	public abstract void setPageIndex(int index, boolean putInQueue);

	public abstract int getPageIndex();

	public abstract int getPageCount();

	public abstract void drawWithoutPens(Canvas canvas, ShapeMatrix sm);

	static {
		// 1、清除所有的临时ppt文件
		File dirFile = new File(tmpDir);

		// Only the directory's direct entries are deleted; File.delete fails on a non-empty
		// subdirectory, so nested contents stay.
		if (dirFile.canRead() && dirFile.canWrite() && dirFile.exists()) {
			File files[] = dirFile.listFiles();

			for (File file : files) {
				file.delete();
			}
		}
	}

	public OfficeMaterial(PanelManager panelManager) {
		super(panelManager);

		if (tmpBitmap == null) {
			tmpBitmap = BitmapFactory.decodeResource(panelManager.getContext()
					.getResources(), DrawableRes.office_loading);

		}

		// mActivity stays null when the panel's context is not an Activity.
		if (panelManager.getContext() instanceof Activity) {
			mActivity = (Activity) panelManager.getContext();
		}
	}

	/**
	 * Returns true only when the action took effect; next and previous return false at the first
	 * or last page, and shrink always leaves show mode.
	 */
	public boolean click(int action) {
		PanelManager panelManager = getPanelManager();

		if (panelManager == null) {
			return false;
		}

		if (action == ACTION_NEXT) {
			return nextPage();
		}

		if (action == ACTION_PREVIOUS) {
			return previousPage();
		}

		if (action == ACTION_SHRINK) {
			panelManager.getOldOfficeManager().exitShowMode(true);
			return true;
		}

		return false;
	}

	/**
	 * Strokes on every page are moved, not just the visible one, so they still line up after a
	 * page switch.
	 */
	@Override
	public void doTransform(ShapeMatrix matrix) {
		super.doTransform(matrix);

		for (List<Pen> lp : mPens) {
			for (Pen p : lp) {
				p.doTransform(matrix);
			}
		}
	}

	@Override
	public boolean isInRegion(PanelManager pm, Region region) {
		// Works on a fresh rect, so converting it to screen coordinates in place does not touch
		// the material.
		Rect r = getActualRect();

		pm.rectToScreenPos(r);

		return PanelUtils.regionContainsRect(region, r);
	}

	@Override
	public boolean intersectRegion(Region region) {
		return false;
	}

	@Override
	public boolean intersect(Rect rect) {
		return PanelUtils.isRectImpact(rect, getActualRect());
	}

	@Override
	public Rect rect() {
		return getActualRect();
	}

	/**
	 * Integer form of getActualRectF, used by rect(), the hit tests and the icon redraws.
	 */
	public Rect getActualRect() {
		Rect rect = new Rect();

		return PanelUtils.rectFtoRect(getActualRectF(), rect, 2);
	}

	/**
	 * Example: a 1920x1080 bitmap, an identity move matrix, scale 0.5 and offset (100, 50) give x'
	 * = 0.5x + 100 and y' = 0.5y + 50, so the rect is (100, 50, 1060, 590).
	 */
	public RectF getActualRectF() {

		RectF rect = new RectF();
		Bitmap bitmap = getBitmap();

		if (bitmap == null) {
			bitmap = tmpBitmap;
		}

		Matrix totalMatrix = new Matrix();
		Matrix moveM = new Matrix();

		// The move matrix comes first and the shape matrix is post-concatenated, so the shape
		// scale also scales any move offset.
		totalMatrix.postConcat(getMoveMatrix());

		moveM.reset();

		ShapeMatrix sm = getShapeMatrix();

		moveM.setTranslate(sm.offsetX, sm.offsetY);
		moveM.preScale(sm.scaleX, sm.scaleY);
		totalMatrix.postConcat(moveM);

		Rect rb = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		PanelUtils.rectToRectF(rb, rect, 0.f);

		totalMatrix.mapRect(rect);

		return rect;
	}

	@Override
	public void undoTransform(ShapeMatrix matrix) {
		super.undoTransform(matrix);

		for (List<Pen> lp : mPens) {
			for (Pen p : lp) {
				p.undoTransform(matrix);
			}
		}

	}

	/**
	 * Layout must match writeObject: superclass fields, a 4-byte count, then that many ShapeMatrix
	 * records. These are appended to the existing list without clearing it, and the move matrix is
	 * rebuilt afterwards.
	 */
	@Override
	public boolean readObject(DataReader reader) throws IOException {
		byte[] buffer = new byte[4];
		int count;

		super.readObject(reader);

		count = Utils.readInputStreamInt(reader, buffer);

		List<ShapeMatrix> lsm = getShapeMatrixs();

		for (int i = 0; i < count; i++) {
			ShapeMatrix sm = new ShapeMatrix();

			sm.readObject(reader);

			lsm.add(sm);
		}

		resetMoveMatrix();

		return true;
	}

	/**
	 * Stroke lists are not written here; only the superclass data and the shape matrix list are.
	 */
	@Override
	public boolean writeObject(DataWriter writer) throws IOException {
		super.writeObject(writer);

		List<ShapeMatrix> lsm = getShapeMatrixs();

		int count = lsm.size();

		writer.write(Utils.intToByteArray(count));

		for (int i = 0; i < count; i++) {
			ShapeMatrix sm = lsm.get(i);

			sm.writeObject(writer);
		}

		return true;
	}

	@Override
	public boolean isColorable() {
		return false;
	}

	@Override
	public boolean isImageType() {
		return true;
	}

	/**
	 * Only the strokes are transformed; the material's own matrices are left as they are.
	 */
	@Override
	public void transform(Matrix matrix) {

		for (List<Pen> lp : mPens) {
			for (Pen p : lp) {
				p.transform(matrix);
			}
		}
	}

	@Override
	public void transform(ShapeMatrix matrix) {

		getShapeMatrix().set(matrix);

		for (List<Pen> lp : mPens) {
			for (Pen p : lp) {
				p.transform(matrix);
			}
		}
	}

	public void loadInBackground() {

	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setPageIndex(int index) {
		setPageIndex(index, true);
	}

	/**
	 * Out-of-range pages are ignored; mPens must already hold at least getPageCount lists.
	 */
	public void addPen(int page, Pen pen) {
		if (page >= 0 && page < getPageCount()) {
			mPens.get(page).add(pen);
		}

	}

	/**
	 * Removes only the first stroke with a matching id. index is the matching position because the
	 * loop breaks on the hit; an unknown id changes nothing.
	 */
	public void removePen(int page, int id) {
		if (page < 0 || page >= getPageCount()) {
			return;
		}

		List<Pen> lp = mPens.get(page);

		boolean isFound = false;
		int index = -1;
		for (Pen pen : lp) {
			index++;

			if (pen.getId() == id) {
				isFound = true;
				break;
			}
		}

		if (isFound) {
			lp.remove(index);
		}
	}

	public List<List<Pen>> mBeforePens = new ArrayList<List<Pen>>();

	/**
	 * Each page list is copied shallowly, so later removals from mPens do not change the snapshot,
	 * but both still share the Pen objects.
	 */
	public void initErase() {

		mBeforePens.clear();
		int pageCount = getPageCount();
		for (int i = 0; i < pageCount; i++) {
			mBeforePens.add(new ArrayList(mPens.get(i)));
		}
	}

	/**
	 * Set by erase when any stroke is split, and reported by getEraseInfos.
	 */
	public boolean mHasErased = false;
	public Activity mActivity;

	/**
	 * Works in image coordinates, and only on the current page's pens. Pens lying wholly inside
	 * the union of both rects are dropped whole. Pens that only cross it are split, or handed to
	 * their PenAttributes content for FunPen.
	 */
	public boolean erase(Rect rect1, Rect rect2) {
		PanelManager panelManager = getPanelManager();

		if (panelManager == null) {
			return false;
		}

		if (rect1 == null || rect1.isEmpty() || rect2 == null
				|| rect2.isEmpty()) {
			return false;
		}

		// Stroke coordinates are in image space, so the screen rects are converted before any
		// test.
		rect1 = panelManager.rectToImagePos(rect1);
		rect2 = panelManager.rectToImagePos(rect2);

		Rect ret = new Rect(rect1);
		ret.union(rect2);

		// widened copies are only used to build the erase region
		Rect regionRect1 = new Rect(rect1);
		Rect regionRect2 = new Rect(rect2);

		// Only the region is built from the widened copies; the splitting calls get the unwidened
		// rects.
		PanelUtils.rectAddWidth(regionRect1, 1);
		PanelUtils.rectAddWidth(regionRect2, 1);

		Rect targetRect = new Rect();

		targetRect.union(rect1);
		targetRect.union(rect2);

		Region region = PanelUtils.rectToRegion(regionRect1, regionRect2);

		boolean ret2 = false;

		List<Pen> erasePens = new ArrayList<Pen>();
		List<Material> addPens = new ArrayList<Material>();

		ArrayList<Action> actionList = new ArrayList<Action>();
		Rect penRect = new Rect();

		int index = getPageIndex();

		// A page index beyond the stroke lists means there is nothing to erase.
		if (mPens.size() <= index) {
			return false;
		}

		index = getPageIndex();
		if (index >= 0 && index < mPens.size()) {
			List<Pen> pens = mPens.get(index);
			for (Pen p : pens) {

				penRect.set(p.rect());

				// Tested against the union's bounding box, not the two rects. With rect1
				// (0,0,10,10) and rect2 (5,5,20,20), a stroke at (12,2,14,4) lies in neither rect
				// but is dropped. Such whole removals do not set ret2 or mHasErased.
				if (p.containInRect(ret)) {
					erasePens.add(p);

					continue;
				}

				if (p.intersect(ret)) {
					ArrayList<Material> mais = new ArrayList<Material>();

					// A FunPen delegates splitting to its content, which fills mais with the
					// replacement pieces and actionList with actions.
					if (p instanceof FunPen) {
						PenAttributes dt = ((FunPen) p).getContent();

						if (dt.splitByRegion(rect1, rect2, region, mais,
								actionList, false, 0, 0)) {
							mHasErased = true;
							ret2 = true;

							erasePens.add(p);

							addPens.addAll(mais);
						}
					} else {

						// If splitting throws or reports nothing removed, the stroke is kept
						// unchanged.
						try {
							if (p.splitOutsideRegion(rect1, rect2, mais)) {
								mHasErased = true;
								ret2 = true;
							} else {
								continue;
							}
						} catch (Exception e) {
							continue;
						}

						try {
							erasePens.add(p);

							addPens.addAll(mais);
						} catch (Exception e) {

						}
					}
				}
			}
			// Removals and additions wait until after the loop so the list is not modified while
			// it is being iterated; split results that are not Pens are dropped.
			pens.removeAll(erasePens);

			for (Material m : addPens) {
				if (m instanceof Pen) {
					pens.add((Pen) m);
				}
			}
		}

		return ret2;
	}

	/**
	 * Appends to the caller's lists. The before lists are whatever initErase last captured, so
	 * initErase must run before erasing.
	 */
	public boolean getEraseInfos(List<List<Pen>> srcPens,
			List<List<Pen>> eraseAfterPens) {
		srcPens.addAll(mBeforePens);
		eraseAfterPens.addAll(mPens);

		return mHasErased;
	}

	/**
	 * Tests the segment against each of the four edges and stops at the first hit; a segment lying
	 * wholly inside the rect crosses none and returns false.
	 */
	@Override
	public boolean isCross(float x1, float y1, float x2, float y2) {

		RectF rect = getActualRectF();

		boolean ret = PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left,
				rect.top, rect.left, rect.bottom);

		if (ret)
			return ret;

		ret = PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.top,
				rect.right, rect.top);

		if (ret)
			return ret;

		ret = PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.right, rect.top,
				rect.right, rect.bottom);

		if (ret)
			return ret;

		ret = PanelUtils.isIntersectLine(x1, y1, x2, y2, rect.left, rect.bottom,
				rect.right, rect.bottom);

		return ret;
	}

	/**
	 * Every branch ends with the smaller of the two ratios, so the material fits the screen.
	 * Example: a 1920x1080 screen and a 960x720 rect at (100, 50) give wr = 2, hr = 1.5, scale 1.5
	 * and a 1440x1080 result. That leaves left = 240 and top = 0, so offsetX = -90 and offsetY =
	 * 75.
	 */
	public ShapeMatrix getFullScreenShapeMatrix() {
		ShapeMatrix tm = new ShapeMatrix();

		PanelManager pm = getPanelManager();

		if (pm == null) {
			return tm;
		}

		int screenwidth = pm.getWidth();
		int screenheight = pm.getHeight();

		Rect r = rect();
		int width = r.width();
		int height = r.height();

		float wr = screenwidth / (float) width;
		float hr = screenheight / (float) height;

		float scale;

		if (screenwidth >= width && screenheight >= height) {
			scale = wr < hr ? wr : hr;
		} else if (screenwidth <= width && screenheight > height) {
			scale = wr;
		} else if (screenheight <= height && screenwidth > width) {
			scale = hr;
		} else {
			scale = wr < hr ? wr : hr;
		}

		tm.scaleX = scale;
		tm.scaleY = scale;

		float left;
		float top;

		// 对于宽度等于屏幕的，居中处理
		float rwidth = width * scale;
		float rheight = height * scale;

		left = rwidth < screenwidth ? ((screenwidth - rwidth) / 2) : 0;
		top = rheight < screenheight ? ((screenheight - rheight) / 2) : 0;

		// getMatrix maps x to scale*x - offsetX, so the rect's left edge lands at the centring
		// margin: 1.5*100 - (-90) = 240.
		tm.offsetX = scale * r.left - left;
		tm.offsetY = scale * r.top - top;

		return tm;
	}

	/**
	 * Composes the move matrix, the material's own shape matrix, and then the view matrix x' =
	 * sm.scale*x - sm.offset, in that order.
	 */
	public Matrix getMatrix(ShapeMatrix sm) {
		float scaleX = sm.scaleX;
		float scaleY = sm.scaleY;

		Matrix totalMatrix = new Matrix();
		Matrix moveM = new Matrix();

		totalMatrix.postConcat(getMoveMatrix());

		moveM.reset();

		ShapeMatrix sman = getShapeMatrix();

		moveM.setTranslate(sman.offsetX, sman.offsetY);
		moveM.preScale(sman.scaleX, sman.scaleY);
		totalMatrix.postConcat(moveM);

		moveM.reset();
		moveM.setTranslate(-sm.offsetX, -sm.offsetY);
		moveM.preScale(scaleX, scaleY);
		totalMatrix.postConcat(moveM);

		return totalMatrix;
	}

	public static final int ICON_NC = -1;
	public static final int ICON_NEXT = 0;
	public static final int ICON_PRVIOURS = 1;
	public static final int ICON_SHOW = 2;
	public static final int ICON_EXPORT_IMAGE = 3;

	/**
	 * Records which icon the current press started on, so a release fires only on that icon.
	 */
	public int mClickedIcon = ICON_NC;
	public boolean mIconsShowed = false;

	public Float mPreX = -200000.f, mPreY = -200000.f;
	public Float mNextX = -200000.f, mNextY = -200000.f;
	public Float mShowX = -200000.f, mShowY = -200000.f;

	public static Bitmap mToPreviousBitmap = null;
	public static Bitmap mToNextBitmap = null;
	public static Bitmap mFullScreenBitmap = null;
	public static Bitmap mShrinkBitmap = null;
	public static Bitmap mExportImageBitmap = null;

	public static boolean mIconsDone = false;

	/**
	 * Loads the shared icons once per process; if any fails to load, mIconsDone stays false and
	 * the next call tries again.
	 */
	public static void loadIconBitmap(Context context) {
		if (mIconsDone) {
			return;
		}

		mToPreviousBitmap = Utils.getBitmapFromDrawable(context,
				DrawableRes.ic_page_previous);

		mToNextBitmap = Utils.getBitmapFromDrawable(context,
				DrawableRes.ic_page_next);

		mFullScreenBitmap = Utils.getBitmapFromDrawable(context,
				DrawableRes.ic_page_full_screen);

		mShrinkBitmap = Utils.getBitmapFromDrawable(context,
				DrawableRes.ic_page_shrink);

		mExportImageBitmap = Utils.getBitmapFromDrawable(context,
				DrawableRes.ic_export_image);

		if (mToPreviousBitmap != null && mToNextBitmap != null
				&& mFullScreenBitmap != null && mShrinkBitmap != null
				&& mExportImageBitmap != null) {
			mIconsDone = true;
		} else {
			mIconsDone = false;
		}
	}

	public void drawIcons(Canvas canvas, RectF mRect, Paint mIconPen) {

	}

	public Float mExportImageX = null;
	public Float mExportImageY = null;

	/**
	 * Returns true when the touch falls inside the previous or next icon. A press draws that icon
	 * dimmed straight onto the panel canvas; a release over the same icon changes the page. Both
	 * hit boxes use the size of the next icon.
	 */
	public boolean onClick(float touchx, float touchy, int eventType) {
		PanelManager panelManager = getPanelManager();

		if (panelManager == null) {
			return false;
		}

		if (!mIconsShowed) {
			return false;
		}

		loadIconBitmap(getContext());

		if (PanelManager.isDownEvent(eventType)) {
			mClickedIcon = ICON_NC;
		}

		if (!mIconsDone) {
			return false;
		}

		boolean ret = false;
		RectF rectF = null;

		int width = mToNextBitmap.getWidth();
		int height = mToNextBitmap.getHeight();

		rectF = new RectF(mPreX, mPreY, mPreX + width, mPreY + height);

		if (rectF.contains(touchx, touchy)) {

			if (PanelManager.isUpEvent(eventType)
					&& mClickedIcon == ICON_PRVIOURS) {
				return previousPage();
			}

			if (PanelManager.isDownEvent(eventType)) {
				Paint p = new Paint();

				// Multiplies each colour channel by 0xBB/0xFF (about 0.73) and adds nothing, which
				// darkens the pressed icon.
				p.setColorFilter(new LightingColorFilter(0x00BBBBBB, 0x00000000));

				panelManager.getCanvas().drawBitmap(mToPreviousBitmap,
						mPreX, mPreY, p);

				// mClickedIcon is ICON_NEXT during this redraw and is set to ICON_PRVIOURS only
				// afterwards, so a later release still matches the previous icon.
				mClickedIcon = ICON_NEXT;

				panelManager.drawScreen(panelManager.rectToScreenPos(rect()));

				mClickedIcon = ICON_PRVIOURS;
			}
			ret = true;
			return ret;

		}

		rectF = new RectF(mNextX, mNextY, mNextX + width, mNextY + height);

		if (rectF.contains(touchx, touchy)) {

			if (PanelManager.isUpEvent(eventType) && mClickedIcon == ICON_NEXT) {
				return nextPage();
			}

			if (PanelManager.isDownEvent(eventType)) {
				Paint p = new Paint();

				p.setColorFilter(new LightingColorFilter(0x00BBBBBB, 0x00000000));

				panelManager.getCanvas().drawBitmap(mToNextBitmap,
						mNextX, mNextY, p);

				mClickedIcon = ICON_NEXT;

				panelManager.drawScreen(panelManager.rectToScreenPos(rect()));
			}
			ret = true;
			return ret;

		}

		ret = false;

		// the show icon position is read but not handled
		mShowX.floatValue();
		mShowY.floatValue();

		// A release outside both icons after pressing one of them redraws the material to clear
		// the dimmed icon.
		if (mClickedIcon != ICON_NC && PanelManager.isUpEvent(eventType)) {

			panelManager.reDraw(rect());
		}

		return ret;
	}

	/**
	 * A true result means the change is scheduled; the page is set and redrawn later on a new
	 * thread. Example: page 4 of 5 fails because 4 + 1 >= 5.
	 */
	private boolean nextPage() {
		PanelManager pm = getPanelManager();

		if (pm == null) {
			return false;
		}

		final int currentPage = getPageIndex();

		if (currentPage + 1 >= getPageCount()) {
			return false;
		}

		Utils.runInNewThread(o -> {
			setPageIndex(currentPage + 1);
			pm.reDraw(rect());
		});

		return true;

	}

	/**
	 * Unlike nextPage, the page index is read again inside the thread when the change runs.
	 */
	private boolean previousPage() {
		PanelManager pm = getPanelManager();

		if (pm == null) {
			return false;
		}

		if (getPageIndex() <= 0) {
			return false;
		}

		Utils.runInNewThread(o -> {
			setPageIndex(getPageIndex() - 1);
			pm.reDraw(rect());
		});

		return true;

	}

	/**
	 * Only the stroke's first point, truncated to int, is tested against the material's rect.
	 */
	public boolean paintIn(Pen pen) {
		PointF p = pen.getPoint(0);

		if (p != null) {
			Rect rect = rect();

			if (rect.contains((int) p.x, (int) p.y)) {
				return true;
			}
		}

		return false;
	}

	public Context getContext() {
		PanelManager pm = getPanelManager();

		if (pm == null) {
			return null;
		}

		return pm.getContext();
	}

	/**
	 * Draws the given page's strokes onto a copy of the page image and inserts the result as a new
	 * image beside the material. currentPage must index into mPens.
	 */
	public void exportImage(int currentPage, boolean newLayer) {
		PanelManager panelManager = getPanelManager();
		Bitmap bitmap = getBitmap();

		boolean ret = false;

		if (panelManager == null || bitmap == null) {
			XLog.dbg("export image, bitmap is null");
			return;
		}

		// Drawing through a Canvas needs a mutable bitmap, which the ARGB_8888 copy provides.
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);// 此处必须copy，后面canvas画笔来源需要bitmap的set

		Rect rect = rect();

		ShapeMatrix ssm = new ShapeMatrix();
		Matrix sm = getMatrix(new ShapeMatrix());
		float[] values = new float[9];

		sm.getValues(values);

		// values[0] is the matrix's x scale, which the new image reuses for both axes; the image
		// is placed at the material's right edge, one dp below its top.
		ssm.scaleX = ssm.scaleY = values[0];
		ssm.offsetX = rect.right;
		ssm.offsetY = rect.top + 1
				* Utils.dpiTopixel(panelManager.getContext(), 1);

		Canvas cas = new Canvas();

		cas.setBitmap(bitmap);

		List<Pen> pens = mPens.get(currentPage);

		ShapeMatrix tsm = new ShapeMatrix();

		Matrix m = new Matrix();
		// When inversion fails, m stays the identity and the strokes are drawn untransformed.
		ret = sm.invert(m);

		XLog.dbg("invert: " + ret);

		// The inverse view matrix maps the strokes' panel coordinates back onto the bitmap's
		// pixels, so each stroke is drawn with a plain ShapeMatrix.
		cas.setMatrix(m);

		for (Pen p : pens) {
			p.draw(cas, tsm);
		}

		panelManager.insertImage(bitmap, false, 0, 0, ssm, false);
	}
}
