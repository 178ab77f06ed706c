/*
 * Decides whether the user has VIP status and caches the answer in static flags. checkVip first
 * accepts a timestamp file under the note directory, written by saveVipTime. If that fails, it
 * falls back to whether the logged-in user is pro. refreshVip separately tracks a server-side flag
 * and whether it changed.
 */
package app.note;

import android.content.Context;

import app.ocr.ExpiryChecker;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;

public class VipChecker {
    public static boolean isVip;
    public static boolean vipChecked;
    public static boolean vipChanged;
    public static boolean serverVip;
    public static final String vipFilePath;

    /**
     * str is a time in seconds and is scaled to milliseconds. serverVip takes ExpiryChecker's
     * result, and vipChanged records whether that result flipped. Returns false on success and
     * true when parsing or the check throws.
     */
    public static boolean refreshVip(Context context, String str) {
        try {
            long longValue = Long.parseLong(str) * 1000;
            boolean bIsServerVip = isServerVip();
            serverVip = ExpiryChecker.Companion.isExpired(context, longValue);
            vipChanged = bIsServerVip != isServerVip();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static void deleteVipFile(PanelManager panelManager) {
        try {
            File file = new File(vipFilePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception unused) {
        }
    }

    static {
        vipFilePath = PanelManager.NOTE_DIR + "/notel";
    }

    /**
     * Clears the cache so the next checkVip reads the file and user state again.
     */
    public static void resetVipCache() {
        vipChecked = false;
        isVip = false;
    }

    /**
     * Returns early on a cached true, or on any cached answer once vipChecked is set. vipChecked
     * is set only when a user manager exists, so with a null manager every call checks again.
     */
    public static boolean checkVip(PanelManager panelManager){
        if(isVip) return true;
        if(vipChecked) return isVip;

        File file = new File(vipFilePath);
        if (file.exists()) {
            long jLastModified = file.lastModified();
            try {
                String strReadFromFile = Utils.readFromFile(vipFilePath);
                if (strReadFromFile != null) {
                    strReadFromFile = strReadFromFile.replaceAll("\n", "");
                }

                // File content that is missing or not a number throws here; the error is only
                // logged, and the code falls through to the user check.
                long vipTime = Long.parseLong(strReadFromFile);
                long millis = Utils.currentTime();

                // saveVipTime writes the current time, so the stored value and the file's
                // modification time nearly match. A stored time 3600000 ms (one hour) or more away
                // from the modification time, or a true result from Utils.afterDay(vipTime, now,
                // 5), gets the file deleted.
                if (Math.abs(vipTime - jLastModified) >= 3600000 || Utils.afterDay(vipTime, millis, 5)) {
                    deleteVipFile(panelManager);
                } else {
                    isVip = true;
                    return true;
                }
            } catch (Exception ex) {
                XLog.error("vip", ex);
            }
        }

        boolean vip = false;
        if (panelManager.userManager != null) {
            vip = panelManager.userManager.isLogin() && panelManager.userManager.isPro();
            if(vip) isVip = true;
            vipChecked = true;
        }
        return vip;
    }

    public static boolean isServerVip() {
        return serverVip;
    }

    public static void saveVipTime() {
        try {
            Utils.writeToFile(vipFilePath, "" + Utils.currentTime());
        } catch (IOException unused) {
        }
    }
}
