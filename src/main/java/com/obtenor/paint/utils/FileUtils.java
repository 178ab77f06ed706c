/*
 * Path-string helpers plus file operations on java.io.File that report failure as false or null
 * instead of throwing. Methods that write call checkAndCreateParent first, so missing folders are
 * made on the way. moveFile chooses renameOrMoveFile for files and moveDirectory for folders. Both
 * try a plain rename first and fall back to copying through copyFile or copyTree, then deleting
 * the source. listFiles turns an unlistable folder into an empty array, and the recursive walkers
 * (findFile, the size total and both cleanup methods) rely on that.
 */
package com.obtenor.paint.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

    /** "a/b/c.ncc" gives "c.ncc". */
    public static String getFileName(String path) {
        if (path == null) return null;
        // Only '/' counts as a separator. Without a slash, lastIndexOf gives -1 and the whole
        // string comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** "a/b/c.ncc" gives "c". */
    public static String getFileNameWithoutSuffix(String path) {
        return removeFileSuffix(getFileName(path));
    }

    public static String removeFileSuffix(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps leading-dot names whole: ".nomedia" stays ".nomedia", while "a.b.c"
        // becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getParentPath(String path) {
        File parent = new File(path).getParentFile();
        // A bare name such as "c.ncc" has no parent and yields "" rather than null.
        return parent == null ? "" : parent.getPath();
    }

    public static String removeLastSeparator(String path) {
        while (path != null && path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    public static void checkAndCreateParent(File f) {
        File parent = f.getParentFile();
        // The mkdirs result is ignored. A failure surfaces later, when the file itself cannot be
        // opened.
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    public static boolean createNewFile(String path) {
        File f = new File(path);
        checkAndCreateParent(f);
        try {
            // A file that already exists counts as success.
            return f.exists() || f.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(File from, File to) {
        try {
            checkAndCreateParent(to);
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Moves to `to`, or into it when it is a folder; returns the new path, or null. */
    public static String moveFile(File from, File to) {
        // Moving "a.txt" onto the folder "dst" targets "dst/a.txt". The absolute path of that
        // target is returned on success.
        if (to.isDirectory()) to = new File(to, from.getName());
        return (from.isDirectory() ? moveDirectory(from, to) : renameOrMoveFile(from, to)) ? to.getAbsolutePath() : null;
    }

    /** Renames, or copies and deletes when a rename is not possible (another volume). */
    public static boolean renameOrMoveFile(File from, File to) {
        if (!from.exists()) return false;
        checkAndCreateParent(to);
        // A rename replaces `to` at once; deleting it first left a moment with no file (a note reopened then was empty).
        if (from.renameTo(to)) return true;
        // The retry first removes a file already at `to`. The equals check stops a move onto
        // itself from deleting the source.
        if (to.exists() && !to.equals(from)) to.delete();
        if (from.renameTo(to)) return true;
        // The source is deleted only after the copy succeeded. True needs both steps.
        return copyFile(from, to) && from.delete();
    }

    public static boolean moveDirectory(File from, File to) {
        if (from.renameTo(to)) return true;
        // Across volumes the whole tree is copied first, and the source is removed only when every
        // entry copied.
        if (!copyTree(from, to)) return false;
        // True is returned once the copy succeeded, whatever deleteDirectory reports.
        deleteDirectory(from);
        return true;
    }

    /** Copies a folder with its contents; the panel that asks is not used. */
    public static boolean copyDirectory(Object panel, File from, File to) {
        return copyTree(from, to);
    }

    private static boolean copyTree(File from, File to) {
        // A file is copied directly. A folder is created at `to` and each entry is copied under
        // the same name, stopping at the first failure.
        if (from.isFile()) return copyFile(from, to);
        to.mkdirs();
        File[] fs = from.listFiles();
        // An unlistable folder copies nothing and still counts as success.
        if (fs != null) for (File f : fs) if (!copyTree(f, new File(to, f.getName()))) return false;
        return true;
    }

    public static boolean deleteFile(File f) {
        // A missing file counts as deleted. A null file gives false.
        return f != null && (!f.exists() || f.delete());
    }

    public static boolean deleteDirectory(File dir) {
        // A null or missing folder counts as already removed.
        if (dir == null || !dir.exists()) return true;
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) {
            // Children are removed first because File.delete only removes an empty directory. Only
            // the final delete decides the result.
            if (f.isDirectory()) deleteDirectory(f);
            else f.delete();
        }
        return dir.delete();
    }

    public static File[] listFiles(File dir) {
        File[] fs = dir.listFiles();
        // Null, for a non-folder or an I/O error, becomes an empty array so callers can loop
        // without a check.
        return fs == null ? new File[0] : fs;
    }

    /** Paths of the entries of a directory. */
    public static List<String> listDirs(File dir) {
        List<String> out = new ArrayList<>();
        // Every entry is listed, files as well as folders, as absolute paths.
        for (File f : listFiles(dir)) out.add(f.getAbsolutePath());
        return out;
    }

    /** Path of the first file named {@code name} under dir, searched depth first, or null. */
    public static String findFile(String dir, String name) {
        // Each subfolder is searched fully before its later siblings, so the first match in
        // listFiles order wins.
        for (File f : listFiles(new File(dir))) {
            if (f.isDirectory()) {
                String s = findFile(f.getPath(), name);
                if (s != null) return s;
            } else if (f.getName().equals(name)) {
                return f.getPath();
            }
        }
        return null;
    }

    public static long getTotalSizeOfFilesInDir(File dir) {
        // A plain file gives its length and a folder sums its contents recursively. A missing path
        // gives 0 because its listing is empty.
        if (dir.isFile()) return dir.length();
        long n = 0;
        for (File f : listFiles(dir)) n += getTotalSizeOfFilesInDir(f);
        return n;
    }

    /** Deletes the files directly in dir older than maxAgeMs. */
    public static void checkDirTimeAndDelete(File dir, long maxAgeMs) {
        long now = System.currentTimeMillis();
        for (File f : listFiles(dir)) {
            // A folder is judged by its own lastModified, not its contents, and is removed whole.
            // Example: maxAgeMs 86400000 removes entries untouched for over a day.
            if (now - f.lastModified() > maxAgeMs) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
    }

    /** Deletes the oldest files directly in dir until their total size is at most maxBytes. */
    public static void checkDirSizeAndDelete(File dir, long maxBytes) {
        File[] fs = listFiles(dir);
        long total = 0;
        for (File f : fs) total += getTotalSizeOfFilesInDir(f);
        // Ascending lastModified, so the oldest entries are removed first.
        Arrays.sort(fs, Comparator.comparingLong(File::lastModified));
        for (File f : fs) {
            // Example: 120 MB in total with a 100 MB limit and a 30 MB oldest entry. Removing it
            // leaves 90 MB and the loop stops. The total is lowered before the delete, whether or
            // not the delete succeeds.
            if (total <= maxBytes) break;
            total -= getTotalSizeOfFilesInDir(f);
            if (f.isDirectory()) deleteDirectory(f);
            else f.delete();
        }
    }

    public static boolean appendToFile(String path, String text) {
        File f = new File(path);
        checkAndCreateParent(f);
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            // Append mode creates the file when absent and adds the UTF-8 bytes at its end.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
