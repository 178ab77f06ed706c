/*
 * Keeps the ids of recently opened cloud notes as JSON in latest.json, inside a per-service
 * directory under PanelManager.NOTE_DIR/cloud. getCloudDir reads the service folder name from
 * latest.net, defaulting to common. getLatestNetPath moves a latest.json lying directly in the
 * cloud folder into that directory before returning the path. The static load and update read and
 * write the whole file, and updateNote and clearNote run a load, change and save cycle that writes
 * only when the list changed.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.note.CloudSync;

public class NetLatestNotes {
    public static String pageInfosName = "latest.json";

    public static String lastInfosName = "latest.net";

    private List<String> notes = new ArrayList<>();

    public static void clearNote(String id) {
        NetLatestNotes netLatestNotes = load();
        if (netLatestNotes.notes.remove(id)) {
            netLatestNotes.save();
        }
    }

    public static String getLatestNetPath() {
        String oldPageUuidPath = PanelManager.NOTE_DIR + "/cloud/" + pageInfosName;
        File oldFile = new File(oldPageUuidPath);
        String newPageUuidPath = NetLatestNotes.getCloudDir() + "/" + pageInfosName;
        if (oldFile.exists()) {
            File newFile = new File(newPageUuidPath);
            FileUtils.checkAndCreateParent(newFile);
            // This migration check runs on every call, so whichever of load, update or clearNote
            // comes first moves the file.
            oldFile.renameTo(newFile);
        }
        return newPageUuidPath;
    }

    // 获取当前 云同步文件路径
    public static String getCloudDir() {

        // A missing or unreadable latest.net, or any exception, falls back to common; a name other
        // than common is written back unchanged. The result always ends with a slash: a stored
        // value of abc gives NOTE_DIR/cloud/abc/.
        String cloudPath = "common";
        CloudSync.currentSyncTask();
        boolean isNeedSave = false;
        try {
            // 从文件中获取上次云同步服务
            String latestNetPath = PanelManager.NOTE_DIR + "/cloud/" + lastInfosName;
            File latestNetFile = new File(latestNetPath);
            if (latestNetFile.exists()) {
                try {
                    cloudPath = Utils.readFromFile(latestNetPath);
                } catch (IOException e) {
                    cloudPath = "common";
                }
            } else {
                cloudPath = "common";
            }
            isNeedSave = !cloudPath.equals("common");

        } catch (Exception e) {
            cloudPath = "common";
        }

        if (isNeedSave) {
            try {
                Utils.writeToFile(PanelManager.NOTE_DIR + "/cloud/" + lastInfosName, cloudPath);
            } catch (Exception e1) {
            }
        }

        return PanelManager.NOTE_DIR + "/cloud/" + cloudPath + "/";
    }

    /**
     * If latest.json sits directly in the cloud folder, the target service directory is deleted,
     * the whole cloud folder is renamed to a random sibling, an empty cloud folder is recreated,
     * and the renamed folder is moved back in as the service directory. Exceptions are only
     * logged.
     */
    public static void checkAndMoveCloudFileFromOld() {
        String newRootNetDir = NetLatestNotes.getCloudDir();
        String oldLatestNetPath = PanelManager.NOTE_DIR + "/cloud/";
        String oldPageUuidPath = PanelManager.NOTE_DIR + "/cloud/" + pageInfosName;
        File oldFile = new File(oldPageUuidPath);

        //判断是否是旧版本的 最近打开笔记
        if (oldFile.exists()) {
            try {
                //如果 新目录 存在先删除
                File temFoller = new File(newRootNetDir);
                if (temFoller.exists()) {
                    FileUtils.deleteDirectory(temFoller);
                }

                //将旧目录重命名
                File oldLatestFolder = new File(oldLatestNetPath);
                File newLatestFolder = new File(oldLatestFolder.getParent() + "/cloud2xx" + Utils.getUUID(3));
                oldLatestFolder.renameTo(newLatestFolder);

                //生成老目录
                oldLatestFolder.mkdirs();

                //移动老数据到新目录
                newLatestFolder.renameTo(temFoller);
            } catch (Exception e) {
                XLog.errorCurrent(e);
            }
        }
    }

    /**
     * A missing, unreadable or unparsable file yields a fresh empty instance, so this never
     * returns null.
     */
    public static NetLatestNotes load() {
        String netJsonPath = getLatestNetPath();
        File netJsonFile = new File(netJsonPath);
        FileUtils.checkAndCreateParent(netJsonFile);
        if (netJsonFile.exists()) {
            try {
                String json = Utils.readFromFile(netJsonPath);
                Object object = Utils.stringToGson(json, NetLatestNotes.class);
                if (object != null && object instanceof NetLatestNotes) {
                    return (NetLatestNotes) object;
                }
            } catch (Exception e) {
                XLog.errorCurrent(e);
            }
        }

        return new NetLatestNotes();
    }

    public static void update(NetLatestNotes netLatestNotes) {
        String netJsonPath = getLatestNetPath();
        FileUtils.checkAndCreateParent(new File(netJsonPath));
        try {
            Utils.writeToFile(netJsonPath, Utils.gsonToString(netLatestNotes));
        } catch (Exception e) {
        }
    }

    /**
     * Adds the id only if it is absent, and writes the file only in that case.
     */
    public static void updateNote(String id) {
        NetLatestNotes netLatestNotes = load();
        if (!netLatestNotes.contains(id)) {
            netLatestNotes.notes.add(id);
            netLatestNotes.save();
        }
    }

    public NetLatestNotes() {
    }

    public boolean contains(String id) {
        return this.notes.contains(id);
    }

    public List<String> getNotes() {
        return notes;
    }

    public void remove(String id) {
        this.notes.remove(id);
    }

    public void save() {
        update(this);
    }

    public void setNotes(List<String> notes) {
        this.notes = notes;
    }

    public void update(String id) {
        if (!this.notes.contains(id)) {
            this.notes.add(id);
        }
    }
}
