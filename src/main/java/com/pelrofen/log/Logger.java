/*
 * Records app status and user-action codes into a binary event log under the app's files/log
 * directory, and packs that log together with a caller-supplied status blob into a gzip archive.
 * One shared instance holds the open stream. init creates it and cloose clears it, both under a
 * single lock. print forwards codes to that instance and does nothing until init has run. Each
 * event is stored as eight bytes: the code, then the time in seconds, both lowest byte first.
 * exportZip closes the current file, renames it, reopens logging in a new file, and streams the
 * renamed file into the archive.
 */
package com.pelrofen.log;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Logger {

    /**
     * The shared logger. It is null before the first init and again after cloose, which makes the
     * next init open a file anew.
     */
    private static Logger instance = null;
    /**
     * Guards instance for init, print and cloose, so an event cannot be written to a stream that
     * another thread is closing.
     */
    private static Object lock = new Object();
    /**
     * Stays null if the constructor failed to open the file; writeEvent then ends in its catch and
     * the event is lost.
     */
    DataOutputStream output;
    File currentFile;
    /**
     * Length of the file at the moment it was opened. Nothing here updates it as events are
     * appended, so init reports the size at open time.
     */
    long fileSize;

    /**
     * Creates the log directory if needed and opens one file for appending.
     */
    private Logger(Context context) {
        File dir = context.getFilesDir();
        dir = new File(dir, "log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // only pick up existing event log files
        String[] files = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File directory, String name) {
                return name.endsWith(".log");
            }
        });
        System.out.println("logs " + files);
        try {
            // Reuses an existing ".log" file in append mode, so events from earlier runs stay in
            // one file. With several such files, whichever the directory listing returns first is
            // taken, and dir.list may return null on an I/O error.
            if (files != null && files.length > 0) {
                currentFile = new File(dir, files[0]);
                output = new DataOutputStream(new FileOutputStream(currentFile, true));
            } else {
                // Otherwise starts a new file named by the current millisecond count plus ".log".
                currentFile = new File(dir, System.currentTimeMillis() + ".log");
                output = new DataOutputStream(new FileOutputStream(currentFile));
            }
            // Zero for a new file. For a reused file it is the existing length, a multiple of
            // eight as long as only writeEvent has written to it.
            fileSize = currentFile.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the live log and renames it to "<name>.log.old". That name no longer ends in ".log",
     * so the second init starts a fresh file and logging carries on while the old one is packed.
     * Returns the archive path, or null on IOException or when no log file is open.
     */
    public static String exportZip(Context context, byte[] statusBin) {
        // Ensures a log is open before closing it, so a first call still has a file to export.
        init(context);
        // Closes the stream and clears the instance; a null path means nothing was open to export.
        String logPath = Logger.cloose();
        if (logPath == null) {
            return null;
        }
        File logFile = new File(logPath);
        File oldLog = new File(logPath+ ".old");
        logFile.renameTo(oldLog);
        init(context);

        File dir = context.getFilesDir();
        // The path is fixed, so each export overwrites the previous archive.
        String zipPath = dir.getAbsolutePath() + "/log/log.zip";
        File newZip = new File(zipPath);
        
        // CR LF is written after each header and each payload.
        byte[] newline = {0x0d, 0x0a};
        try {
            GZIPOutputStream zipOut = new GZIPOutputStream(new FileOutputStream(newZip));
            // write status block
            zipOut.write(("StatusBin,Length=" + statusBin.length).getBytes());
            zipOut.write(newline);
            zipOut.write(statusBin);
            zipOut.write(newline);
            zipOut.write(("StatusBinEnd").getBytes());
            zipOut.write(newline);

            // write event block
            zipOut.write(("EventBin,Length=" + oldLog.length()).getBytes());
            zipOut.write(newline);
            FileInputStream fis = new FileInputStream(oldLog);
            // Copies in 1 KB chunks and writes only the count each read returned, so the last
            // partial chunk adds no stale bytes.
            byte[] tmp = new byte[1024];
            int size = 0;
            while ((size = fis.read(tmp)) != -1) {
                zipOut.write(tmp, 0, size);
            }
            fis.close();
            zipOut.write(newline);
            zipOut.write(("EventBinEnd").getBytes());
            zipOut.write(newline);

            // Closing writes the gzip trailer; the archive is not complete until this returns.
            zipOut.close();
            // The raw events are deleted only after the archive is complete. If writing fails they
            // remain as ".log.old".
            oldLog.delete();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partial archive so callers never find a truncated log.zip; setting newZip
            // to null marks the failure for the check below.
            newZip.delete();
            newZip = null;
        }
        if (newZip == null) {
            return null;
        }
        return zipPath;
    }

    /**
     * Creates the shared logger on the first call and returns the file size recorded when it was
     * opened. Later calls reuse that instance, so a different Context is ignored until cloose.
     */
    public static long init(Context context) {
        long fileSize = 0;
        synchronized (lock) {
            if (instance == null) {
                instance = new Logger(context);
            }
            fileSize = instance.fileSize;
        }
        return fileSize;
    }
    
    /**
     * Splits x into four bytes, lowest first; 6006 (0x1776) becomes {0x76, 0x17, 0x00, 0x00}.
     */
    static public byte[] intToByte(int x) {
        byte[] bt = new byte[4];
        bt[0] = (byte) (0xff & x);
        bt[1] = (byte) (0xff & (x >> 8));
        bt[2] = (byte) (0xff & (x >> 16));
        bt[3] = (byte) (0xff & (x >> 24));
        return bt;
    }

    /**
     * Silently drops the code when no logger is open, such as before init or between cloose and
     * the next init.
     */
    public static void print(int code) {
        synchronized (lock) {
            if (instance != null) {
                instance.writeEvent(code);
            }
        }
    }

    /**
     * Returns the closed file's path, or null when no instance existed. Afterwards print does
     * nothing until init runs again.
     */
    public static String cloose() {
        String logPath = null;
        synchronized (lock) {
            if (instance != null) {
                logPath = instance.close();
                instance = null;
            }
        }
        return logPath;
    }

    /**
     * Codes passed to print. Each is stored as a four-byte int, so only the number, not the name,
     * ends up in the file.
     */
    public static final int STATUS_LAUNCH_APP = 101;
    public static final int STATUS_EXIT_APP = 102;
    
    public static final int STATUS_GLOBAL_DICTID = 103;
    public static final int STATUS_GLOBAL_PREVIEW_MIDDLE_RECOG = 106;
    public static final int STATUS_GLOBAL_PREVIEW_CLICK_RECOG = 107;
    public static final int STATUS_GLOBAL_PREVIEW_SENTENCE_RECOG = 108;
    public static final int STATUS_GLOBAL_PHOTO_CLICK_RECOG = 109;
    public static final int STATUS_GLOBAL_PHOTO_SENTENCE_RECOG = 110;

    public static final int STATUS_LAUNCN_MAIN = 1001;
    public static final int STATUS_EXIT_MAIN = 1002;
    
    public static final int EVENT_CAP_TORCH = 6001;
    public static final int EVENT_CAP_BTN_SRC_LANG = 6002;
    public static final int EVENT_CAP_BTN_DES_LANG = 6003;
    public static final int EVENT_CAP_BTN_SWP_LANG = 6004;
    public static final int EVENT_CAP_BTN_HELP = 6005;
    public static final int EVENT_CAP_BTN_SNAP = 6006;

    public static final int EVENT_CAP_BTN_BACK_MAIN = 6007;
    public static final int EVENT_CAP_NOTEBAR_DOWN = 6012;
    public static final int EVENT_CAP_NOTEBAR_UP = 6011;
    public static final int EVENT_CAP_EXTEND_DETAIL = 6013;
    public static final int EVENT_CAP_EXTEND_ADD = 6014;
    public static final int EVENT_CAP_EXTEND_SHARE = 6015;
    public static final int EVENT_CAP_NOTEBAR_NOTE_1 = 6016;
    public static final int EVENT_CAP_NOTEBAR_NOTE_2 = 6017;
    public static final int EVENT_CAP_NOTEBAR_NOTE_3 = 6018;

    public static final int EVENT_CAP_MODE_HAND_SLIDE = 6101;
    public static final int EVENT_CAP_MODE_AUTO_SLIDE = 6102;
    public static final int EVENT_CAP_MODE_SNAP_SLIDE = 6103;
    public static final int EVENT_CAP_MODE_HAND_CLICK = 6104;
    public static final int EVENT_CAP_MODE_AUTO_CLICK = 6105;
    public static final int EVENT_CAP_MODE_SNAP_CLICK = 6106;

    public static final int EVENT_MAIN_CAPTURE = 1101;
    public static final int EVENT_MAIN_GALLERY = 1102;
    public static final int EVENT_MAIN_DICTIONARY = 1103;
    public static final int EVENT_MAIN_HISTORY = 1104;
    public static final int EVENT_MAIN_SETTING = 1105;

    public static final int EVENT_MAIN_BTN_TRANLATE = 1305;
    public static final int EVENT_MAIN_BTN_SOURCE_LANGUAGE = 1306;
    public static final int EVENT_MAIN_BTN_DES_LANGUAGE = 1307;
    public static final int EVENT_MAIN_BTN_SWAP_LANGUAGE = 1308;

    public static final int EVENT_MAIN_MENU_ABOUT = 1301;
    public static final int EVENT_MAIN_MENU_HELP = 1302;

    public static final int EVENT_MAIN_MENU_MORE = 1303;
    public static final int EVENT_MAIN_MENU_BUY = 1304;
    
    public static final int EVENT_MAIN_BTN_PINYIN_ABOVE = 1501;
    public static final int EVENT_MAIN_BTN_PINYIN_BELOW = 1502;
    public static final int EVENT_MAIN_BTN_SPEECH_ABOVE = 1402;
    public static final int EVENT_MAIN_BTN_SPEECH_BELOW = 1403;
    public static final int EVENT_MAIN_EXTEND_DETAIL = 1404;
    public static final int EVENT_MAIN_EXTEND_ADD = 1405;
    public static final int EVENT_MAIN_EXTEND_SHARE = 1406;

    public static final int EVENT_PHOTO_BTN_SRC_LANG = 3001;
    public static final int EVENT_PHOTO_BTN_DES_LANG = 3002;
    public static final int EVENT_PHOTO_BTN_SWP_LANG = 3003;
    public static final int EVENT_PHOTO_BTN_HELP = 3004;
    public static final int EVENT_PHOTO_BTN_ROTATE_BACKWARDS = 3005;
    public static final int EVENT_PHOTO_BTN_ROTATE_FORWARDS = 3006;
    public static final int EVENT_PHOTO_BTN_ZOOM_AMPLIFY = 3007;
    public static final int EVENT_PHOTO_BTN_ZOOM_REDUCE = 3008;
    public static final int EVENT_PHOTO_IMAGE_CLICK = 3011;
    public static final int EVENT_PHOTO_IMAGE_DRAG_LEFT = 3012;
    public static final int EVENT_PHOTO_IMAGE_DRAG_RIGHT = 3013;
    public static final int EVENT_PHOTO_TRANSLATE_SEARCH = 3101;
    public static final int EVENT_PHOTO_TRANSLATE_MORE = 3102;
    public static final int EVENT_PHOTO_TRANSLATE_SPEECH_ABOVE = 3103;
    public static final int EVENT_PHOTO_TRANSLATE_SPEECH_BELOW = 3104;
    public static final int EVENT_PHOTO_TRANSLATE_MORE_DETAIL = 3105;
    public static final int EVENT_PHOTO_TRANSLATE_MORE_ADD = 3106;
    public static final int EVENT_PHOTO_TRANSLATE_MORE_SHARE = 3107;
    public static final int EVENT_PHOTO_MENU_HISTORY = 3201;
    
    public static final int EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE = 2001;
    public static final int EVENT_SETTING_AUTO_ROTATE = 2002;
    public static final int EVENT_SETTING_AUTO_SAVE = 2003;
    public static final int EVENT_SETTING_SILENT_MODE = 2004;
    public static final int EVENT_SETTING_REGUIDE = 2005;
    public static final int EVENT_SETTING_SET_DEFAULT_DICT = 2006;
    public static final int EVENT_SETTING_CHECK_UPDATE = 2007;
    public static final int EVENT_SETTING_BUY = 2008;
    public static final int EVENT_SETTING_ENCRYPTION = 2009;
    public static final int EVENT_SETTING_EXPORT = 2010;
    public static final int EVENT_SETTING_IMPORT = 2011;
    public static final int EVENT_SETTING_UPDATE = 2012;
    public static final int EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE_NET = 2101;
    public static final int EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE_LOCAL = 2102;
    
    public static final int EVENT_DICT_BTN_DICT_DETAIL = 4001;
    public static final int EVENT_DICT_BTN_DICT_DELETE = 4002;
    public static final int EVENT_DICT_BTN_DICT_BUY = 4003;
    public static final int EVENT_DICT_BTN_DICT_REDOWNLOAD = 4004;
    
    public static final int EVENT_HISTORY_TAB_VACABLARY = 5001; 
    public static final int EVENT_HISTORY_TAB_HISTORY = 5002;
    public static final int EVENT_HISTORY_LONGPRESS_DELETE = 5003;
    public static final int EVENT_HISTORY_LONGPRESS_DELETE_CONFIRM = 5004;
    public static final int EVENT_HISTORY_LONGPRESS_DELETE_CANCEL = 5005;
    public static final int EVENT_HISTORY_LONGPRESS_SHARE = 5006;
    public static final int EVENT_HISTORY_LONGPRESS_VIEW = 5007;
    public static final int EVENT_HISTORY_VIEW = 5008;
    public static final int EVENT_HISTORY_DELETE_SELECTALL = 5011;
    public static final int EVENT_HISTORY_DELETE_UN_SELECTALL = 5012;
    public static final int EVENT_HISTORY_DELETE_DELETE = 5013;
    public static final int EVENT_HISTORY_DELETE_BACK = 5014;

    /**
     * Appends one eight-byte record: the code, then the current time in whole seconds cut to 32
     * bits. The method is not synchronized itself; print calls it while holding lock.
     */
    public void writeEvent(int event) {
        try {
            output.write(intToByte(event));
            int now = (int) (System.currentTimeMillis() / 1000);
            output.write(intToByte(now));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path even when close threw, and leaves output set. It returns null only when no
     * stream or no file was opened.
     */
    public String close() {
        try {
            if (output == null)
                return null;
            if (currentFile == null)
                return null;
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return currentFile.getAbsolutePath();
    }
}
