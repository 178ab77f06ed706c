/*
 * Moves pages between notes through bundle files. copyPages and DelPagesToRecycle write a bundle,
 * and pastePages and recyclePages read one back and insert its pages into the current note. A
 * bundle is a directory of copied page files next to a temp file laid out as a leading 0x1234
 * marker, a JSON CopyPageInfo string, the int offset of that string, and a trailing 0x1234 marker.
 * Readers work from the end of the file: they check the last four bytes for the marker, read the
 * offset from the four bytes before it, then read the JSON at that offset. While pasting, document
 * pages are merged or extracted into the note's PDF, or else rendered to an image background, and
 * image backgrounds are matched by MD5 or copied across.
 */
package com.obtenor.paint.core;

import android.graphics.Bitmap;

import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.gson.CopyPageInfo;
import com.obtenor.paint.gson.DocPageIndex;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import binary.ContentReader;
import binary.DataWriter;
import binary.FileOutput;

import app.note.Document;
import app.note.NoteSession;

import app.ocr.FeatureVersion;
import app.ocr.NoteStore;
import app.ocr.PdfRenderer;

import app.pdf.PdfPageTool;

/** @noinspection ALL*/
public class PanelManagerPageExtend {
    /**
     * Set by pastePages before any work and cleared on each of its returns, so a second paste
     * started while one is running returns 3 at once; recyclePages also clears it when it returns.
     */
    public static boolean pasteInProgress = false;

    /**
     * <p>Moves the given pages into the note's page recycle directory</p>
     *
     * @param pages pages to recycle
     */
    public static void DelPagesToRecycle(final PanelManager pm, NoteInfo noteInfo, final List<Page> pages) {
        // Any failure while writing the recycle bundle is logged and swallowed, so the caller gets
        // no result telling it whether recycling worked.
        try {
            String notePath = noteInfo.getNotePath();
            // The recycle bundle sits in page_recycle under the note's resource directory. The
            // copied page files go into that same directory, where recyclePages later finds them
            // by page id.
            String ResDir = NoteInfo.getResDir(notePath) + "/page_recycle";
            String ResPath = ResDir + "/page_recycle.temp";
            File outDocDir, tempNote;

            tempNote = new File(ResPath);
            outDocDir = new File(ResDir);
            //如果临时文件不存在则创建
            if (!tempNote.exists()) {
                // 创建文件夹
                tempNote.getParentFile().mkdirs();
                tempNote.createNewFile();
            }

            // The try/finally closes the stream even when copying a page throws part way through
            // the loop.
            DataWriter dos = new FileOutput(ResPath);
            try {
            final int size = pages.size();
            List<PageStorageInfo> list = new ArrayList<>();
            // Leading marker. The loop below writes nothing more to this stream, so infoPos is
            // just the size of this marker.
            Utils.writeToStream(0x1234, dos);
            for (Page page : pages) {
                String name = page.getFilePath();
                // The returned path is discarded because recyclePages rebuilds each file name from
                // the page id plus Page.pageFileSuffix.
                NoteStore.copyPageFile(pm, name, outDocDir.getAbsolutePath(), false);
                PageStorageInfo pageStorage = new PageStorageInfo();
                // Only the id and the source PDF path are recorded, so on restore the page type
                // and docIndex must come from the copied page file itself.
                pageStorage.setId(page.pageInfo.id);
                pageStorage.setPdfPath(noteInfo.getPdfPath());
                // The page is released right after its file is copied and its id is read.
                page.release();
                list.add(pageStorage);
            }

            // Offset where the JSON begins; it is written again in the trailer so readers can seek
            // straight to it.
            final int infoPos = dos.size();
            CopyPageInfo copy = new CopyPageInfo();
            copy.setPages(list);
            copy.setNoteType(noteInfo.type.ordinal());
            copy.setNotePath(noteInfo.getNotePath());
            // Equals pages.size(), because the loop adds one entry for each input page.
            copy.setCount(list.size());
            copy.setResPath(noteInfo.getResWithDir());
            String jsonStr = Utils.gsonToString(copy);
            Utils.writeOutputStreamString(dos, jsonStr);
            //信息流位置
            Utils.writeToStream(infoPos, dos);
            Utils.writeToStream(0x1234, dos);//结束标识
            } finally {
                dos.close();
            }
        } catch (Exception e) {
            XLog.error("copyPages", e);
        }
    }

    /**
     * Writes the clipboard bundle that pastePages reads. Each page file is copied into the paste
     * temp directory, and its id, document flag, docIndex and the note's PDF path go into the
     * JSON, together with the note's type, path, resource directory and page count.
     */
    public static void copyPages(PanelManager pm, NoteInfo noteInfo, final List<Page> pages) {
        try {
            File tempNote = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
            File outDocDir = new File(PanelManager.PASTER_PAGE_TEMP_FILE_DIR());

            // An existing bundle file is deleted so the new stream starts from nothing. When no
            // file exists, its directory and an empty file are created first.
            if (tempNote.exists())
                tempNote.delete();
            else {
                // 创建文件夹
                tempNote.getParentFile().mkdirs();
                tempNote.createNewFile();
            }

            DataWriter dos = new FileOutput(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
            try {
            final int size = pages.size();
            List<PageStorageInfo> list = new ArrayList<>();
            Utils.writeToStream(0x1234, dos);
            for (Page page : pages) {
                String name = page.getFilePath();
                // pastePages looks for each copy as the page id plus Page.pageFileSuffix inside
                // this directory. If that file is missing, it builds a blank page from the
                // recorded fields instead.
                name = NoteStore.copyPageFile(pm, name, outDocDir.getAbsolutePath(), false);

                if (name != null) {
                    File file = new File(name);
                }
                // Page info is loaded if needed, so that the type and docIndex checks below see
                // the stored values.
                if (!page.isInfoLoaded()) {
                    page.loadFromDefaultPath();
                }
                PageStorageInfo pageStorage = new PageStorageInfo();
                pageStorage.setId(page.pageInfo.id);
                pageStorage.setDocument(page.isDocumentPage());
                if (page.isDocumentPage()) {
                    pageStorage.setDocument(true);
                    // A null docIndex is recorded as -1.
                    if (page.getInfo().docIndex != null) {
                        pageStorage.setDocIndex(page.getInfo().docIndex);
                    }else {
                        pageStorage.setDocIndex(-1);
                    }
                }
                XLog.dbg("copy: " + pageStorage.isDocument() + " , " + page.getInfo().type + ", " + page.getInfo().docIndex + ", " + page.isDocumentPage());
                XLog.dbg("ID: " + page.getPageId());
                // The source PDF path lets pastePages tell whether a document page comes from the
                // same PDF as the target note.
                pageStorage.setPdfPath(noteInfo.getPdfPath());
                page.release();
                list.add(pageStorage);
            }

            final int infoPos = dos.size();
            CopyPageInfo copy = new CopyPageInfo();
            copy.setPages(list);
            copy.setNoteType(noteInfo.type.ordinal());
            copy.setNotePath(noteInfo.getNotePath());
            copy.setCount(size);
            copy.setResPath(noteInfo.getResWithDir());
            String jsonStr = Utils.gsonToString(copy);
            Utils.writeOutputStreamString(dos, jsonStr);
            //信息流位置
            Utils.writeToStream(infoPos, dos);
            Utils.writeToStream(0x1234, dos);//结束标识
            } finally {
                dos.close();
            }
            // The .nomedia file tells Android's media scanner to skip the temp directory. A
            // failure to create it is ignored.
            File nomedia = new File(PanelManager.PASTER_PAGE_TEMP_FILE_DIR() + "/.nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            XLog.error("copyPages", e);
        }
    }



    /**
     * Returns true only when the paste temp file exists and its last four bytes hold the 0x1234
     * marker, which copyPages writes last. Any exception yields false.
     */
    public static boolean hasPastePage() {
        try {
            File tempNote = new File(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
            if (!tempNote.exists()) return false;
            ContentReader dis = new ContentReader(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
            try {
            byte[] magic = new byte[4];
            dis.seek(dis.length() - 4);
            if (Utils.readInputStreamInt(dis, magic) != 0x1234) {
                return false;
            }
            } finally {
                dis.close();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Inserts the bundled pages at currentPageId and returns a status. It returns 3 when a paste
     * is already running, 4 when the trailer marker or JSON is invalid, 1 when the target note is
     * infinite but the source is not, and 2 for the reverse. It returns 0 otherwise, including
     * after a caught error.
     */
    public static int pastePages(PanelManager pm, int currentPageId) {
        XLog.dbg("paste page to " + currentPageId);
        if (pasteInProgress) {
            return 3;
        }
        // From here on, every return resets pasteInProgress and the busy state, so an early exit
        // never leaves the panel marked busy.
        pasteInProgress = true;
        pm.setBusy(true);
        try {
            ContentReader dis = new ContentReader(PanelManager.PASTER_PAGE_TEMP_FILE_PATH());
            String json;
            try {
            byte[] magic = new byte[4];
            // For a file of length L, the end marker is at L-4 and the JSON offset at L-8; a
            // mismatched marker returns 4.
            dis.seek(dis.length() - 4);
            if (Utils.readInputStreamInt(dis, magic) != 0x1234) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 4;
            }
            dis.seek(dis.length() - 8);
            int infoPos = Utils.readInputStreamInt(dis, magic);

            // The JSON is read at infoPos, and the file is closed before any page work starts.
            dis.seek(infoPos);
            json = Utils.readInputStreamString(dis);
            } finally {
                dis.close();
            }
            Object copy = Utils.stringToGson(json, CopyPageInfo.class);
            // Any parse result that is not a CopyPageInfo, null included, returns 4.
            if (!(copy instanceof CopyPageInfo)) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 4;
            }
            CopyPageInfo copyPageInfo = (CopyPageInfo) copy;
            // The current index is saved so the view can later be put back on it and then jump to
            // wherever the insertions moved it.
            int backUpId = pm.getCurrentPageIndex();
            int pageCount = copyPageInfo.getCount();
            List<PageStorageInfo> pages = copyPageInfo.getPages();
            NoteInfo noteInfo = pm.getNoteInfo();
            String pdfPath = noteInfo.getPdfPath();

            // Infinite and paged notes do not exchange pages. A return of 1 means an infinite
            // target with a paged source, and 2 means a paged target with an infinite source.
            if (noteInfo.type == NoteInfo.NoteType.infinite && copyPageInfo.getNoteType() != NoteInfo.NoteType.infinite.ordinal()) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 1;
            }
            if (noteInfo.type != NoteInfo.NoteType.infinite && copyPageInfo.getNoteType() == NoteInfo.NoteType.infinite.ordinal()) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 2;
            }
            //copy res
            NoteInfo info = pm.getNoteInfo();
            String dir = info.getResWithDir();
            XLog.dbg("size: " + pages.size());

            // Each entry becomes a new Page bound to the target note and stamped with the latest
            // feature version.
            for (PageStorageInfo iFilePath : pages) {
                Page page = new Page(pm);
                page.setNoteInfo(info);
                page.setNoteVersion(FeatureVersion.latest.getVersion());
                // The bundled file is found by id alone, matching the name copyPages gave it.
                String filePath = PanelManager.PASTER_PAGE_TEMP_FILE_DIR() + "/" + iFilePath.getId() + Page.pageFileSuffix;
                File file = new File(filePath);
                page.setLoaded(false);
                page.setReady(false);
                page.getPageInfo().origin = false;
                // When the file was bundled, it is copied into this note's resource directory and
                // loaded. Otherwise a blank page is built from the recorded document flag and
                // docIndex.
                boolean complete = file.exists();
                if (complete) {
                    String path = NoteStore.copyPageFile(pm, filePath, dir, true);
                    // A failed copy skips this entry, so it is never inserted.
                    if (path == null) continue;

                    page.setFilePath(path);
                    page.loadPage(path);
                } else {
                    if (iFilePath.isDocument()) {
                        page.getInfo().type = NoteInfo.PageType.document;
                        page.getInfo().docIndex = iFilePath.getDocIndex();
                    }
                    // The blank page gets a freshly generated id, and its path points to that id
                    // inside this note's resource directory.
                    iFilePath.setId(PageInfo.generalId());
                    page.setFilePath(dir + "/" + iFilePath.getId() + Page.pageFileSuffix);
                }

                XLog.dbg("page: " + page.getInfo().docIndex + ", " + currentPageId + " < " + complete);

                // A document page needs its PDF page inside this note. If the PDF is the same, it
                // is reused. If it differs, the page is merged or extracted, and if that fails the
                // page becomes an image. When the source PDF file does not exist, none of these
                // steps run.
                if (iFilePath.isDocument()) {
                    // Same PDF as the target note: the page is marked as a document page, and its
                    // custom background page is dropped after its first material is freed.
                    if (iFilePath.getPdfPath().equals(pdfPath)) {
                        page.pageInfo.type = NoteInfo.PageType.document;
                        if (page.customBackgroundPage != null && page.customBackgroundPage.getCurrentMaterials().size() > 0) {
                            ((Material) page.customBackgroundPage.getCurrentMaterials().get(0)).free();
                        }
                        page.customBackgroundPage = null;
                    } else {
                        boolean deal = false;
                        File pdf = new File(iFilePath.getPdfPath());
                        if (pdf.exists()) {
                            File lastPdf = new File(pdfPath);
                            // If the target PDF exists and is non-empty, the source page is merged
                            // into it. Otherwise the single page is extracted into a new hidden
                            // PDF for this note.
                            if (lastPdf.exists() && lastPdf.length() > 0) {
                                // docIndex is zero-based (it is later set to page count minus
                                // one), so one is added for the page list passed to the tool.
                                deal = PdfPageTool.INSTANCE.mergePages(pdfPath, pdf.getAbsolutePath(), Collections.singletonList(page.getDocIndex() + 1));
                                XLog.dbg("merge pdf: " + deal);
                                if (deal) {
                                    NoteSession note = pm.getNote();
                                    // The merged PDF is reopened and takes the place of the note's
                                    // open document, which is closed first.
                                    Document pdfDoc = PdfRenderer.openDocument(new File(pdfPath), note.noteInfo.pdfPassword);
                                    if (!note.operations.isEmpty()) {
                                        note.operations.get(0).close();
                                    }
                                    note.operations.clear();
                                    note.operations.add(pdfDoc);
                                    // The pasted page is taken to be the last page of the merged
                                    // PDF.
                                    page.pageInfo.docIndex = pdfDoc.getPageCount() - 1;
                                    page.pageInfo.width = -1.0F;
                                    page.pageInfo.height = -1.0F;

                                    page.pageInfo.width = pm.getFixedPageWidth(page, 0);
                                    page.pageInfo.height = pm.getFixedPageHeight(page, 0);

                                    // For a blank page, the width is matched to the page before
                                    // currentPageId, or the one after it if there is none, and the
                                    // height is scaled by the same ratio. Example: 600 by 800 with
                                    // a 900-wide neighbour gives k = 1.5 and a size of 900 by
                                    // 1200.
                                    Page l = pm.getPage(currentPageId - 1);
                                    if (l == null) {
                                        l = pm.getPage(currentPageId + 1);
                                    }
                                    if (l != null && !complete) {
                                        if (!l.isInfoLoaded()) {
                                            l.loadFromDefaultPath();
                                        }

                                        float w = pm.getFixedPageWidth(l, 0);
                                        float k = w / page.pageInfo.width;
                                        page.pageInfo.width = w;
                                        page.pageInfo.height *= k;
                                    }
                                }
                            } else {
                                // The extracted page goes to a hidden PDF named after the note
                                // file without its suffix. The note then becomes a document note
                                // whose pdf field is that name relative to the resource directory.
                                String dst = dir + "/." + FileUtils.getFileNameWithoutSuffix(info.getNotePath()) + ".pdf";
                                boolean result = PdfPageTool.INSTANCE.extractPages(pdf.getAbsolutePath(), Collections.singletonList(page.getDocIndex() + 1), dst);
                                if (result) {
                                    Document doc = PdfRenderer.openDocument(new File(dst), info.pdfPassword);
                                    NoteSession note2 = pm.getNote();
                                    if (!note2.operations.isEmpty()) {
                                        note2.operations.get(0).close();
                                    }
                                    note2.operations.clear();
                                    note2.operations.add(doc);
                                    page.pageInfo.docIndex = doc.getPageCount() - 1;
                                    note2.noteInfo.type = NoteInfo.NoteType.document;
                                    note2.noteInfo.pdf = "/." + FileUtils.getFileNameWithoutSuffix(info.getNotePath()) + ".pdf";
                                }
                                deal = result;
                            }
                            // If neither merge nor extract worked, the page becomes an image page.
                            // Its source PDF page is rendered at the page's size and saved as a
                            // PNG background, and document is cleared only when a bitmap was
                            // produced.
                            if (!deal) {
                                page.pageInfo.type = NoteInfo.PageType.image;
                                Document doc = PdfRenderer.openDocument(new File(iFilePath.getPdfPath()), info.pdfPassword);
                                if (doc != null) {
                                    Bitmap bitmap = PdfRenderer.renderPdfPage(doc, page.pageInfo.docIndex, (int) page.pageInfo.width, (int) page.pageInfo.height);
                                    if (bitmap != null) {
                                        page.pageInfo.document = "";
                                        BitmapUtils.saveBitmapToPngFile(bitmap, page.getBackgroundPath());
                                        bitmap.recycle();
                                    }
                                    doc.close();
                                }
                            }
                        }
                    }

                    // Every document page is added to the note's DocPageIndex with its id,
                    // docIndex and size. A new index is started if none can be restored, and the
                    // index is saved after each page.
                    DocPageIndex docPageIndex = DocPageIndex.restore(info);
                    if (docPageIndex == null) {
                        docPageIndex = new DocPageIndex();
                    }
                    XLog.dbg("to: " + page.pageInfo.docIndex + ", width: " + page.pageInfo.width + ", @ " + page.getPageId());
                    docPageIndex.pages.add(new DocPageIndex.Info(page.getPageId(), page.pageInfo.docIndex, page.pageInfo.width, page.pageInfo.height));
                    // A loaded page has its info updated, while a blank page stays unloaded and
                    // unready.
                    if (complete) {
                        page.updatePageInfo();
                    } else {
                        page.setReady(false);
                        page.setLoaded(false);
                    }
                    DocPageIndex.save(info, docPageIndex);
                } else if (page.isImagePage()) {
                    String pNotePath = copyPageInfo.getNotePath();
                    String pResWithDir = copyPageInfo.getResPath();
                    if (!info.getNotePath().equals(copyPageInfo.getNotePath())) {
                        String imageDir = info.getBackgroundImageDir();
                        File dir2 = new File(imageDir);
                        // When that directory exists, any image whose MD5 matches the source image
                        // is reused by name, so identical files are not copied twice. If several
                        // match, the last one listed wins, and the source is copied only when none
                        // matches.
                        if (dir2.exists()) {
                            File dir3 = new File(NoteInfo.toBackgroundImageDir(pResWithDir));
                            if (dir3.exists() && new File(dir3.getAbsolutePath() + "/" + page.pageInfo.document).exists()) {
                                String md5 = Utils.getFileMD5(new File(dir3.getAbsolutePath() + "/" + page.pageInfo.document));
                                boolean hasImage = false;
                                for (String s : FileUtils.listDirs(dir2)) {
                                    File img = new File(s);
                                    if (md5.equals(Utils.getFileMD5(img))) {
                                        page.pageInfo.document = img.getName();
                                        hasImage = true;
                                    }
                                }
                                if (!hasImage) {
                                    try {
                                        FileUtils.copyFile(new File(dir3.getAbsolutePath() + "/" + page.pageInfo.document), new File(page.getBackgroundPath()));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            // If the directory is missing, it is created and the source image is
                            // copied straight in. Copy errors are ignored.
                            dir2.mkdirs();
                            File dir3 = new File(NoteInfo.toBackgroundImageDir(pResWithDir) + "/" + page.pageInfo.document);
                            try {
                                FileUtils.copyFile(dir3, new File(page.getBackgroundPath()));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                pm.getPageManager().insertPage(page, currentPageId);
            }
            // If inserting shifted the current index, the saved index is restored without a jump,
            // and jumpToPage then moves to the new index from the original page. Otherwise only
            // triggerActionChanged is called.
            if (backUpId != pm.getCurrentPageIndex()) {
                int currentPageId2 = pm.getCurrentPageIndex();
                pm.setPageIndexOnly(backUpId);
                pm.getPageManager().jumpToPage(currentPageId2);
            } else {
                pm.triggerActionChanged();
            }
            pm.reRenderAll(true);

            {
                File nomedia = new File(PanelManager.PASTER_PAGE_TEMP_FILE_DIR() + "/.nomedia");
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            XLog.error("paster error of OME");
            pasteInProgress = false;
            pm.setBusy(false);
            return 0;
        } catch (Exception e) {
            XLog.error("paster error : " + Utils.getStackTrace(e));
        }
        pasteInProgress = false;
        pm.setBusy(false);
        return 0;
    }

    //恢复页面
    public static int recyclePages(PanelManager pm, int currentPageId, NoteInfo info) {
        // Restores the pages saved by DelPagesToRecycle and inserts them at currentPageId. It uses
        // the same return codes as pastePages, except that 3 never occurs here.
        try {
            String notePath = info.getNotePath();
            // These paths must match the ones DelPagesToRecycle builds from the same note path.
            String ResDir = NoteInfo.getResDir(notePath) + "/page_recycle";
            String ResPath = ResDir + "/page_recycle.temp";

            ContentReader dis = new ContentReader(ResPath);
            String json;
            try {
            byte[] magic = new byte[4];
            dis.seek(dis.length() - 4);
            if (Utils.readInputStreamInt(dis, magic) != 0x1234) {
                // Each early return clears the busy state and pasteInProgress, as pastePages does.
                pm.setBusy(false);
                pasteInProgress = false;
                return 4;
            }
            dis.seek(dis.length() - 8);
            int infoPos = Utils.readInputStreamInt(dis, magic);
            dis.seek(infoPos);
            json = Utils.readInputStreamString(dis);
            } finally {
                dis.close();
            }
            Object copy = Utils.stringToGson(json, CopyPageInfo.class);
            if (!(copy instanceof CopyPageInfo)) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 4;
            }
            CopyPageInfo copyPageInfo = (CopyPageInfo) copy;
            int backUpId = pm.getCurrentPageIndex();
            int pageCount = copyPageInfo.getCount();
            List<PageStorageInfo> pages = copyPageInfo.getPages();
            // The type check and the PDF path use the manager's note info, while the resource
            // directory and hidden PDF name come from the info argument.
            NoteInfo noteInfo = pm.getNoteInfo();
            String pdfPath = noteInfo.getPdfPath();

            if (noteInfo.type == NoteInfo.NoteType.infinite && copyPageInfo.getNoteType() != NoteInfo.NoteType.infinite.ordinal()) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 1;
            }
            if (noteInfo.type != NoteInfo.NoteType.infinite && copyPageInfo.getNoteType() == NoteInfo.NoteType.infinite.ordinal()) {
                pm.setBusy(false);
                pasteInProgress = false;
                return 2;
            }
            //copy res
            String dir = info.getResWithDir();
            for (PageStorageInfo iFilePath : pages) {
                Page page = new Page(pm);
                page.setNoteVersion(FeatureVersion.latest.getVersion());
                String filePath = ResDir + "/" + iFilePath.getId() + Page.pageFileSuffix;
                // Each page file is copied from the recycle directory into the note's resource
                // directory and loaded. Entries whose copy fails are skipped.
                filePath = NoteStore.copyPageFile(pm, filePath, dir, true);
                if (filePath == null) continue;
                page.setFilePath(filePath);
                page.setLoaded(false);
                page.setReady(false);
                page.loadPage(filePath);
                page.getPageInfo().origin = false;
                // The page type is read from the loaded file, because the recycle bundle records
                // only the id and PDF path. The PDF handling follows pastePages but without the
                // DocPageIndex update or width matching.
                if (page.isDocumentPage()) {
                    if (iFilePath.getPdfPath().equals(pdfPath)) {
                        page.pageInfo.type = NoteInfo.PageType.document;
                        if (page.customBackgroundPage != null && page.customBackgroundPage.getCurrentMaterials().size() > 0) {
                            ((Material) page.customBackgroundPage.getCurrentMaterials().get(0)).free();
                        }
                        page.customBackgroundPage = null;
                    } else {
                        boolean deal = false;
                        File pdf = new File(iFilePath.getPdfPath());
                        if (pdf.exists()) {
                            File lastPdf = new File(pdfPath);
                            if (lastPdf.exists() && lastPdf.length() > 0) {
                                deal = PdfPageTool.INSTANCE.mergePages(pdfPath, pdf.getAbsolutePath(), Collections.singletonList(page.getDocIndex() + 1));
                                if (deal) {
                                    NoteSession note = pm.getNote();
                                    Document pdfDoc = PdfRenderer.openDocument(new File(pdfPath), note.noteInfo.pdfPassword);
                                    if (!note.operations.isEmpty()) {
                                        note.operations.get(0).close();
                                    }
                                    note.operations.clear();
                                    note.operations.add(pdfDoc);
                                    page.pageInfo.docIndex = pdfDoc.getPageCount() - 1;
                                }
                            } else {
                                String dst = dir + "/." + FileUtils.getFileNameWithoutSuffix(info.getNotePath()) + ".pdf";
                                boolean result = PdfPageTool.INSTANCE.extractPages(pdf.getAbsolutePath(), Collections.singletonList(page.getDocIndex() + 1), dst);
                                if (result) {
                                    Document doc = PdfRenderer.openDocument(new File(dst), info.pdfPassword);
                                    NoteSession note2 = pm.getNote();
                                    if (!note2.operations.isEmpty()) {
                                        note2.operations.get(0).close();
                                    }
                                    note2.operations.clear();
                                    note2.operations.add(doc);
                                    page.pageInfo.docIndex = doc.getPageCount() - 1;
                                    note2.noteInfo.type = NoteInfo.NoteType.document;
                                    note2.noteInfo.pdf = "/." + FileUtils.getFileNameWithoutSuffix(info.getNotePath()) + ".pdf";
                                }
                                deal = result;
                            }
                            if (!deal) {
                                page.pageInfo.type = NoteInfo.PageType.image;
                                Document doc = PdfRenderer.openDocument(new File(iFilePath.getPdfPath()), info.pdfPassword);
                                if (doc != null) {
                                    Bitmap bitmap = PdfRenderer.renderPdfPage(doc, page.pageInfo.docIndex, (int) page.pageInfo.width, (int) page.pageInfo.height);
                                    if (bitmap != null) {
                                        page.pageInfo.document = "";
                                        BitmapUtils.saveBitmapToPngFile(bitmap, page.getBackgroundPath());
                                        bitmap.recycle();
                                    }
                                    doc.close();
                                }
                            }
                        }
                    }
                } else if (page.isImagePage()) {
                    String pNotePath = copyPageInfo.getNotePath();
                    String pResWithDir = copyPageInfo.getResPath();
                    if (!info.getNotePath().equals(copyPageInfo.getNotePath())) {
                        String imageDir = info.getBackgroundImageDir();
                        File dir2 = new File(imageDir);
                        if (dir2.exists()) {
                            File dir3 = new File(NoteInfo.toBackgroundImageDir(pResWithDir));
                            if (dir3.exists() && new File(dir3.getAbsolutePath() + "/" + page.pageInfo.document).exists()) {
                                String md5 = Utils.getFileMD5(new File(dir3.getAbsolutePath() + "/" + page.pageInfo.document));
                                boolean hasImage = false;
                                for (String s : FileUtils.listDirs(dir2)) {
                                    File img = new File(s);
                                    if (md5.equals(Utils.getFileMD5(img))) {
                                        page.pageInfo.document = img.getName();
                                        hasImage = true;
                                    }
                                }
                                if (!hasImage) {
                                    try {
                                        FileUtils.copyFile(new File(dir3.getAbsolutePath() + "/" + page.pageInfo.document), new File(page.getBackgroundPath()));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else {
                            dir2.mkdirs();
                            File dir3 = new File(NoteInfo.toBackgroundImageDir(pResWithDir) + "/" + page.pageInfo.document);
                            try {
                                FileUtils.copyFile(dir3, new File(page.getBackgroundPath()));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Each restored page is inserted at the same currentPageId.
                pm.getPageManager().insertPage(page, currentPageId);
            }
            // The same index restore and jump as in pastePages, but with no full re-render
            // afterwards.
            if (backUpId != pm.getCurrentPageIndex()) {
                int currentPageId2 = pm.getCurrentPageIndex();
                pm.setPageIndexOnly(backUpId);
                pm.getPageManager().jumpToPage(currentPageId2);
            } else {
                pm.triggerActionChanged();
            }
        } catch (OutOfMemoryError e) {
            XLog.error("paster error of OME");
            pasteInProgress = false;
            pm.setBusy(false);
            return 0;
        } catch (Exception e) {
            XLog.error("paster error : " + Utils.getStackTrace(e));
        }
        pasteInProgress = false;
        pm.setBusy(false);
        return 0;
    }
}
