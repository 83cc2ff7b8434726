/*
 * Collects a contact and a problem description, checks them, and posts them through FeedbackApi
 * while a busy dialog and the mInSubmitting flag block a second send. When the callback reports
 * code 0, the activity shows a toast, starts a background notice mail and finishes; any other code
 * shows the server message or a generic failure text. The mail carries device details and a zip of
 * recent log files. The zip is rebuilt in the cache directory for each mail from files under the
 * app log directory changed in the last 72 hours, newest first under a 20 MB cap, and deleted
 * after the mail attempt.
 */
package com.quamevan.hhc;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.databinding.ActivityReportBinding;
import com.quamevan.hhc.feedback.FeedbackApi;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.MailUtils;
import com.quamevan.hhc.utils.UiUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity {
    private static final String TAG = ReportActivity.class.getSimpleName();

    /**
     * 日志收集的时间窗口：72 小时内。
     */
    private static final long LOG_WINDOW_MS = 259200000L;

    /**
     * 日志文件总大小上限。避免邮件附件过大。
     */
    private static final long LOG_MAX_BYTES = 20L * 1024 * 1024;

    /**
     * Set in sendReport before the request goes out and cleared in its callback; submit checks it
     * to refuse a new send while one is pending.
     */
    private boolean mInSubmitting;
    private MenuItem mSendIcon;
    private MenuItem mProgressIcon;
    /**
     * Progress dialog created by setBusy(true); null whenever no dialog is tracked.
     */
    AlertDialog busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityReportBinding binding = ActivityReportBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Throws if the theme provides no action bar, because the up arrow is needed for the home
        // item handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        binding.actionReportSend2.setOnClickListener(view -> submit());


        //autofill connect info
        EditText contact = findViewById(R.id.report_text_contact);
        // Prefills only an empty field, so restored text is kept. Email is preferred, phone is
        // used when email is null or blank, and nothing is set when both are blank.
        if(contact.getText().length() == 0){
            String text = LoginSession.getEmail();
            if(text == null || text.trim().isEmpty()){
                text = LoginSession.getPhone();
            }
            if(text != null && !text.trim().isEmpty()){
                contact.setText(text);
            }
        }

    }
    /**
     * Runs its checks in order (pending send, empty contact, empty content, no network). The first
     * that fails shows its message and returns, so sendReport runs only when all pass.
     */
    private void submit(){

        if(mInSubmitting){
            UiUtils.makeToast(getApplicationContext(), R.string.report_wait_last_send, 0).show();
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        //把输入的内容提交到远程
        final String textContact = ((EditText) findViewById(R.id.report_text_contact)).getText().toString();
        if(textContact.isEmpty()){
            builder.setMessage(R.string.report_no_contact_info).setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        final String textContent = ((EditText) findViewById(R.id.report_text_content)).getText().toString();
        if(textContent.isEmpty()){
            builder.setMessage(R.string.report_no_content).setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        if(!HttpUtils.isNetworkConnected()){
            UiUtils.Alert(R.string.dialog_title_error, R.string.no_network);
            return;
        }

        sendReport(textContact, textContent);
    }
    /**
     * Builds the notice mail body now from the submitted values plus contact, upper-cased device
     * id, brand, model, OS release and app version, so the mail sent later matches what was
     * submitted.
     */
    private void sendReport(String contact, String content){
        mInSubmitting = true;
        setBusy(true);

        final String emailBody = content +
                "\n\nFROM: " + contact +
                "\nDEVICE ID: " + DeviceId.get().toUpperCase() +
                "\nBRAND: " + Build.BRAND +
                "\nMODEL: " + Build.MODEL +
                "\nOS VERSION: " + Build.VERSION.RELEASE +
                "\nAPP VERSION: " + VersionManager.getCurrentVersion();

        FeedbackApi.create(contact, content, buildMeta(), (code, msg, data) -> {

            // Busy state is reset before the finishing check, so the flag and dialog are cleared
            // even if the activity is going away.
            setBusy(false);
            mInSubmitting = false;

            // Skips all UI work once the activity is finishing or destroyed.
            if (isFinishing() || isDestroyed()){
                return;
            }

            if (code == 0) {
                UiUtils.makeToast(ReportActivity.this, R.string.report_send_success, 0).show();
                sendNoticeMail(emailBody);
                finish();
            } else {
                // An empty or null server message falls back to the generic failure string.
                final String err = (msg == null || msg.isEmpty())
                        ? getString(R.string.report_send_failed)
                        : msg;
                UiUtils.Alert(getString(R.string.dialog_title_error), err);
            }
        });


    }
    /**
     * Each call makes its own single-thread executor, runs one task and shuts it down in finally.
     * Zipping the logs happens on that worker, not the UI thread. Any Throwable from zipping or
     * mailing is only logged, and the zip is removed whether the mail worked or not.
     */
    private void sendNoticeMail(String body){
        ExecutorService thread = Executors.newSingleThreadExecutor();
        thread.execute(()->{
            try{
                MailUtils.sendEmail(getString(R.string.report_email_subject), body, getLogZipFile());
            }
            catch (Throwable t){
                Log.e(TAG, "notice mail failed: " + t);
            }
            finally {
                removeLogZipFile();
                thread.shutdown();
            }
        });
    }
    /**
     * Device metadata for the feedback request comes straight from FeedbackApi.deviceMeta.
     */
    private JSONObject buildMeta(){

        return FeedbackApi.deviceMeta();
    }

    /**
     * Clears the field even when the dialog was already hidden, so setBusy always starts from a
     * clean state.
     */
    private void dismissBusyDialog(){
        if(busyDialog != null && busyDialog.isShowing()){
            busyDialog.dismiss();
        }

        busyDialog = null;
    }
    /**
     * Dismisses any existing dialog before showing a new one, so at most one progress dialog is
     * tracked at a time.
     */
    private void setBusy(boolean busy){
        if(busy){
            dismissBusyDialog();

            busyDialog = UiUtils.showConnecting(ReportActivity.this, getString(R.string.report_sending));
        }
        else {
            dismissBusyDialog();
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.report_option_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow closes the activity instead of navigating to a parent.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * 收集并打包日志文件，返回 ZIP 文件绝对路径。
     */
    public String getLogZipFile() {
        // Uses a fixed name in the cache directory. A failed delete is only logged because
        // FileOutputStream overwrites the file anyway. The path is returned even if zipping
        // failed, since zipLogFiles only logs its errors.
        File zipFile = new File(getCacheDir(), "log.zip");
        if (zipFile.exists() && !zipFile.delete()) {
            Log.w(TAG, "delete old log.zip failed: " + zipFile);
        }

        ArrayList<File> files = getLogFileList();
        zipLogFiles(files, zipFile);
        return zipFile.getAbsolutePath();
    }

    /**
     * 收集 logs 目录下「最近 72 小时」内修改过的文件，并按大小上限丢弃较旧的部分。
     */
    ArrayList<File> getLogFileList() {
        // A file counts if it was last modified at or after now minus 259200000 ms; the check in
        // collectLogFiles uses >=.
        long cutoff = System.currentTimeMillis() - LOG_WINDOW_MS;

        ArrayList<File> candidates = new ArrayList<>();
        File root = new File(HhcApp.getLogDir());
        collectLogFiles(root, cutoff, candidates);

        // 优先保留最新日志：按修改时间降序排序。
        candidates.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        // Walks the files newest first. The first file is always kept even when it alone exceeds
        // the cap, and empty files are always kept. A later file is skipped only if it would push
        // the total over the cap, and the loop goes on. Example: 15 MB, 8 MB and 4 MB files keep
        // 15 MB, skip 8 MB (23 > 20) and keep 4 MB (19 MB).
        ArrayList<File> selected = new ArrayList<>();
        long total = 0;
        for (File f : candidates) {
            long len = f.length();
            // 单个文件就超过上限时，至少保留一个最新文件，避免 ZIP 完全为空。
            if (!selected.isEmpty() && len > 0 && total + len > LOG_MAX_BYTES) {
                continue;
            }
            selected.add(f);
            total += len;
        }

        // Logs how many files were dropped by the size cap.
        if (selected.size() < candidates.size()) {
            Log.w(TAG, "log.zip 超过 " + LOG_MAX_BYTES + " 字节，丢弃 "
                    + (candidates.size() - selected.size()) + " 个较旧文件");
        }

        // ZIP 内按时间正序，解压后天然按时间排列。
        selected.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return selected;
    }

    /**
     * 递归遍历目录，收集符合时间窗口的文件（跳过 zip 文件本身，避免重复打包）。
     */
    private void collectLogFiles(File dir, long cutoffMillis, ArrayList<File> out) {
        // listFiles returns null for a non-directory or an I/O error, and that is treated as an
        // empty folder.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                collectLogFiles(child, cutoffMillis, out);
            } else if (child.isFile() && child.lastModified() >= cutoffMillis) {
                // Any file named log.zip in any case, at any depth, is left out.
                if ("log.zip".equalsIgnoreCase(child.getName())) {
                    continue;
                }
                out.add(child);
            }
        }
    }
    /**
     * Creates the zip's parent directory if needed. Files under the log directory are stored by
     * relative path with '/' separators, for example logs/net/a.log as net/a.log; other files are
     * stored by bare name. A duplicate entry name makes putNextEntry throw, and only that file is
     * skipped.
     */
    public void zipLogFiles(ArrayList<File> logFiles, File zipFile) {
        File zipDir = zipFile.getParentFile();
        if (zipDir != null && !zipDir.exists() && !zipDir.mkdirs()) {
            Log.e(TAG, "create zip dir failed: " + zipDir);
            return;
        }

        final String baseAbsPath = new File(HhcApp.getLogDir()).getAbsolutePath() + File.separator;
        final int bufferSize = 10240;
        byte[] buffer = new byte[bufferSize];

        // Closing zipOut through try-with-resources writes the archive directory. A failure to
        // open or close the stream is logged, and the zip may then be partial.
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos))) {
            for (File logFile : logFiles) {
                String absPath = logFile.getAbsolutePath();
                String entryName = absPath.startsWith(baseAbsPath)
                        ? absPath.substring(baseAbsPath.length()).replace(File.separatorChar, '/')
                        : logFile.getName();

                // Tracks whether a started entry must still be closed after a mid-copy failure, so
                // the next file can start a new entry; such an entry keeps only the bytes already
                // written.
                boolean entryOpen = false;
                try {
                    ZipEntry entry = new ZipEntry(entryName);
                    // The entry keeps the log file's own modification time instead of the zip
                    // time.
                    entry.setTime(logFile.lastModified());
                    zipOut.putNextEntry(entry);
                    entryOpen = true;

                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(logFile), bufferSize)) {
                        int n;
                        // Copies the file in 10240-byte chunks, writing only the n bytes each read
                        // returned.
                        while ((n = bis.read(buffer, 0, bufferSize)) != -1) {
                            zipOut.write(buffer, 0, n);
                        }
                    }

                    zipOut.closeEntry();
                    entryOpen = false;
                }
                catch (Exception e) {
                    Log.w(TAG, "zip entry failed: " + logFile + " " + e);
                    if (entryOpen) {
                        try {
                            zipOut.closeEntry();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Log.e(TAG, "zipLogFiles: " + e);
        }

    }
    /**
     * Deletes the same fixed cache path that getLogZipFile writes; failures are only logged.
     */
    public void removeLogZipFile() {
        try{
            File zipFile = new File(getCacheDir(), "log.zip");
            if (zipFile.exists() && !zipFile.delete()) {
                Log.w(TAG, "delete log.zip failed: " + zipFile);
            }
        }
        catch (Exception e){
            Log.e(TAG, "removeLogZipFile: " + e);
        }

    }
}
