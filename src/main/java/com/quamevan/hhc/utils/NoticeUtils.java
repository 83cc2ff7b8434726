package com.quamevan.hhc.utils;

import com.quamevan.hhc.HhcApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class NoticeUtils {
    /**
     * The in-memory count is authoritative; the file only mirrors it for the next initNotice.
     */
    private static int mUnreadNotice = 0;
    private static String mNoticePath;

    public static int getNoticeUnreadNum() {
        return mUnreadNotice;
    }

    /**
     * The result is clamped at 0. On a write failure it returns 0 and leaves the in-memory count
     * unchanged.
     */
    public static int addNoticeNumToFile(int cnt) {
        int num = mUnreadNotice + cnt;
        if (num < 0)
            num = 0;

        try {
            File file = new File(mNoticePath);
            if (!file.exists())
                file.createNewFile();

            // FileOutputStream truncates the file, which always holds just the decimal count.
            OutputStream os = new FileOutputStream(file);
            os.write(Integer.toString(num).getBytes());
            os.close();

        } catch (Exception x) {
            return 0;
        }
        mUnreadNotice = num;
        return num;
    }

    public static void cleanNoticeNumFromFile() {
        File file = new File(mNoticePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception x) {
                ;
            }
        }
        try {
            OutputStream os = new FileOutputStream(file);
            os.write(Integer.toString(0).getBytes());
            os.close();

        } catch (Exception x) {
            ;
        }

        // Reset even if the write failed, so memory and file can differ until the next write.
        mUnreadNotice = 0;
    }

    /**
     * Sets static state used by the other methods, so it must run before addNoticeNumToFile or
     * cleanNoticeNumFromFile.
     */
    public void initNotice() {
        mNoticePath = HhcApp.getRuntimeDir() + "/notice";
        File file = new File(mNoticePath);
        int num = 0;
        if (file.exists()) {
            try {
                InputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String str = br.readLine();
                // A missing or empty file gives a count of 0.
                if (str != null)
                    num = Integer.parseInt(str);

                is.close();

            } catch (IOException x) {
                ;
            }
        }
        mUnreadNotice = num;
    }
}
