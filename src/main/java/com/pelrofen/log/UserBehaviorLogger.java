/*
 * Records user actions as a small binary event log in the app's files/log folder, and packs it
 * with a status block from the caller into a gzip file. The static methods init, print and cloose
 * manage one shared instance under lock. init opens or reuses a .log file, print appends records,
 * and cloose closes the file and clears the instance so the next init opens a new one. exportZip
 * renames the current log to a .old file, opens a fresh log, and writes the status block and the
 * old events with text headers and CRLF separators.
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

/**
 * Process-wide singleton, guarded by lock, that appends binary event records to a ".log" file under
 * files/log. Each record is 8 bytes: the event id, then a timestamp in seconds, both
 * little-endian.
 */
public class UserBehaviorLogger {
    // IDs for camera capture on main page
    public static final int EVENT_MAIN_CAPTURE			=1101;
    public static final int EVENT_MAIN_GALLERY			=1102;
    public static final int EVENT_MAIN_DICTIONARY		=1103;
    public static final int EVENT_MAIN_HISTORY			=1104;
    public static final int EVENT_MAIN_SETTING			=1105;
    // IDs for menu button click event on main page
    public static final int EVENT_MAIN_MENU_ABOUT		=1301;
    public static final int EVENT_MAIN_MENU_HELP		=1302;
    public static final int EVENT_MAIN_MENU_MORE		=1303;
    public static final int EVENT_MAIN_MENU_BUY			=1304;
    // IDs for toolbar button click event on main page
    public static final int EVENT_MAIN_BTN_TRANLATE		=1305;
    public static final int EVENT_MAIN_BTN_SOURCE_LANGUAGE=1306;
    public static final int EVENT_MAIN_BTN_DES_LANGUAGE	=1307;
    public static final int EVENT_MAIN_BTN_SWAP_LANGUAGE	=1308;
    //    IDs for Extend and speech button click event on main  translated content element
    public static final int EVENT_MAIN_BTN_SPEECH_ABOVE   =1402;
    public static final int EVENT_MAIN_BTN_SPEECH_BELOW   =1403;
    public static final int EVENT_MAIN_EXTEND_DETAIL	  =1404;
    public static final int EVENT_MAIN_EXTEND_ADD		  =1405;
    public static final int EVENT_MAIN_EXTEND_SHARE		  =1406;
    //    IDs for pinyin button click event on main  translated content element
    public static final int EVENT_MAIN_BTN_PINYIN_ABOVE   =1501;
    public static final int EVENT_MAIN_BTN_PINYIN_BELOW   =1502;

    
    /**
     * 设置event
     */
    public static final int EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE	=2001;
    public static final int EVENT_SETTING_AUTO_ROTATE				=2002;
    public static final int EVENT_SETTING_AUTO_SAVE					=2003;
    public static final int EVENT_SETTING_SILENT_MODE				=2004;
    public static final int EVENT_SETTING_REGUIDE					=2005;
    public static final int EVENT_SETTING_SET_DEFAULT_DICT			=2006;
    public static final int EVENT_SETTING_CHECK_UPDATE				=2007;
    public static final int EVENT_SETTING_BUY						=2008;
    public static final int EVENT_SETTING_ENCRYPTION				=2009;
    public static final int EVENT_SETTING_EXPORT					=2010;
    public static final int EVENT_SETTING_IMPORT					=2011;
    public static final int EVENT_SETTING_UPDATE					=2012;
    public static final int EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE_NET   =2101;
    public static final int EVENT_SETTING_CHOOSE_TRANSLATE_SOURCE_LOCAL =2102;
    
    /**
     * 处理图片event
     */
    public static final int EVENT_PHOTO_BTN_SRC_LANG		 = 3001;
    public static final int EVENT_PHOTO_BTN_DES_LANG		 = 3002;
    public static final int EVENT_PHOTO_BTN_SWP_LANG		 = 3003;
    public static final int EVENT_PHOTO_BTN_HELP			 = 3004;
    public static final int EVENT_PHOTO_BTN_ROTATE_BACKWARDS = 3005;
    public static final int EVENT_PHOTO_BTN_ROTATE_FORWARDS  = 3006;
    public static final int EVENT_PHOTO_BTN_ZOOM_AMPLIFY     = 3007;
    public static final int EVENT_PHOTO_BTN_ZOOM_REDUCE      = 3008;
    public static final int EVENT_PHOTO_IMAGE_CLICK          = 3011;
    public static final int EVENT_PHOTO_IMAGE_DRAG_LEFT      = 3012;
    public static final int EVENT_PHOTO_IMAGE_DRAG_RIGHT     = 3013;
    
    public static final int EVENT_PHOTO_TRANSLATE_SEARCH       =3101;
    public static final int EVENT_PHOTO_TRANSLATE_MORE         =3102;
    public static final int EVENT_PHOTO_TRANSLATE_SPEECH_ABOVE =3103;
    public static final int EVENT_PHOTO_TRANSLATE_SPEECH_BELOW =3104;
    public static final int EVENT_PHOTO_TRANSLATE_MORE_DETAIL  =3105;
    public static final int EVENT_PHOTO_TRANSLATE_MORE_ADD     =3106;
    public static final int EVENT_PHOTO_TRANSLATE_MORE_SHARE   =3107;
   
    
    public static final int EVENT_PHOTO_MENU_HISTORY =3201;
    
    
    /**
     * 字典event
     */
    public static final int EVENT_DICT_BTN_DICT_DETAIL     = 4001;
    public static final int EVENT_DICT_BTN_DICT_DELETE     = 4002;
    public static final int EVENT_DICT_BTN_DICT_BUY        = 4003;
    public static final int EVENT_DICT_BTN_DICT_REDOWNLOAD = 4004;
    
    /**
     * 历史acitivty event
     */
    public static final int EVENT_HISTORY_TAB_VACABLARY         =5001;
    public static final int EVENT_HISTORY_TAB_HISTORY           =5002;
    public static final int EVENT_HISTORY_LONGPRESS_DELETE      =5003;
    public static final int EVENT_HISTORY_LONGPRESS_DELETE_CONFIRM =5004;
    public static final int EVENT_HISTORY_LONGPRESS_DELETE_CANCEL   =5005;
    public static final int EVENT_HISTORY_LONGPRESS_SHARE           =5006;
    public static final int EVENT_HISTORY_LONGPRESS_VIEW            =5007;
    public static final int EVENT_HISTORY_VIEW                      =5008;
    
    public static final int EVENT_HISTORY_DELETE_SELECTALL          =5011;
    public static final int EVENT_HISTORY_DELETE_UN_SELECTALL       =5012;
    public static final int EVENT_HISTORY_DELETE_DELETE             =5013;
    public static final int EVENT_HISTORY_DELETE_BACK               =5014;  
    
    /**
     * 拍照event
     */
    //basetoolbar
    public static final int EVENT_CAP_TORCH                   =6001;
    public static final int EVENT_CAP_BTN_SRC_LANG            =6002;
    public static final int EVENT_CAP_BTN_DES_LANG            =6003;
    public static final int EVENT_CAP_BTN_SWP_LANG            =6004;
    public static final int EVENT_CAP_BTN_HELP                =6005;
    public static final int EVENT_CAP_BTN_SNAP                =6006;
    public static final int EVENT_CAP_BTN_BACK_MAIN           =6007;
    
    //通知栏
    public static final int EVENT_CAP_NOTEBAR_UP               =6011;
    public static final int EVENT_CAP_NOTEBAR_DOWN             =6012;
    public static final int EVENT_CAP_EXTEND_DETAIL            =6013;
    public static final int EVENT_CAP_EXTEND_ADD               =6014;
    public static final int EVENT_CAP_EXTEND_SHARE             =6015;
    public static final int EVENT_CAP_NOTEBAR_NOTE_1           =6016;
    public static final int EVENT_CAP_NOTEBAR_NOTE_2           =6017;
    public static final int EVENT_CAP_NOTEBAR_NOTE_3           =6018;
    
    
    //capture mode选择统计
    public static final int EVENT_CAP_MODE_HAND_SLIDE   =6101;
    public static final int EVENT_CAP_MODE_AUTO_SLIDE   =6102;
    public static final int EVENT_CAP_MODE_SNAP_SLIDE   =6103;
    public static final int EVENT_CAP_MODE_HAND_CLICK   =6104;
    public static final int EVENT_CAP_MODE_AUTO_CLICK   =6105;
    public static final int EVENT_CAP_MODE_SNAP_CLICK   =6106;
    

    
    
    /**
     * 使用情况统计
     */
    public static final int STATUS_LAUNCH_APP           =101;
    public static final int STATUS_EXIT_APP             =102;
    public static final int STATUS_GLOBAL_DICTID        =103;
    
    //保存实时拍照处理方式
    public static final int STATUS_GLOBAL_PREVIEW_MIDDLE_RECOG =106;
    public static final int STATUS_GLOBAL_PREVIEW_CLICK_RECOG  =107;
    public static final int STATUS_GLOBAL_PREVIEW_SENTENCE_RECOG =108;
    
    //保存图片跳转处理方式
    public static final int STATUS_GLOBAL_PHOTO_CLICK_RECOG=109;
    public static final int STATUS_GLOBAL_PHOTO_SENTENCE_RECOG=110;
    
    
    /**
     * 状态统计
     */
    public static final int STATUS_LAUNCN_MAIN         = 1001;
    public static final int STATUS_EXIT_MAIN           = 1002;
        
    /**
     * The shared instance: null before init and after cloose, and print does nothing while it is
     * null.
     */
    private static UserBehaviorLogger LOGGER;
    /**
     * Guards LOGGER in init, print and cloose; writeEvent and close take no lock themselves, so
     * they are reached through those static methods.
     */
    private static Object lock = new Object();
    /**
     * Write the event id and the time to logfile
     * @param id
     */
    public void writeEvent(int id) {
        // Writes 8 bytes per call. For id 1101 (0x44D) the first four are 4D 04 00 00, followed by
        // the current second count in the same byte order. Any exception is printed and swallowed,
        // so a caller is never interrupted by logging.
        try {
            out.write(intToByte(id));
            // Seconds since the epoch, narrowed to int so the value fits the 4-byte field.
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            out.write(intToByte(timestamp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close logfile
     * @return type: String, filename.
     */
    public String close() {
        try {
            // Returns null when the constructor opened no stream; cloose passes that null on, and
            // exportZip then returns null.
            if (out == null || outFile == null) {
                return null;
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is returned even if close threw, so callers still learn which file held the
        // log.
        return outFile.getAbsolutePath();
    }

    File outFile;
    DataOutputStream out;
    /**
     * Length of the file at opening, before this instance wrote anything; writes do not update it.
     * Divided by 8, it gives the number of records already in the file.
     */
    long size;

    private UserBehaviorLogger(Context context) {
        File rootFile = context.getFilesDir();
        File folder = new File(rootFile, "log");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Only names ending in .log match, so a file that exportZip renamed to .log.old is skipped
        // here.
        String[] files = folder.list(new FilenameFilter() {

            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log");
            }
        });
        System.out.println("logs " + files);
        try {
            // An existing log is reopened in append mode so earlier records are kept. If several
            // names match, the first one from list is used, and File.list gives no fixed order.
            if (files != null && files.length > 0) {
                outFile = new File(folder, files[0]);
                out = new DataOutputStream(new FileOutputStream(outFile, true));
            } else {
                // Otherwise a new, empty file is created, named after the current time in
                // milliseconds.
                outFile = new File(folder, System.currentTimeMillis() + ".log");
                out = new DataOutputStream(new FileOutputStream(outFile));
            }
            size = outFile.length();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        }

    }

    /**
     * Builds the instance only on the first call. A later call ignores its context and returns the
     * size recorded when the current instance was built.
     */
    public static long init(Context context) {
        synchronized (lock) {
            if (LOGGER == null) {
                LOGGER = new UserBehaviorLogger(context);
            }
            return LOGGER.size;
        }
    }

    public static void print(int id) {
        synchronized (lock) {
            if (LOGGER != null) {
                LOGGER.writeEvent(id);
            }
        }
    }

    /**
     * Closes the file and clears the instance under the lock. Returns the log's path, or null when
     * nothing was open.
     */
    public static String cloose() {
        String name = null;
        synchronized (lock) {
            if (LOGGER != null) {
                name = LOGGER.close();
                LOGGER = null;
            }
        }
        return name;
    }

    /**
     * The order of steps matters. Closing first writes out every record. Renaming to .old takes
     * the file out of the .log filter. The second init then starts an empty .log that new events
     * go to while the old file is archived.
     */
    public static String exportZip(Context context, byte[] statusBin) {
        init(context);
        String curlog = cloose();
        if (curlog == null) {
            return null;
        }
        File logbin = new File(curlog);
        File copylog = new File(curlog + ".old");
        logbin.renameTo(copylog);

        init(context);
        File rootFile = context.getFilesDir();
        // The file is written through GZIPOutputStream, so it holds one gzip stream rather than a
        // zip directory.
        String zipName = rootFile.getAbsolutePath() + "/log/log.zip";
        File zipFile = new File(zipName);
        GZIPOutputStream out;

        final byte[] CRLF = new byte[] { 0x0D, 0x0A };
        try {
            out = new GZIPOutputStream(new FileOutputStream(zipFile));
            // write status head
            byte[] status = statusBin;
            // After decompression the layout is: StatusBin,Length=N CRLF, then N status bytes,
            // CRLF, StatusBinEnd CRLF. Next come EventBin,Length=M CRLF, M event bytes, CRLF,
            // EventBinEnd CRLF. With a 12-byte status and an 80-byte log of 10 records, N is 12
            // and M is 80.
            out.write(("StatusBin,Length=" + status.length).getBytes());
            out.write(CRLF);
            out.write(status);
            out.write(CRLF);
            out.write("StatusBinEnd".getBytes());
            out.write(CRLF);

            // write log head
            long eventlen = copylog.length();
            // M is the file length read before copying, so a reader can split out the event block
            // by this count.
            out.write(("EventBin,Length=" + eventlen).getBytes());
            out.write(CRLF);

            FileInputStream in = new FileInputStream(copylog);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks, writing only the len bytes that each read filled.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();

            // write end
            out.write(CRLF);
            out.write("EventBinEnd".getBytes());
            out.write(CRLF);
            out.close();
            // Deleted only after the archive is complete. On failure the ".old" file is left in
            // place.
            copylog.delete();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            // On failure the partly written archive is removed and null is returned to the caller.
            zipFile.delete();
            zipName = null;
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
            zipName = null;
        }
        return zipName;
    }

    /**
     * Splits i into 4 bytes, least significant first: 0x12345678 becomes 78 56 34 12. For byte 3
     * the sign-extending shift has no effect on the result, since the cast keeps only the low 8
     * bits.
     */
    public static byte[] intToByte(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (0xff & i);
        bytes[1] = (byte) ((0xff00 & i) >> 8);
        bytes[2] = (byte) ((0xff0000 & i) >> 16);
        bytes[3] = (byte) ((0xff000000 & i) >> 24);
        return bytes;
    }
}
