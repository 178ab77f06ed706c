/*
 * Models one note page: layers of drawable materials, a PageInfo record of page settings, a view
 * ShapeMatrix, an undo history and an optional custom-background page that is itself a Page.
 * Loading runs in two steps. loadInfo/readInfo read only the page info and matrix from a page
 * file, and loadPage/loadContent then read the materials through an index near the end of the file
 * and split them into layers. writeToStream produces that file: a matrix JSON string, each
 * material's content, a JSON material index, the page info JSON, and four trailing ints (85, index
 * offset, info offset, pageMagic). readObject/writeObject and readLegacyContent handle an older
 * sequential binary form. The flag bits, the monitors lock and matrix, and the static
 * reference-counted bitmapCache are shared between the loading, saving and background release
 * paths.
 */
package com.obtenor.paint.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import binary.BinaryObject;
import binary.ContentReader;
import binary.DataReader;
import binary.DataWriter;
import binary.FileOutput;

import com.obtenor.ocr.OcrSingleModel;
import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.RemoveLayerAction;
import com.obtenor.paint.drawable.AudioRecorder;
import com.obtenor.paint.drawable.GifImage;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.gson.BackgroundAssist;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.DocPageIndex;
import com.obtenor.paint.gson.MaterialInfoList;
import com.obtenor.paint.gson.MaterialStorageInfo;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.note.ActionHistory;
import app.note.Document;
import app.note.NotePathUtils;
import app.note.VersionedActionStore;

import layer.LayerHelperKt;
import layer.LayerRef;

import app.ocr.FeatureVersion;
import app.ocr.HighlightSet;
import app.ocr.OcrPageResult;

/**
 * Instances come from three places: newPage gives an empty shell for loadInfo/loadPage to fill,
 * the panel constructors derive a ready page from another page, and the no-argument constructor
 * leaves panelRef null, so getPanelManager cannot be called until panelRef is set.
 */
public class Page implements Serializable, BinaryObject {
	/**
	 * Background bitmap of an image page, taken from bitmapCache; each assignment from the cache
	 * holds one reference, and release gives it back through releaseBitmap on getBackgroundPath.
	 */
	public Bitmap background = null;

	/**
	 * Returns an empty string when there is no custom background page; otherwise the id joined
	 * with the background page's usn, so saving the background page (which bumps its usn) changes
	 * the key.
	 */
	public String getCacheKey() {
		if (customBackgroundPage == null)
			return "";
		
		return pageInfo.customBackgroundId + "-" + customBackgroundPage.getUsn();
	}
	/**
	 * Layer names and visibility are also mirrored into pageInfo.layerInfos when writeToStream or
	 * the document branch of loadInfo rebuild them.
	 */
	public static class Layer {
		public Layer() {
		}
		
		public Layer(String layerName) {
			this.name = layerName;
		}
		
		public String name = "";
		public boolean show = true;
		public boolean selectable = true, editable = true;
		/**
		 * Storage and draw order of this layer; writeToStream writes the materials of all layers
		 * one after another in this order.
		 */
		public MaterialList<Material> materials = new MaterialList<Material>();
	}

	/**
	 * refCount counts getBitmap hits not yet matched by releaseBitmap; the bitmap is recycled when
	 * it reaches zero.
	 */
	public static class CachedBitmap {		
		public Bitmap bitmap = null;
		public String path = "";
		public String md5 = "";
		public int refCount = 0;

		/**
		 * Safe to call twice: a recycled or null bitmap is skipped, and the field is cleared
		 * either way.
		 */
		public void recycle() {
			if (null != bitmap && !bitmap.isRecycled())
				bitmap.recycle();
			bitmap = null;
		}
	}
	
	/**
	 * Entries are matched by the MD5 of the file bytes, not by path, so two paths with identical
	 * content share one decoded bitmap and one count.
	 */
	public static class BitmapCache {
		public List<CachedBitmap> entries = new ArrayList<CachedBitmap>();
		
		/**
		 * Returns null for a null path, a missing file or a failed decode; a hit adds one
		 * reference, and a miss decodes the file bounded by 4096x4096 and stores it with refCount
		 * 1.
		 */
		public Bitmap getBitmap(String path) {
			if (null == path)
				return null;
			
			File file = new File(path);
			if (!file.exists())
				return null;
			
			String md5 = Utils.getFileMD5(file);
			synchronized (this) {
				for (CachedBitmap entry : entries) {
					// Recycled entries are passed over, so a bitmap recycled elsewhere is decoded
					// again instead of being handed out.
					if (md5.equals(entry.md5) && null != entry.bitmap && !entry.bitmap.isRecycled()) {
						++ entry.refCount;
						return entry.bitmap;
					}
				}
			}
			
			// Decoding happens outside the monitor so that other pages can query the cache during
			// a slow load.
			Bitmap bitmap = BitmapUtils.getBitmapFromFile(path, 4096, 4096, null);
			if (null == bitmap)
				return null;
			
			CachedBitmap entry = new CachedBitmap();
			entry.path = path;
			entry.bitmap = bitmap;
			entry.md5 = md5;
			entry.refCount = 1;
				
			synchronized (this) {
				entries.add(entry);
			}
			
			return bitmap;
		}
		
		/**
		 * Does nothing for a null path or a file that no longer exists, because the MD5 key cannot
		 * be computed without the file.
		 */
		public void releaseBitmap(String path) {
			if (null == path)
				return;
			
			File file = new File(path);
			if (!file.exists())
				return;
			
			String md5 = Utils.getFileMD5(file);
			CachedBitmap entry = null;
			
			synchronized (this) {
				for (CachedBitmap e : entries) {
					if (!md5.equals(e.md5) || null == e.bitmap || e.bitmap.isRecycled())
						continue;
					
					// Each matching live entry is decremented until one reaches zero. Example:
					// after two getBitmap calls refCount is 2, the first release leaves 1 and
					// keeps the bitmap, and the second drops it to 0 and ends the loop.
					if (-- e.refCount == 0) {
						entry = e;
						break;
					}
				}				
				
				// Only the entry that reached zero is recycled and removed from the list; entries
				// still referenced stay cached.
				if (null != entry) {				
					if (null != entry.bitmap && !entry.bitmap.isRecycled())
						entry.bitmap.recycle();
					
					entries.remove(entry);
				}
			}
		}
	}	

	public static class ListenerHolder {
		public boolean cancelled = false;
		public Callback callback = null;

		public interface Callback {
		}
	}
	
	/**
	 * Static, so every page in every panel shares one cache and one set of counts.
	 */
	public static BitmapCache bitmapCache = new BitmapCache();
	public final ArrayList<Layer> layers = new ArrayList<Layer>();
	
	/**
	 * When false, each material is read with setImmediate(false) and switched back to true once
	 * its data is in.
	 */
	public boolean immediate = false;
	public int stateIndex = 0;
	public ShapeMatrix matrix = new ShapeMatrix();

	public boolean infoDirty = false;
	public boolean saved = false;
	public boolean incrementUsn = true;
	public NoteInfo noteInfo = null;
	public String resourceDir = "";
	public String filePath = "";
	/**
	 * Bit mask of FLAG_INFO_LOADED (page info read) and FLAG_LOADED (materials read); the two are
	 * set and cleared separately by setReady and setLoaded.
	 */
	public Integer flagBits = 0;
	public int FLAG_INFO_LOADED = 1;
	public int FLAG_LOADED = 2;
	
	public static String pageFileSuffix = ".p";
	
	public PageInfo pageInfo = new PageInfo();
	/**
	 * Weak, so a page kept in a list does not keep its panel alive; getPanelManager returns null
	 * once the panel is collected.
	 */
	public WeakReference<PanelManager> panelRef = null;
	public Page customBackgroundPage = null;
	/**
	 * When true, release discards materials at once on the calling thread instead of scheduling
	 * runDiscard.
	 */
	public boolean releaseDeferred = false;
	
	/**
	 * loadContent rebuilds this as the union of all loaded material bounds and uses it to decide
	 * whether the view must jump to the content.
	 */
	public Rect dirtyRect = new Rect();
	
	public boolean freed = false;
	/**
	 * Used only as a monitor, so that freeMaterials cannot clear layers while writeToStream walks
	 * them.
	 */
	public PageInfo lock = new PageInfo();
	
	/**
	 * Snapshot of layers taken by release or discardChanges; freeMaterials frees the materials of
	 * these layers, not of the live list.
	 */
	public ArrayList<Layer> layerBackup = new ArrayList<Layer>();
	
	/**
	 * Doubles as a load limit in loadContent: values of 1 or less mean no limit, and a page with
	 * more stored materials than this is marked unsavable.
	 */
	public int orderIndex = -1;
	/**
	 * Set false by loadContent when the orderIndex limit cut loading short, so writeToStream
	 * cannot overwrite the file with only part of its materials.
	 */
	public boolean canSave = true;
	
	/**
	 * When a document page has no file of its own, loadInfo copies layer names and visibility from
	 * the first entry here.
	 */
	public List<Page> subPages = null;
	/**
	 * Path whose loadInfo last failed; a later call for the same still-missing path returns false
	 * without rebuilding the document index again.
	 */
	public String missingFile = null; 
	
	/**
	 * Document page index used by loadInfo when the DocPageIndex has no record for this page id.
	 */
	public int defaultDocIndex = 0;
	
	/**
	 * Preferred over the panel's current document when loadInfo measures a document page.
	 */
	public Document documentHandle = null;
	/**
	 * loadContent scans this list for RemoveLayerAction entries that refer to this page and
	 * repoints them at the newly read materials.
	 */
	public List<Action> actions = new ArrayList<Action>();
	public int docCount = 0;
	public final CachedBitmap renderCache = new CachedBitmap();
	
	public ArrayList<Page.Layer> getLayers() {
		return layers;
	}

	public Page.Layer getLayer(int index) {
		if (index >= 0 && index < layers.size())
			return layers.get(index);
		return null;
	}
	
	/**
	 * Falls back to the first layer when the panel is gone or its current index is out of range,
	 * so it returns null only when the page has no layers.
	 */
	public Page.Layer getCurrentLayer() {
		PanelManager panel = getPanelManager();
		if (null == panel) {
			if (layers.isEmpty())
				return null;
			return layers.get(0);
		}
		
		int index = panel.getCurrentLayerIndex();
		if (0 <= index && index < layers.size())
			return layers.get(index);
		if (layers.isEmpty())
			return null;
		return layers.get(0);
	}
	
	public void setImmediate(boolean value) {
		immediate = value;
	}
	
	/**
	 * Returns a new list holding every layer's materials in layer order, hidden layers included;
	 * adding to it does not change the page.
	 */
	public MaterialList<Material> getMaterials() {
		MaterialList<Material> collect = new MaterialList<Material>();
		for (Layer layer : layers)
			collect.addAll(layer.materials);
		
		return collect;
	}
	
	public MaterialList<Material> getVisibleMaterials() {
		MaterialList<Material> collect = new MaterialList<Material>();
		for (Layer layer : layers) {
			if (layer.show)
				collect.addAll(layer.materials);
		}
		
		return collect;
	}
	
	/**
	 * Unlike getMaterials, returns the live list of the current layer, so changes to it change the
	 * page; with no layers a new empty list is returned.
	 */
	public List<Material> getCurrentMaterials() {
		if (1 <= layers.size() && null != getCurrentLayer())
			return getCurrentLayer().materials;
		return new ArrayList<Material>();
	}

	public void setLoaded(boolean loaded) {
		if (loaded)
			flagBits |= FLAG_LOADED;
		else
			flagBits &= ~FLAG_LOADED;
	}
	
	public boolean isLoaded() {
		return (flagBits & FLAG_LOADED) != 0;
	}
	
	public void setReady(boolean ready) {
		if (ready)
			flagBits |= FLAG_INFO_LOADED;
		else
			flagBits &= ~FLAG_INFO_LOADED;
	}
	
	public boolean isInfoLoaded() {
		return (flagBits & FLAG_INFO_LOADED) != 0;
	}
	
	/**
	 * Creates a bare page with no layers and neither flag set; panelRef stays null when panel is
	 * null.
	 */
	public static Page newPage(PanelManager panel) {
		Page page = new Page();
		if (null != panel)
			page.panelRef = new WeakReference<PanelManager>(panel);
		page.actionHistory = new VersionedActionStore();
		page.shapeMatrix = new ShapeMatrix();
		return page;
	}
	
	/**
	 * Also recomputes pageInfo.limited from the note's fixed-page mode; passing null leaves
	 * limited as it was.
	 */
	public void setNoteInfo(NoteInfo noteInfo) {
		if (null == noteInfo)
			this.noteInfo = null;
		else {
			this.noteInfo = noteInfo;
			this.pageInfo.limited = PanelManager.isFixedPageMode(noteInfo);
		}
	}
	
	public NoteInfo getNoteInfo2() {
		return noteInfo;
	}
	
	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public PageInfo getInfo() {
		return pageInfo;
	}
    
	public void setPageInfo(PageInfo pi) {
		pageInfo = pi;
	}
	
	public void setPageInfoJson(String jsonString) {
		pageInfo = PageInfo.parse(jsonString);
	}

	public void setNoteVersion(int noteVersion) {
		pageInfo.noteVersion = noteVersion;
	}

	public String getDocument() {
		return pageInfo.document;
	}
	
	/**
	 * Builds a new page that inherits from the panel's current page: A4 paper by default, then the
	 * base page's size, lock, custom background, image background or shared document page, plus
	 * copies of its layers. Colors, grid and mode come from the background manager for the base
	 * page, and both flags are set, so the page needs no loading.
	 */
	public Page(PanelManager panel) {
		panelRef = new WeakReference<PanelManager>(panel);
		actionHistory = new VersionedActionStore();
		shapeMatrix = new ShapeMatrix();
		
		Page basePage = panel.getCurrentPage();

		// The default layer covers the case with no current page; when a base page exists it is
		// cleared below and replaced by copies of the base page's layers.
		LayerHelperKt.addDefaultLayer(this, false);
		
		pageInfo.width = NoteInfo.A4_Page.width;
		pageInfo.height = NoteInfo.A4_Page.height;
		pageInfo.type = NoteInfo.PageType.paper;

		pageInfo.backgroundGridMovable = panel.isDefaultBackgroundMovable();
		if (null != basePage) {
			pageInfo.limited = basePage.pageInfo.limited;
			pageInfo.backgroundGridMovable = basePage.pageInfo.backgroundGridMovable;
			pageInfo.backgroundAssist = basePage.pageInfo.backgroundAssist;
			pageInfo.setLockedLeftTop(basePage.pageInfo.isLockedLeftTop());
			
			pageInfo.customBackgroundId = basePage.pageInfo.customBackgroundId;
			// Until the custom-mode check below, the base page's background page object itself is
			// shared with the new page.
			customBackgroundPage = basePage.customBackgroundPage;
			
			pageInfo.width = basePage.pageInfo.width;
			pageInfo.height = basePage.pageInfo.height;
			
			if (basePage.isImagePage()) {
				pageInfo.document = basePage.pageInfo.document;
				pageInfo.type = basePage.pageInfo.type;
			} else if (basePage.isDocumentPage() && !panel.isOriginalPdfPage(basePage)) {
			// share the pdf page when the base page's background does not move
				if (!basePage.pageInfo.backgroundGridMovable) {
					pageInfo.docIndex = basePage.pageInfo.docIndex;
					pageInfo.origin = false;
					pageInfo.type = basePage.pageInfo.type;
					pageInfo.document = basePage.pageInfo.document;
				}
			}
			
			layers.clear();
			LayerHelperKt.copyLayers(this, basePage, false);
		}
		
		pageInfo.noteVersion = panel.getVersion();
		pageInfo.backgroundColor = panel.getBackgroundManager().getPageBackgroundColor(basePage);
		pageInfo.backgroundGridColor = panel.getBackgroundManager().getPageGridColor(basePage);
		pageInfo.backgroundMode = panel.getBackgroundManager().getPageBackgroundMode(basePage);
		pageInfo.backgroundGridInterval = panel.getBackgroundManager().getPageGridInterval(basePage);
		
		// In custom mode the background page is rebuilt from the base's background, with a single
		// new layer holding all of the base background's material objects and no nested background
		// of its own.
		if (null != basePage && pageInfo.backgroundMode == BackgroundType.custom.ordinal() && null != basePage.customBackgroundPage) {
			customBackgroundPage = new Page(panel, basePage.customBackgroundPage);
			customBackgroundPage.customBackgroundPage = null;			
			customBackgroundPage.getLayers().clear();
			
			Layer layer2 = new Layer();
			layer2.materials.addAll(basePage.customBackgroundPage.getMaterials());
			customBackgroundPage.getLayers().add(layer2);
		}
		
		setLoaded(true);
		setReady(true);
	}

	/**
	 * Copies settings and layers from source into a page owned by panel. For image pages it takes
	 * another bitmapCache reference on the source's background file.
	 */
	public Page(PanelManager panel, Page source) {
		panelRef = new WeakReference<PanelManager>(panel);
		actionHistory = new VersionedActionStore();
		LayerHelperKt.copyLayers(this, source, false);
		shapeMatrix = new ShapeMatrix();

		pageInfo.backgroundAssist = source.pageInfo.backgroundAssist;
		pageInfo.noteVersion = panel.getVersion();
		pageInfo.backgroundColor = panel.getBackgroundManager().getPageBackgroundColor(source);
		pageInfo.backgroundGridColor = panel.getBackgroundManager().getPageGridColor(source);
		pageInfo.backgroundMode = panel.getBackgroundManager().getPageBackgroundMode(source);
		pageInfo.backgroundGridMovable = panel.isDefaultBackgroundMovable();
		pageInfo.backgroundGridInterval = panel.getBackgroundManager().getPageGridInterval(source);

		pageInfo.orientation = source.pageInfo.orientation;
		pageInfo.setLockedLeftTop(source.pageInfo.isLockedLeftTop());
		pageInfo.limited = source.pageInfo.limited;
		pageInfo.width = source.pageInfo.width;
		pageInfo.height = source.pageInfo.height;
		pageInfo.customBackgroundId = source.pageInfo.customBackgroundId;
		pageInfo.document = source.pageInfo.document;

		if (source.pageInfo.type == NoteInfo.PageType.image)
			background = bitmapCache.getBitmap(source.getBackgroundPath());

		setLoaded(true);
		setReady(true);
	}
	
	public Page() {}

	@Override
	public Page clone() {
		PanelManager panel = getPanelManager();
		if (null == panel)
			return null;
		
		Page page = new Page(panel);
		page.actionHistory = actionHistory.clone();
		
		page.shapeMatrix = new ShapeMatrix(shapeMatrix);
		page.pageInfo = pageInfo.clone();
		page.resourceDir = getResourceDir();
		page.pageInfo.customBackgroundId = pageInfo.customBackgroundId;
		page.pageInfo.document = pageInfo.document;
		page.infoDirty = infoDirty;
		
		page.getLayers().clear();
		// addAll copies the references only, so editing a layer's materials through the clone also
		// changes this page.
		page.getLayers().addAll(getLayers());
		
		page.setLoaded(true);
		page.setReady(true);

        if (null != customBackgroundPage)
            page.customBackgroundPage = customBackgroundPage;
		
		return page;
	}
	
	/**
	 * Derives the page id from the file name and points the resource directory at a folder named
	 * by that id next to the file, the layout pagePath builds.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		pageInfo.id = FileUtils.getFileNameWithoutSuffix(filePath);
		resourceDir = FileUtils.getParentPath(filePath) + "/" + pageInfo.id;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public PanelManager getPanelManager() {
		return panelRef.get();
	}
	
	public String getName2() {
		return pageInfo.name;
	}
	
	public void setName(String name) {
		pageInfo.name = name;
		setInfoDirty(true);
	}
	
	public RectF getPageRect() {
		if (0 < pageInfo.width && 0 < pageInfo.height)
			return new RectF(0, 0, pageInfo.width, pageInfo.height);
		else
			return null;
	}
	
	public String getPageId() {
		return pageInfo.id;
	}
	
	/**
	 * An empty resourceDir, or one equal to the shared note directory, is treated as unset and
	 * replaced by parent-of-file/pageId.
	 */
	public String getResourceDir() {

		if (resourceDir.isEmpty()
				|| new File(resourceDir).getAbsolutePath().equals(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath())) {
			return FileUtils.getParentPath(getFilePath()) + "/" + getPageId();
		} else {
			return resourceDir;
		}
	}
	
	/**
	 * With an existing page file the image lives in bg beside the file, and an empty document name
	 * is first replaced by a generated name ending in .png, which changes pageInfo. Without the
	 * file the resource directory's bg is used if present; otherwise an empty string is returned.
	 */
	public String getBackgroundPath() {
		File file = new File(getFilePath());
		if (file.exists()) {
            if (pageInfo.document.isEmpty())
                pageInfo.document = Utils.getUUID(8) + ".png";

			return file.getParent() + "/" + "bg" + "/" + pageInfo.document;
		} else {
			file = new File(getResourceDir());
			if (file.exists())
				return file.getAbsolutePath() + "/" + "bg" + "/" + pageInfo.document;
		}
		
		return "";
	}
	
	public ShapeMatrix shapeMatrix;
	public ShapeMatrix getShapeMatrix() {
		return shapeMatrix;
	}
	
	public ShapeMatrix cachedShapeMatrix;
	/**
	 * Panels other than the owner get a copy made on first use, so their scrolling does not move
	 * the owner's view; that copy does not follow later changes to shapeMatrix.
	 */
	public ShapeMatrix getMatrixFor(PanelManager panel) {
		if (panel != getPanelManager()) {
			if (null == cachedShapeMatrix)
				cachedShapeMatrix = new ShapeMatrix(shapeMatrix);
			return cachedShapeMatrix;
		} else {
			return shapeMatrix;
		}
	}
	
	/**
	 * Pages with unsaved changes are left alone. Otherwise the page is marked freed and unloaded,
	 * and the materials of the layerBackup snapshot are freed and cleared.
	 */
	public final void freeMaterials() {
		if (isInfoDirty())
			return;
		
		synchronized(lock) {
			freed = true;
			setReady(false);
			setLoaded(false);
						
			// Copies are walked because material.free might touch the lists being iterated.
			List<Layer> layersCopy = new ArrayList<Layer>(layerBackup);
			for (Layer layer : layersCopy) {
				List<Material> materialsCopy = new ArrayList<Material>(layer.materials);
				for (Material material : materialsCopy)
					material.free();
				layer.materials.clear();
			}

			layerBackup.clear();		
		}
	}
	
	public boolean isInfoDirty() {
		return infoDirty;
	}
	
	public void clearOcrResults() {
		ocrResults.clear();
	};
	
	public List<HighlightSet.HighlightGroup> ocrResults = new ArrayList<HighlightSet.HighlightGroup>();

	public List<HighlightSet.HighlightGroup> getOcrResults() {
		return ocrResults;
	}

	/**
	 * Each OCR result whose label contains key as plain text becomes its own highlight group with
	 * one path, bounds equal to the OCR page size and the given groupIndex. Because dot does not
	 * match line breaks, a label with a newline before the key does not match.
	 */
	public void collectOcrMatches(OcrPageResult pageResult, List<HighlightSet.HighlightGroup> highGroups, String key, int groupIndex, boolean exactMatch) {
		// the key is matched as plain text
		Pattern pattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(key)) + ".*");
		for (OcrSingleModel match : pageResult.getResults()) {
			if (pattern.matcher(match.getLabel()).matches()) {
				HighlightSet.HighlightGroup hgroup = new HighlightSet.HighlightGroup();
				HighlightSet.HighlightPath path = new HighlightSet.HighlightPath();
				hgroup.bounds.set(0, 0, pageResult.getWidth(), pageResult.getHeight());
				path.label = match.getLabel();
				path.points.addAll(match.getPoints());
				hgroup.index = groupIndex;
				hgroup.paths.add(path);

				highGroups.add(hgroup);
			}
		}
	}
	
	public void addOcrResults(List<HighlightSet.HighlightGroup> groups) {
		ocrResults.addAll(groups);
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	
	/**
	 * Reloads only when there is no usable bitmap; each reload takes a new cache reference.
	 */
	public void ensureBitmap() {
        if (null == background || background.isRecycled())
            background = bitmapCache.getBitmap(getBackgroundPath());
	}
	
	/**
	 * Document pages take the color from the note info when it is known; all other pages use the
	 * stored background color.
	 */
	public int getBackgroundColor() {
		if (isDocumentPage()) {
			NoteInfo info = getNoteInfo2();
			if (null != info)
				return info.getDocumentColor();
		}
		
		return pageInfo.backgroundColor;
	}
	
	public void setIncrementUsn(boolean increment) {
		this.incrementUsn = increment;
	}

	public boolean isIncrementUsn() {
		return incrementUsn;
	}
	
	/**
	 * A document page needs a non-null, non-negative docIndex as well as the document type;
	 * getDocIndex turns a null index into -1.
	 */
	public boolean isDocumentPage() {
		return pageInfo.type == NoteInfo.PageType.document && null != pageInfo.docIndex && pageInfo.docIndex >= 0;
	}
	
	public boolean isImagePage() {
		return pageInfo.type == NoteInfo.PageType.image;
	}

	public boolean onlyInfoModified = false;

	public boolean isCustomPage() {
		return hasCustomBackground();
	}

	public String getCustomPage() {
		return pageInfo.customBackgroundId;
	}

	public String getText() {
		StringBuilder text = new StringBuilder();
		for (Material m : getAllMaterials())
			if (m instanceof MultiText)
				text.append(((MultiText) m).getText()).append('\n');
		return text.toString();
	}

	public boolean isExtendable() {
		return !isDocumentPage() && !isImagePage();
	}

	/**
	 * Only paper pages with note info widen horizontally. Example: width 1000, extendLeft 1,
	 * extendRight 2 gives left -1000 and right 3000, with the height unchanged.
	 */
	public RectF getExtendBounds() {
		RectF rect = getPageRect();
		if (null == rect || null == noteInfo || !isExtendable())
			return rect;
		return new RectF(-rect.right * noteInfo.getExtendLeft(), 0, rect.right * (noteInfo.getExtendRight() + 1), rect.bottom);
	}
    
	/**
	 * Clamps a percentage to 0..100 and stores it as the top byte of the grid color, keeping the
	 * RGB bits.
	 */
	public void setBackgroundAlpha(int alpha) {
		int color = getGridColor() & 0xFFFFFF;
		if (alpha < 0)
			alpha = 0;
		if (alpha > 100)
			alpha = 100;
		
		// Example: 50 percent gives 50*255/100 = 127; reading it back gives 127*100/255 = 49, so a
		// round trip can lose one percent.
		int nr = alpha * 255 / 100;
		color |= (nr << 24);
		
		setGridColor(color);
	}
	
	public int getBackgroundAlphaPercent() {
		int nr = (pageInfo.backgroundGridColor >> 24) & 0xFF;
		return (nr) * 100 / 255;
	}
	
	/**
	 * Keeps only the alpha byte, so setDocumentColor can change the grid RGB without changing its
	 * opacity.
	 */
	public int getGridColorBase() {
		return pageInfo.backgroundGridColor & 0xFF000000;
	}
	
	public int getGridColor() {
		return pageInfo.backgroundGridColor;
	}
	
	public void setGridColor(int color) {
		pageInfo.backgroundGridColor = color;
	}
	
	/**
	 * Sets the document and background color together and derives a new grid RGB from the color
	 * through PanelManager, keeping the existing grid alpha.
	 */
	public void setDocumentColor(int color) {
		pageInfo.documentColor = color;
		pageInfo.backgroundColor = color;
		
		int base = getGridColorBase();
		int dest = PanelManager.calculateGridColor(color);
		
        pageInfo.backgroundGridColor = base | (dest & 0xffffff);
	}
	
	public int getGridInterval() {
		return pageInfo.backgroundGridInterval;
	}
	
	public int getDocIndex() {
		if (null != pageInfo.docIndex)
			return pageInfo.docIndex;
		
		return -1;
	}
	
	public int getBackgroundMode() {
		return pageInfo.backgroundMode;
	}
	
	public void addDirtyRect(Rect rect) {
		dirtyRect.union(rect);
	}
	
	public Rect getDirtyRect() {
		return dirtyRect;
	}

	public VersionedActionStore actionHistory;
	public boolean immediate() {
		return immediate;
	}
	
	public List<Action> getActions() {
		return new ArrayList<Action>(actionHistory.getActions());
	}

	/**
	 * Adds materials held only by history actions, such as removed ones, to the layer materials;
	 * contains keeps each object once.
	 */
	public List<Material> getAllMaterials() {
		List<Material> materials = new ArrayList<Material>(getMaterials());

        for (Action action :  new ArrayList<Action>(getActions())) {
            List<Material> al = new ArrayList<Material>(action.getAllMaterials());
			for (Material pm : al)
				if (!materials.contains(pm))
					materials.add(pm);
		}
		
		return materials;
	}
	
	/**
	 * Despite the name, this is a file path: loadContent appends the names of the audio files it
	 * deletes to it.
	 */
	public static String audioRecordDir(String resourceDir) {
		return resourceDir + "/" + "audio" + "/" + "records";
	}
	
	/**
	 * Also a file path, which loadContent appends deleted image names to; its name does not end in
	 * png or jpeg, so the image cleanup never deletes it.
	 */
	public static String imageRecordDir(String resourceDir) {
		return resourceDir + "/" + "image" + "/" + "records";
	}
	
	/**
	 * File name of the custom-background page inside this page's resource directory.
	 */
	public static final String customBackgroundFile = "cust" + Page.pageFileSuffix;
	
	/**
	 * Last int of every page file; readInfo and updatePageInfo reject or skip files that lack it.
	 */
	public static int pageMagic = 0x1234;
	
	/**
	 * Returns an empty info without writing when canSave is false, and null if a material fails to
	 * write, leaving the stream partly written. Saving a freed page throws. On success the info
	 * holds the start offset and byte count, and saved is set.
	 */
	public PageStorageInfo writeToStream(DataWriter output) throws IOException {
		PageStorageInfo info = new PageStorageInfo();
		
		if (!canSave) {
			XLog.error("can not save page");
			return info;
		}
		
		if (freed)
			throw new IOException("save freed page");
		
		Utils.currentTime();
		
		long s1 = output.size();
		synchronized (lock) {
			// orige becomes the flat list of all layer materials; each LayerInfo stores its range
			// in it. Example: layers of 3 and 2 materials get ranges 0 to 3 and 3 to 5.
			List<Material> orige = new ArrayList<Material>();
			pageInfo.layerInfos.clear();
			
            // Version 1 makes readInfo take the matrix from pageInfo rather than from the header
            // string.
            pageInfo.version = 1;               // 1 => shape matrix
            pageInfo.shapeMatrix.set(shapeMatrix);
			for (Layer layer : layers) {
				PageInfo.LayerInfo li = new PageInfo.LayerInfo();
				int start = orige.size();
				int end = start + layer.materials.size();
				
				li.starts.add(start);
				li.ends.add(end);
				li.show = layer.show;
				li.name = layer.name;
				
				orige.addAll(layer.materials);
				pageInfo.layerInfos.add(li);
			}
            
			// This local pageInfo holds the matrix JSON and shadows the field, which is why the
			// field is reached through this.pageInfo below.
			String pageInfo = Utils.gsonToString(shapeMatrix);
            List<MaterialStorageInfoShort> materials = new ArrayList<MaterialStorageInfoShort>();
			Utils.writeOutputStreamString(output, pageInfo);

			// save custom background
			if (this.pageInfo.backgroundMode == BackgroundType.custom.ordinal() && null != customBackgroundPage) {
				// The background page goes to its own file and is rewritten only when that file is
				// missing or the background has unsaved changes.
				String fileName = getResourceDir() + "/" + customBackgroundFile;
				File file = new File(fileName);
				if (!file.exists() || customBackgroundPage.isInfoDirty()) {
					File parent = file.getParentFile();
					if (null != parent)
						parent.mkdirs();

					// Forcing the background page out of custom mode stops it from trying to save
					// a background of its own.
					if (customBackgroundPage.pageInfo.backgroundMode == BackgroundType.custom.ordinal())
						customBackgroundPage.pageInfo.backgroundMode = BackgroundType.empty.ordinal();

					FileOutput foutput = new FileOutput(file);
					customBackgroundPage.setFilePath(fileName);
					customBackgroundPage.resourceDir = "";
					customBackgroundPage.writeToStream(foutput);
					foutput.close();
				}
			}
			
			// Each material's content is written at the current stream size, and its name, start
			// offset, byte length and returned image name go into the index.
			for (Material target : orige) {
				String name = target.getName();
				long start = output.size();
				String resPath = getResourceDir();
				target.setResPath(resPath);
				
				String imageName = target.writeContent(output);
				if (null == imageName)
					return null;
				
				MaterialStorageInfoShort msi = new MaterialStorageInfoShort();
				msi.setN(name);
				msi.setS(start);
				msi.setC(output.size() - start);
				msi.setI(imageName);

				materials.add(msi);
			}

            // Offset of the material index JSON; stored in the trailer and read back by
            // readMaterialInfo and loadContent from 12 bytes before the end.
            int e1 = output.size();
			MaterialInfoList mis = new MaterialInfoList();
			mis.setMs(materials);
			
			String infoString = Utils.gsonToString(mis);
			Utils.writeOutputStreamString(output, infoString);
			
            int es = output.size();
			// The usn is not raised for the page whose id is cust, nor when incrementUsn is off,
			// which setInfoDirty(false) turns off.
			if (!"cust".equals(this.pageInfo.id) && incrementUsn)
                this.pageInfo.usn++;

			this.pageInfo.date = Utils.currentTime();
			this.pageInfo.materialSize = orige.size();
			
			String jsonInfo = this.pageInfo.toString();
			Utils.writeOutputStreamString(output, jsonInfo);
			
			// Trailer of four ints: the constant 85, the index offset, the page info offset (read
			// from 8 bytes before the end) and pageMagic last.
			Utils.writeToStream(85, output);
			Utils.writeToStream(e1, output);
			Utils.writeToStream(es, output);
			Utils.writeToStream(pageMagic, output);
			
			output.flush();

			info.setStart(s1);
			info.setCount(output.size() - s1);
			info.setCustomBackgroundStart(0L);
			info.setCustomBackgroundEnd(0L);
			info.setCustomBackgroundInfoStart(0L);
			
			this.saved = true;
			return info;
		}
	}
	
	/**
	 * Returns the page to lined paper with one default layer and no document, image or custom
	 * background. Only limited notes get the A4 size; other notes keep the current size.
	 */
	public void reset(NoteInfo.NoteType noteType) {
		pageInfo.origin = false;
		pageInfo.docIndex = -1;
		pageInfo.document = "";
		pageInfo.type = NoteInfo.PageType.paper;
		pageInfo.backgroundAssist = BackgroundAssist.nothing;
		pageInfo.backgroundMode = BackgroundType.line.ordinal();
		customBackgroundPage = null;
		
		getLayers().clear();
		pageInfo.layerInfos.clear();
		LayerHelperKt.addDefaultLayer(this, false);
		
		if (noteType == NoteInfo.NoteType.limited) {
			pageInfo.width = NoteInfo.A4_Page.width;
			pageInfo.height = NoteInfo.A4_Page.height;
		}
	}
	
	public Page getCustomBackgroundPage() {
		return customBackgroundPage;
	}

	/**
	 * Reads the oldest sequential form: tag, material count, class-named materials, a list of
	 * material indexes for the single layer, history, seek position, actions, matrix and either a
	 * background color or page info. Returns false if the panel is gone, the tag or a name length
	 * is wrong, or any material or action fails.
	 */
	public final boolean readLegacyContent(DataReader input) {
		PanelManager panel = getPanelManager();
		if (null == panel)
			return false;

		byte[] b = new byte[4];
		try {
			byte[] tag = NotePathUtils.noteTagA;
			byte[] flag = new byte[tag.length];
			input.read(flag);
			if (!PanelUtils.compareBytes(tag, flag)) {
				for (int i = 0; i < tag.length; ++ i)
					XLog.dbg("F## %x", Integer.valueOf(flag[i]));
				XLog.error("old Not a ncc format");
				return false;
			}

			int materialSize = Utils.readInputStreamInt(input, b);
			List<Material> materials = new ArrayList<Material>();
			Class<?>[] parameterTypes = { PanelManager.class };

			for (int count = 0; count < materialSize; ++ count) {
				int length = Utils.readInputStreamInt(input, b);
				// Name lengths outside 0..1024 are taken as a corrupt stream and stop the read
				// before a large buffer is allocated.
				if (length < 0 || length > 1024) {
					XLog.error("wrong length: " + length);
					return false;
				}

				byte[] nameBytes = new byte[length];
				if (input.read(nameBytes) != length) {
					XLog.error("read class failed");
					return false;
				}
				String className = new String(nameBytes);

				try {
					Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(parameterTypes);
					Material material = (Material)constructor.newInstance(panel);

					material.setPanelManager(panel);

					if (!immediate)
						material.setImmediate(false);

					material.readObject(input);
					material.setImmediate(true);

					materials.add(material);
				} catch (java.lang.Exception e) {
					XLog.error("new Other Action instance " + className + ": " + 
							Utils.getStackTrace(e));
					return false;
				}
			}

			int size = materials.size();
			int layerSize = Utils.readInputStreamInt(input, b);
			Layer layer = new Layer();
			// Layer entries are indexes into the material list; Selector objects are dropped and
			// out-of-range indexes are logged and skipped.
			for (int j = 0; j < layerSize; ++ j) {
				int index = Utils.readInputStreamInt(input, b);
				if (0 <= index && index < size) {
					Material target = materials.get(index);
					if (!(target instanceof Selector))
						layer.materials.add(target);
				} else {
					XLog.error("bad material id: " + index + ", index: " + j);
				}
			}
			layers.clear();
			layers.add(layer);

			if (pageInfo.noteVersion >= FeatureVersion.addActionManager.getVersion())
				actionHistory.readObject(input);

			// Read before the actions but applied after they are added and linked, so seek works
			// on the full history.
			int seekVal = Utils.readInputStreamInt(input, b);
			int actionLength = Utils.readInputStreamInt(input, b);

			ActionHistory history = actionHistory.getHistory();

			for (int i = 0; i < actionLength; ++ i) {
				String name = Utils.readInputStreamString(input);

				try {
					Action action = (Action)(Class.forName(name).newInstance());
					action.setPanelManager(panel);

					action.readObject(input);
					action.linkMaterial(materials);
					action.freeReadTemp();
					history.addAction(action);
				} catch (java.lang.Exception e) {
					XLog.error("new instance " + name + ": " + Utils.getStackTrace(e));
					return false;
				}
			}

			// Links run both ways: actions were linked to materials as they were read, and
			// materials now link to the full action list.
			for (Material material : materials)
				material.linkActions(history.actions);

			history.seek(seekVal);
			shapeMatrix.readObject(input);

			// Older notes store a background color here, applied to the panel's background
			// manager; newer ones store an int that is skipped and then the page info JSON.
			if (pageInfo.noteVersion < FeatureVersion.newNoteInfoStruct.getVersion()) {
				panel.getBackgroundManager().setBackgroundColor(Utils.readInputStreamInt(input, b));
				return true;
			}

			Utils.readInputStreamInt(input, b);
			String content = Utils.readInputStreamString(input);

			if (null != content && !content.isEmpty())
				pageInfo = PageInfo.parse(content);

			return true;
		} catch (IOException e) {
			XLog.error("read material failed:" + Utils.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * Older notes go to readLegacyContent. Otherwise reads the tag, the materials into one layer,
	 * and either the short form written by writeObject (marked by a negative count) or extra
	 * materials, history, actions, matrix and trailing color or page info. Any failure in the main
	 * material list aborts the read, while failed extras and actions are skipped.
	 */
	@Override
	public boolean readObject(DataReader input) {
		PanelManager panel = getPanelManager();
		if (null == panel)
			return false;

		if (pageInfo.noteVersion < FeatureVersion.addActionManager.getVersion())
			return readLegacyContent(input);
		
		byte[] b = new byte[4];
		try {
			byte[] flag = new byte[NotePathUtils.noteTagA.length];
			input.read(flag);
			if (!PanelUtils.compareBytes(NotePathUtils.noteTagA, flag))
				return false; // wrong format

			int materialSize = Utils.readInputStreamInt(input, b);
			
			List<Material> materials = new ArrayList<Material>();
			Class<?>[] parameterTypes = { PanelManager.class };
			for (int count = 0; count < materialSize; ++ count) {
				try {
					String className = Utils.readInputStreamString(input, b);
					// Older notes store full class names; newer ones store the registry names that
					// PanelObjects maps to classes.
					Class<?> cls = (pageInfo.noteVersion < FeatureVersion.newNoteInfoStruct.getVersion()) ? 
							Class.forName(className) : PanelObjects.findDrawableClass(className);
					if (null != cls) {
						Constructor<?>  constructor = cls.getDeclaredConstructor(parameterTypes);
						Material material = (Material)constructor.newInstance(panel);

                        material.setPanelManager(panel);
						
						if (!immediate)
							material.setImmediate(false);
						
						material.readObject(input);
						material.setImmediate(true);

						materials.add(material);
					}
				} catch (java.lang.Exception e) {
					// a material that can not be created or read leaves the stream unusable
					XLog.error("read material failed: " + Utils.getStackTrace(e));
					return false;
				}
			}
				
			layers.clear();
			Layer layer1 = new Layer("");
			layer1.materials.addAll(materials);
			layers.add(layer1);
				
			// writeObject always writes -1 here, so that form reads only the matrix and page info
			// and starts with an empty history.
			int extraCount = Utils.readInputStreamInt(input, b);
			if (extraCount <= -1) {
				shapeMatrix.readObject(input);
				PageInfo info = PageInfo.parse(Utils.readInputStreamString(input));
				if (null != info)
					pageInfo = info;
				else
					pageInfo = new PageInfo();
				actionHistory = new VersionedActionStore();
				return true;
			}
				
			// These materials go only into the lookup list used to link actions; layer1 copied the
			// list before, so they never appear on the page.
			for (int i = 0; i < extraCount; ++ i) {
				String name = Utils.readInputStreamString(input, b);
					
				try {
					Class<?> cls = (pageInfo.noteVersion < FeatureVersion.newNoteInfoStruct.getVersion()) ? 
							Class.forName(name) : PanelObjects.findDrawableClass(name);
					if (null != cls) {
						Constructor<?>  constructor = cls.getDeclaredConstructor(parameterTypes);
						Material material = (Material)constructor.newInstance(panel);

                        material.setPanelManager(panel);
						
						if (!immediate)
							material.setImmediate(false);
						
						material.readObject(input);
						material.setImmediate(true);

						materials.add(material);
					}
				} catch (java.lang.Exception e) {
					// skip a material that can not be created or read
				}
			}
				
			if (pageInfo.noteVersion >= FeatureVersion.addActionManager.getVersion())
				actionHistory.readObject(input);
				
			int seekVal = Utils.readInputStreamInt(input, b);
			int actionLength = Utils.readInputStreamInt(input, b);
				
			ActionHistory history = actionHistory.getHistory();
				
			for (int i = 0; i < actionLength; ++ i) {
				String name = Utils.readInputStreamString(input, b);
					
				try {
					Action action;
					// Action classes missing from the registry are skipped; older notes still use
					// reflection on the full class name.
					if (pageInfo.noteVersion < FeatureVersion.newNoteInfoStruct.getVersion()) {
						action = (Action)(Class.forName(name).newInstance());
					} else {
						Class<?> clz = PanelObjects.findActionClass(name);
						if (clz == null)
							continue;
							
						action = (Action)clz.newInstance();
					}
					action.setPanelManager(panel);
						
					action.readObject(input);
					action.linkMaterial(materials);
					action.freeReadTemp();
					history.addAction(action);
				} catch (java.lang.Exception e) {
					// skip an action that can not be created or read
				}
			}
				
			for (Material material : materials)
				material.linkActions(history.actions);

			history.seek(seekVal);
			shapeMatrix.readObject(input);

	        // Older notes end with a color that setDocumentColor applies to the document,
	        // background and grid.
	        if (pageInfo.noteVersion < FeatureVersion.newNoteInfoStruct.getVersion()) {
				int colorBack = Utils.readInputStreamInt(input, b);
				setDocumentColor(colorBack);
					
				return true;
			}
				
			Utils.readInputStreamInt(input, b);
			PageInfo info = PageInfo.parse(Utils.readInputStreamString(input));
				
			if (null != info)
				pageInfo = info;
			else
				pageInfo = new PageInfo();
				
			return true;
		} catch (IOException e) {
			XLog.error("read material failed:" + Utils.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * Writes the short form that readObject recognises: tag, material count, each material's name
	 * and data, -1 in place of an extra count, the matrix, then the page info JSON or, for older
	 * versions, the panel's background color, or 0 without a panel. Returns false on any
	 * exception.
	 */
	@Override
	public boolean writeObject(DataWriter output) {
		try {
			output.write(NotePathUtils.noteTagA);
			List<Material> materials = new ArrayList<Material>(getMaterials());
			int count = materials.size();
			
			output.write(Utils.intToByteArray(count));
			actionHistory.getHistory();
			XLog.dbg("write version: " + pageInfo.noteVersion);
			
			for (int i = 0;  i < count; ++i) {
				Material material = materials.get(i);
				if (null == material)
					continue;
				
				Utils.writeOutputStreamString(output, (pageInfo.noteVersion < 
						FeatureVersion.newNoteInfoStruct.getVersion()) ? 							
								material.getClass().getName() : PanelObjects.findDrawableName(material.getClass()));
				material.writeObject(output);
			}
			
			output.write(Utils.intToByteArray(-1));
			shapeMatrix.writeObject(output);
			
			if (pageInfo.noteVersion >= FeatureVersion.newNoteInfoStruct.getVersion()) {
				Utils.writeOutputStreamString(output, pageInfo.toString());
			} else {
				PanelManager panel = getPanelManager();
				if (null != panel)
					output.write(Utils.intToByteArray(panel.getBackgroundManager().getBackgroundColor()));
				else
					output.write(Utils.intToByteArray(0));
			}
		} catch (Exception e) {
			XLog.error("write material failed:" + Utils.getStackTrace(e));
			return false;
		}
		
		return true;
	}
    
	/**
	 * Both conditions are needed: a page can hold a background page while its mode is not custom,
	 * as the panel constructor allows.
	 */
	public boolean hasCustomBackground() {
		return (getBackgroundMode() == BackgroundType.custom.ordinal() && null != customBackgroundPage);
	}

	public boolean isBackgroundGridMovable() {
		return pageInfo.backgroundGridMovable;
	}
	
	public void setUsn(long usn) {
		pageInfo.usn = usn;
	}
	
	public long getUsn() {
		return pageInfo.usn;
	}
	
	/**
	 * With no storage info this is readInfo plus loadContent on the same reader. Otherwise it
	 * reads page info and matrix JSON from the current position, an optional embedded custom
	 * background at recorded offsets, a count, and materials at their recorded offsets into one
	 * layer. The flags are set only on success.
	 */
	public boolean readContentV2(ContentReader input, PageStorageInfo pageInfo2) {
		String msName = "";
		try {
			if (null == pageInfo2) {
				setReady(false);
				
				if (!readInfo(input))
					return false;
				
				return loadContent(input);
			}
			
			Object pi = Utils.stringToGson(Utils.readInputStreamString(input),
					PageInfo.class);
			// Example: a stored grid alpha of 20 is 20*100/255 = 7 percent, which is below 10, so
			// it is raised to 50 percent, which is alpha 127.
			if (pi instanceof PageInfo) {
				this.pageInfo = (PageInfo)pi;
				// a nearly transparent grid is raised to half opacity
				if (this.getBackgroundAlphaPercent() < 10)
					this.setBackgroundAlpha(50);
			}
			
			Object matrixObj = Utils.stringToGson(Utils.readInputStreamString(input),  
					ShapeMatrix.class);
			if (matrixObj instanceof ShapeMatrix)
				shapeMatrix = (ShapeMatrix)matrixObj;
			
			// The background page is embedded in the same stream; all three offsets must be
			// positive, and reading resumes at its end offset.
			if (this.pageInfo.backgroundMode == 
					BackgroundType.custom.ordinal() && 
					pageInfo2.getCustomBackgroundStart() > 0 &&
					pageInfo2.getCustomBackgroundInfoStart() > 0 &&
					pageInfo2.getCustomBackgroundEnd() > 0) {
				customBackgroundPage = new Page(getPanelManager());
				
				input.seek(pageInfo2.getCustomBackgroundInfoStart());
				Object spi = Utils.stringToGson(Utils.readInputStreamString(input),
						PageStorageInfo.class);
				if (spi instanceof PageStorageInfo) {
					input.seek(pageInfo2.getCustomBackgroundStart()); 
					customBackgroundPage.readContentV2(input, (PageStorageInfo)spi);
					
					this.pageInfo.customBackgroundId = customBackgroundPage.getPageId();
				}
				
				customBackgroundPage.customBackgroundPage = null;
				input.seek(pageInfo2.getCustomBackgroundEnd());
			}
						
			byte[] b = new byte[4];
			// Only checked for being non-negative; the materials themselves come from the storage
			// info list.
			int size = Utils.readInputStreamInt(input, b);
			if (0 > size) {
				XLog.error("page content materials size = " + size + 
						", " + input.length() + " , " + input.getPosition());
				return false;
			}
			
			Constructor<?> cs = null;
			Layer layer1 = new Page.Layer();
			
			for (MaterialStorageInfo msi : pageInfo2.getMaterials()) {
				input.seek(msi.getStart());
				
				msName = msi.getName();
				Class<?> cls = PanelObjects.findDrawableClass(msi.getName());
				
				if (null == cls)
					continue;
				
				cs = cls.getDeclaredConstructor(PanelManager.class);
				Material target = (Material)cs.newInstance(getPanelManager());
				target.setPanelManager(getPanelManager());
				
				if (!immediate)
					target.setImmediate(false);
				
				// A material whose read fails is logged but still added to the layer.
				if (!target.readContentV2(input, msi.toShort())) {
					XLog.error("Material: " + msi.getName() + " read failed");
				}
				
				target.setImmediate(true);
				layer1.materials.add(target);
			}
			
			this.layers.clear();
			this.layers.add(layer1);
		} catch (Exception e) {
			XLog.error("read page content failed2: " + e.getLocalizedMessage());
			return false;
		} catch (OutOfMemoryError e) {
			XLog.error("read page oom: " + msName);
			return false;
		}
		
		setLoaded(true);
		setReady(true);
		
		return true;
	}
	
	public static String pagePath(String dir, String pageId) {
		return dir + "/" + pageId + Page.pageFileSuffix;
	}
	
	/**
	 * Reads only the page info and matrix of a page file: it checks pageMagic in the last int,
	 * reads the matrix string at offset 0, and finds the page info at the offset 8 bytes from the
	 * end. Returns true without reading when info is already loaded, and false on a bad magic or
	 * any error.
	 */
	public boolean readInfo(DataReader input) {
		byte[] temp = new byte[4];

		try {
			// A second read is logged with a stack dump and the page's index, and is otherwise
			// ignored.
			if (isInfoLoaded()) {
				Utils.dumpStack("", 6);
				
				PanelManager panel = getPanelManager();
				if (null != panel) {
					int index = panel.getCurrentPages().indexOf(this);
					XLog.dbg("  page index: " + index);
				}
				
				return true;
			}
			
			input.seek(input.length() - 4);
			int magic = Utils.readInputStreamInt(input, temp);
			if (magic != pageMagic) {
				XLog.dbg(" page file wrong flag");
				return false;
			}
			input.seek(0);
			
			String jsonShape = Utils.readInputStreamString(input);
			Object obj = Utils.stringToGson(jsonShape, ShapeMatrix.class);
			if (obj instanceof ShapeMatrix)
				shapeMatrix = (ShapeMatrix)obj;
			
			input.seek(input.length() - 8);
			long jsonInfoLength = Utils.readInputStreamInt(input, temp);
			input.seek(jsonInfoLength);
			jsonShape = Utils.readInputStreamString(input);
			obj = Utils.stringToGson(jsonShape, PageInfo.class);
			if (obj instanceof PageInfo) {
				this.pageInfo = (PageInfo)obj;
				// a nearly transparent grid is raised to half opacity
				if (this.getBackgroundAlphaPercent() < 10)
					this.setBackgroundAlpha(50);
			}
			
			// A stored positive size marks the page as fixed-size; document notes without a pdf
			// background get A4 for any size that is zero or below.
			if (0 < getInfo().width && 0 < getInfo().height)
				getInfo().limited = true;
			
			if (getInfo().backgroundMode != BackgroundType.pdf.ordinal() &&
					null != getNoteInfo2() && getNoteInfo2().type == NoteInfo.NoteType.document) {
				PageInfo info = getInfo();
				if (0 >= info.width)
					info.width = NoteInfo.A4_Page.width;
				if (0 >= info.height)
					info.height = NoteInfo.A4_Page.height;
			}
			
			setReady(true);
			
            // The version-1 matrix inside pageInfo overrides the header matrix read above.
            if (pageInfo.version > 0)
                shapeMatrix.set(pageInfo.shapeMatrix);
		} catch (Exception e) {
			XLog.error("read page info failed: " + e.getLocalizedMessage());
			return false;
		} catch (OutOfMemoryError e) {
			XLog.error("read page inf ooom: " + "");
			return false;
		}		

		return true;
	}
	
	/**
	 * Returns the material index or null. The reader's position is restored in finally, so callers
	 * can keep reading where they were; -1 marks that the position could not be read.
	 */
	public MaterialInfoList readMaterialInfo(final ContentReader input) {
		Utils.currentTime();
		long position = -1L;
		
		try {
			position = input.getPosition();
			input.seek(input.length() - 12);
			int infoStart = Utils.readInputStreamInt(input, new byte[4]);
			input.seek(infoStart);
			
			Object obj = Utils.stringToGson(Utils.readInputStreamString(input),  
					MaterialInfoList.class);
			if (obj instanceof MaterialInfoList) {
				return (MaterialInfoList) obj;
			} else {
				XLog.error("read MaterialInfoList failed");
				return null;
			}
		} catch (Exception e) {
			XLog.error("read page content failed", e);
			return null;
		} catch (OutOfMemoryError e) {
			XLog.error("read page oom: " + "");
			return null;
		} finally {
			if (0 <= position) {
				try {
					input.seek(position);
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Rewrites only the page info JSON at the end of an existing page file, leaving materials and
	 * index untouched. Returns false when info is not loaded, the file is missing or writing
	 * fails, and true without changes for a file without pageMagic.
	 */
	public boolean updatePageInfo() {
		if (!isInfoLoaded())
			return false;
		
		String filePath;
		try {
			Utils.currentTime();
			filePath = getFilePath();
			if (!new File(filePath).exists())
				return false;
		} catch (Exception e) {
			XLog.error("Page.saveInfo", e);
			return false;
		}

		ContentReader input = null;
		RandomAccessFile output = null;
		
		try {
			input = new ContentReader(filePath, false, false);
			output = new RandomAccessFile(filePath, "rw");
			
			long length = input.length();			
			input.seek(length - 4);
			byte[] b = new byte[4];
			int magic = Utils.readInputStreamInt(input, b);
			// not a page file: nothing to update
			if (magic != pageMagic)
				return true;
			
			// The names do not match the trailer: these three ints are the constant 85, the index
			// offset and the page info offset, in the order writeToStream stored them.
			input.seek(length - 16);

			int infoStart = Utils.readInputStreamInt(input, b);
			int infoLength = Utils.readInputStreamInt(input, b);
			int ms = Utils.readInputStreamInt(input, b);	
			
			// The reader is closed before the same file is truncated through the second handle.
			input.close();
			input = null;
			
			// Cuts the file at the old page info offset, then writes the new length-prefixed JSON
			// and the same trailer. The info offset stays valid because the info still starts
			// there.
			output.setLength(ms);
			output.seek(ms);
			
			// The usn is not changed here, unlike in writeToStream.
			pageInfo.materialSize = getMaterials().size();
			pageInfo.version = 1;
			pageInfo.shapeMatrix.set(shapeMatrix);

			String jsonString = Utils.gsonToString(pageInfo);
			byte[] bs = jsonString.getBytes();
			output.write(Utils.intToByteArray(bs.length));
			output.write(bs);

			output.write(Utils.intToByteArray(infoStart));
			output.write(Utils.intToByteArray(infoLength));
			output.write(Utils.intToByteArray(ms));
			output.write(Utils.intToByteArray(pageMagic));
			
			output.close();
			output = null;
			
			return true;
		} catch (Exception e) {
			XLog.error("updatePageInfo: " + filePath, e);
		} finally {
			try {
				if (null != input)
					input.close();
				
				if (null != output)
					output.close();
			} catch (Exception e2) {				
			}
		}
		
		return false;
	}
	
	/**
	 * True only when both pages have custom background pages with equal cache keys and equal usn;
	 * pages without custom backgrounds never match.
	 */
	public boolean isSameAs(final Page page) {
		Page customPage = page.getCustomBackgroundPage();
		if (null == customPage
				|| null == getCustomBackgroundPage()) {
			return false;
		}

		PageInfo info = customPage.getInfo();
		PageInfo customInfo = getCustomBackgroundPage().getInfo();

		return page.getCacheKey().equals(getCacheKey()) &&
				info.usn == customInfo.usn;
	}
	
	/**
	 * Marks the page unloaded and snapshots its layers for freeMaterials. A page with no materials
	 * and no deferral keeps its layers; the background bitmap reference is given back in every
	 * case.
	 */
	public void release() {
		setLoaded(false);
		layerBackup = new ArrayList<Layer>(layers);
		
		// Deferred pages are discarded on this thread; otherwise runDiscard does it on a
		// background thread.
		if (releaseDeferred)
			discardChanges();
		else if (!getMaterials().isEmpty()) {			
			Utils.runInOneThread(arg -> runDiscard(arg));
		}
		
		bitmapCache.releaseBitmap(getBackgroundPath());
	}
	
	/**
	 * Rechecks under the matrix monitor that loadPage also holds, so a page reloaded since release
	 * is not discarded.
	 */
	private void runDiscard(Object arg) throws Exception {
		synchronized (matrix) {
			if (!isLoaded())
				discardChanges();
		}
	}
	
	/**
	 * Reads only the page info from the page's own path, not its materials.
	 */
	public boolean loadFromDefaultPath() {
		String path = getFilePath();
		return loadInfo(path);
	}
	
	/**
	 * Loaded pages return at once. Otherwise info is loaded first, which can itself finish a
	 * document page with no file; then, under the matrix monitor and checked again, an existing
	 * file is read by loadContent and a missing file with loaded info counts as an empty clean
	 * page.
	 */
	public boolean loadPage(final String path) throws IOException {
		if (isLoaded())
			return true;
		
		if (!isInfoLoaded() && !loadInfo(path)) {
			XLog.dbg("load page and load info failed");
			return false;
		}
		
		if (isLoaded())
			return true;
		
		synchronized (matrix) {
			if (isLoaded())
				return true;
			
			setFilePath(path);
			
			File file = new File(path);
			if (!file.exists()) {
				if (isInfoLoaded()) {
					freed = false;
					setLoaded(true);	
					setInfoDirty(false);
					return true;
				}
				return false;
			}
			
			ContentReader input = new ContentReader(path);
			boolean result = loadContent(input);
			input.close();
			freed = false;
			
			return result;
		}	
	}

	/**
	 * Fills page info from one of three sources: the page file, the note's document page index
	 * when the file is missing or empty, or a rebuilt index followed by one retry. Returns false
	 * when none applies; the failing path is remembered in missingFile.
	 */
	public boolean loadInfo(final String path) {
		synchronized (matrix) {
			try {
				File virtualFile = new File(path);
                if (!virtualFile.exists() && null != missingFile && path.equals(missingFile)) {
                    XLog.dbg(" file not exists and failed");
                    return false;
                }

				// A page without its own note info uses the panel's note only when it belongs to
				// that panel.
				NoteInfo info = getNoteInfo2();
				if (null == info && null != getPanelManager())
					if (getPanelManager().pageIndexOf(this) >= 0)
						info = getPanelManager().getNoteInfo();
                
                if ((!virtualFile.exists() || virtualFile.length() == 0) && null != info){
					String pageId = getPageId();
					DocPageIndex docPageIndex = DocPageIndex.restore(info);

					// A document page without a file gets its pdf index from the index or
					// defaultDocIndex, an empty background and size -1 until it is measured below.
					if (null != docPageIndex && info.type == NoteInfo.NoteType.document) {
						PageInfo pageInfo = getInfo();
						DocPageIndex.Info docInfo = docPageIndex.find(pageId);
						
						if (null != docInfo) {
							pageInfo.docIndex = docInfo.index;
						} else {
                            pageInfo.docIndex = defaultDocIndex;
                        }
							
						pageInfo.type = NoteInfo.PageType.document;
						pageInfo.document = info.getPdfPath();
						pageInfo.backgroundMode = BackgroundType.empty.ordinal();
						pageInfo.width = -1;
						pageInfo.height = -1;

                        int updateCount = 0;
                        Document document = documentHandle;
                        if (null == document)
                            document = getPanelManager().getCurrentDocument();
                        // Sizes are measured only when the open document has the same file name as
                        // the note's pdf; index values below 10 count as unmeasured and are
                        // replaced by measurements written back into the index.
                        if (null != document && null != document.getPath()) {
                            PanelManager panel = getPanelManager();
							if (FileUtils.getFileName(document.getPath())
									.equals(FileUtils.getFileName(info.getPdfPath()))) {
								if (null == docInfo || docInfo.width < 10) {
                                    pageInfo.width = panel.getPdfHelp().getPageWidth(document, 0, this);

                                    if (null != docInfo) {
                                        docInfo.width = pageInfo.width;
                                        ++ updateCount;
                                    }
                                } else
									pageInfo.width = docInfo.width;

								if (null == docInfo || docInfo.height < 10) {
                                    pageInfo.height = panel.getPdfHelp()
                                            .getPageHeight(document, 0, this);
                                    if (null != docInfo) {
                                        docInfo.height = pageInfo.height;
                                        ++ updateCount;
                                    }
								}
								else
									pageInfo.height = docInfo.height;
								
								pageInfo.document = info.getPdfPath();
								// saveCount is static and counts every matching load; the index is
								// saved only when this call measured something and the count is a
								// multiple of 5. Example: 4 to 5 with a new width saves, 5 to 6
								// does not.
								++ DocPageIndex.saveCount;

								if (updateCount != 0 && DocPageIndex.saveCount % 5 == 0)
									DocPageIndex.save(info, docPageIndex);
							}
						}
                        pageInfo.backgroundGridMovable = true;

						setReady(true);
						setLoaded(true);						
						setInfoDirty(false);
						
						// Layers are mirrored from the first sub page by name and visibility only,
						// so they start empty; without sub pages one default layer is added.
						if (null != subPages && subPages.size() > 0) {
							Page first = subPages.get(0);
							
							layers.clear();
							pageInfo.layerInfos.clear();
							
							for (Layer layer : first.getLayers()) {
								String name = layer.name;
								boolean show = layer.show;
								
								PageInfo.LayerInfo li = new PageInfo.LayerInfo();
								li.name = name;
								li.show = show;
								
								pageInfo.layerInfos.add(li);
								
								Layer l = new Layer(name);
								l.show = layer.show;
								layers.add(l);
							}
						} else
							LayerHelperKt.addDefaultLayer(this, false);
						return true;
					}

					// For the note open in the panel, a missing index file is rebuilt from every
					// page's fixed size and loadInfo runs once more; the inner call finds the new
					// file and does not rebuild again.
					if (info.type == NoteInfo.NoteType.document && null != getPanelManager()) {
						PanelManager panel = getPanelManager();
						if (new File(panel.getNotePath()).getAbsolutePath()
								.equals(new File(info.getNotePath()).getAbsolutePath())) {
							String path2 = DocPageIndex.getDocPageIndexFilePath(info);
							File docIndexFile = new File(path2);
							if (!docIndexFile.exists()) {
								docPageIndex = new DocPageIndex();
								int index = 0;
								for (Page page : panel.getNote().pages) {
									float width = panel.getFixedPageWidth(page, index);
									float height = panel.getFixedPageHeight(page, index);
									
									docPageIndex.pages.add(new DocPageIndex.Info(page.getInfo().id, index, 
											width, height));
										
									++ index;
								}
								DocPageIndex.save(info, docPageIndex);
								
								// check load again
								docPageIndex = DocPageIndex.restore(info);
								if (null !=docPageIndex && loadInfo(getFilePath())) {
									return true;
								}
							}
						}
					}
					
					XLog.error("Page loadInfo, file not found: " + path + ", " + pageId);
					missingFile = path;
					return false;
				}
				
				if (!virtualFile.exists()) {
					XLog.dbg(" page file not exists");
					return false;
				}
				
				// The normal case: the file exists and has content.
				ContentReader input = new ContentReader(path, false, false);
				boolean success = readInfo(input);
				input.close();
				
				return success;
			} catch (java.lang.Exception e) {
				XLog.error("read page info failed", e);
			} catch (java.lang.OutOfMemoryError e) {
				XLog.error("read page inf ooom: " + "");
			}

			return false;
		}
	}

	/**
	 * Reads the materials of a page whose info is loaded. First evicts an old page when too many
	 * are loaded, then loads the custom background and image bitmap, reads the index from 12 bytes
	 * before the end, rebuilds the layers, deletes unreferenced resource files and moves the view
	 * to the content if needed. Sets both flags only on success.
	 */
	public boolean loadContent(ContentReader input) {
        String msName = "";
        Utils.currentTime();

        try {
			if (null != getPanelManager()) {
                PanelManager panel = getPanelManager();
                List<Page> pages = panel.getCurrentPages();
                int size = panel.getNote().loadedPages.size();
                int index = pages.indexOf(this);
                // Eviction starts above 20 loaded pages (25 with a single panel) in fixed-page
                // mode, or above 5 otherwise, and only when this page belongs to the panel.
                int maxCount = (PanelManager.instances.size() > 1) ? 20 : 25;

                if (size > (panel.isFixedPageMode() ? maxCount : 5) && 0 <= index) {
                    if (panel.getNote().loadedPages.size() > 0) {
                        Page first = panel.getNote().loadedPages.get(0);
                        int i = 0;

                        List<Page> remove = panel.getMaterialRender().getVisiblePages();
                        // whether the last page looked at is far from the pages in view
                        boolean farAway = true;
                        // Moves past pages that are on screen, loaded, dirty and not current, so
                        // the oldest candidate is usually evicted. Each step recomputes farAway:
                        // more than 5 pages (fixed mode) or 2 from both the adjust page and the
                        // current page.
                        while (remove.contains(first) &&
                                i + 1 < panel.getNote().loadedPages.size() && first.isLoaded() &&
                                first.isInfoDirty() && first != panel.getCurrentPage()) {
                            ++i;
                            first = panel.getNote().loadedPages.get(i);

                            int index1 = panel.getCurrentPages().indexOf(first);
                            int cur = panel.getCurrentPageIndex();
                            int diff = panel.isFixedPageMode() ? 5 : 2;
                            farAway = (panel.adjustPage < 0 || 
                            		Math.abs(panel.adjustPage - index1) > diff) && Math.abs(cur - index1) > diff;
                        }

                        // A dirty candidate is never dropped. A loaded one is released only if
                        // more than 4 (fixed mode) or 1 pages from the current one; it leaves the
                        // loaded list either way.
                        if (farAway && !first.isInfoDirty()) {
                            if (first.isLoaded()) {
                                int cur = panel.getCurrentPageIndex();
                                int change = panel.pageIndexOf(first);
                                int diff = panel.isFixedPageMode() ? 4 : 1;
                                if (Math.abs(cur - change) > diff) {
                                    float scaleLost = first.getShapeMatrix().scaleX;
                                    first.setReady(false);
                                    first.setLoaded(false);
                                    first.release();
                                }
                            }

                            panel.getNote().loadedPages.remove(first);
                        }
                    }
                }
                // Appended last, so this page is the newest entry the next eviction looks at.
                panel.getNote().loadedPages.add(this);
            }

            if (pageInfo.backgroundMode == BackgroundType.custom.ordinal()) {
                String path = getResourceDir() + "/" + customBackgroundFile;
                File file = new File(path);
                if (file.exists()) {
                    customBackgroundPage = newPage(getPanelManager());
                    customBackgroundPage.loadPage(path);
                }
            }

			if (this.pageInfo.type == NoteInfo.PageType.image) {
				File file = new File(getBackgroundPath());
				if (file.exists()) {
					try {
						background = bitmapCache.getBitmap(file.getAbsolutePath());
					} catch (java.lang.Exception e) {
						// ignore
					}
				}
			}

			// The trailer's second int, the index offset written by writeToStream.
			long startPosition = input.length() - 12;
			input.seek(startPosition);
			int infoStart = Utils.readInputStreamInt(input, new byte[4]);
			input.seek(infoStart);

			Object obj = Utils.stringToGson(Utils.readInputStreamString(input),
					MaterialInfoList.class);
			if (!(obj instanceof MaterialInfoList)) {
				XLog.error("read MaterialInfoList failed");
				return false;
			}

			MaterialInfoList mis = (MaterialInfoList) obj;
			Class<?>[] parameterTypes = {PanelManager.class};
			Constructor<?> cs = null;

			List<String> imageFiles = new ArrayList<String>();
			List<String> audioFiles = new ArrayList<String>();
            // Reset here so it ends as the union of bounds of the materials read below.
            this.dirtyRect.setEmpty();

			MaterialList<Material> layer = new MaterialList<>();
			// Long-form entries load without the limit, and a material whose read fails is kept;
			// short-form entries below skip a failed read.
			for (MaterialStorageInfo msi : mis.getMaterials()) {
				input.seek(msi.getStart());

				msName = msi.getName();
				Class<?> cls = PanelObjects.findDrawableClass(msi.getName());
				if (null == cls)
					continue;

				cs = cls.getDeclaredConstructor(parameterTypes);
				Material target = (Material) cs.newInstance(getPanelManager());
				target.setResPath(getResourceDir());
				target.setPanelManager(getPanelManager());

				if (!immediate)
                    target.setImmediate(false);

                if (!target.readContentV2(input, msi.toShort())) {
					XLog.error("Material: " + msi.getName() + " read failed");
				}

				if (target instanceof Image)
					imageFiles.add(FileUtils.getFileName(((Image)target).getFilePath()));
				
				if (target instanceof GifImage)
					imageFiles.add(FileUtils.getFileName(((GifImage)target).getFillPath()));
				
				if (target instanceof AudioRecorder)
					audioFiles.add(FileUtils.getFileName(((AudioRecorder)target).getAudioPath()));

				target.setImmediate(true);
                layer.add(target);
                this.dirtyRect.union(target.rect());
			}

			String audioRecordString = "";
            XLog.dbg("####@ " + mis.getMs().size());
            int total = mis.getMs().size();
            // Example: orderIndex 50 with 80 stored materials sets canSave false, and the loop
            // stops after the 51st, since loadCount is tested after it is incremented.
            int limit = orderIndex;
            if (limit <= 1)
                limit = 10000000;
            this.canSave = limit >= total;
            
			long startTime2 = Utils.currentTime();
			
			int loadCount = 0;
			for (MaterialStorageInfoShort msi : mis.getMs()) {
				try {
					input.seek(msi.getS());

					msName = msi.getN();
					Class<?> cls = PanelObjects.findDrawableClass(msi.getN());
					if (null == cls)
						continue;

					cs = cls.getDeclaredConstructor(parameterTypes);
					Material target = (Material) cs.newInstance(getPanelManager());
					target.setResPath(getResourceDir());
					target.setPanelManager(getPanelManager());

					if (!immediate)
						target.setImmediate(false);

					if (!target.readContentV2(input, msi)) {
						XLog.error("Material: " + msi.getN() + " read failed");
						continue;
					}

					if (target instanceof Image)
						imageFiles.add(FileUtils.getFileName(((Image)target).getFilePath()));
				
					if (target instanceof GifImage)
						imageFiles.add(FileUtils.getFileName(((GifImage)target).getFillPath()));
				
					if (target instanceof AudioRecorder)
						audioFiles.add(FileUtils.getFileName(((AudioRecorder)target).getAudioPath()));

					target.setImmediate(true);
	                layer.add(target);
	                ++ loadCount;
	                this.dirtyRect.union(target.rect());

	                if (loadCount > limit)
	                    break;
				} catch (java.lang.Exception e) {
					XLog.error("read material: " + e.getLocalizedMessage());
				}
			}

			List<Material> afters = layer;
			long afterRead = Utils.currentTime();

			// RemoveLayerAction references to this page get the flat list of new materials before
			// distribution and the page's per-layer materials after it.
			for (Action action : actions) {
                if (action instanceof RemoveLayerAction) {
                    List<LayerRef> list = ((RemoveLayerAction)action).getList();
                    
                    for (LayerRef ref : list) {
                        if (ref.getPage() == this) {
                            ref.getSourceMaterials().clear();
                            ref.getSourceMaterials().addAll(afters);
                        }
                    }
                }
            }
            
            LayerHelperKt.distributeMaterials(this, layer, true, false); 
            
            for (Action action : actions) {
                if (action instanceof RemoveLayerAction) {
                    List<LayerRef> list = ((RemoveLayerAction)action).getList();
                    
                    for (LayerRef ref : list) {
                        if (ref.getPage() == this) {
                            ref.getMaterials().clear();
                            ref.getMaterials().addAll(getMaterials());
                        }
                    }
                }
            }

            long afterLayers = Utils.currentTime();
            XLog.dbg("after : " + getMaterials().size() + ", " + (afterLayers - afterRead) + ", " + (afterRead - startTime2));
            
            // delete resource files that no loaded material refers to
			File imgDir = new File(getResourceDir() + "/image");
			String recordPath = imageRecordDir(getResourceDir());
            String recordString2 = "";

			// Unreferenced files are deleted only if every indexed material loaded, so a partial
			// or limited load never removes files that unread materials still use.
			if (imgDir.exists() && loadCount > 0 && loadCount == mis.getMs().size()) {
				File []images = imgDir.listFiles();
				if (null != images) {
					for (File image : images) {
						String name = image.getName();
						// Only png and jpeg files are candidates; the names of deleted ones are
						// appended to the image records file.
						if (!imageFiles.contains(name) && (name.endsWith("png") || name.endsWith("jpeg"))) {
							XLog.dbg("delete image unused: " + image.getName());
							image.delete();
							recordString2 += "\n" + image.getName();
						}
					}
				}
			}

			if (!recordString2.isEmpty()) {
				FileUtils.checkAndCreateParent(new File(recordPath));
				FileUtils.appendToFile(recordPath, recordString2);
			}

			File audioDir = new File(getResourceDir() + "/audio");
			recordPath = audioRecordDir(getResourceDir());
			
			if (audioDir.exists() && loadCount > 0 && loadCount == mis.getMs().size()) {
				File []images = audioDir.listFiles();
				if (null != images) {
					for (File image : images) {
						String name = image.getName();
						// Every unreferenced file here is deleted whatever its extension, so the
						// records file is skipped by name.
						if (!audioFiles.contains(name) && !name.equals(new File(recordPath).getName())) {
							image.delete();
							audioRecordString += "\n" + image.getName();
						}
					}
				}
			}
			
			if (!audioRecordString.isEmpty()) {
				FileUtils.checkAndCreateParent(new File(recordPath));
				FileUtils.appendToFile(recordPath, audioRecordString);
			}

            NoteInfo info = getNoteInfo2();

			// Only pages that can scroll freely move their view: pages without a fixed size, or
			// notes not in fixed-page mode.
			if (!getInfo().limited || (null != info && !PanelManager.isFixedPageMode(info))) {
				PanelManager panel = getPanelManager();
				if (null != panel) {
					Rect rect = new Rect(0, 0, panel.getWidth(), panel.getHeight());
					// Converts the panel's screen rectangle into page coordinates for comparison
					// with the content bounds.
					panel.rectToImagePos(rect, shapeMatrix);
					if (!dirtyRect.contains(rect)) {
	                    // When the view misses all content, it jumps to the content's top-left,
	                    // scaled; an empty page jumps to the origin. When they overlap,
	                    // Rect.intersect also shrinks dirtyRect to the overlap.
	                    if (!dirtyRect.intersect(rect)) {
	                        setOffset(dirtyRect.left * shapeMatrix.scaleX,
	                               dirtyRect.top * shapeMatrix.scaleY, panel);
	                    }
					}
				}
			}
        } catch (java.lang.OutOfMemoryError e) {
        XLog.error("read page oom: " + msName);
		return false;
        } catch (java.lang.Exception e) {
        XLog.error("read page content failed: " + e.getLocalizedMessage());
        XLog.errorCurrent(e);
        return false;
        }

        setLoaded(true);
        setReady(true);

        return true;
	}
	
	/**
	 * Clearing the dirty flag first is required, because freeMaterials returns early for dirty
	 * pages; unsaved edits are thrown away.
	 */
	public void discardChanges() {
		setInfoDirty(false);
		if (layerBackup.isEmpty())
			layerBackup = new ArrayList<Layer>(layers);
		freeMaterials();		
	}

	/**
	 * saved is always the inverse of the flag, and clearing it also stops the next writeToStream
	 * from raising the usn.
	 */
	public void setInfoDirty(boolean infoDirty) {
		this.infoDirty = infoDirty;
		this.saved = !infoDirty;
		if (!infoDirty)
			setIncrementUsn(false);
	}

	/**
	 * Sets the offset on the matrix that panel sees, which for a foreign panel is its cached copy.
	 */
	public void setOffset(float dx, float dy, PanelManager panel) {
		ShapeMatrix m = getMatrixFor(panel);
		m.offsetX = dx;
		m.offsetY = dy;
	}
}
