/*
 * Sends log messages to logcat under one tag and, once a log file is open, appends them with a
 * timestamp to that file. Entries collect in a shared StringBuffer and counter guarded by
 * XLog.class. Past 40 entries a background task swaps the buffer out and writes it, and
 * writeToDisk does the same on demand. initLogFile or setLogFile must run first to open the
 * stream, and either one trims a file above 20 MiB to its last 10 MiB before opening it.
 */
package com.obtenor.paint.utils;

import android.content.Context;
import android.util.Log;

import com.obtenor.paint.core.PanelManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XLog {

    public static String TAG = "paint";
    public static final boolean DEBUG = true;
    public final static boolean DEBUT_TIME = false;
    /**
     * 20 MiB, 20,971,520 bytes; a larger file is trimmed to half of this when opened.
     */
    private static long maxLogFileSize = 20 * 1024 * 1024;
    private static File logFile;
    /**
     * Set on the first file write so the parent directories are created only once.
     */
    private static boolean hasLogFile;
    private static FileOutputStream logFileOutputStream;
    /**
     * Entries appended since the last drain; drains subtract what they took rather than zeroing,
     * so entries added meanwhile still count.
     */
    private static int contentCount;
    private static StringBuffer stringBuffer = new StringBuffer();

    public static void dbg(String tag) {
        if (DEBUG) {
            Log.d(TAG, "" + tag);
            writeToLog("" + tag);
        }
    }

    public static void error(String tag) {
        if (DEBUG) {
            Log.d(TAG, "" + tag);
            writeToLog("" + tag);
            postReport(tag);
        }
    }

    public static void error(String tag, Throwable t) {
        if (DEBUG) {
            String info = tag + ": " + Utils.getStackTrace(t);
            Log.d(TAG, info);
            writeToLog(info);
        }
    }

    public static void postReport(String tag) {
    }

    public static void postError(Throwable t) {
    }

    public static void errorCurrent(Throwable t) {
        if (DEBUG) {
            // Index 3 skips the VM's stack-capture frames and errorCurrent itself, giving the
            // calling method's location on Android.
            String info = Thread.currentThread().getStackTrace()[3].toString() + ": " + Utils.getStackTrace(t);
            Log.d(TAG, info);
            writeToLog(info);
        }
    }

    public static void flush() {
        try {
            if (logFileOutputStream != null) {
                logFileOutputStream.flush();
            }
        } catch (IOException e) {
        }
    }

    public static File getLogFile() {
        return logFile;
    }

    public static void info(String tag) {
        if (DEBUG) {
            Log.i(TAG, "" + tag);
            writeToLog("" + tag);
        }
    }

    public static void initLogFile(Context context) {
        logFile = new File(PanelManager.NOTE_DIR + "/log/note.log");
        XLog.dbg("initLogFile");
        // Creates the log directory so the stream below can create the file.
        logFile.getParentFile().mkdirs();
        //先截取一下文件
        if (logFile.exists() && logFile.length() > maxLogFileSize) {
            // Trimming runs on an IO thread, which opens the stream only when done; meanwhile
            // logFileOutputStream keeps its previous value, and if that is null writeToLog skips
            // file output.
            Utils.runInIOThread(1, o -> {
                //开始切割文件
                try (RandomAccessFile raf = new RandomAccessFile(logFile, "rw")) {
                    // Keeps the last 10 MiB. For a 25 MiB file, bytes 15–25
                    // MiB remain and the rest is dropped.
                    raf.seek(raf.length() - maxLogFileSize / 2);
                    byte mytxtbyte[] = new byte[(int) (maxLogFileSize / 2)];
                    raf.read(mytxtbyte);
                    // Truncates the file and writes the saved tail at its start, then reopens in
                    // append mode so later entries follow it.
                    raf.seek(0);
                    raf.setLength(0);
                    raf.write(mytxtbyte);
                    FileDescriptor out = raf.getFD();
                    if (out != null) {
                        out.sync();
                    }
                    raf.close();
                    logFileOutputStream = new FileOutputStream(logFile, true);
                } catch (Exception e) {
                }
            });
        } else {
            try {
                logFileOutputStream = new FileOutputStream(logFile, true);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "logfile", e);
            }
        }
    }

    /**
     * File writes stop because writeToLog requires logFile, though the open stream is kept.
     */
    public static void noWrite() {
        logFile = null;
    }

    public static void setLogFile(File logFile) {
        // Logged before the switch, so this line goes to the previously open stream if there is
        // one.
        XLog.dbg("set log: " + logFile.getAbsolutePath());
        XLog.logFile = logFile;
        //先截取一下文件
        if (XLog.logFile.exists() && XLog.logFile.length() > maxLogFileSize) {
            Utils.runInIOThread(1, o -> {
                //开始切割文件
                try (RandomAccessFile raf = new RandomAccessFile(XLog.logFile, "rw")) {
                    // Same trim as initLogFile: keep the last half of maxLogFileSize bytes.
                    raf.seek(raf.length() - maxLogFileSize / 2);
                    byte mytxtbyte[] = new byte[(int) (maxLogFileSize / 2)];
                    raf.read(mytxtbyte);
                    raf.seek(0);
                    raf.setLength(0);
                    raf.write(mytxtbyte);
                    FileDescriptor out = raf.getFD();
                    if (out != null) {
                        out.sync();
                    }
                    raf.close();
                    logFileOutputStream = new FileOutputStream(XLog.logFile, true);
                } catch (Exception e) {
                }
            });
        } else {
            try {
                logFileOutputStream = new FileOutputStream(XLog.logFile, true);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "logfile", e);
            }
        }
    }

    /**
     * Drains the buffer whatever the count; does nothing until a stream is open.
     */
    public static void writeToDisk() {
        if (logFileOutputStream == null) return;
        Utils.runInNewThread(o ->{
            StringBuffer temp;
            int count;
            synchronized (XLog.class) {
                // Swapping in a fresh buffer under the lock lets other threads keep appending
                // while the old text is written outside it.
                temp = stringBuffer;
                stringBuffer = new StringBuffer();
                count = contentCount;
            }
            logFileOutputStream.write(temp.toString().getBytes());
            logFileOutputStream.flush();
            synchronized (XLog.class) {
                contentCount -= count;
            }
        });
    }

    private static void writeToLog(String content) {
        if (content == null) return;
        // Both a file and an open stream are needed; otherwise the entry reaches only logcat.
        if (logFile != null && logFileOutputStream != null) {
            if (!hasLogFile) {
                logFile.getParentFile().mkdirs();
                hasLogFile = true;

            }
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss:SSS");
                // Each entry ends with "<br>" and no newline.
                String info = formatter.format(new Date()) + ": " + content + "<br>";
                synchronized (XLog.class) {
                    stringBuffer.append(info);
                    contentCount++;
                }

                // The 41st pending entry is the first to queue a flush on Utils.runInOneThread;
                // the count is read here without the lock.
                if (contentCount > 40) {
                    Utils.runInOneThread(o -> {
                        try {
                            int count = 0;
                            // Checked again because an earlier queued flush may already have
                            // drained the buffer and lowered the count.
                            if (contentCount > 40) {
                                StringBuffer temp;
                                synchronized (XLog.class) {
                                    temp = stringBuffer;
                                    stringBuffer = new StringBuffer();
                                    count = contentCount;
                                }
                                logFileOutputStream.write(temp.toString().getBytes());
                                logFileOutputStream.flush();
                            }
                            // count is still 0 when the recheck failed, so this subtraction then
                            // changes nothing.
                            synchronized (XLog.class) {
                                contentCount -= count;
                            }
                        } catch (Exception e) {

                        }
                    });
                }
        }
    }

    public static void dbg(String formatter, Object... args) {
        if (DEBUG) {
            // Formats once and sends the same text to logcat and the file.
            String s = String.format(formatter, args);
            Log.d(TAG, s);
            writeToLog(s);
        }
    }
}
