/*
 * Reads, writes, moves, copies and searches note files and keeps each folder's nodes.json order
 * list in step with the .ncc entries on disk. A note file starts with a tag, a feature version, a
 * movable-background flag, the noteTagB block and an optional stored password. writeNote ends it
 * with a storage-info JSON, a NoteInfo JSON and a trailer of both offsets and an end tag, while
 * pages live as separate files in the note's resource folder, indexed by page_usn.json. Opening
 * runs openNote, restoreNote, readNote and readNoteHeader, and split-version notes continue into
 * readNoteV2. Saving runs saveNote, which writes a temp file through writeNote, reads it back and
 * only then moves it over the target. Every field is static, so the save registry, the locks, the
 * search listener map and the one-entry page_usn.json cache are shared by all callers.
 */
package app.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.Toast;

import binary.ContentReader;
import binary.DataWriter;
import binary.FileOutput;

import app.search.PageStates;
import app.search.SearchNote;
import app.search.SearchNotePage;

import app.text.StringUtils;

import com.britefen.search.NoteSearch;
import com.obtenor.ocr.NoteOcrModel;
import com.obtenor.paint.core.NoteCache;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.core.Page;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.NetLatestNotes;
import com.obtenor.paint.gson.NoteFileNode;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.NotePageInfos;
import com.obtenor.paint.gson.PageFileInfo;
import com.obtenor.paint.gson.PageFileInfoList;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.user.NoteStorageInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.resids.StringResIds;

import app.note.Document;
import app.note.NotePathUtils;
import app.note.NoteSession;
import app.note.PageRenderer;
import app.note.PageSearch;

/**
 * Every member is static, so the fields below are process-wide state shared by every PanelManager
 * and thread that calls in; callers pass the PanelManager whose readers, page loaders and note
 * file manager are used.
 */
public class NoteStore {
    /**
     * When true, hasPassword reports no password, readNoteHeader still reads a stored password but
     * does not compare it, and needsPassword reports true for any existing file.
     */
    public static boolean skipPasswordCheck;
    /**
     * Used only as a monitor here: updateNoteInfo synchronizes on it so two in-place rewrites of a
     * note's trailing info cannot interleave; the NoteInfo contents themselves are not used in
     * this class.
     */
    public static NoteInfo writeLock = new NoteInfo();
    /**
     * Maps each search listener to the holder of its running search; searchNote marks the previous
     * holder cancelled before registering a new one, so a new search with the same listener stops
     * the older one at its next cancellation check.
     */
    public static Map<PanelManager.OnSearchPageListener, Page.ListenerHolder> searchListeners = new HashMap<>();

    /**
     * Document id of the renderer seen for the document page with docIndex 0 during the current
     * searchNote call; later document pages sharing that id are not treated as slow, and
     * searchNote resets it when it finishes normally.
     */
    public static String firstDocumentPath = "";

    /**
     * Count of page-file reads in progress inside readNoteV2, raised before each page
     * ContentReader is opened and lowered in a finally block; isReading reports whether it is
     * above zero.
     */
    public static int activeReadCount = 0;

    /**
     * One-entry cache for readPageFileInfoFromPath: the page_usn.json list parsed last, valid only
     * for the path in cachedPageFilePath. The cached object is handed out as is, so every caller
     * shares and can change the same instance.
     */
    public static PageFileInfoList cachedPageFileInfo = null;
    public static String cachedPageFilePath = "";

    /**
     * Target paths with a saveNote in progress; every access synchronizes on this list. A path is
     * registered for the whole temp-file write and removed again in saveNote's finally block.
     */
    public static List<String> savingNotePaths = new ArrayList<>();
    /**
     * Start time of the latest saveNote call for any path; a path still registered as saving is
     * trusted for 60 seconds after it and treated as stale afterwards.
     */
    public static long lastSaveTime = 0L;

    /**
     * Throttles the version debug line in writeNote to at most one every 60 seconds.
     */
    public static long lastVersionLogTime = 0L;
    /**
     * Monitor for writeNote, so only one note stream is written at a time across all panels and
     * threads.
     */
    public static PageInfo saveLock = new PageInfo();

    public static boolean isSaving(String notePath) {
        synchronized (savingNotePaths) {
            return savingNotePaths.contains(notePath);
        }
    }

    /**
     * Runs on a background thread after writeNote has moved a freshly written page file into place
     * and kept the previous one at backupPath. If the new page cannot be loaded, or it loads but
     * the file is empty or gone, the backup is moved back over it; only a page that loads and has
     * content lets the backup be deleted. The last parameter receives the Utils.runInOneThread
     * callback argument and is ignored.
     */
    public static void replacePageFile(String pagePath, PanelManager panelManager, String backupPath, Object unused) throws Exception {
        File pFile = new File(pagePath);
        Page page2 = Page.newPage(panelManager);
        page2.setFilePath(pagePath);
        if (!page2.loadFromDefaultPath()) {
            FileUtils.renameOrMoveFile(new File(backupPath), pFile);
        } else if (pFile.exists() && pFile.length() > 0) {
            new File(backupPath).delete();
        } else {
            FileUtils.renameOrMoveFile(new File(backupPath), pFile);
        }
    }

    /**
     * Renders the panel's current bitmap into a fixed 297 by 421 thumbnail and writes it as
     * thumb.png in the note's resource folder. The scale is uniform: a landscape source is fitted
     * by height, anything else by width. For a 1000 by 1414 source the factor is 297/1000 = 0.297,
     * giving 297 by about 420; for a 2000 by 1000 source it is 421/1000 = 0.421, giving 842 by
     * 421, of which only the left 297 columns land in the thumbnail.
     */
    public static void saveThumbnail(PanelManager panelManager, NoteSession session, Object unused) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(297, 421, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();

        Bitmap src = panelManager.getCurrentBitmap();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int dstHeight = bmp.getHeight();
        int dstWidth = bmp.getWidth();

        float sx;
        float sy;
        if (srcWidth > srcHeight) {
            sx = dstHeight / (float) srcHeight;
            sy = sx;
        } else {
            sx = dstWidth / (float) srcWidth;
            sy = sx;
        }

        canvas.setBitmap(bmp);

        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);

        // The canvas is filled first with the current page's background colour, or white without a
        // page, because a fresh ARGB_8888 bitmap is transparent and any area the drawing leaves
        // uncovered would otherwise stay transparent in the PNG.
        Page page = panelManager.getCurrentPage();
        if (page != null) {
            int color = page.getInfo().backgroundColor;
            canvas.drawColor(color);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The bitmap is fetched again and drawn only when it is present and not recycled, so a
        // bitmap released in the meantime is skipped rather than drawn.
        Bitmap bmp2 = panelManager.getCurrentBitmap();
        if (bmp2 != null && !bmp2.isRecycled()) {
            canvas.drawBitmap(bmp2, matrix, paint);
        }

        String path = NoteInfo.getResDir(session.notePath) + "/thumb.png";

        BitmapUtils.saveBitmapToPngFile(bmp, path);

        // Only the thumbnail bitmap created here is recycled; the panel's own bitmap is left
        // untouched.
        bmp.recycle();
    }

    /**
     * Reconciles the folder's nodes.json order list with the .ncc entries found on disk and
     * returns full paths in display order. Listed entries that still exist keep their order,
     * listed entries that vanished are dropped, and disk entries missing from the list are put in
     * front. The node file is rewritten only when something changed. Without a readable, parsable
     * node file a new one is built from the disk listing.
     */
    public static List<String> syncNodeFiles(String noteDir) {
        List<String> fileList = Utils.listFiles(noteDir, ".ncc", true);
        if (fileList == null) {
            fileList = new ArrayList<>();
        }
        String nodeFileName = getNodesFilePath(noteDir);
        List<String> filteredFileList = new ArrayList<>();

        if (new File(nodeFileName).exists()) {
            try {
                String nodeFileJson = Utils.readFromFile(nodeFileName);
                Object nodeObj = Utils.stringToGson(nodeFileJson, NoteFileNode.class);
                if (nodeObj instanceof NoteFileNode) {
                    NoteFileNode nodeFile = (NoteFileNode) nodeObj;
                    boolean modified = false;
                    // Resource folders are skipped, relative names are resolved against noteDir,
                    // and each entry that still exists is removed from fileList so that only
                    // unlisted disk entries remain for the next loop.
                    for (String path2 : nodeFile.getFiles()) {
                        if (NoteInfo.isResDir(path2)) {
                            continue;
                        }
                        if (!path2.startsWith("/")) {
                            path2 = new File(noteDir + "/" + path2).getAbsolutePath();
                        }
                        if (!new File(path2).exists()) {
                            modified = true;
                        } else {
                            filteredFileList.add(path2);
                            fileList.remove(path2);
                        }
                    }
                    // Each unlisted entry is inserted at index 0, so they end up in reverse
                    // listing order ahead of the known ones: unlisted disk entries a then b give
                    // b, a, followed by the listed entries.
                    for (String path2 : fileList) {
                        if (!NoteInfo.isResDir(path2)) {
                            filteredFileList.add(0, path2);
                            modified = true;
                        }
                    }
                    if (modified) {
                        // Only bare file names are stored in nodes.json, while the returned list
                        // holds full paths.
                        List<String> files = nodeFile.getFiles();
                        files.clear();
                        for (String path2 : filteredFileList) {
                            files.add(new File(path2).getName());
                        }
                        Utils.writeToFile(nodeFileName, Utils.gsonToString(nodeFile));
                    }
                    if (filteredFileList.size() < 150) {
                        return filteredFileList;
                    } else {
                        // large folders: drop empty note files together with their resource folders
                        List<String> filteredFileList2 = new ArrayList<>();
                        // Directories are always kept; an error on a single entry drops it from
                        // the returned list. The node file written above still names the deleted
                        // files, and the next sync removes them as missing.
                        for (String path22 : filteredFileList) {
                            try {
                                File file = new File(path22);
                                if (file.isDirectory()) {
                                    filteredFileList2.add(path22);
                                    continue;
                                }
                                if (PanelManager.isNoteFile(file) && file.length() == 0) {
                                    FileUtils.deleteFile(file);
                                    FileUtils.deleteDirectory(new File(file.getParent() + "/" + file.getName() + "__res__"));
                                    continue;
                                }
                                filteredFileList2.add(path22);
                            } catch (Exception e2) {
                            }
                        }
                        return filteredFileList2;
                    }
                }
            } catch (IOException e3) {
                XLog.error("read node json file", e3);
            }
        }
        // Reached when there is no node file, when reading it fails, or when its JSON does not
        // parse into a NoteFileNode: the list is then rebuilt from the disk listing alone, in
        // listing order.
        NoteFileNode noteFileNode = new NoteFileNode();
        List<String> newNoteFiles = noteFileNode.getFiles();
        List<String> filteredFileList3 = new ArrayList<>();
        for (String path23 : fileList) {
            if (NoteInfo.isResDir(path23)) {
                continue;
            }
            File f = new File(path23);
            if (f.isDirectory()) {
                String name = f.getName();
                // Directory names with leading or trailing spaces are renamed to the trimmed name,
                // and the trimmed path and name are what get recorded in the result and the new
                // node file.
                if (name.startsWith(" ") || name.endsWith(" ")) {
                    String trimedName = name.trim();
                    String newPathName = FileUtils.getParentPath(path23) + "/" + trimedName;
                    f.renameTo(new File(newPathName));
                    filteredFileList3.add(newPathName);
                    newNoteFiles.add(trimedName);
                    continue;
                }
            }
            filteredFileList3.add(path23);
            newNoteFiles.add(new File(path23).getName());
        }
        // A write failure is only logged; the freshly built list is still returned.
        try {
            Utils.writeToFile(nodeFileName, Utils.gsonToString(noteFileNode));
        } catch (IOException e4) {
            XLog.error("write note file node", e4);
        }
        return filteredFileList3;
    }

    /**
     * Depth-first walk returning every note file below folder, descending into subfolders except
     * resource folders. A folder that cannot be listed yields an empty list instead of an error.
     */
    public static List<File> listNoteFilesRecursive(File folder) {
        List<File> result = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children == null) {
            return result;
        }
        for (File child : children) {
            String name = child.getAbsolutePath();
            if (child.isDirectory() && !NoteInfo.isResDir(name)) {
                result.addAll(listNoteFilesRecursive(child));
            } else if (PanelManager.isNoteFile(child)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Full open: delegates with fullLoad set, which routes page reading through
     * PanelManager.readNote and also opens the PDF of a document note.
     */
    public static NoteSession openNote(PanelManager panelManager, String path, String password) throws Exception {
        return openNoteInternal(panelManager, path, password, true);
    }

    /**
     * Opens path through restoreNote and then upgrades notes stored before the split version. A
     * missing file gives null, as does a note restoreNote cannot read. An Exception from reading
     * is held until the reader is closed and then rethrown, while any other Throwable closes the
     * reader and propagates at once. The ContentReader's second flag is true only for files under
     * 104857600 bytes.
     */
    public static NoteSession openNoteInternal(PanelManager panelManager, String path, String password, boolean fullLoad) throws Exception {
        System.currentTimeMillis();
        Exception ex = null;
        NoteSession result = null;
        if (!new File(path).exists()) {
            XLog.error("note file not exists: " + path);
            return null;
        }
        ContentReader reader = null;
        boolean ok = false;
        try {
            File f = new File(path);
            if (f.exists()) {
                long length = f.length();
                reader = new ContentReader(path, length < 104857600L, false);
                // Cleared before reading; a forced single-page read in readNote raises it again
                // when a page cannot be parsed.
                panelManager.mErrorNote = false;
                result = restoreNote(panelManager, reader, password, fullLoad);
                ok = result != null;
                if (ok) {
                    panelManager.mErrorNote = false;
                }
            }
        } catch (Exception e2) {
            ex = e2;
        } catch (Throwable th) {
            if (reader != null) {
                reader.close();
            }
            throw th;
        }
        if (reader != null) {
            reader.close();
        }
        if (ex != null) {
            throw ex;
        }
        if (ok) {
            fixNoteVersion(result.noteInfo, path);
            NoteInfo noteInfo = result.noteInfo;
            noteInfo.setNotePath(path);
            // Document notes from before the split version kept their PDF and OCR files at the old
            // location; each is copied to the current path only when the new copy is missing, so
            // an existing file at the new path is never overwritten.
            if (noteInfo.type == NoteInfo.NoteType.document && (noteInfo.version == null || noteInfo.version.ordinal() < NoteInfo.NoteVersion.split.ordinal())) {
                String pdfPath = noteInfo.getPdfPath();
                String oldPdfPath = noteInfo.getPdfOldPath();
                File pFile = new File(pdfPath);
                File oFile = new File(oldPdfPath);
                if (!pFile.exists() && oFile.exists()) {
                    FileUtils.copyFile(oFile, pFile);
                }
                File ocr = new File(pdfPath + PanelManager.OCR_FILE_SUFFIX);
                String oldOcrPath = oldPdfPath + PanelManager.OCR_FILE_SUFFIX;
                File oocr = new File(oldOcrPath);
                XLog.dbg("old ocr: " + oldOcrPath + ", " + oocr.exists());
                XLog.dbg("new ocr: " + ocr.exists());
                if (oocr.exists() && !ocr.exists()) {
                    FileUtils.copyFile(oocr, ocr);
                }
            }
            result.notePath = path;
            result.noteInfo.setNotePath(path);
            // Any pre-split note is saved straight back to the same path, so opening it converts
            // it to the current layout. fixNoteVersion has already turned a null or old version
            // into base, which still counts as pre-split here and triggers the save.
            if (noteInfo.version == null || noteInfo.version.ordinal() < NoteInfo.NoteVersion.split.ordinal()) {
                panelManager.getNoteFileManager().saveNoteTo(result, path);
            }
        }
        return result;
    }

    /**
     * Moves a file or note into destDir and returns the new path, or null on failure. Notes not in
     * the new format that are not cloud files are converted in place first; files that are not
     * notes are moved under their own name. When a file of the same name already exists in
     * destDir, generated names are tried. For notes the resource folder moves along, the NoteInfo
     * is marked unsynced and rewritten at the new path, and the source entry leaves the old
     * folder's nodes.json.
     */
    public static String moveNoteFile(PanelManager panelManager, String src, String destDir) {
        XLog.dbg("moveNoteFile: " + src + " -> " + destDir);
        File sFile = new File(src);
        File tFile = new File(destDir);
        if (!tFile.exists()) {
            tFile.mkdirs();
        }
        // The directory is created when missing; if it still does not exist afterwards the move is
        // abandoned with null.
        if (!tFile.exists()) {
            return null;
        }
        if (PanelManager.isNotePath(src) && !isNewNoteFormat(src)) {
            // An empty note file skips conversion and is moved as is. A note whose NoteInfo cannot
            // be read is moved without its resource folder under its base name plus an underscore,
            // a 6-character UUID and .ncc, so it cannot collide with an existing file.
            if (new File(src).length() != 0) {
                NoteInfo srcNoteInfo = readNoteInfoFromPath(src);
                if (srcNoteInfo == null) {
                    return FileUtils.moveFile(sFile, new File(tFile.getAbsolutePath() + "/" + FileUtils.getFileNameWithoutSuffix(src) + "_" + Utils.getUUID6() + ".ncc"));
                }
                if (!srcNoteInfo.isCloudFile() && !convertNote(panelManager, src, false)) {
                    XLog.error("moveNoteFile, convert format failure");
                    Utils.dumpStack();
                    return null;
                }
            }
        } else if (!PanelManager.isNotePath(src)) {
            return FileUtils.moveFile(sFile, new File(tFile.getAbsolutePath() + "/" + FileUtils.getFileName(src)));
        }
        // tFile2 only serves the collision check; the move itself targets the directory tFile, and
        // the path FileUtils.moveFile returns is used from then on.
        File tFile2 = new File(destDir + "/" + sFile.getName());
        NoteInfo srcNoteInfo2 = readNoteInfoFromPath(src);
        if (!tFile2.exists()) {
            String result3 = FileUtils.moveFile(sFile, tFile);
            if (result3 == null) {
                XLog.error("moveNoteFile failure");
                return null;
            }
            if (srcNoteInfo2 != null) {
                if (PanelManager.isNotePath(src)) {
                    String resPath2 = srcNoteInfo2.getResWithDir();
                    File srcResFile2 = new File(resPath2);
                    XLog.dbg("resPath: " + resPath2);
                    XLog.dbg("resParent: " + srcResFile2.getParent());
                    XLog.dbg("sourceParent: " + sFile.getAbsolutePath());
                    XLog.dbg("destDir: " + destDir);
                    // The resource folder moves after the note; if that fails the note is moved
                    // back to its source so note and folder stay together, and null is returned.
                    if (srcResFile2.exists()) {
                        String result22 = FileUtils.moveFile(srcResFile2, new File(destDir));
                        XLog.dbg("newRes: " + result22);
                        if (result22 == null) {
                            FileUtils.moveFile(new File(result3), sFile);
                            return null;
                        }
                        srcNoteInfo2.setRes(FileUtils.getFileName(result22));
                    }
                    srcNoteInfo2.setSynced(false);
                    updateNoteInfo(srcNoteInfo2, result3, panelManager);
                }
            } else {
                FileUtils.moveFile(sFile, tFile2);
            }
            // The source folder's nodes.json loses the entry only after the move succeeded; the
            // destination's node list is not touched here.
            removeFileFromNode(src);
            return result3;
        }
        if (srcNoteInfo2 == null) {
            return null;
        }
        // Name collision: up to 10 generated names are tried, and the resource folder is renamed
        // to the new base name plus NoteInfo.resSuffix so it stays paired with the renamed note.
        // When all ten are taken, null is returned and nothing moves.
        for (int i = 0; i < 10; i++) {
            String fileName = generateNoteFileName();
            File targetFile = new File(destDir + "/" + fileName);
            XLog.dbg("try: " + targetFile.getAbsolutePath());
            if (!targetFile.exists()) {
                String result2 = FileUtils.moveFile(sFile, targetFile);
                XLog.dbg("moveFile: " + result2);
                if (result2 == null) {
                    XLog.error("moveNoteFile failure");
                    return null;
                }
                if (PanelManager.isNotePath(src)) {
                    String resPath = srcNoteInfo2.getResWithDir();
                    File srcResFile = new File(resPath);
                    if (srcResFile.exists()) {
                        String destResPath = FileUtils.getParentPath(result2) + "/" + FileUtils.getFileNameWithoutSuffix(fileName) + NoteInfo.resSuffix;
                        XLog.dbg("moveRes: " + resPath + " -> " + destResPath);
                        String moveRes = FileUtils.moveFile(srcResFile, new File(destResPath));
                        if (moveRes == null) {
                            FileUtils.moveFile(targetFile, sFile);
                            return null;
                        }
                        srcNoteInfo2.setRes(FileUtils.getFileName(moveRes));
                    }
                    srcNoteInfo2.setSynced(false);
                    updateNoteInfo(srcNoteInfo2, result2, panelManager);
                }
                removeFileFromNode(src);
                return result2;
            }
        }
        return null;
    }

    /**
     * Carries the PDF and OCR sidecar that sit next to a note from src's folder and base name to
     * dst's, copying or renaming. For base names n1 in /a and n2 in /b, /a/n1.pdf goes to
     * /b/n2.pdf, and /a/n1.pdf plus OCR_FILE_SUFFIX goes to /b/n2.pdf plus the same suffix. An
     * existing target is deleted first, copy errors are swallowed, and both return points give
     * true.
     */
    public static boolean movePdfFiles(String src, String dst, boolean copy) {
        String oldFileName = FileUtils.getFileName(src);
        String newFileName = FileUtils.getFileName(dst);
        String newDir = FileUtils.getParentPath(dst);
        String oldDir = FileUtils.getParentPath(src);
        String oldBaseName = FileUtils.removeFileSuffix(oldFileName);
        String newBaseName = FileUtils.removeFileSuffix(newFileName);
        String oldPdfPath = oldDir + "/" + oldBaseName + ".pdf";
        String newPdfPath = newDir + "/" + newBaseName + ".pdf";
        File oldPdfFile = new File(oldPdfPath);
        if (oldPdfFile.exists()) {
            File newPdfFile = new File(newPdfPath);
            if (newPdfFile.exists()) {
                newPdfFile.delete();
            }
            if (copy) {
                try {
                    FileUtils.copyFile(oldPdfFile, newPdfFile);
                } catch (Exception e) {
                }
            } else {
                oldPdfFile.renameTo(newPdfFile);
            }
        }
        String oldOcrPath = oldDir + "/" + oldBaseName + ".pdf" + PanelManager.OCR_FILE_SUFFIX;
        String newOcrPath = newDir + "/" + newBaseName + ".pdf" + PanelManager.OCR_FILE_SUFFIX;
        File oldOcrFile = new File(oldOcrPath);
        if (!oldOcrFile.exists()) {
            return true;
        }
        File newOcrFile = new File(newOcrPath);
        if (newOcrFile.exists()) {
            newOcrFile.delete();
        }
        if (copy) {
            try {
                FileUtils.copyFile(oldOcrFile, newOcrFile);
            } catch (Exception e2) {
            }
        } else {
            oldOcrFile.renameTo(newOcrFile);
        }
        return true;
    }

    /**
     * Peeks at the header with a plain stream and reports whether the stored password flag is 1.
     * The layout read is: tag, version, one extra int from addMoveBackground on, the noteTagB
     * block, then the flag. Only the tag 538510377 reaches the flag check; the other accepted tag
     * 538320920, unknown tags, missing or empty files, a mismatched tag block and any exception
     * all give false.
     */
    public static boolean hasPassword(String path) throws Exception {
        if (skipPasswordCheck) {
            return false;
        }
        File f = new File(path);
        if (!f.exists() && f.isFile()) {
            XLog.error("note file not exists: " + path);
            return false;
        }
        if (f.length() == 0) {
            return false;
        }
        try (InputStream ins = new FileInputStream(f)) {
            byte[] buffer = new byte[4];
            int tag = Utils.readInputStreamInt(ins, buffer);
            if (tag != 538510377 && tag != 538320920) {
                return false;
            }
            if (tag != 538320920) {
                int version = Utils.readInputStreamInt(ins, buffer);
                if (version >= FeatureVersion.addMoveBackground.getValue()) {
                    Utils.readInputStreamInt(ins, buffer);
                }
                byte[] bArr = NotePathUtils.noteTagB;
                byte[] tag2 = new byte[bArr.length];
                ins.read(tag2);
                if (PanelUtils.compareBytes(bArr, tag2)) {
                    int passwordFlag = Utils.readInputStreamInt(ins, buffer);
                    XLog.dbg("has pwd = %d", Integer.valueOf(passwordFlag));
                    if (passwordFlag == 1) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a note from reader into pages, which is cleared and refilled when not null, and
     * returns its NoteInfo or null; the reader is closed on success. Split-version notes go to
     * readNoteV2. Versions before onlyMaterials read pages sequentially with readObject; later
     * ones locate pages through the storage info at the end of the file. pageIndex -1 and -2 load
     * all pages, -3 selects page 0 for document notes, a non-negative value selects that page, and
     * any other value keeps the stored index; force keeps going past unreadable pages.
     */
    public static NoteInfo readNote(PanelManager panelManager, ContentReader reader, String password, List<Page> pages, int pageIndex, boolean force) throws Exception {
        NoteHeadInfo headInfo = readNoteHeader(reader, password, force);
        if (headInfo == null) {
            XLog.error("NoteHeadInfo null");
            return null;
        }
        int pageCount = headInfo.pageCount;
        NoteInfo noteInfo = headInfo.noteInfo;
        if (noteInfo.version != null && noteInfo.version.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
            return readNoteV2(panelManager, reader, headInfo, pages, pageIndex, force);
        }
        List<Page> pages2 = new ArrayList<>();
        if (headInfo.version < FeatureVersion.onlyMaterials.getValue()) {
            for (int i = 0; i < pageCount; i++) {
                Page page = new Page(panelManager);
                page.setNoteVersion(headInfo.version);
                page.setImmediate(false);
                if (!page.readObject(reader)) {
                    XLog.error("read object failed");
                    return null;
                }
                pages2.add(page);
                page.setImmediate(true);
            }
        } else {
            // The NoteInfo found in the file's trailer, when present, replaces the one from the
            // header.
            NoteStorageInfo storageInfo = readNoteStorageInfo(reader);
            if (storageInfo == null) {
                XLog.dbg("no NoteStorageInfo");
                return null;
            }
            NoteInfo info2 = readNoteInfo(reader);
            if (info2 != null) {
                noteInfo = info2;
            }
            if (pageIndex != -1 && pageIndex != -2) {
                List<PageStorageInfo> infos = storageInfo.getPages();
                if (pageIndex != -2) {
                    if (pageIndex == -3) {
                        if (noteInfo.type == NoteInfo.NoteType.document) {
                            noteInfo.pageIndex = 0;
                        }
                    } else if (pageIndex >= 0) {
                        noteInfo.pageIndex = pageIndex;
                    }
                }
                // An out-of-range index falls back to the first page, e.g. a stored index 5 in a
                // 3-page note loads page 0.
                if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= infos.size()) {
                    noteInfo.pageIndex = 0;
                }
                Page page = new Page(panelManager);
                page.setNoteVersion(headInfo.version);
                page.setImmediate(false);
                // The position is saved before seeking to the page's start offset and restored
                // afterwards, so the reader is left where the storage info reading ended.
                long position = reader.getPosition();
                PageStorageInfo pageStorageInfo = infos.get(noteInfo.pageIndex);
                reader.seek(pageStorageInfo.getStart());
                page.setNoteInfo(noteInfo);
                if (!page.readContentV2(reader, pageStorageInfo)) {
                    Utils.dumpLine("read page content failed, p.readContent");
                    if (!force) {
                        reader.close();
                        return null;
                    }
                    // With force the broken page is kept and mErrorNote is raised; without force
                    // the reader is closed and the whole read fails.
                    panelManager.mErrorNote = true;
                }
                reader.seek(position);
                page.setImmediate(true);
                pages2.add(page);
                // The returned list holds only the selected page, so the index is reset to point
                // at it.
                noteInfo.pageIndex = 0;
            } else {
                XLog.dbg("noteInfo: " + Utils.gsonToString(noteInfo.getShapeMatrix()));
                for (PageStorageInfo pageStorageInfo : storageInfo.getPages()) {
                    Page page = new Page(panelManager);
                    page.setNoteVersion(headInfo.version);
                    page.setImmediate(false);
                    long position = reader.getPosition();
                    reader.seek(pageStorageInfo.getStart());
                    page.setNoteInfo(noteInfo);
                    if (!page.readContentV2(reader, pageStorageInfo)) {
                        Utils.dumpLine("read page content failed, p.readContent");
                        if (!force) {
                            return null;
                        }
                    }
                    reader.seek(position);
                    page.setImmediate(true);
                    pages2.add(page);
                }
                if (noteInfo.pageIndex >= pages2.size()) {
                    noteInfo.pageIndex = 0;
                }
                // pageCount is taken from the pages actually read, not from the header.
                noteInfo.pageCount = pages2.size();
            }
            // Document pages stored without a docIndex get their list position, so page i maps to
            // PDF page i.
            for (int i = 0; i < pages2.size(); i++) {
                PageInfo pageInfo = pages2.get(i).getPageInfo();
                if (pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex == null) {
                    pageInfo.docIndex = i;
                }
            }
        }
        if (pages != null) {
            pages.clear();
            pages.addAll(pages2);
        }
        reader.close();
        return noteInfo;
    }

    /**
     * Parses the fixed header and checks the password, returning the header fields with the
     * NoteInfo to use, or null when the first four bytes are short or a password flag is
     * truncated. The version defaults to 1 unless the tag is 538510377, which is followed by an
     * explicit version. Password checking applies from addActionManager on, after a matching
     * noteTagB block, when the flag is 1 and force is off; a null password, or one matching
     * neither its md5Password form nor the stored string verbatim, throws NotePasswordException.
     */
    public static NoteHeadInfo readNoteHeader(ContentReader reader, String password, boolean force) throws Exception {
        byte[] buffer = new byte[4];
        NoteInfo noteInfo = new NoteInfo();
        PanelUtils.flagTime("byte array");

        int len = reader.read(buffer);
        boolean passwordOk = false;
        if (len != 4) {
            XLog.error(String.format("read index failed %d, %d", len, reader.length()));
            return null;
        }
        int tag = Utils.byteArrayToInt(buffer);

        int version = 1;
        if (tag == 538510377) {
            version = Utils.readInputStreamInt(reader, buffer);
        }

        // From addMoveBackground on, the header carries the movable-background flag that writeNote
        // stores; it is read and discarded here.
        if (version >= FeatureVersion.addMoveBackground.getValue()) {
            Utils.readInputStreamInt(reader, buffer);
        }

        if (tag == 538510377 || tag == 538320920) {
            byte[] tagB = NotePathUtils.noteTagB;
            byte[] buffer2 = new byte[tagB.length];

            reader.read(buffer2);
            if (PanelUtils.compareBytes(tagB, buffer2) && version >= FeatureVersion.addActionManager.getValue()) {
                byte[] buffer3 = new byte[4];
                int len2 = reader.read(buffer3);
                if (len2 != 4) {
                    XLog.info("read ncc error:" + len2);
                    return null;
                }
                int hasPwd = Utils.byteArrayToInt(buffer3);
                // With force the stored password string is not read at all, which is how
                // restoreNote's partial load opens protected notes.
                if (hasPwd == 1 && !force) {
                    String storedPassword = Utils.readInputStreamString(reader);
                    if (!skipPasswordCheck) {
                        if (password == null) {
                            XLog.dbg("no try password");
                            throw new NotePasswordException();
                        }
                        if (md5Password(password).equals(storedPassword) || password.equals(storedPassword)) {
                            passwordOk = true;
                        }
                        XLog.info("password: " + passwordOk);
                        if (!passwordOk) {
                            throw new NotePasswordException();
                        }
                    }
                }
            }
        }

        // From newNoteInfoStruct on, readNoteInfo supplies the NoteInfo from the file's trailer;
        // it seeks within the file and does not put the reader back. The two ints that follow, and
        // four more bytes for layouts before addActionManager, are skipped.
        if (version >= FeatureVersion.newNoteInfoStruct.getValue()) {
            NoteInfo read = readNoteInfo(reader);
            if (read != null) {
                noteInfo = read;
            }
        }
        Utils.readInputStreamInt(reader, buffer);
        Utils.readInputStreamInt(reader, buffer);
        if (version < FeatureVersion.addActionManager.getValue()) {
            reader.read(new byte[4]);
        }
        NoteHeadInfo info = new NoteHeadInfo();
        info.pageCount = noteInfo.pageCount;
        info.pageIndex = noteInfo.pageIndex;
        info.noteInfo = noteInfo;
        info.version = version;
        info.password = password;
        return info;
    }

    /**
     * Reads a split-version note, whose pages live as separate files named by id in the note's
     * resource folder rather than inside the note file. With a page index other than -1 or -2 only
     * that page is read. Otherwise every id in the page list gets a Page: with -1 the current
     * page, page 0, and every page when the resource folder is missing are read straight away,
     * while with -2 and for all other pages they are created unloaded, to be loaded later from
     * their file path. Missing page files of document notes are rebuilt as PDF placeholders.
     */
    public static NoteInfo readNoteV2(PanelManager panelManager, ContentReader reader, NoteHeadInfo headInfo, List<Page> pages, int pageIndex, boolean force) throws Exception {
        Utils.currentTime();
        int pageCount = headInfo.pageCount;
        NoteInfo noteInfo = headInfo.noteInfo;
        List<Page> pages2 = new ArrayList<>();

        if (headInfo.version < FeatureVersion.onlyMaterials.getValue()) {
            for (int i = 0; i < pageCount; i++) {
                Page page = new Page(panelManager);
                page.setNoteVersion(headInfo.version);
                page.setImmediate(false);
                if (!page.readObject(reader)) {
                    XLog.error("read object failed");
                    return null;
                }
                pages2.add(page);
                page.setImmediate(true);
            }
        } else {
            NoteStorageInfo storageInfo = readNoteStorageInfo(reader);
            if (storageInfo == null) {
                XLog.dbg("no NoteStorageInfo");
                return null;
            }
            NoteInfo info2 = readNoteInfo(reader);
            if (info2 != null) {
                noteInfo = info2;
            }
            // The note path comes from the reader's own path whenever that is a note path, so the
            // resource folder below resolves next to the file actually being read.
            String readNotePath = reader.getPath();
            if (readNotePath != null && PanelManager.isNotePath(readNotePath)) {
                noteInfo.setNotePath(reader.getPath());
            }
            boolean isDocNote = panelManager.isDocumentNote(noteInfo);
            // Document notes without a stored PDF name get the default name made of a dot, the
            // note id and .pdf.
            if (noteInfo.pdf.isEmpty() && isDocNote) {
                noteInfo.pdf = "." + noteInfo.id + ".pdf";
            }
            String resWithDir = noteInfo.getResWithDir();
            boolean resExists = new File(resWithDir).exists();
            XLog.dbg("start read pages");
            if (pageIndex != -1 && pageIndex != -2) {
                List<PageStorageInfo> infos = storageInfo.getPages();

                if (pageIndex != -2) {
                    if (pageIndex == -3) {
                        if (noteInfo.type == NoteInfo.NoteType.document) {
                            noteInfo.pageIndex = 0;
                        }
                    } else if (pageIndex >= 0) {
                        noteInfo.pageIndex = pageIndex;
                    }
                }
                // Clamped against the page id list, which is what names the page files in this
                // layout; an empty list ends the read with null, and a missing page file does too.
                if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= storageInfo.getPageList().size()) {
                    noteInfo.pageIndex = 0;
                }

                Page currentPageObj = new Page(panelManager);
                currentPageObj.setNoteVersion(headInfo.version);
                List<String> ids3 = storageInfo.getPageList();
                if (ids3.isEmpty()) {
                    XLog.error("readNoteV2 ids is empty");
                    return null;
                }
                String pageId = ids3.get(noteInfo.pageIndex);
                currentPageObj.setImmediate(false);
                String currentPagePath = Page.pagePath(resWithDir, pageId);
                File currentPageFile = new File(currentPagePath);
                if (!currentPageFile.exists()) {
                    return null;
                }
                ContentReader pageReader = null;
                try {
                    activeReadCount++;
                    pageReader = new ContentReader(currentPagePath, currentPageFile.length() < 104857600L, false);
                    currentPageObj.setFilePath(currentPagePath);
                    currentPageObj.setNoteInfo(noteInfo);
                    // A page whose content fails to parse is only logged, and an exception while
                    // reading is logged as well; in both cases the page is still added to the list
                    // below.
                    if (!currentPageObj.readContentV2(pageReader, null)) {
                        Utils.dumpLine("read page content failed, p.readContent");
                    }
                    pageReader.close();
                    currentPageObj.setImmediate(true);
                    currentPageObj.setReady(false);
                } catch (Exception e) {
                    XLog.error("read " + noteInfo.pageIndex + ", " + pageId + ", error", e);
                    if (pageReader != null) {
                        try {
                            pageReader.close();
                        } catch (Exception e4) {
                        }
                    }
                } finally {
                    activeReadCount--;
                }
                currentPageObj.setImmediate(false);
                pages2.add(currentPageObj);
                noteInfo.pageIndex = 0;
            } else {
                List<String> ids4 = storageInfo.getPageList();
                String pageInfosPath = NotePageInfos.getPageInfosPath(resWithDir);
                File pageInfosFile = new File(pageInfosPath);
                NotePageInfos notePageInfos = isDocNote && pageInfosFile.exists() ? NotePageInfos.loadPageInfos(resWithDir) : null;
                XLog.dbg("after load pages: " + noteInfo.pageIndex + ", " + noteInfo.pageCount + ", " + ids4.size());
                int i4 = 0;
                Document document2 = null;
                PageFileInfoList pageFileInfoList = null;
                boolean freedDocument = false;
                for (String pageId2 : ids4) {
                    Page newPage2 = new Page(panelManager);
                    newPage2.setNoteInfo(noteInfo);
                    // All pages share pages2 as subPages, so each one sees the list as it is being
                    // built, including pages added after it.
                    newPage2.subPages = pages2;
                    String filePath = Page.pagePath(resWithDir, pageId2);
                    File pageFile = new File(filePath);
                    boolean pageExists = pageFile.exists();
                    // reloadPage marks the current page, when it is not the first, whose file is
                    // missing; it skips the eager branch and is loaded further down with the PDF
                    // attached.
                    boolean reloadPage = !pageExists && noteInfo.pageIndex == i4 && i4 != 0;
                    newPage2.setFilePath(filePath);
                    if (pageIndex != -2 && (!resExists || noteInfo.pageIndex == i4 || i4 == 0) && !reloadPage) {
                        newPage2.setLoaded(true);
                        newPage2.setNoteVersion(headInfo.version);
                        newPage2.setImmediate(false);
                        if (!pageFile.exists()) {
                            // restore a page left behind by an interrupted save
                            File backupFile = new File(filePath + ".2");
                            // The .2 file is the backup writeNote keeps while swapping in a new
                            // page; only a non-empty backup is copied back, and it is deleted
                            // afterwards.
                            if (backupFile.exists() && backupFile.length() > 0) {
                                FileUtils.copyFile(backupFile, pageFile);
                                backupFile.delete();
                                pageFile = new File(filePath);
                            }
                        }
                        if (!pageFile.exists()) {
                            // Placeholder document page: its docIndex comes from page_usn.json
                            // when possible, falling back to the loop position when the list is
                            // absent, has no entry for the id (the null result throws and is
                            // caught) or stores a negative index. A page info saved in the note's
                            // page-infos file overrides all of this.
                            if (isDocNote) {
                                if (pageFileInfoList == null) {
                                    pageFileInfoList = readPageFileInfo(resWithDir);
                                }
                                int docIndex;
                                if (pageFileInfoList != null) {
                                    try {
                                        docIndex = findPageFileInfo(pageFileInfoList, pageId2).di;
                                    } catch (Exception e3) {
                                        docIndex = i4;
                                    }
                                } else {
                                    docIndex = i4;
                                }
                                PageInfo pageInfo = newPage2.getInfo();
                                PageInfo info4;
                                boolean hasPageInfo;
                                if (notePageInfos != null && (info4 = notePageInfos.findPageInfo(pageId2)) != null) {
                                    newPage2.setPageInfo(info4);
                                    hasPageInfo = true;
                                } else {
                                    hasPageInfo = false;
                                }
                                if (!hasPageInfo) {
                                    if (docIndex < 0) {
                                        docIndex = i4;
                                    }
                                    pageInfo.type = NoteInfo.PageType.document;
                                    pageInfo.docIndex = docIndex;
                                    pageInfo.document = noteInfo.getPdfPath();
                                    pageInfo.backgroundMode = BackgroundType.empty.ordinal();
                                    // One Document serves every placeholder: the panel's open
                                    // document is reused when it is the same PDF, otherwise one is
                                    // opened here and freedDocument marks it for closing after the
                                    // loop.
                                    Document currentDocument = panelManager.getCurrentDocument();
                                    boolean isCurrentDocument = currentDocument != null && currentDocument.getPath().equals(pageInfo.document);
                                    if (document2 == null) {
                                        if (isCurrentDocument) {
                                            document2 = currentDocument;
                                        } else {
                                            document2 = Document.Companion.open(new File(noteInfo.getPdfPath()), noteInfo.getPdfPassword());
                                            freedDocument = true;
                                        }
                                    }
                                    if (document2 != null) {
                                        // Every placeholder takes its width and height from the
                                        // document's first page, index 0; both stay -1 when no
                                        // document could be opened.
                                        pageInfo.width = -1.0f;
                                        pageInfo.height = -1.0f;
                                        pageInfo.width = panelManager.getPdfHelp().getPageWidth(document2, 0, newPage2);
                                        pageInfo.height = panelManager.getPdfHelp().getPageHeight(document2, 0, newPage2);
                                    } else {
                                        pageInfo.width = -1.0f;
                                        pageInfo.height = -1.0f;
                                    }
                                    pageInfo.backgroundGridMovable = true;
                                }
                                newPage2.setReady(true);
                                newPage2.setReady(false);
                                pages2.add(newPage2);
                                i4++;
                                continue;
                            }
                            // A missing page file of a note that is not a document note is left
                            // out of the list entirely, so pageCount shrinks accordingly.
                            i4++;
                            continue;
                        }
                        // The counter advances before the read; if reading throws, the page is
                        // logged and left out of the list.
                        i4++;
                        ContentReader pageReader2 = null;
                        try {
                            activeReadCount++;
                            pageReader2 = new ContentReader(filePath, pageFile.length() < 104857600L, false);
                            newPage2.setFilePath(filePath);
                            newPage2.setNoteInfo(noteInfo);
                            if (!newPage2.readContentV2(pageReader2, null)) {
                                Utils.dumpLine("read page content failed, p.readContent");
                            }
                            pageReader2.close();
                            newPage2.setImmediate(true);
                            newPage2.setReady(false);
                            pages2.add(newPage2);
                        } catch (Exception e2) {
                            XLog.error("read " + i4 + ", " + pageId2 + ", error", e2);
                            if (pageReader2 != null) {
                                try {
                                    pageReader2.close();
                                } catch (Exception e4) {
                                }
                            }
                        } finally {
                            activeReadCount--;
                        }
                        continue;
                    }
                    // Unloaded page: only its id and default doc index are set, so it can be
                    // loaded later from its file path.
                    newPage2.defaultDocIndex = i4;
                    newPage2.getPageInfo().id = pageId2;
                    newPage2.setReady(false);
                    newPage2.setLoaded(false);
                    newPage2.setReady(false);
                    // For a missing current page the PDF is opened and attached as documentHandle
                    // only for the duration of loadFromDefaultPath, then detached; freedDocument
                    // makes sure it is closed after the loop.
                    if (!pageExists && noteInfo.pageIndex == i4) {
                        document2 = newPage2.documentHandle = Document.Companion.open(new File(noteInfo.getPdfPath()), noteInfo.getPdfPassword());
                        newPage2.loadFromDefaultPath();
                        newPage2.documentHandle = null;
                        freedDocument = true;
                    }
                    pages2.add(newPage2);
                    i4++;
                }
                // Only a document opened by this method is closed; the panel's current document
                // stays open.
                if (freedDocument && document2 != null) {
                    document2.close();
                }
                if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= pages2.size()) {
                    noteInfo.pageIndex = 0;
                }
                // In fixed page mode the note-level shape matrix is copied onto the current page,
                // so that page starts with the matrix saved in the note.
                if (PanelManager.isFixedPageMode(noteInfo)) {
                    if (noteInfo.pageIndex >= 0 && noteInfo.pageIndex < pages2.size()) {
                        pages2.get(noteInfo.pageIndex).getShapeMatrix().set(noteInfo.getShapeMatrix());
                    }
                }
                noteInfo.pageCount = pages2.size();
            }

            // Same docIndex backfill as in readNote: document pages without one get their list
            // position.
            int i6 = 0;
            while (i6 < pages2.size()) {
                PageInfo pageInfo2 = pages2.get(i6).getPageInfo();
                if (pageInfo2.type == NoteInfo.PageType.document && pageInfo2.docIndex == null) {
                    pageInfo2.docIndex = i6;
                }
                i6++;
            }
        }
        if (pages != null) {
            pages.clear();
            pages.addAll(pages2);
        }

        reader.close();
        return noteInfo;
    }

    public static PageFileInfoList readPageFileInfo(String noteResDir) {
        return readPageFileInfoFromPath(getPageUsnPath(noteResDir));
    }

    /**
     * Parses page_usn.json at usnPath, answering from the one-entry cache when the path matches.
     * Only successful parses are cached; a null path, a missing file, a read error or unparsable
     * JSON returns null.
     */
    public static PageFileInfoList readPageFileInfoFromPath(String usnPath) {
        if (usnPath == null) {
            return null;
        }
        String cachedPath = cachedPageFilePath;
        if (cachedPath != null && cachedPath.equals(usnPath)) {
            PageFileInfoList cached = cachedPageFileInfo;
            if (cached != null) {
                return cached;
            }
        }
        File usnFile = new File(usnPath);
        if (!usnFile.exists()) {
            return null;
        }
        try {
            String content = Utils.readFromFile(usnFile.getAbsolutePath());
            Object value = Utils.stringToGson(content, PageFileInfoList.class);
            if (value instanceof PageFileInfoList) {
                PageFileInfoList info = (PageFileInfoList) value;
                cachedPageFilePath = usnPath;
                cachedPageFileInfo = info;
                return info;
            }
        } catch (IOException e) {
            XLog.error("read page file info", e);
        }
        return null;
    }

    /**
     * Drops the file's name from its folder's nodes.json and writes it back. readNodeFile answers
     * a read error with a new empty node file, so the folder is resynced from disk only when the
     * JSON does not parse. A missing parent folder returns false.
     */
    public static boolean removeFileFromNode(String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent == null || !parent.exists()) {
            return false;
        }
        file.getAbsolutePath();
        String nodePath = getNodesFilePath(parent.getAbsolutePath());
        NoteFileNode node = readNodeFile(nodePath);
        if (node != null) {
            node.getFiles().remove(file.getName());
            return writeNodeFile(nodePath, node);
        }
        syncNodeFiles(parent.getAbsolutePath());
        return true;
    }

    /**
     * Builds a NoteSession from an open reader. A full load goes through the panel's readNote and
     * also opens the PDF of a document note into session.operations; otherwise every page is
     * created unloaded (index -2) with force on, so the stored password is not checked. The PDF
     * path falls back to the old location when the current one is missing. A non-empty password is
     * kept as its md5Password digest in session.name, which writeNote later stores as the note's
     * password.
     */
    public static NoteSession restoreNote(PanelManager panelManager, ContentReader reader, String password, boolean fullLoad) throws Exception {
        panelManager.mErrorNote = false;
        PanelUtils.startTime("restore note");
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        NoteSession session = new NoteSession();
        List<Page> pages = session.pages;
        NoteInfo noteInfo;
        if (fullLoad) {
            noteInfo = panelManager.readNote(reader, password, pages);
        } else {
            noteInfo = readNote(panelManager, reader, password, pages, -2, true);
        }
        if (noteInfo == null) {
            XLog.dbg("readNote error");
            return null;
        }
        session.noteInfo = noteInfo;
        if (noteInfo.type == NoteInfo.NoteType.document) {
            String pdfPath = noteInfo.getPdfPath();
            File pdfFile = new File(pdfPath);
            if (!pdfFile.exists()) {
                pdfPath = noteInfo.getPdfOldPath();
                pdfFile = new File(pdfPath);
            }
            // A PDF that fails to open is only logged; the session is still returned without it.
            if (pdfFile.exists() && fullLoad) {
                try {
                    Document document = PdfRenderer.openDocument(pdfFile, noteInfo.pdfPassword);
                    session.operations.add(document);
                } catch (Exception e) {
                    XLog.error("load pdf document @ " + pdfPath, e);
                }
            }
        }
        if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= pages.size()) {
            noteInfo.pageIndex = 0;
        }
        if (password != null && !password.isEmpty()) {
            session.name = md5Password(password);
        }
        return session;
    }

    /**
     * Serializes a session to out and returns true on success. Order: tag 538510377, the feature
     * version held in session.currentPage, the movable-background flag, noteTagB, the password
     * flag with session.name when set, and from newNoteInfoStruct on the NoteInfo text. From
     * onlyMaterials on, pages go as separate files into the resource folder, and the stream gets
     * the page count, storage-info JSON, NoteInfo JSON and a trailer of both offsets and end tag
     * 92. Earlier versions write pages inline and end with tag 55.
     */
    public static boolean writeNote(PanelManager panelManager, NoteSession noteSession, DataWriter out, String password) throws Exception {
        if (noteSession == null) {
            return false;
        }
        synchronized (saveLock) {
            try {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                out.write(Utils.intToByteArray(538510377));
                if (Utils.currentTime() - lastVersionLogTime > 60000L) {
                    XLog.dbg("save note version: " + noteSession.currentPage + ", " + noteSession.notePath);
                    lastVersionLogTime = Utils.currentTime();
                }
                // Side panels return false after only the tag has been written; closing out is
                // then left to the caller.
                if (panelManager.isSidePanelManager()) {
                    XLog.dbg("is side panel, not save");
                    return false;
                }
                // session.currentPage carries the feature version, not a page number; saveNote
                // sets it to FeatureVersion.latest before calling here.
                out.write(Utils.intToByteArray(noteSession.currentPage));
                Utils.writeToStream(panelManager.isDefaultBackgroundMovable() ? 1 : 0, out);
                out.write(NotePathUtils.noteTagB);
                // An empty session.name writes flag 0; otherwise flag 1 and the name follow, and
                // since restoreNote sets the name to the md5Password digest, the digest is what
                // gets stored.
                if (StringUtils.isEmpty(noteSession.name)) {
                    out.write(Utils.intToByteArray(0));
                } else {
                    out.write(Utils.intToByteArray(1));
                    Utils.writeOutputStreamString(out, noteSession.name);
                }
                NoteInfo noteInfo = noteSession.noteInfo;
                noteInfo.setNotePath(noteSession.notePath);
                PanelManager otherPanelManager = panelManager.getOtherPanelManager();
                // With linked zoom the other panel's offsets are saved; otherwise both are stored
                // as 0.
                if (panelManager.isLinkZoom() && otherPanelManager != null) {
                    noteInfo.zoomOffsetX = otherPanelManager.getOffsetX();
                    noteInfo.zoomOffsetY = otherPanelManager.getOffsetY();
                } else {
                    noteInfo.zoomOffsetX = 0.0F;
                    noteInfo.zoomOffsetY = 0.0F;
                }
                if (noteSession.currentPage >= FeatureVersion.newNoteInfoStruct.getValue()) {
                    if (noteInfo.pageIndex < 0 || noteInfo.pageIndex >= noteSession.pages.size()) {
                        noteInfo.pageIndex = 0;
                    }
                    noteInfo.date = System.currentTimeMillis();
                    noteInfo.movableBackground = panelManager.isDefaultBackgroundMovable();
                    // The header text is produced before the current page's shape matrix is copied
                    // in, so only the NoteInfo JSON written near the end of the stream carries the
                    // updated matrix.
                    String noteInfoText = NoteInfo.noteInfoToString(noteInfo);
                    if (noteInfo.pageIndex >= 0 && noteInfo.pageIndex < noteSession.pages.size()) {
                        Page currentPage = noteSession.pages.get(noteInfo.pageIndex);
                        noteInfo.setShapeMatrix(currentPage.getShapeMatrix());
                    }
                    Utils.writeOutputStreamString(out, noteInfoText);
                }
                try {
                    // Failures clearing the note from NetLatestNotes are ignored and do not stop
                    // the save.
                    NetLatestNotes.clearNote(noteInfo.id);
                } catch (Exception e) {
                }
                // The resource folder name is derived again from the note file name whenever the
                // stored one is empty, does not exist as a path or is not a resource-folder name.
                String noteResDirName = noteInfo.getRes();
                if (noteResDirName == null || noteResDirName.isEmpty()
                        || !new File(noteResDirName).exists() || !NoteInfo.isResDir(noteResDirName)) {
                    noteInfo.setResWithSuffix(FileUtils.getFileNameWithoutSuffix(noteSession.notePath));
                }
                String noteResDir = noteInfo.getResWithDir();
                List<String> list2 = new ArrayList<>();
                // A copy of the page list is iterated, so pages added to or removed from the
                // session during the write do not affect this pass; a session without pages is not
                // saved.
                List<Page> pagesCopy = new ArrayList<>(noteSession.pages);
                if (pagesCopy.isEmpty()) {
                    XLog.dbg("save note cannot empty pages");
                    return false;
                }
                XLog.dbg("save note: " + noteSession.noteInfo.name + ", " + noteSession.pages.size());
                Utils.currentTime();
                if (noteSession.currentPage >= FeatureVersion.onlyMaterials.getValue()) {
                    int size = pagesCopy.size();
                    List<PageStorageInfo> pageInfos = new ArrayList<>();
                    Utils.writeToStream(size, out);
                    // The existing page_usn.json is read as the previous state and a fresh list is
                    // rebuilt in the session's page order, so entries for pages no longer in the
                    // session are dropped when it is written.
                    PageFileInfoList pageFileInfoList = readPageFileInfo(noteResDir);
                    PageFileInfoList pageInfoListToWrite = new PageFileInfoList();
                    if (pageFileInfoList == null) {
                        pageFileInfoList = new PageFileInfoList();
                    }
                    panelManager.getCurrentPage();
                    int logCount = 0;
                    int pageNo = 0;
                    for (Page page : pagesCopy) {
                        String pageId = page.getPageId();
                        String pagePath = Page.pagePath(noteResDir, pageId);
                        page.getFilePath();
                        list2.add(pageId);
                        File file = new File(pagePath);
                        page.setFilePath(pagePath);
                        boolean exists = file.exists();
                        String pdfPath = noteSession.noteInfo.getPdfPath();
                        writePage: {
                        // A page whose loaded info has usn 0 while the copy on disk loads with a
                        // usn above 0 is not rewritten, keeping the disk copy; its page_usn.json
                        // entry is still produced below. Load errors here are ignored and the page
                        // is written as usual.
                        if (page.isInfoLoaded() && page.getUsn() == 0L && exists) {
                            try {
                                Page diskPage = Page.newPage(panelManager);
                                diskPage.setFilePath(pagePath);
                                if (diskPage.loadFromDefaultPath() && diskPage.getUsn() > 0L) {
                                    break writePage;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Pages with only info changes go through updatePageInfo rather than a
                        // full rewrite. A full write happens when the page info is dirty, or when
                        // its file is missing and it is not a document page; a missing, clean
                        // document page is never written, since readNoteV2 rebuilds such
                        // placeholders from the PDF.
                        if (page.isInfoDirty() && page.onlyInfoModified) {
                            page.updatePageInfo();
                            page.setReady(false);
                        } else if (!exists && !page.isDocumentPage() && (!page.isDocumentPage() || page.getInfo().width > 0.0F) || page.isInfoDirty()) {
                            // A missing page whose info was never loaded has nothing to write and
                            // is skipped.
                            if (!exists && !page.isInfoLoaded()) {
                                break writePage;
                            }
                            if (!page.isLoaded()) {
                                page.loadPage(page.getFilePath());
                            }
                            if (!exists) {
                                file.getParentFile().mkdirs();
                            }
                            // write to a temp file first, keep the old page as ".2" until the new one is in place
                            String tempPagePath = PanelManager.TEMP_DIR + "/" + Utils.getUUID(6) + "2.p";
                            String backupPagePath = pagePath + ".2";
                            if (logCount < 20) {
                                logCount++;
                                XLog.dbg("write page: " + pageNo + ", " + page.isInfoDirty());
                            }
                            new File(tempPagePath);
                            FileOutput pageOut = new FileOutput(tempPagePath);
                            PageStorageInfo storageInfo = null;
                            try {
                                storageInfo = page.writeToStream(pageOut);
                            } finally {
                                if (storageInfo == null) {
                                    pageOut.close();
                                }
                            }
                            // A failed page write deletes the temp file and fails the whole save;
                            // pages already written earlier in this loop stay on disk.
                            if (storageInfo == null) {
                                XLog.error("write page content failed");
                                new File(tempPagePath).delete();
                                return false;
                            }
                            pageOut.flush();
                            pageOut.close();
                            // Swap order: the current page becomes .2, then the temp file becomes
                            // the page. If the second move fails the backup is moved back, and if
                            // that page cannot be loaded the page is written straight over it; the
                            // save still reports false. On success replacePageFile later checks
                            // the new file and deletes or restores the backup.
                            if (file.exists()) {
                                if (file.exists()) {
                                    File tempPageFile = new File(tempPagePath);
                                    if (!tempPageFile.exists() || tempPageFile.length() <= 0L
                                            || !FileUtils.renameOrMoveFile(new File(pagePath), new File(backupPagePath))) {
                                        XLog.dbg("rename page failed");
                                        return false;
                                    }
                                    if (!FileUtils.renameOrMoveFile(new File(tempPagePath), new File(pagePath))) {
                                        FileUtils.renameOrMoveFile(new File(backupPagePath), new File(pagePath));
                                        Page checkPage = Page.newPage(panelManager);
                                        checkPage.setFilePath(pagePath);
                                        if (!checkPage.loadFromDefaultPath()) {
                                            FileOutput rewriteOut = new FileOutput(pagePath);
                                            page.writeToStream(rewriteOut);
                                            rewriteOut.close();
                                        }
                                        XLog.dbg("rename page 2 failed");
                                        return false;
                                    }
                                    Utils.runInOneThread(o -> replacePageFile(pagePath, panelManager, backupPagePath, o));
                                } else {
                                    FileUtils.renameOrMoveFile(new File(tempPagePath), file);
                                }
                            } else {
                                FileUtils.renameOrMoveFile(new File(tempPagePath), file);
                            }
                            // pageInfos collects storage info only for pages written in this call;
                            // readNoteV2 finds pages through the id list instead.
                            pageInfos.add(storageInfo);
                            if (pageNo >= 0 && pageNo < noteSession.pages.size()) {
                                Page sessionPage = noteSession.pages.get(pageNo);
                                if (sessionPage != null) {
                                    sessionPage.setReady(false);
                                }
                            }
                        }
                        }
                        // Every page gets a page_usn.json entry. A new entry records id, file
                        // name, usn, doc index, any custom page and the page's PDF path when it
                        // differs from the note's own, loading the page info first if needed. An
                        // existing entry is refreshed when the info is loaded, or for document
                        // notes when its di is -2 and the page loads; otherwise it is carried over
                        // unchanged.
                        PageFileInfo fileInfo = findPageFileInfo(pageFileInfoList, pageId);
                        if (fileInfo == null) {
                            fileInfo = new PageFileInfo();
                            fileInfo.id = pageId;
                            fileInfo.res = FileUtils.getFileName(pagePath);
                            if (!page.isInfoLoaded()) {
                                page.loadFromDefaultPath();
                            }
                            fileInfo.usn = page.getUsn();
                            fileInfo.di = page.getDocIndex();
                            String documentPath = page.getDocument();
                            if (documentPath != null && !documentPath.equals(pdfPath)) {
                                fileInfo.pdf = documentPath;
                            }
                            if (page.isCustomPage()) {
                                fileInfo.customPage = page.getCustomPage();
                            }
                        } else if (page.isInfoLoaded()) {
                            fileInfo.usn = page.getUsn();
                            fileInfo.customPage = page.getCustomPage();
                            fileInfo.di = page.getDocIndex();
                            String documentPath = page.getDocument();
                            if (documentPath != null && !documentPath.equals(pdfPath)) {
                                fileInfo.pdf = documentPath;
                            }
                        } else if (panelManager.isDocumentNote(noteSession.noteInfo) && fileInfo.di == -2 && page.loadFromDefaultPath()) {
                            fileInfo.usn = page.getUsn();
                            fileInfo.customPage = page.getCustomPage();
                            fileInfo.di = page.getDocIndex();
                            String documentPath = page.getDocument();
                            if (documentPath != null && !documentPath.equals(pdfPath)) {
                                fileInfo.pdf = documentPath;
                            }
                        }
                        pageInfoListToWrite.addPageFileInfo(fileInfo);
                        pageNo++;
                    }
                    if (noteInfo.type == NoteInfo.NoteType.document) {
                        // move the pdf (and its ocr file) into the note's resource folder
                        try {
                            String pdfPath = noteInfo.getPdfPath();
                            File pdfFile = new File(pdfPath);
                            // Runs only when the PDF exists outside the resource folder. The copy
                            // is named with a dot, the note file's base name and .pdf, and
                            // noteInfo.pdf switches to it before the NoteInfo JSON is produced
                            // below; the OCR file is taken from beside the PDF or else from
                            // PDF_DOC_DIR/ocr. Any failure is swallowed and the save continues.
                            if (pdfFile.exists()
                                    && !pdfFile.getParent().equals(new File(noteInfo.getResWithDir()).getAbsolutePath())) {
                                String noteName = FileUtils.getFileNameWithoutSuffix(noteInfo.getNotePath());
                                String newPdfPath = noteInfo.getResWithDir() + "/." + noteName + ".pdf";
                                File newPdfFile = new File(newPdfPath);
                                newPdfFile.getParentFile().mkdirs();
                                FileUtils.copyFile(pdfFile, newPdfFile);
                                noteInfo.pdf = "." + noteName + ".pdf";
                                String newOcrPath = newPdfPath + PanelManager.OCR_FILE_SUFFIX;
                                String oldOcrPath = pdfFile.getAbsolutePath() + PanelManager.OCR_FILE_SUFFIX;
                                File oldOcrFile = new File(oldOcrPath);
                                if (!oldOcrFile.exists()) {
                                    String docOcrPath = PanelManager.PDF_DOC_DIR + "/ocr/" + pdfFile.getName()
                                            + PanelManager.OCR_FILE_SUFFIX;
                                    oldOcrFile = new File(docOcrPath);
                                }
                                File newOcrFile = new File(newOcrPath);
                                if (oldOcrFile.exists()) {
                                    FileUtils.copyFile(oldOcrFile, newOcrFile);
                                    oldOcrFile.delete();
                                }
                                pdfFile.delete();
                            }
                        } catch (Exception e) {
                        }
                    }
                    writePageFileInfo(noteResDir, pageInfoListToWrite);
                    // Offsets are taken as out.size() just before each record is written, so they
                    // are byte positions from the start of the stream that readers can seek to.
                    int storageInfoOffset = out.size();
                    NoteCache.Companion.update(noteSession.noteInfo);
                    // When called from saveNote, modified is already false because saveNote bumps
                    // the usn and clears the flag first, so the usn grows by one per save, not
                    // two.
                    if (noteSession.modified) {
                        noteInfo.setUsn(noteInfo.getUsn() + 1L);
                    }
                    // Every write through this branch stamps the split version, whatever version
                    // the note was read at.
                    noteInfo.version = NoteInfo.NoteVersion.split;
                    String noteInfoJson = Utils.gsonToString(noteInfo);
                    NoteStorageInfo noteStorageInfo = new NoteStorageInfo();
                    noteStorageInfo.setMd5("nc");
                    noteStorageInfo.setPages(pageInfos);
                    noteStorageInfo.setPageList(list2);
                    Utils.writeOutputStreamString(out, Utils.gsonToString(noteStorageInfo));
                    int noteInfoOffset = out.size();
                    Utils.writeOutputStreamString(out, noteInfoJson);
                    // trailer: storage info offset, note info offset, end tag
                    Utils.writeToStream(storageInfoOffset, out);
                    Utils.writeToStream(noteInfoOffset, out);
                    // The thumbnail is refreshed asynchronously, and only for the note this panel
                    // has open, outside fixed page mode.
                    if (panelManager.getNotePath().equals(noteSession.notePath) && !PanelManager.isFixedPageMode(noteInfo)) {
                        Utils.runInIOThread(1, o -> saveThumbnail(panelManager, noteSession, o));
                    }
                    Utils.writeToStream(92, out);
                } else if (pagesCopy.size() > 0) {
                    out.write(Utils.intToByteArray(noteInfo.pageIndex));
                    int size = pagesCopy.size();
                    out.write(Utils.intToByteArray(size));
                    for (int i = 0; i < size; i++) {
                        if (!pagesCopy.get(i).writeObject(out)) {
                            XLog.error("write object failed");
                            return false;
                        }
                    }
                    out.write(Utils.intToByteArray(55));
                }
                out.flush();
                out.close();
                return true;
            } catch (OutOfMemoryError e2) {
                throw new Exception(e2);
            }
        }
    }

    /**
     * Saves a session to targetPath through a temp file: writeNote writes it, its storage info and
     * NoteInfo are read back, and only then is it moved over the target. An empty path, a
     * write-locked panel, a path that is not a note path or a target holding a different note id
     * gives false; side panels and backup paths give true without writing. On a failed write the
     * session's version and modified flag are restored and the temp file is deleted; an exception
     * from the first write triggers one retry and is rethrown if that retry fails.
     */
    public static boolean saveNote(PanelManager panelManager, NoteSession session, String targetPath, String password) throws Exception {
        if (targetPath == null || targetPath.isEmpty()) {
            return false;
        }
        if (panelManager.isSidePanelManager()) {
            return true;
        }
        if (panelManager.isLockWrite()) {
            return false;
        }
        if (isBackupNote(targetPath)) {
            return true;
        }
        if (!PanelManager.isNotePath(targetPath)) {
            XLog.error("not note path");
            return false;
        }
        long now = Utils.currentTime();
        // A second save of the same path within 60 seconds of the latest save start reports
        // success without writing; after that the old entry is treated as stale and removed.
        if (isSaving(targetPath)) {
            XLog.dbg("is saving");
            if (now - lastSaveTime <= 60000L) {
                return true;
            }
            XLog.dbg("saving too long time");
            synchronized (savingNotePaths) {
                savingNotePaths.remove(targetPath);
            }
        }
        lastSaveTime = now;
        File desFile = new File(targetPath);
        String tempPath = panelManager.generateTempNotePath();
        File tempFile = new File(tempPath);
        if (!tempFile.getParentFile().exists() && !tempFile.getParentFile().mkdirs()) {
            XLog.error("mkdir error failed");
            return false;
        }
        NoteInfo noteInfo = session.noteInfo;
        // Guards against overwriting another note: if the existing target has a real id, neither
        // empty nor the "old" marker, that differs from the session's, the save is refused.
        if (session.currentPage >= NoteInfo.NoteVersion.base.ordinal() && desFile.exists() && desFile.length() > 0) {
            NoteInfo serverNoteInfo = readNoteInfoFromPath(targetPath);
            if (serverNoteInfo != null && !serverNoteInfo.id.isEmpty() && !"old".equals(serverNoteInfo.id) && !serverNoteInfo.id.equals(noteInfo.id)) {
                XLog.dbg("old: " + serverNoteInfo.id + ", " + serverNoteInfo.getName());
                XLog.dbg("cur: " + noteInfo.id + ", " + noteInfo.getName());
                Utils.dumpStack();
                return false;
            }
        }
        // "old" is the id readNoteInfo gives JSON without an id key; such a note gets a generated
        // id on its first save.
        if (noteInfo.id.equals("old")) {
            noteInfo.id = NoteInfo.generalId();
        }
        PanelUtils.startTime("save note");
        // The session is written at the latest feature version; the version it was read at is kept
        // to roll back if the save fails.
        int lastReadVersion = session.currentPage;
        session.currentPage = FeatureVersion.latest.getValue();
        System.currentTimeMillis();
        Exception testOom = null;
        boolean ok = false;
        FileOutput out = null;
        try {
            try {
                synchronized (savingNotePaths) {
                    savingNotePaths.add(targetPath);
                }
                if (session.modified) {
                    noteInfo.setUsn(noteInfo.getUsn() + 1L);
                }
                // Cleared before writing, so a change made while the note is written marks it again.
                session.modified = false;
                out = new FileOutput(tempFile);
                ok = writeNote(panelManager, session, out, password);
                out.flush();
                out.close();
                // The temp file must read back with valid storage info; otherwise the session is
                // marked modified again and the save fails.
                if (readNoteStorageInfoFromFile(tempFile) == null) {
                    XLog.dbg("nsi null");
                    session.modified = true;
                    return false;
                }
            } catch (Exception ex) {
                // Any exception triggers one full rewrite of the temp file, and a read-only file
                // system message also shows a toast. If the retry returns false the first
                // exception is rethrown at the end; an exception from the retry itself propagates
                // directly.
                XLog.error("save note Exception", ex);
                if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Read-only")) {
                    Toast.makeText(panelManager.getContext(), StringResIds.save_error_read_only, Toast.LENGTH_SHORT).show();
                }
                if (out != null) {
                    out.close();
                }
                out = new FileOutput(tempFile);
                ok = writeNote(panelManager, session, out, password);
                out.flush();
                out.close();
                if (!ok) {
                    testOom = ex;
                }
            } catch (OutOfMemoryError oom) {
                // An OutOfMemoryError raised outside writeNote's own wrapping gets the same single
                // retry.
                XLog.dbg("save note ooe");
                out = new FileOutput(tempFile);
                ok = writeNote(panelManager, session, out, password);
                out.flush();
                out.close();
                if (!ok) {
                    testOom = new Exception(oom);
                }
            }
        } finally {
            // The path is always unregistered; a failed write restores the version and marks the
            // session modified so that a later save writes it again.
            if (out != null) {
                out.close();
            }
            if (!ok) {
                session.currentPage = lastReadVersion;
                session.modified = true;
            }
            synchronized (savingNotePaths) {
                savingNotePaths.remove(targetPath);
            }
        }
        if (ok) {
            // The temp file is read back once more before replacing the target; if its storage
            // info or NoteInfo is unreadable, the target is left as it was and the save fails.
            NoteStorageInfo storageInfo = readNoteStorageInfoFromFile(tempFile);
            NoteInfo tempNoteInfo = readNoteInfoFromPath(tempFile.getAbsolutePath());
            if (storageInfo != null && tempNoteInfo != null) {
                try {
                    String tempPath2 = panelManager.generateTempNotePath();
                    new File(tempPath2);
                    // The target's folder and file are created when absent, then the temp file is
                    // moved over it. If the moved file's NoteInfo cannot be read, the note is
                    // written again directly into the target. Exceptions in this step are ignored.
                    if (!desFile.exists()) {
                        new File(desFile.getParent()).mkdirs();
                        try {
                            desFile.createNewFile();
                        } catch (Exception e) {
                        }
                    }
                    FileUtils.renameOrMoveFile(tempFile, desFile);
                    if (readNoteInfoFromPath(desFile.getAbsolutePath()) == null) {
                        XLog.dbg("ni2 null");
                        DataWriter desOut = new FileOutput(desFile);
                        ok = writeNote(panelManager, session, desOut, password);
                        desOut.flush();
                        desOut.close();
                    }
                } catch (Exception e) {
                }
            } else {
                ok = false;
                session.currentPage = lastReadVersion;
                session.modified = true;
            }
        } else {
            tempFile.delete();
        }
        PanelUtils.flagTime("end save");
        if (testOom != null) {
            throw testOom;
        }
        return ok;
    }

    /**
     * Searches one note for keyword and returns one result per hit, collecting highlight groups in
     * session.pendingLinks. Without a session the note is opened here, with the panel's password
     * only when it is the panel's own note, and released at the end. Pages are scanned twice:
     * first by text match plus PageSearch.searchNotePagesLazy, then by PageSearch.searchNotePage,
     * so a page can be reported once per pass. With findAll off the first hit returns. The
     * listener can stop the scan through onNext, isStopSearch or onFound, and a newer search with
     * the same listener cancels this one.
     */
    public static List<PanelManager.SearchPageResult> searchNote(PanelManager panelManager, NoteSession session,
                                                                 String noteId, String keyword, List<NoteOcrModel> ocrModels,
                                                                 PanelManager.OnSearchPageListener listener, boolean findAll) throws Exception {
        List<PanelManager.SearchPageResult> results = new ArrayList<>();
        boolean readFromOpenedPage = false;
        NoteSession selfSession;
        boolean newSession;
        if (session == null) {
            if (listener != null && listener.isStopSearch()) {
                return results;
            }
            File thisFile = new File(noteId);
            File selfFile = new File(panelManager.getNotePath());
            selfSession = openNote(panelManager, noteId, thisFile.getAbsolutePath().equals(selfFile.getAbsolutePath()) ? panelManager.getPassword() : "");
            if (selfSession == null || listener != null && listener.isStopSearch()) {
                if (selfSession != null) {
                    selfSession.releaseAll();
                }
                return results;
            }
            newSession = true;
        } else {
            selfSession = session;
            newSession = false;
        }
        NoteInfo noteInfo = selfSession.noteInfo;
        Document openedDocument = null;
        Page.ListenerHolder holder;
        // Registering a new holder cancels any search still running for this listener; that search
        // notices through holder.cancelled at its next check.
        if (listener != null) {
            // cancel a search still running for the same listener
            Page.ListenerHolder oldHolder = searchListeners.get(listener);
            if (oldHolder != null) {
                searchListeners.remove(listener);
                oldHolder.cancelled = true;
            }
            holder = new Page.ListenerHolder();
            holder.callback = new Page.ListenerHolder.Callback() {};
            searchListeners.put(listener, holder);
        } else {
            holder = null;
        }
        if (noteInfo != null) {
            try {
                // For document notes an open Document of the same PDF in any panel is reused;
                // otherwise one is opened here, and readFromOpenedPage then marks it as owned by
                // this call, to be released on every exit path.
                if (panelManager.isDocumentNote(noteInfo)) {
                    for (PanelManager panel : PanelManager.getOpenedPanels()) {
                        Document tempDoc = panel.getCurrentDocument();
                        if (tempDoc != null && noteInfo.getPdfPath().equals(tempDoc.getPath())) {
                            openedDocument = tempDoc;
                            break;
                        }
                    }
                    if (openedDocument == null) {
                        readFromOpenedPage = true;
                        openedDocument = Document.Companion.open(new File(noteInfo.getPdfPath()), "");
                    }
                }
                // The quoted keyword between .* makes matches() a plain substring test, e.g.
                // keyword "a.b" matches only the literal text a.b. Newlines are stripped from the
                // page text first, because . does not match line terminators and multi-line text
                // would never match otherwise.
                Pattern pattern = Pattern.compile(".*" + Pattern.quote(keyword) + ".*");
                selfSession.version = 0;
                selfSession.pendingLinks.clear();
                SearchNote search = NoteSearch.Companion.getOrCreate(panelManager.getContext()).findPage(noteInfo.id, true, noteInfo);
                int logicalIndex = -1;
                for (Page page : selfSession.pages) {
                    page.setNoteInfo(noteInfo);
                    // Earlier OCR results on the page are cleared so that only this search's
                    // highlights are added back.
                    page.clearOcrResults();
                    logicalIndex++;
                    XLog.dbg("search page in note: " + logicalIndex);
                    if (listener != null && (listener.onNext(logicalIndex) || listener.isStopSearch())) {
                        if (newSession) {
                            selfSession.releaseAll();
                        }
                        if (readFromOpenedPage && openedDocument != null) {
                            openedDocument.releaseAll();
                        }
                        return results;
                    }
                    String filePath = page.getFilePath();
                    new File(filePath);
                    page.setNoteInfo(noteInfo);
                    page.setFilePath(filePath);
                    // releasablePage marks pages whose content or info this search had to load
                    // itself; they are passed to discardChanges on the early-exit paths.
                    boolean releasablePage = !page.isLoaded();
                    page.isLoaded();
                    List<SearchNotePage> searchNotePages = NoteSearch.Companion.getOrCreate(panelManager.getContext()).getPageDao().getSearchNotePagesForPid(noteInfo.id, page.getPageId());
                    if (!page.isInfoLoaded()) {
                        page.loadFromDefaultPath();
                        releasablePage = true;
                    }
                    boolean hasResults = false;
                    if (page.isInfoLoaded() || page.loadFromDefaultPath()) {
                        boolean pageMatched = pattern.matcher(page.getText().replaceAll("\n", "")).matches();
                        if (pageMatched) {
                            PanelManager.SearchPageResult pres = new PanelManager.SearchPageResult();
                            pres.page = page;
                            pres.index = logicalIndex;
                            results.add(pres);
                            if (!findAll) {
                                if (newSession) {
                                    selfSession.releaseAll();
                                }
                                if (releasablePage) {
                                    page.discardChanges();
                                }
                                if (readFromOpenedPage && openedDocument != null) {
                                    openedDocument.releaseAll();
                                }
                                return results;
                            }
                            hasResults = true;
                        }
                    }
                    // isSlow is decided only for document pages with a docIndex and an open
                    // document. A cached search row whose hasText equals STATE_ONE makes it slow;
                    // with no row, the cached renderer decides: slow when it reports a non-empty
                    // document id, except that in a multi-page note a page with docIndex above 0
                    // sharing the id recorded at docIndex 0 is not slow. The renderer is then
                    // bound to the document.
                    PageInfo pInfo = page.getInfo();
                    boolean isSlow;
                    if (pInfo == null || !page.isDocumentPage()) {
                        isSlow = false;
                    } else if (pInfo.docIndex == null || openedDocument == null) {
                        isSlow = false;
                    } else {
                        int stateNone = PageStates.STATE_NONE;
                        int hasOldOcr;
                        if (searchNotePages.size() >= 1) {
                            hasOldOcr = searchNotePages.get(0).getHasText();
                            isSlow = hasOldOcr == PageStates.STATE_ONE;
                        } else {
                            hasOldOcr = stateNone;
                            isSlow = false;
                        }
                        if (hasOldOcr == PageStates.STATE_ONE) {
                            isSlow = true;
                        }
                        if (hasOldOcr == stateNone) {
                            PageRenderer pageRenderer = openedDocument.getCachedPage(pInfo.docIndex);
                            if (pageRenderer != null) {
                                String pgName = pageRenderer.getDocumentId();
                                isSlow = pgName != null && !pgName.isEmpty();
                                if (pInfo.docIndex.intValue() == 0) {
                                    firstDocumentPath = pgName;
                                }
                                if (selfSession.pages.size() > 1 && pInfo.docIndex.intValue() > 0) {
                                    String firstPath = firstDocumentPath;
                                    if (firstPath != null && !firstPath.isEmpty() && firstPath.equals(pgName)) {
                                        isSlow = false;
                                    }
                                }
                                openedDocument.bindPage(pageRenderer);
                            }
                        }
                    }
                    // The lazy search returns highlight groups; a cancelled holder ends the scan
                    // with the results gathered so far.
                    List<HighlightSet.HighlightGroup> links = PageSearch.searchNotePagesLazy(page, openedDocument, keyword, logicalIndex, holder, findAll, isSlow, null);
                    if (holder != null && holder.cancelled) {
                        if (newSession) {
                            selfSession.releaseAll();
                        }
                        if (releasablePage) {
                            page.discardChanges();
                        }
                        if (readFromOpenedPage && openedDocument != null) {
                            openedDocument.releaseAll();
                        }
                        return results;
                    }
                    selfSession.pendingLinks.addAll(links);
                    // A page already reported by the text match is not added a second time within
                    // this pass.
                    if (links.size() > 0) {
                        if (!hasResults) {
                            PanelManager.SearchPageResult pres = new PanelManager.SearchPageResult();
                            pres.page = page;
                            pres.index = logicalIndex;
                            results.add(pres);
                            hasResults = true;
                        }
                        if (!findAll) {
                            if (newSession) {
                                selfSession.releaseAll();
                            }
                            if (releasablePage) {
                                page.discardChanges();
                            }
                            if (readFromOpenedPage && openedDocument != null) {
                                openedDocument.releaseAll();
                            }
                            return results;
                        }
                        page.addOcrResults(links);
                    }
                    // onFound returning true releases the session and the page, and ends the scan
                    // only when findAll is off.
                    if (listener != null && hasResults && listener.onFound(page)) {
                        if (newSession) {
                            selfSession.releaseAll();
                        }
                        if (releasablePage) {
                            page.discardChanges();
                        }
                        if (!findAll) {
                            if (readFromOpenedPage && openedDocument != null) {
                                openedDocument.releaseAll();
                            }
                            return results;
                        }
                    }
                }
                // Second pass over the same pages with PageSearch.searchNotePage and isSlow off;
                // every page with highlights is added again, so with findAll a page can appear
                // twice in results, which searchPageNumbers collapses.
                int secondIndex = -1;
                for (Page page : selfSession.pages) {
                    page.setNoteInfo(noteInfo);
                    secondIndex++;
                    if (listener != null && (listener.onNext(secondIndex) || listener.isStopSearch())) {
                        if (newSession) {
                            selfSession.releaseAll();
                        }
                        if (readFromOpenedPage && openedDocument != null) {
                            openedDocument.releaseAll();
                        }
                        return results;
                    }
                    String filePath = page.getFilePath();
                    new File(filePath);
                    page.setNoteInfo(noteInfo);
                    page.setFilePath(filePath);
                    boolean releasablePage = !page.isLoaded();
                    page.isLoaded();
                    NoteSearch.Companion.getOrCreate(panelManager.getContext()).getPageDao().getSearchNotePagesForPid(noteInfo.id, page.getPageId());
                    if (!page.isInfoLoaded()) {
                        page.loadFromDefaultPath();
                        releasablePage = true;
                    }
                    if (!page.isInfoLoaded()) {
                        page.loadFromDefaultPath();
                    }
                    page.getInfo();
                    List<HighlightSet.HighlightGroup> links = PageSearch.searchNotePage(page, openedDocument, keyword, secondIndex, holder, findAll,
                            false, null);
                    if (holder != null && holder.cancelled) {
                        if (newSession) {
                            selfSession.releaseAll();
                        }
                        if (releasablePage) {
                            page.discardChanges();
                        }
                        if (readFromOpenedPage && openedDocument != null) {
                            openedDocument.releaseAll();
                        }
                        return results;
                    }
                    selfSession.pendingLinks.addAll(links);
                    boolean found;
                    if (links.size() > 0) {
                        PanelManager.SearchPageResult pres = new PanelManager.SearchPageResult();
                        pres.page = page;
                        pres.index = secondIndex;
                        results.add(pres);
                        if (!findAll) {
                            if (newSession) {
                                selfSession.releaseAll();
                            }
                            if (releasablePage) {
                                page.discardChanges();
                            }
                            if (readFromOpenedPage && openedDocument != null) {
                                openedDocument.releaseAll();
                            }
                            return results;
                        }
                        page.addOcrResults(links);
                        found = true;
                    } else {
                        found = false;
                    }
                    if (listener != null && found && listener.onFound(page)) {
                        if (newSession) {
                            selfSession.releaseAll();
                        }
                        if (releasablePage) {
                            page.discardChanges();
                        }
                        if (!findAll) {
                            if (readFromOpenedPage && openedDocument != null) {
                                openedDocument.releaseAll();
                            }
                            return results;
                        }
                    }
                }
                // The search index record is written back only when its usn differs from the
                // note's.
                if (search != null && search.getUsn() != noteInfo.getUsn()) {
                    NoteSearch.Companion.getOrCreate(panelManager.getContext()).getPageDao().updateSearchNotes(search);
                }
                XLog.dbg("all results: " + selfSession.pendingLinks.size());
                if (readFromOpenedPage && openedDocument != null) {
                    openedDocument.releaseAll();
                }
            } catch (Throwable t) {
                // A document owned by this call is released before the throwable is rethrown.
                if (readFromOpenedPage && openedDocument != null) {
                    openedDocument.releaseAll();
                }
                throw t;
            }
        }
        if (newSession) {
            selfSession.releaseAll();
        }
        // Reset so the next search starts without a page-0 document id.
        firstDocumentPath = "";
        return results;
    }

    /**
     * Returns the distinct page indices in ascending order that match text, using a findAll
     * searchNote with the given listener; hits at 3, 1 and 3 give [1, 3]. A null session or
     * NoteInfo gives an empty list, and a search error is logged and also yields an empty list.
     */
    public static List<Integer> searchPageNumbers(PanelManager panelManager, NoteSession session, String text, PanelManager.OnSearchPageListener listener) {
        List<Integer> pageNumbers = new ArrayList<>();
        if (session == null) {
            return pageNumbers;
        }
        Pattern.compile(".*" + Pattern.quote(text) + ".*");
        NoteInfo noteInfo = session.noteInfo;
        if (noteInfo == null) {
            return pageNumbers;
        }
        try {
            List<PanelManager.SearchPageResult> searchResults = searchNote(panelManager, session, noteInfo.getNotePath(), text, null, listener, true);
            for (PanelManager.SearchPageResult result : searchResults) {
                if (!pageNumbers.contains(Integer.valueOf(result.index))) {
                    pageNumbers.add(Integer.valueOf(result.index));
                }
            }
            if (!searchResults.isEmpty()) {
                Collections.sort(pageNumbers);
            }
        } catch (Exception e) {
            XLog.errorCurrent(e);
        }
        XLog.dbg("results: " + pageNumbers.size());
        return pageNumbers;
    }

    /**
     * Serializes the node and overwrites the file; false only on an IOException.
     */
    public static boolean writeNodeFile(String nodeFilePath, NoteFileNode newNodeFile) {
        try {
            String nodeFileJson = Utils.gsonToString(newNodeFile);
            Utils.writeToFile(nodeFilePath, nodeFileJson);
            return true;
        } catch (IOException e) {
            XLog.error("write note file node(insertFileToNode)", e);
            return false;
        }
    }

    /**
     * Rewrites only the NoteInfo JSON at the end of a split-layout note, leaving pages and storage
     * info alone, and copies the USN fields into the panel's live NoteInfo when path is the
     * panel's open note. Requires an existing file with readable note info; a file whose last four
     * bytes are not end tag 92 or 85 is left as is and reported true. A backup in TEMP_DIR is
     * restored if the rewritten file no longer reads back; failing that, the panel's open note is
     * saved in full.
     */
    public static boolean updateNoteInfo(NoteInfo info, String path, PanelManager panelManager) {
        File originalFile = new File(path);
        if (!originalFile.exists()) {
            return false;
        }
        if (readNoteInfoFromPath(path) == null) {
            return false;
        }
        String backPath = PanelManager.TEMP_DIR + "/" + Utils.getUUID(8) + ".ncc";
        File backFile = new File(backPath);
        FileUtils.checkAndCreateParent(backFile);
        synchronized (writeLock) {
            ContentReader reader = null;
            RandomAccessFile randomAccessFile = null;
            try {
                Utils.currentTime();
                try {
                    // The backup copy is best effort; if it fails, the rewrite still goes ahead,
                    // only without a way to restore.
                    FileUtils.copyFile(originalFile, backFile);
                } catch (Exception e) {
                }
                reader = new ContentReader(path);
                randomAccessFile = new RandomAccessFile(path, "rw");
                long total = reader.length();
                reader.seek(total - 4L);
                byte[] buffer = new byte[4];
                int tag = Utils.readInputStreamInt(reader, buffer);
                if (tag != 92 && tag != 85) {
                    return true;
                }
                String json = Utils.gsonToString(info);
                reader.seek(total - 12L);
                int storageInfoOffset = Utils.readInputStreamInt(reader, buffer);
                int noteInfoOffset = Utils.readInputStreamInt(reader, buffer);
                reader.close();
                reader = null;
                // Example: a 10000-byte file with note info at 9000 is cut to 9000 bytes, then
                // gets a 4-byte length, n JSON bytes, both 4-byte offsets and the 4-byte tag,
                // ending at 9016 + n bytes. The storage offset stays valid because the storage
                // record lies before the note info.
                long infoPosition = noteInfoOffset;
                // the note info is the last record: cut it off and append the new one with the trailer
                randomAccessFile.setLength(infoPosition);
                randomAccessFile.seek(infoPosition);
                byte[] jsonBytes = json.getBytes();
                randomAccessFile.write(Utils.intToByteArray(jsonBytes.length));
                randomAccessFile.write(jsonBytes);
                randomAccessFile.write(Utils.intToByteArray(storageInfoOffset));
                randomAccessFile.write(Utils.intToByteArray(noteInfoOffset));
                randomAccessFile.write(Utils.intToByteArray(92));
                // The file descriptor is synced before the read-back check; a sync error is only
                // logged.
                FileDescriptor df = randomAccessFile.getFD();
                if (df != null) {
                    try {
                        df.sync();
                    } catch (Exception e2) {
                        XLog.errorCurrent(e2);
                    }
                }
                randomAccessFile.close();
                // Read-back check: both the storage info and the NoteInfo must parse from the
                // rewritten file, or recovery starts.
                NoteStorageInfo storageInfo = readNoteStorageInfoFromFile(new File(path));
                NoteInfo noteInfo = readNoteInfoFromPath(path);
                if (storageInfo == null || noteInfo == null) {
                    boolean restored = false;
                    if (backFile.exists()) {
                        NoteStorageInfo backStorageInfo = readNoteStorageInfoFromFile(backFile);
                        NoteInfo backNoteInfo = readNoteInfoFromPath(backPath);
                        if (backStorageInfo != null && backNoteInfo != null) {
                            FileUtils.copyFile(backFile, originalFile);
                            restored = true;
                        }
                    }
                    if (!restored && panelManager != null && path.equals(panelManager.getNotePath())) {
                        panelManager.setDirty(true);
                        panelManager.getNoteFileManager().saveNoteTo(panelManager.getNote(), panelManager.getNotePath());
                    }
                }
                // The open panel's NoteInfo would otherwise keep stale USN values and write them
                // back on its next save.
                if (panelManager != null && path.equals(panelManager.getNotePath())) {
                    NoteInfo note = panelManager.getNoteInfo();
                    if (note != null) {
                        note.setUsn(info.getUsn());
                        note.setLastSyncUSN(info.getLastSyncUSN());
                        note.setCatalogUSN(info.getCatalogUSN());
                        note.setPdfUSN(info.getPdfUSN());
                        note.setLastSyncPdfUSN(info.getLastSyncPdfUSN());
                    }
                }
                if (backFile.exists()) {
                    backFile.delete();
                }
                return true;
            } catch (Exception e) {
                XLog.error("updateNoteInfo: " + path, e);
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e3) {
                    }
                }
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (Exception e4) {
                    }
                }
            }
        }
    }

    /**
     * Writes the list as page_usn.json in noteResDir, creating the folder first; false on a write
     * error.
     */
    public static boolean writePageFileInfo(String noteResDir, PageFileInfoList pageFileInfoList) {
        File useFile = new File(getPageUsnPath(noteResDir));
        useFile.getParentFile().mkdirs();
        try {
            String json = Utils.gsonToString(pageFileInfoList);
            Utils.writeToFile(useFile.getAbsolutePath(), json);
            return true;
        } catch (IOException e) {
            XLog.error("write page file info", e);
            return false;
        }
    }

    /**
     * Returns true when the note can be opened with password: no password flag, an unrecognized
     * leading tag, or a password matching the stored value raw or in md5Password form. It returns
     * false for a missing file, a null password on a protected note, a wrong password or a
     * mismatched tag block. Unlike hasPassword it reads the version int after either accepted tag,
     * and I/O errors propagate to the caller.
     */
    public static boolean needsPassword(String path, String password) throws Exception {
        File file = new File(path);
        if (skipPasswordCheck && file.exists()) {
            return true;
        }
        if (!file.exists()) {
            XLog.error("note file not exists: " + path);
            return false;
        }
        try (InputStream ins = new FileInputStream(file)) {
            byte[] buffer = new byte[4];
            int tag = Utils.readInputStreamInt(ins, buffer);
            if (tag != 538510377 && tag != 538320920) {
                return true;
            }
            int version = Utils.readInputStreamInt(ins, buffer);
            if (version >= FeatureVersion.addMoveBackground.getValue()) {
                ins.read(buffer);
            }
            byte[] bArr = NotePathUtils.noteTagB;
            byte[] tag2 = new byte[bArr.length];
            ins.read(tag2);
            if (PanelUtils.compareBytes(bArr, tag2)) {
                if (Utils.readInputStreamInt(ins, buffer) != 1) {
                    return true;
                }
                String result = Utils.readInputStreamString(ins);
                if (password == null) {
                    return false;
                }
                if (md5Password(password).equals(result) || password.equals(result)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Upgrades a NoteInfo whose version is null or old to base and takes its name from the file
     * name without .ncc, e.g. /n/Work.ncc gives Work. Null paths and files under TEMPLATE_DIR are
     * left alone.
     */
    public static void fixNoteVersion(NoteInfo info, String path) {
        if (path == null) {
            return;
        }
        if (path.startsWith(PanelManager.TEMPLATE_DIR)) {
            return;
        }
        if (info.version == NoteInfo.NoteVersion.old || info.version == null) {
            File file = new File(path);
            info.setName(file.getName().replace(".ncc", ""));
            info.version = NoteInfo.NoteVersion.base;
        }
    }

    /**
     * Converts a note to the current layout by opening it with an empty password and saving it
     * back to the same path through saveNote, marked unsynced. With checkTarget, a missing file
     * fails, and a folder beside it named after the file without suffix, or a split-or-newer
     * version, counts as already converted. For document notes an OCR file at the pre-save
     * location is then moved into the resource folder as the note's base name plus
     * OCR_FILE_SUFFIX.
     */
    public static boolean convertNote(PanelManager panelManager, String originPath, boolean checkTarget) {
        try {
            XLog.dbg("convert Note: " + originPath);
            if (checkTarget) {
                File originFile = new File(originPath);
                if (!originFile.exists()) {
                    return false;
                }
                File targetFile = new File(originFile.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(originPath));
                if (targetFile.exists()) {
                    return true;
                }
                NoteInfo originNoteInfo = readNoteInfoFromPath(originPath);
                if (originNoteInfo != null && originNoteInfo.version != null && originNoteInfo.version.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
                    return true;
                }
            }
            String password = "";
            NoteSession noteSession = openNote(panelManager, originPath, "");
            if (noteSession == null) {
                XLog.dbg("convert: note null");
                return false;
            }
            noteSession.noteInfo.getPdfPath();
            // Captured before saving, because writeNote may move the PDF into the resource folder
            // and change noteInfo.pdf.
            String oldOcrPath = noteSession.noteInfo.getOcrPath();
            noteSession.noteInfo.setSynced(false);
            boolean result = saveNote(panelManager, noteSession, originPath, password);
            if (panelManager.isDocumentNote(noteSession.noteInfo)) {
                File pFile = new File(oldOcrPath);
                if (pFile.exists()) {
                    String destOcrPath = NoteInfo.getResDir(originPath) + "/" + FileUtils.getFileNameWithoutSuffix(originPath) + PanelManager.OCR_FILE_SUFFIX;
                    FileUtils.moveFile(pFile, new File(destOcrPath));
                }
            }
            return result;
        } catch (Exception e2) {
            XLog.error("convert to new Note", e2);
            return true;
        }
    }

    /**
     * Copies a note to dst, returning false if dst exists or the resource folder copy fails.
     * Pre-split notes are copied as one file plus their sibling PDF and OCR files. Split notes
     * copy the note file and then the resource folder, and the copy gets its own resource folder
     * name; a copy under a different name also gets a new id and an unsynced state. An internal
     * copy with the same name is renamed to a generated note file name free in the folder and gets
     * a new id.
     */
    public static boolean copyNoteFile(PanelManager panelManager, String src, String dst, boolean isInternalCopy) {
        try {
            File targetFile = new File(dst);
            if (targetFile.exists()) {
                return false;
            }
            File file = new File(dst);
            File sourceNoteFile = new File(src);
            NoteInfo info = readNoteInfoFromPath(src);
            if (info.version.ordinal() < NoteInfo.NoteVersion.split.ordinal()) {
                Utils.copyFile(sourceNoteFile, targetFile);
                copyPdfFiles(sourceNoteFile.getAbsolutePath(), dst);
                return true;
            }
            FileUtils.copyFile(sourceNoteFile, targetFile);
            File sourceResPath = new File(info.getResWithDir());
            if (sourceResPath.exists()) {
                String dstName = FileUtils.getFileNameWithoutSuffix(dst);
                String srcName = FileUtils.getFileNameWithoutSuffix(src);
                targetFile.getParent();
                NoteInfo dstInfo = readNoteInfoFromPath(dst);
                dstInfo.setOriginalPath(dst);
                dstInfo.setNotePath(dst);
                String dstResPath;
                // Different name: the copy's resource folder is derived from dst's base name, so
                // copying a.ncc to b.ncc points b at a folder named after b, and the new id is
                // written into b's trailer.
                if (!dstName.equals(srcName)) {
                    dstInfo.setResWithSuffix(dstName);
                    dstInfo.id = NoteInfo.generalId();
                    dstInfo.setSynced(false);
                    updateNoteInfo(dstInfo, dst, panelManager);
                    dstResPath = dstInfo.getResWithDir();
                } else {
                    dstInfo.setResWithSuffix(dstName);
                    if (isInternalCopy) {
                        dstInfo.id = NoteInfo.generalId();
                        String generalFileName = generateNoteFileName();
                        dst = FileUtils.getParentPath(dst) + "/" + generalFileName;
                        targetFile = new File(dst);
                        // Generated names are retried until one is free in dst's folder; the
                        // copied file is then renamed to it and the resource folder named after
                        // it.
                        while (targetFile.exists()) {
                            generalFileName = generateNoteFileName();
                            dst = FileUtils.getParentPath(dst) + "/" + generalFileName;
                            targetFile = new File(dst);
                        }
                        String name = FileUtils.getFileNameWithoutSuffix(dst);
                        String newResPath = targetFile.getParent() + "/" + name + NoteInfo.resSuffix;
                        file.renameTo(targetFile);
                        dstInfo.setRes(FileUtils.getFileName(newResPath));
                    }
                    dstInfo.setSynced(false);
                    dstResPath = dstInfo.getResWithDir();
                    XLog.dbg("dstResPath: " + dstResPath);
                    updateNoteInfo(dstInfo, dst, panelManager);
                }
                File dstResDir = new File(dstResPath);
                XLog.dbg("copyNoteFile: " + isInternalCopy);
                // The resource folder is copied only after the note file's info was rewritten; a
                // failed copy deletes the note copy so no note is left without its pages.
                if (!FileUtils.copyDirectory(panelManager, sourceResPath, dstResDir)) {
                    targetFile.delete();
                    return false;
                }
                // Internal copies rename the PDF found at the copy's PDF path to a dot, the new id
                // and .pdf, or to a dot, dst's base name and .pdf when the base names differ; the
                // NoteInfo is updated only when that name is free.
                if (isInternalCopy) {
                    String srcPdfPath = dstInfo.getPdfPath();
                    File srcPdfFile = new File(srcPdfPath);
                    if (srcPdfFile.exists() && srcPdfFile.isFile()) {
                        String path2 = srcPdfFile.getParent() + "/." + dstInfo.id + ".pdf";
                        String dstNoteName = FileUtils.getFileNameWithoutSuffix(dst);
                        if (!dstNoteName.equals(FileUtils.getFileNameWithoutSuffix(src))) {
                            path2 = srcPdfFile.getParent() + "/." + dstNoteName + ".pdf";
                        }
                        File dst2 = new File(path2);
                        if (!dst2.exists()) {
                            srcPdfFile.renameTo(dst2);
                            dstInfo.pdf = dst2.getName();
                            panelManager.updateNoteInfo(dstInfo, dst);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            XLog.error("copyNoteFile", ex);
        }
        return true;
    }

    public static boolean copyPdfFiles(String orig, String srcPath) {
        return movePdfFiles(orig, srcPath, true);
    }

    /**
     * Copies one page file into destDir, under a fresh page id or under the source's base name,
     * together with a sibling folder named after the source base name when one exists. A failed
     * folder copy deletes the copied page and returns null. With a new id the copy is loaded,
     * given that id and passed to updatePageInfo; the copied folder is then named after the new
     * id.
     */
    public static String copyPageFile(PanelManager panelManager, String src, String destDir, boolean useNewId) throws IOException {
        File originFile = new File(src);
        if (!originFile.exists()) {
            return null;
        }
        File targetFile = new File(destDir);
        targetFile.mkdirs();
        String srcName = FileUtils.getFileNameWithoutSuffix(src);
        File pFile;
        String pageId;
        if (useNewId) {
            pageId = PageInfo.generalId();
            pFile = new File(Page.pagePath(destDir, pageId));
        } else {
            pFile = new File(Page.pagePath(destDir, srcName));
            pageId = "";
        }
        XLog.dbg("copy page file: " + originFile.getAbsolutePath() + " -> " + pFile.getAbsolutePath());
        FileUtils.copyFile(originFile, pFile);
        File srcResFile = new File(originFile.getParent() + "/" + srcName);
        if (srcResFile.exists()) {
            if (useNewId) {
                if (!FileUtils.copyDirectory(panelManager, srcResFile, new File(destDir + "/" + pageId))) {
                    pFile.delete();
                    return null;
                }
            } else if (!FileUtils.copyDirectory(panelManager, srcResFile,
                    new File(targetFile.getAbsolutePath() + "/" + srcName))) {
                pFile.delete();
                return null;
            }
        }
        if (useNewId) {
            Page newPage = Page.newPage(panelManager);
            newPage.setFilePath(pFile.getAbsolutePath());
            newPage.loadFromDefaultPath();
            newPage.getPageInfo().id = pageId;
            newPage.updatePageInfo();
        }
        return pFile.getAbsolutePath();
    }

    /**
     * Writes an empty node file in dir and returns that node even if the write failed.
     */
    public static NoteFileNode createNodeFile(String dir) {
        NoteFileNode nodeFile = new NoteFileNode();
        writeNodeFile(getNodesFilePath(dir), nodeFile);
        return nodeFile;
    }

    /**
     * Finds the first note file below the note file directory whose NoteInfo id equals id,
     * checking top-level entries and, for folders other than resource folders, every note beneath
     * them. Each candidate's trailer is read, so the cost grows with the number of notes; null
     * when none matches or the directory cannot be listed.
     */
    public static String findNoteById(String id) throws Exception {
        new ArrayList<>();
        File[] children = new File(PanelManager.getNoteFileDir()).listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            String absPath = child.getAbsolutePath();
            if (child.isDirectory() && !NoteInfo.isResDir(absPath)) {
                List<File> files = listNoteFilesRecursive(child);
                if (files != null) {
                    for (File file : files) {
                        if (PanelManager.isNotePath(file.getAbsolutePath()) && hasNoteId(file.getAbsolutePath(), id)) {
                            return file.getAbsolutePath();
                        }
                    }
                }
            } else if (PanelManager.isNotePath(child.getAbsolutePath()) && hasNoteId(child.getAbsolutePath(), id)) {
                return child.getAbsolutePath();
            }
        }
        return null;
    }

    private static boolean hasNoteId(String path, String id) {
        NoteInfo info = readNoteInfoFromPath(path);
        return info != null && id.equals(info.id);
    }

    /**
     * Linear scan for the entry with this id; a null id returns null, and fileInfoList must not be
     * null.
     */
    public static PageFileInfo findPageFileInfo(PageFileInfoList fileInfoList, String id) {
        if (id == null) {
            return null;
        }
        for (PageFileInfo info : fileInfoList.infos) {
            if (id.equals(info.id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Builds note_ followed by the current time, the last 6 characters of Utils.getUUID32 and
     * .ncc; moveNoteFile and copyNoteFile still check that the resulting file does not exist yet.
     */
    public static String generateNoteFileName() {
        String uuid = Utils.getUUID32();
        uuid = uuid.substring(uuid.length() - 6);
        return "note_" + Utils.currentTime() + uuid + ".ncc";
    }

    /**
     * Reads a folder's nodes.json; a file path is replaced by its parent first. A read error
     * creates and returns a new empty node file, while JSON that does not parse gives null.
     */
    public static NoteFileNode readNodeFile(String path) {
        String nodeFile;
        if (new File(path).isFile()) {
            path = new File(path).getParent();
        }
        String nodeFilePath = getNodesFilePath(path);
        try {
            nodeFile = Utils.readFromFile(nodeFilePath);
        } catch (IOException e) {
            XLog.error("read file node", e);
            return createNodeFile(path);
        }
        Object nodeObj = Utils.stringToGson(nodeFile, NoteFileNode.class);
        return nodeObj instanceof NoteFileNode ? (NoteFileNode) nodeObj : null;
    }

    /**
     * Like readNodeFile but takes the folder itself and returns null when no node file exists,
     * which lets insertFileToNode fall back to a full sync.
     */
    public static NoteFileNode readNodeFileIfExists(String noteDir) {
        String nodeFile;
        String nodeFilePath = getNodesFilePath(noteDir);
        try {
            if (!new File(nodeFilePath).exists()) {
                return null;
            }
            nodeFile = Utils.readFromFile(nodeFilePath);
        } catch (IOException e) {
            XLog.error("read file node", e);
            return createNodeFile(noteDir);
        }
        Object nodeObj = Utils.stringToGson(nodeFile, NoteFileNode.class);
        return nodeObj instanceof NoteFileNode ? (NoteFileNode) nodeObj : null;
    }

    /**
     * Node list location: nodes.json directly inside the folder.
     */
    public static String getNodesFilePath(String noteDir) {
        return noteDir + "/nodes.json";
    }

    /**
     * Reads the NoteInfo JSON through the trailer: end tag 92 or 85 in the last four bytes, its
     * offset in the four before. At least jsonVersion is required, so files ending in tag 55 give
     * null. JSON without an "id" key gets the id "old", which saveNote replaces and ignores in its
     * id check. Unlike readNoteStorageInfo, the reader is not moved back afterwards.
     */
    public static NoteInfo readNoteInfo(ContentReader reader) {
        try {
            if (!readNoteVersion(reader).isAtLeast(FeatureVersion.jsonVersion)) {
                return null;
            }
            long total = reader.length();
            reader.seek(total - 4L);
            byte[] buffer = new byte[4];
            int tag2 = Utils.readInputStreamInt(reader, buffer);
            if (tag2 != 92 && tag2 != 85) {
                return null;
            }
            reader.seek(total - 8L);
            int noteInfoPosition = Utils.readInputStreamInt(reader, buffer);
            reader.seek(noteInfoPosition);
            String json = Utils.readInputStreamString(reader);
            Object noteInfoObj = Utils.stringToGson(json, NoteInfo.class);
            if (!(noteInfoObj instanceof NoteInfo)) {
                return null;
            }
            NoteInfo noteInfo = (NoteInfo) noteInfoObj;
            if (!json.contains("\"id\":")) {
                noteInfo.id = "old";
            }
            String readPath = reader.getPath();
            if (readPath != null && PanelManager.isNotePath(readPath)) {
                noteInfo.setNotePath(readPath);
            }
            return noteInfo;
        } catch (Exception e) {
            XLog.error("getNoteInfo", e);
        }
        return null;
    }

    /**
     * Opens its own reader on path and returns the note's NoteInfo with the path set and a null or
     * old version upgraded; null for a missing path, a directory or any read error, and the reader
     * is always closed.
     */
    public static NoteInfo readNoteInfoFromPath(String path) {
        ContentReader reader = null;
        File noteFile = new File(path);
        if (!noteFile.exists() || noteFile.isDirectory()) {
            return null;
        }
        try {
            reader = new ContentReader(path);
            NoteInfo info = readNoteInfo(reader);
            if (info != null) {
                info.setNotePath(path);
                fixNoteVersion(info, path);
            }
            return info;
        } catch (Exception e) {
            XLog.error("getNoteInfo", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e4) {
                }
            }
        }
        return null;
    }

    /**
     * Reads the storage-info JSON whose offset sits 12 bytes before the end, accepting end tags
     * 92, 55 and 85 and requiring at least onlyMaterials. An offset outside 0 to the file length
     * gives null. The reader's position is put back afterwards only when it was above zero.
     */
    public static NoteStorageInfo readNoteStorageInfo(ContentReader reader) {
        if (!readNoteVersion(reader).isAtLeast(FeatureVersion.onlyMaterials)) {
            return null;
        }
        long position = -1L;
        try {
            position = reader.getPosition();
            long total = reader.length();
            reader.seek(total - 4L);
            byte[] buffer = new byte[4];
            int tag = Utils.readInputStreamInt(reader, buffer);
            if (tag != 92 && tag != 55 && tag != 85) {
                return null;
            }
            reader.seek(total - 12L);
            int contentCount = Utils.readInputStreamInt(reader, buffer);
            if (contentCount >= 0 && contentCount <= total) {
                reader.seek(contentCount);
                String content = Utils.readInputStreamString(reader);
                Object nsfObj = Utils.stringToGson(content, NoteStorageInfo.class);
                if (nsfObj instanceof NoteStorageInfo) {
                    return (NoteStorageInfo) nsfObj;
                }
                XLog.dbg("not NoteStorageInfo");
                return null;
            }
            XLog.dbg("note storage contentCount: " + contentCount);
        } catch (IOException e) {
            XLog.error("getNoteStorageInfo", e);
        } finally {
            if (position > 0) {
                try {
                    reader.seek(position);
                } catch (IOException e2) {
                }
            }
        }
        return null;
    }

    /**
     * Opens its own reader for the file; an IOException yields null, and the reader is closed on
     * both paths.
     */
    public static NoteStorageInfo readNoteStorageInfoFromFile(File noteFile) {
        ContentReader reader = null;
        try {
            reader = new ContentReader(noteFile.getAbsolutePath());
            NoteStorageInfo info = readNoteStorageInfo(reader);
            reader.close();
            return info;
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                }
            }
            return null;
        }
    }

    /**
     * Returns the feature version stored after the tag 538510377, or unknown for any other tag or
     * a read error; the reader position is restored only when it was above zero.
     */
    public static FeatureVersion readNoteVersion(ContentReader reader) {
        long position = -1L;
        try {
            position = reader.getPosition();
            reader.seek(0L);
            byte[] buffer = new byte[4];
            if (Utils.readInputStreamInt(reader, buffer) != 538510377) {
                return FeatureVersion.unknown;
            }
            return FeatureVersion.fromValue(Utils.readInputStreamInt(reader, buffer));
        } catch (Exception e) {
            XLog.error("getNoteVersion", e);
            return FeatureVersion.unknown;
        } finally {
            if (position > 0) {
                try {
                    reader.seek(position);
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * page_usn.json inside the note's resource folder holds the per-page id, usn, doc index and
     * PDF entries written by writeNote.
     */
    public static String getPageUsnPath(String noteResDir) {
        return noteResDir + "/page_usn.json";
    }

    /**
     * Digest used for stored passwords: Utils.getMD5 of the password with a fixed suffix appended.
     * restoreNote stores it through session.name, and readNoteHeader and needsPassword compare
     * against it.
     */
    public static String md5Password(String password) throws NoSuchAlgorithmException {
        return Utils.getMD5(password + "293");
    }

    /**
     * Reads the counter without locking; a true result only says that page reads in readNoteV2
     * were running at that moment.
     */
    public static boolean isReading() {
        return activeReadCount > 0;
    }

    /**
     * Inserts the file's name into its folder's nodes.json at index, appending when index is out
     * of range, e.g. index 10 in a 3-entry list appends. An already listed name returns true
     * without writing; without a node file the folder is resynced instead, which lists the file if
     * it is on disk.
     */
    public static boolean insertFileToNode(String path, int index) {
        File file = new File(path);
        file.getAbsolutePath();
        File parent = file.getParentFile();
        String nodePath = getNodesFilePath(parent.getAbsolutePath());
        NoteFileNode node = readNodeFileIfExists(parent.getAbsolutePath());
        if (node != null) {
            String name = file.getName();
            List<String> files = node.getFiles();
            if (files.contains(name)) {
                return true;
            }
            if (index < 0 || index >= files.size()) {
                files.add(name);
            } else {
                files.add(index, name);
            }
            return writeNodeFile(nodePath, node);
        }
        syncNodeFiles(parent.getAbsolutePath());
        return true;
    }

    /**
     * Plain prefix test against the absolute backup folder path, so path must be absolute to
     * match.
     */
    public static boolean isBackupNote(String path) {
        return path.startsWith(new File(PanelManager.BACKUP_NOTE_DIR).getAbsolutePath());
    }

    /**
     * Reports whether a note needs no conversion: false for a missing file; true when a folder
     * named after the file without suffix exists beside it, when its NoteInfo cannot be read, or
     * when its version is split or newer; false otherwise and on errors.
     */
    public static boolean isNewNoteFormat(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            File noteDir = new File(file.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(path));
            if (noteDir.exists()) {
                return true;
            }
            NoteInfo noteInfo = readNoteInfoFromPath(path);
            if (noteInfo == null) {
                return true;
            }
            if (noteInfo.version != null && noteInfo.version.ordinal() >= NoteInfo.NoteVersion.split.ordinal()) {
                return true;
            }
        } catch (Exception e) {
            XLog.error("isNewNoteFormat", e);
        }
        return false;
    }
}
