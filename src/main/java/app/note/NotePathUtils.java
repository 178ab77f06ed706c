/*
 * Resolves the folder that holds notes and caches it in a static field. Also holds shared drawing
 * constants such as stroke colors and the pen width range.
 */
package app.note;

import android.os.Environment;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;

public class NotePathUtils {
    public static final byte[] noteTagA = {-52, 110, 111, 116, 101};
    public static final byte[] noteTagB = {-50, 110, 111, 116, 101};
    public static int strokeColorA = -44462;
    public static int strokeColorB = -5632;
    public static int highlightColor = -16718218;
    public static int highlightColorB = -5317;
    public static int noColor = -1;
    public static float penWidthMin = 105.0f;
    public static float penWidthMax = 305.0f;
    public static int defaultPenStyle = 1;
    /**
     * Cached result of getNotePath; setting it to null makes the next call resolve the path again.
     */
    public static String notePath = null;

    /**
     * Lookup order is the cached value; then, when PanelUtils.isChinese is set, a pointer file in
     * a fixed folder under external storage; then the pointer file from getDefaultNotePathFile;
     * and finally the external storage root. A pointer file's text is used as a path only if that
     * path exists. An IOException while reading is logged and falls through to the root. Every
     * branch leaves its result in notePath.
     */
    public static String getNotePath() {
        String path = null;
        try {
            String str = notePath;
            if (str != null) {
                return str;
            }
            if (PanelUtils.isChinese) {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/享做笔记/note_path");
                if (file.exists() && file.canRead()) {
                    path = Utils.readFromFile(file.getAbsolutePath());
                    File file2 = new File(path);
                    if (file2.exists()) {
                        return notePath = file2.getAbsolutePath();
                    }
                }
            }
            File file3 = new File(getDefaultNotePathFile());
            if (file3.exists() && file3.canRead()) {
                path = Utils.readFromFile(file3.getAbsolutePath());
                File file4 = new File(path);
                if (file4.exists()) {
                    return notePath = file4.getAbsolutePath();
                }
            }

        } catch (IOException e) {
            XLog.errorCurrent(e);
        }
        return notePath = Environment.getExternalStorageDirectory().getPath();
    }

    public static void setNotePath(String notePath) {
        NotePathUtils.notePath = notePath;
    }

    /**
     * Pointer file inside the folder named by PanelManager.APP_NOTE_NAME on external storage.
     */
    public static final String getDefaultNotePathFile() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PanelManager.APP_NOTE_NAME + "/note_path";
    }
}
