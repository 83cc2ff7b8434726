/*
 * Reads a tag's first 64 bytes (AREA1) and next 448 bytes (AREA2), checks that the tag belongs to
 * this product, shows both areas as one sectioned list, and lets the user edit AREA2 values and
 * write them back. A tag arrives by reader-mode callback or by intent; both cache it in
 * currentNfcV and funnel into handleTagDiscovered, which applies the busy flag and the same-UID
 * cooldown, then starts a read or write depending on the saved mode. Tag IO runs on a single
 * background thread and every result is posted back with runOnUiThread, where nfcBusy is cleared
 * and the busy dialog is dismissed. Edits replace entries in workingTlvs by index and mark the
 * session dirty until the next read or write.
 */
package com.quamevan.hhc.nfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.BaseActivity;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.R;
import com.quamevan.hhc.nfc.dd.DdLoader;
import com.quamevan.hhc.nfc.dd.TlvMap;
import com.quamevan.hhc.nfc.dd.VariableDef;
import com.quamevan.hhc.nfc.feedback.SoundFeedback;
import com.quamevan.hhc.nfc.model.Area2Builder;
import com.quamevan.hhc.nfc.model.CfgHeader;
import com.quamevan.hhc.nfc.model.ConfigItem;
import com.quamevan.hhc.nfc.model.ConfigResolver;
import com.quamevan.hhc.nfc.model.DeviceVerifier;
import com.quamevan.hhc.nfc.model.NdefParser;
import com.quamevan.hhc.nfc.model.Tlv;
import com.quamevan.hhc.nfc.model.TlvParser;
import com.quamevan.hhc.nfc.model.ValueCodec;
import com.quamevan.hhc.nfc.nfc.NfcDataSource;
import com.quamevan.hhc.nfc.nfc.RealNfcSource;
import com.quamevan.hhc.nfc.util.Hex;
import com.quamevan.hhc.utils.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NFC 配置界面: 贴卡后按读/写模式读取 AREA1(0–63) + AREA2(64–511)、校验设备、分区渲染,
 * 可编辑 AREA2 项并写回。
 */
public class NfcConfigActivity extends BaseActivity {

    /**
     * SharedPreferences file name; it holds only the read/write mode flag, so the chosen mode
     * survives restarts.
     */
    private static final String PREFS = "hhc_nfc";
    private static final String KEY_RW_MODE = "rw_mode";
    /** Logcat 过滤: `adb logcat -s HHC_NFC`. 关键节点用 i, 异常/退化用 w, 失败用 e. */
    private static final String TAG = "HHC_NFC";

    /**
     * Receives the full row list from rebuildRows and maps list positions back to AREA2 indices
     * for click handling.
     */
    private SectionedConfigAdapter adapter;
    private SoundFeedback sound;

    private MaterialButtonToggleGroup rwModeGroup;
    private boolean writeMode;                  // true=写入模式, false=读取模式(默认)

    // 真机 NFC: 当前贴卡的 NfcV 由 reader 回调或 intent 缓存
    private NfcAdapter nfcAdapter;
    /**
     * Volatile because onTagDiscovered stores it from the reader-mode callback thread while the UI
     * thread reads it in handleTagDiscovered and currentSource.
     */
    private volatile NfcV currentNfcV;

    // 连续使用防误触: 上一次真正执行读写的 UID + 时刻。
    // 同 UID 且间隔 < COOLDOWN_MS 时静默跳过。
    private static final long COOLDOWN_MS = 3000L;
    /**
     * Stored as SystemClock.elapsedRealtime(), so wall-clock changes cannot shorten or stretch the
     * cooldown.
     */
    private long lastActionAt;
    private byte[] lastUid;

    private DdLoader dd;
    private TlvMap tlvMap;
    private String lang;
    /**
     * Set by applyEdit and cleared by a completed read, a successful write or an AREA1-only
     * fallback; a read attempt while this is true prompts first instead of discarding edits.
     */
    private boolean dirty;
    /**
     * Set and cleared only on the UI thread; it stays true from the start of a read or write until
     * its posted result runs, and also while the unsaved-edits prompt is open.
     */
    private boolean nfcBusy;
    private AlertDialog busyDialog;          // 读取/写入中的等待对话框

    /**
     * AREA2 TLVs in tag order; the same index addresses items, editedIndices and the AREA2 list
     * rows.
     */
    private final List<Tlv> workingTlvs = new ArrayList<>();
    private final List<ConfigItem> items = new ArrayList<>();   // AREA2 — 可编辑
    private final List<ConfigItem> area1Items = new ArrayList<>(); // AREA1 — 只读

    // 每次读取/写入的"读取时间"戳 (System.currentTimeMillis)。0=该区尚未读取。
    private long area1ReadAt;
    /**
     * Set to 0 by the AREA1-only fallback so the AREA2 header shows no time.
     */
    private long area2ReadAt;

    // reader mode 回调, 收到 tag 时转到 onTagDiscovered
    private final NfcAdapter.ReaderCallback readerCallback = this::onTagDiscovered;

    // 本次会话内修改过的 AREA2 项下标 (与 workingTlvs 下标一致)。
    private final Set<Integer> editedIndices = new HashSet<>();

    // NFC IO 单线程执行器: 读写在后台线程串行执行, 结果经 runOnUiThread 回主线程更新 UI/dialog/sound。
    // 生命周期随 Activity (onDestroy 时 shutdownNow)。
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * The JSON assets are loaded after the list and mode toggle exist; if loading fails, dd and
     * tlvMap stay null and only a toast reports it.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_nfc_config);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.nfc_title_config);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // 返回键: 确认退出
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { confirmExit(); }
        });
        adapter = new SectionedConfigAdapter(this);
        ListView lv = findViewById(R.id.nfc_list);
        lv.setAdapter(adapter);
        // 单击 AREA2 项 → 编辑 (非 AREA2 行 area2IndexOf 返回负数)。
        lv.setOnItemClickListener((p, v, pos, id) -> {
            // Header, warning and AREA1 rows map to a negative index, so only AREA2 items open an
            // editor.
            int area2Pos = adapter.area2IndexOf(pos);
            if (area2Pos >= 0) editItem(area2Pos);
        });
        sound = new SoundFeedback();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) toast(R.string.nfc_not_supported);
        // This string is passed to the resolver, verifier and value codec to pick localized text.
        lang = HhcApp.isChineseUi() ? "中文" : "ENGLISH";

        setupRwMode();

        try {
            // COMMON.json and F82201.json together form the variable definitions used to resolve
            // and edit values; tlv.json maps TLV tags onto them.
            dd = DdLoader.from(loadJson("nfc/COMMON.json"), loadJson("nfc/F82201.json"));
            tlvMap = TlvMap.from(loadJson("nfc/tlv.json"));
        } catch (IOException | JSONException e) {
            toast(getString(R.string.nfc_read_fail) + ": " + exMsg(e));
        }

        // 处理启动时携带的 NFC intent (intent 也可能为 null)。
        handleNfcIntent(getIntent());
    }

    /** 标题栏返回键: 确认退出。 */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 确认退出: 有未写入编辑 → 警告; 否则简单确认。确认后 finish()。 */
    private void confirmExit() {
        // Both exit paths, back key and toolbar up, come here, so the dirty warning is shown on
        // either.
        sound.prompt();
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nfc_exit_title)
            .setMessage(dirty ? R.string.nfc_exit_dirty_msg : R.string.nfc_exit_msg)
            .setPositiveButton(R.string.nfc_exit_confirm, (d, w) -> { toast(R.string.nfc_exited); finish(); })
            .setNegativeButton(R.string.nfc_exit_cancel, null)
            .show();
    }

    /** 显示读取/写入中的等待对话框。 */
    private void showBusy(int messageRes) {
        // Closing any earlier dialog first keeps busyDialog pointing at the one on screen, so a
        // later dismiss cannot leave an orphan.
        dismissBusyDialog();
        busyDialog = UiUtils.showConnecting(this, getString(messageRes));
    }

    /** 若等待对话框仍在显示则关闭。 */
    private void dismissBusyDialog() {
        if (busyDialog != null && busyDialog.isShowing()) busyDialog.dismiss();
        busyDialog = null;
    }

    /** 新的 NFC intent 同样交给 handleNfcIntent。 */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in line with the tag now being handled.
        setIntent(intent);
        handleNfcIntent(intent);
    }


    /** 处理 TECH_DISCOVERED intent: 取出 NfcV 缓存到 currentNfcV 后走 handleTagDiscovered。 */
    private void handleNfcIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        // Only TECH_DISCOVERED is handled; any other action, including a plain launch, falls
        // through with no tag cached.
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) return;

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null) return;

        // The tag is cached before dispatch, so handleTagDiscovered and currentSource see the same
        // NfcV as the reader-mode path.
        currentNfcV = nfcV;
        Log.i(TAG, "nfc intent dispatch: uid=" + uidHex(tag.getId()));
        handleTagDiscovered();
    }


    /** 读取 SharedPreferences 的 rw_mode, 灌入 MaterialButtonToggleGroup + 挂联动。默认读取模式。 */
    private void setupRwMode() {
        rwModeGroup = findViewById(R.id.nfc_rwModeGroup);
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Defaults to read mode (false) when the preference has never been saved.
        writeMode = p.getBoolean(KEY_RW_MODE, false);
        rwModeGroup.check(writeMode ? R.id.nfc_modeWrite : R.id.nfc_modeRead);
        rwModeGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) return;            // 只处理选中事件
            // The toggle fires for both the unchecked and the checked button; acting on the
            // checked one only means each switch is saved once.
            writeMode = (checkedId == R.id.nfc_modeWrite);
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_RW_MODE, writeMode).apply();
        });
    }

    // ---- 真机 NFC ----

    private void enableRealReader() {
        if (nfcAdapter == null) return;
        // Reader mode is limited to NfcV tags and turns off the platform beep, since SoundFeedback
        // gives its own sounds.
        nfcAdapter.enableReaderMode(this, readerCallback,
            NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
    }

    private void disableRealReader() {
        if (nfcAdapter != null) nfcAdapter.disableReaderMode(this);
    }

    /** reader mode 回调 (后台线程): 仅处理 NfcV, 缓存后回主线程走 handleTagDiscovered。 */
    private void onTagDiscovered(Tag tag) {
        // Tags without NfcV tech are ignored, leaving the cached tag unchanged.
        NfcV nfcV = NfcV.get(tag);
        if (nfcV == null) return;
        currentNfcV = nfcV;
        Log.i(TAG, "tag discovered: uid=" + uidHex(tag.getId()));
        // Reader callbacks arrive off the main thread; the hop keeps nfcBusy, the dialog and the
        // list on the UI thread.
        runOnUiThread(this::handleTagDiscovered);
    }

    /** 统一触发入口: 有卡且空闲、不在同 UID 冷却期内时, 按模式读取或写入。 */
    private void handleTagDiscovered() {
        // A tag seen while a read, write or dirty prompt is in progress is dropped rather than
        // queued.
        if (currentNfcV == null || nfcBusy) {
            Log.i(TAG, "handleTagDiscovered skip: currentNfcV=" + (currentNfcV != null) + " nfcBusy=" + nfcBusy);
            return;
        }
        byte[] uid = currentNfcV.getTag().getId();
        if (isCoolingDown(uid)) {
            Log.i(TAG, "handleTagDiscovered skip: cooldown (same UID within " + COOLDOWN_MS + "ms)");
            return;
        }
        // Cooldown starts at the trigger, not at completion, so a failed attempt on the same UID
        // is also held off for COOLDOWN_MS.
        lastUid = uid;
        lastActionAt = SystemClock.elapsedRealtime();
        if (writeMode) triggerWrite();
        else triggerRead();
    }

    /** 是否处在同 UID 防误触内: 与上一次成功触发读写同 UID 且间隔 < COOLDOWN_MS。 */
    private boolean isCoolingDown(byte[] uid) {
        // Any UID change, or no earlier action, clears the cooldown at once, so switching between
        // tags is never delayed.
        if (lastUid == null || uid == null || !Arrays.equals(lastUid, uid)) return false;
        // With COOLDOWN_MS 3000: first action at 1000 ms; same UID at 3500 gives 2500 < 3000 and
        // is skipped; at 4200 gives 3200 and runs.
        return SystemClock.elapsedRealtime() - lastActionAt < COOLDOWN_MS;
    }

    @Override protected void onResume() {
        super.onResume();
        // 前台期间开启 reader mode
        enableRealReader();
    }

    @Override protected void onPause() {
        super.onPause();
        // Reader mode is tied to the foreground: enabled in onResume, disabled here.
        disableRealReader();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        dismissBusyDialog();
        // 单线程池随 Activity 生命期结束; shutdownNow 中断仍在执行的 IO。
        io.shutdownNow();
        if (sound != null) sound.release();
    }

    // ---- 读 / 写 ----

    /** 用当前缓存的 NfcV 建数据源; 无卡时抛 IOException。 */
    private com.quamevan.hhc.nfc.nfc.NfcDataSource currentSource() throws IOException {
        // The message uses the no-tag string, which callers show directly in a toast.
        if (currentNfcV == null) throw new IOException(getString(R.string.nfc_no_tag));
        return new com.quamevan.hhc.nfc.nfc.RealNfcSource(currentNfcV);
    }

    private void triggerRead() {
        if (nfcBusy) return;
        // Unsaved edits are not overwritten silently; the prompt offers overwrite, switch to
        // write, or cancel.
        if (dirty) { showDirtyPrompt(); return; }
        startRead();
    }

    private void triggerWrite() {
        if (nfcBusy) return;
        // An empty TLV list means nothing has been read yet or AREA2 failed, so there is nothing
        // to write back.
        if (workingTlvs.isEmpty()) { sound.failure(); toast(R.string.nfc_nothing_to_write); return; }
        startWrite();
    }

    private void startRead() {
        com.quamevan.hhc.nfc.nfc.NfcDataSource src;
        try { src = currentSource(); }
        catch (IOException e) { sound.failure(); toast(exMsg(e)); return; }
        // Set before the task is queued so a second tag in the meantime is ignored by
        // handleTagDiscovered.
        nfcBusy = true;
        showBusy(R.string.nfc_status_reading);
        // 全部 NFC IO 丢到 io 单线程调度器; runOnUiThread 回主线程更新 UI/toast/dialog。
        io.execute(() -> {
            Log.i(TAG, "startRead: source=" + src.getClass().getSimpleName() + " uid=" + uidHex(src.getUid()));
            try {
                // A verify failure throws NotOurDeviceException and skips AREA2 entirely; other IO
                // errors land in the generic catch.
                byte[] area1 = verifyDevice(src);      // 读 AREA1 + 设备校验
                Log.i(TAG, "AREA1 read ok (" + area1.length + "B): " + Hex.encode(area1));

                byte[] area2;
                try {
                    // An AREA2 failure falls back to AREA1-only display rather than failing the
                    // whole read, since AREA1 is already verified.
                    area2 = src.readArea2();          // 失败时降级为仅显示 AREA1
                    Log.i(TAG, "AREA2 read ok (" + area2.length + "B): " + Hex.encode(area2));
                } catch (Exception e2) {
                    Log.w(TAG, "AREA2 read failed", e2);
                    String cause = exMsg(e2);
                    runOnUiThread(() -> {
                        nfcBusy = false;
                        // The failure text is shown both as the AREA2 warning row and as a toast.
                        applyArea1Only(area1, getString(R.string.nfc_area2_read_fail, cause));
                        sound.failure();
                        toast(getString(R.string.nfc_area2_read_fail, cause));
                        dismissBusyDialog();
                    });
                    return;
                }
                // Needs area1 of at least 64 bytes and area2 of at least 448; shorter arrays make
                // combine throw, which lands in the generic catch below.
                byte[] data = combine(area1, area2);
                Log.i(TAG, "applyRead combined " + data.length + "B");
                // Every UI and state change happens in this posted block; applyRead touches
                // adapter and lists that the IO thread must not.
                runOnUiThread(() -> {
                    nfcBusy = false;
                    try {
                        applyRead(data);                    // 渲染
                        // area2Warning is checked after applyRead because applyRead is what sets
                        // it from the AREA2 header.
                        if (area2Warning != null) { sound.failure(); toast(area2Warning); }
                        else { sound.readSuccess(); toast(R.string.nfc_read_ok); }
                    } catch (Exception e) {
                        Log.e(TAG, "applyRead failed", e);
                        sound.failure(); toast(getString(R.string.nfc_read_fail) + ": " + exMsg(e));
                    }
                    dismissBusyDialog();
                });
            } catch (com.quamevan.hhc.nfc.model.DeviceVerifier.NotOurDeviceException notOurDevice) {
                Log.w(TAG, "not our device: " + notOurDevice.reason);
                // Not-our-device gets its own path: AREA1 still shows and AREA2 shows the reason
                // instead of a generic error.
                runOnUiThread(() -> { nfcBusy = false; showNotOurDevice(notOurDevice); dismissBusyDialog(); });
            } catch (Exception e) {
                Log.e(TAG, "read failed (AREA1/verify)", e);
                runOnUiThread(() -> {
                    nfcBusy = false;
                    sound.failure(); toast(getString(R.string.nfc_read_fail) + ": " + exMsg(e));
                    dismissBusyDialog();
                });
            }
        });
    }

    /** AREA2 区显示的警告文字。null=无警告。 */
    private String area2Warning;

    /**
     * 解析完整的 512B AREA1+AREA2: 渲染 AREA1, 解析 AREA2 的 TLV, 并由 CfgHeader 生成 area2Warning。
     * toast 由调用方负责。
     */
    private void applyRead(byte[] data) {
        // A fresh read clears the edit state, since workingTlvs is about to be replaced by the
        // tag's contents.
        dirty = false;
        editedIndices.clear();
        area2ReadAt = System.currentTimeMillis();
        renderArea1(data);
        // AREA2: 头部 + TLV
        CfgHeader h = CfgHeader.parse(data, 64);
        // TLV data begins at offset 72, right after the header parsed at 64; for a 512-byte buffer
        // that leaves 440 bytes.
        int area2Len = data.length - 72;
        // The header's data length is capped by the bytes actually present: a header claiming 1000
        // parses only 440, one claiming 100 parses 100.
        List<Tlv> parsed = TlvParser.parse(data, 72, Math.min(h.getDataLen(), area2Len));
        workingTlvs.clear();
        workingTlvs.addAll(parsed);
        // Null means the header checks passed; otherwise the text shows as a warning row and
        // decides the read sound.
        area2Warning = warningFor(h);
        refreshList();
    }

    /** 读取 AREA1 并校验是否本产品设备, 返回 AREA1。 */
    private byte[] verifyDevice(com.quamevan.hhc.nfc.nfc.NfcDataSource src) throws IOException, com.quamevan.hhc.nfc.model.DeviceVerifier.NotOurDeviceException {
        byte[] area1 = src.readArea1();
        DeviceVerifier.verify(area1, src.getUid(), lang);
        return area1;
    }

    /** 读 AREA1 并校验设备, 再读 AREA2, 返回拼好的 512B。 */
    private byte[] readAndVerify(com.quamevan.hhc.nfc.nfc.NfcDataSource src) throws IOException, com.quamevan.hhc.nfc.model.DeviceVerifier.NotOurDeviceException {
        byte[] area1 = verifyDevice(src);
        byte[] area2 = src.readArea2();
        return combine(area1, area2);
    }

    /** 拼 512B = AREA1 (64B) + AREA2 (448B)。 */
    private static byte[] combine(byte[] area1, byte[] area2) {
        // Fixed layout: bytes 0–63 from AREA1 and 64–511 from AREA2; any extra bytes in the inputs
        // are ignored.
        byte[] data = new byte[512];
        System.arraycopy(area1, 0, data, 0, 64);
        System.arraycopy(area2, 0, data, 64, 448);
        return data;
    }

    /** 只用 AREA1 渲染, AREA2 留空; warning 供 AREA2 区显示。 */
    private void applyArea1Only(byte[] area1Page, String warning) {
        dirty = false;
        editedIndices.clear();
        area2ReadAt = 0;
        // If AREA1 cannot be parsed, its section is left empty instead of aborting; refreshList
        // below still rebuilds the rows.
        try { renderArea1(area1Page); } catch (Exception e) { area1Items.clear(); }
        workingTlvs.clear();
        area2Warning = warning;
        refreshList();
    }

    /**
     * 非本产品卡的回退: 用已读的 AREA1 渲染, AREA2 显示 "not our device"。
     * @param area1 本次已读的 AREA1
     * @param reason 具体不匹配原因, 拼进 warning
     */
    private void applyNotOurDevice(byte[] area1, String reason) {
        applyArea1Only(area1, getString(R.string.nfc_not_our_device, reason));
    }

    /** 非本产品卡: 渲染 AREA1, AREA2 标 not our device; toast + failure。 */
    private void showNotOurDevice(com.quamevan.hhc.nfc.model.DeviceVerifier.NotOurDeviceException e) {
        applyNotOurDevice(e.area1, e.reason);
        sound.failure();
        toast(getString(R.string.nfc_not_our_device, e.reason));
    }

    /** 把 AREA1 (64B) 的 NDEF 记录解析为只读项。异常向调用方抛出。 */
    private void renderArea1(byte[] area1) {
        area1ReadAt = System.currentTimeMillis();
        area1Items.clear();
        // AREA1 is read as NDEF records whose payloads are themselves TLV sequences; each record's
        // TLVs resolve to read-only items.
        for (NdefParser.Record r : NdefParser.parse(area1, 0, 64)) {
            // Exceptions from either parser propagate, so callers decide whether an AREA1 failure
            // is fatal.
            List<Tlv> recTlvs = TlvParser.parse(r.payload, 0, r.payload.length);
            area1Items.addAll(ConfigResolver.resolve(recTlvs, tlvMap, dd, lang));
        }
        rebuildRows();
    }

    /** 把 workingTlvs 序列化成 AREA2 原始字节并写回; 写前先校验设备。 */
    private void startWrite() {
        if (workingTlvs.isEmpty()) { sound.failure(); toast(R.string.nfc_nothing_to_write); return; }
        com.quamevan.hhc.nfc.nfc.NfcDataSource src;
        try { src = currentSource(); }
        catch (IOException e) { sound.failure(); toast(exMsg(e)); return; }
        byte[] area2;
        // Serialisation happens on the UI thread before any IO; an encoding error stops the write
        // before the busy dialog opens.
        try { area2 = Area2Builder.build(workingTlvs); }
        catch (IllegalArgumentException e) {
            nfcBusy = false;
            sound.failure(); toast(getString(R.string.nfc_write_fail) + ": " + exMsg(e));
            return;
        }
        // Busy is set only after the source and bytes are ready, so early returns above need no
        // cleanup.
        nfcBusy = true;
        showBusy(R.string.nfc_status_writing);
        io.execute(() -> {
            try {
                // 写前也校验设备, 不写入非本产品的 tag。
                byte[] area1 = verifyDevice(src);
                src.writeArea2(area2);
                Log.i(TAG, "AREA2 write ok (" + area2.length + "B)");
                // Renders from the bytes just written plus the fresh AREA1 instead of reading
                // AREA2 again.
                byte[] data = combine(area1, area2); // 用已写入的数据重新渲染, 不重读
                runOnUiThread(() -> {
                    nfcBusy = false;
                    dirty = false;
                    editedIndices.clear();
                    sound.writeSuccess();
                    toast(R.string.nfc_write_ok);
                    // A rendering error here is swallowed, since the write itself already
                    // succeeded and was reported.
                    try { applyRead(data); } catch (Exception ignore) { }
                    dismissBusyDialog();
                });
            } catch (com.quamevan.hhc.nfc.model.DeviceVerifier.NotOurDeviceException notOurDevice) {
                runOnUiThread(() -> { nfcBusy = false; showNotOurDevice(notOurDevice); dismissBusyDialog(); });
            } catch (Exception e) {   // readArea1 / writeArea2 failed
                runOnUiThread(() -> {
                    nfcBusy = false;
                    sound.failure(); toast(getString(R.string.nfc_write_fail) + ": " + exMsg(e));
                    dismissBusyDialog();
                });
            }
        });
    }

    private void showDirtyPrompt() {
        // Held true while the dialog is open, so tags touched meanwhile are ignored; every button
        // and cancel path either starts IO or clears it.
        nfcBusy = true;
        sound.prompt();
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.nfc_dirty_title)
            .setMessage(R.string.nfc_dirty_msg)
            .setPositiveButton(R.string.nfc_dirty_overwrite, (d, w) -> startRead())
            .setNeutralButton(R.string.nfc_dirty_switch_write, (d, w) -> { rwModeGroup.check(R.id.nfc_modeWrite); startWrite(); })
            .setNegativeButton(R.string.nfc_dirty_cancel, (d, w) -> nfcBusy = false)
            .setOnCancelListener(d -> nfcBusy = false)
            .show();
    }

    /** 重新解析 workingTlvs 为 AREA2 项并重建列表。 */
    private void refreshList() {
        // Items are rebuilt from workingTlvs each time, so labels and values follow the latest
        // edit.
        List<ConfigItem> parsed = ConfigResolver.resolve(workingTlvs, tlvMap, dd, lang);
        items.clear();
        items.addAll(parsed);
        rebuildRows();
    }

    /** 重建列表行: AREA1 标题(读取时间) + 只读项, AREA2 标题 + [警告] + 可编辑项 (标记已修改项)。 */
    private void rebuildRows() {
        List<SectionedConfigAdapter.Row> rows = new ArrayList<>();
        // Each header carries its area's last read time, empty when that area has not been read.
        rows.add(SectionedConfigAdapter.Row.header(getString(R.string.nfc_area1_title), fmtTime(area1ReadAt)));
        // AREA1: 全只读, position=-1
        for (ConfigItem it : area1Items) {
            // Index -1 keeps AREA1 rows out of area2IndexOf, so clicks on them never reach
            // editItem.
            rows.add(SectionedConfigAdapter.Row.item(it, -1, false));
        }
        rows.add(SectionedConfigAdapter.Row.header(getString(R.string.nfc_area2_title), fmtTime(area2ReadAt)));
        if (area2Warning != null && !area2Warning.isEmpty()) {
            rows.add(SectionedConfigAdapter.Row.warning("⚠ " + area2Warning));
        }
        for (int i = 0; i < items.size(); i++) {
            // The index i is what area2IndexOf returns on a click, and the flag marks items
            // changed since the last read.
            rows.add(SectionedConfigAdapter.Row.item(items.get(i), i, editedIndices.contains(i)));
        }
        adapter.setRows(rows);
    }

    /** 读取/写入完成时间 (HH:mm:ss); 0=该区尚未读取。 */
    private static String fmtTime(long ts) {
        if (ts == 0) return "";
        // Locale.ROOT keeps the digits and format fixed whatever the device locale.
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(ts));
    }

    /** 日志用: 0E 04 02 → "0E 04 02", null → "(none)"。 */
    private static String uidHex(byte[] uid) {
        if (uid == null) return "(none)";
        return Hex.encodeSpaced(uid, 0, uid.length);
    }

    private String warningFor(CfgHeader h) {
        StringBuilder sb = new StringBuilder();
        // Both problems can show together, separated by two spaces; the trailing spaces after a
        // lone tag warning are trimmed below.
        if (!h.isTagOk()) sb.append(getString(R.string.nfc_cfg_tag_bad)).append("  ");
        if (!h.isCrcOk()) sb.append(getString(R.string.nfc_status_crc_bad));
        String s = sb.toString().trim();
        return s.isEmpty() ? null : s;
    }

    // ---- 编辑 ----

    /** 编辑 AREA2 第 listIndex 项 (与 items / workingTlvs 下标一致)。 */
    private void editItem(int listIndex) {
        // Guards against a stale position when the list changed between render and click.
        if (listIndex < 0 || listIndex >= items.size()) return;
        ConfigItem item = items.get(listIndex);
        if (!item.writable) { toast(R.string.nfc_read_only); return; }
        VariableDef def = item.def;
        // Assumes items and workingTlvs share indices, as refreshList builds one from the other.
        Tlv tlv = workingTlvs.get(listIndex);
        switch (def.kind) {
            case FLOAT:
                showNumberEdit(listIndex, tlv, def, true);
                break;
            case INTEGER:
                showNumberEdit(listIndex, tlv, def, /*isFloat*/ false);
                break;
            case ENUMERATED:
                showEnumEdit(listIndex, tlv, def);
                break;
            case ASCII:
            case PACKED_ASCII:
                showAsciiEdit(listIndex, tlv, def);
                break;
            default:
                toast(R.string.nfc_edit_unsupported);
        }
    }

    /** FLOAT / INTEGER: 单行数字输入 + 范围 check (括注范围 + help)。 */
    private void showNumberEdit(int listIndex, Tlv tlv, VariableDef def, boolean isFloat) {
        // Signed input is always allowed; the decimal flag is added only for FLOAT so INTEGER
        // fields reject a point.
        int inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
            | (isFloat ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
        EditText et = newEditText(inputType, ValueCodec.decode(tlv, def, lang));
        String title = items.get(listIndex).label;
        new MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(rangeMessage(def, isFloat))
            .setView(padded(et))
            .setPositiveButton(R.string.nfc_edit_ok, (d, w) -> {
                String s = et.getText().toString().trim();
                byte[] data;
                try {
                    if (isFloat) {
                        double v = Double.parseDouble(s);
                        // Null bounds mean unbounded on that side; out-of-range input shows a
                        // toast and leaves the dialog's value unapplied.
                        if ((def.minDouble != null && v < def.minDouble) || (def.maxDouble != null && v > def.maxDouble)) {
                            rangeToast(def, isFloat);
                            return;
                        }
                        data = ValueCodec.encodeFloat(v);
                    } else {
                        // Long.parseLong rejects decimals and blank input, both reported through
                        // the NumberFormatException catch.
                        long v = Long.parseLong(s);
                        if ((def.minLong != null && v < def.minLong) || (def.maxLong != null && v > def.maxLong)) {
                            rangeToast(def, isFloat);
                            return;
                        }
                        // Encoded to def.size bytes, so the TLV keeps the width the definition
                        // gives it.
                        data = ValueCodec.encodeInt(v, def.size);
                    }
                } catch (NumberFormatException e) {
                    toast(R.string.nfc_invalid_number);
                    return;
                }
                applyEdit(listIndex, data);
            })
            .setNegativeButton(R.string.nfc_edit_cancel, null)
            .show();
    }

    /** ENUMERATED: 单选列表 (本地化 desc + 原值)。 */
    private void showEnumEdit(int listIndex, Tlv tlv, VariableDef def) {
        List<VariableDef.EnumItem> enums = def.enums;
        if (enums == null || enums.isEmpty()) { toast(R.string.nfc_edit_unsupported); return; }
        String[] labels = new String[enums.size()];
        // The current raw value preselects the matching choice; if none matches, checked stays -1
        // and nothing is preselected.
        long cur = ValueCodec.readUnsignedLE(tlv.getValue(), def.size);
        int checked = -1;
        for (int i = 0; i < enums.size(); i++) {
            VariableDef.EnumItem e = enums.get(i);
            labels[i] = ValueCodec.pick(e.desc, lang) + "  (" + e.value + ")";
            // With duplicate enum values the last match wins the preselection.
            if (e.value == cur) checked = i;
        }
        String title = items.get(listIndex).label;
        new MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels, checked, (d, which) -> {
                // Choosing applies at once and closes the dialog; there is no separate confirm
                // button.
                byte[] data = ValueCodec.encodeInt(enums.get(which).value, def.size);
                applyEdit(listIndex, data);
                d.dismiss();
            })
            .setNegativeButton(R.string.nfc_edit_cancel, null)
            .show();
    }

    /** ASCII / PACKED_ASCII: 文本输入 (含 help)。 */
    private void showAsciiEdit(int listIndex, Tlv tlv, VariableDef def) {
        EditText et = newEditText(InputType.TYPE_CLASS_TEXT, ValueCodec.decode(tlv, def, lang));
        // The new text is encoded to the original value length so the TLV size does not change.
        int size = tlv.getValue().length;           // 写回保持原长
        String title = items.get(listIndex).label;
        new MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(helpMessage(def))
            .setView(padded(et))
            .setPositiveButton(R.string.nfc_edit_ok, (d, w) -> {
                byte[] data = ValueCodec.encodeAscii(et.getText().toString(), size);
                applyEdit(listIndex, data);
            })
            .setNegativeButton(R.string.nfc_edit_cancel, null)
            .show();
    }

    private EditText newEditText(int inputType, String value) {
        EditText et = new EditText(this);
        et.setInputType(inputType);
        et.setText(value);
        // Places the cursor at the end of the prefilled value; a null value gives position 0.
        et.setSelection(value == null ? 0 : value.length());
        return et;
    }

    private View padded(EditText et) {
        // At density 2.625, dp(20) = round(52.5) = 53 px side padding and dp(8) = 21 px top
        // padding.
        int p = dp(20), tvp = dp(8);
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrap.setPadding(p, tvp, p, 0);
        wrap.addView(et);
        return wrap;
    }

    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 8 dp at density 1.5 gives exactly 12.
        return Math.round(v * d);
    }

    /** 应用编辑: 替换 workingTlvs[i] 的值 + 标 dirty + 刷列表。 */
    private void applyEdit(int i, byte[] newData) {
        Tlv old = workingTlvs.get(i);
        // Only the value is replaced; the original tag is kept so the item still resolves to the
        // same definition.
        workingTlvs.set(i, new Tlv(old.getTag(), newData));
        dirty = true;
        // Marked before refreshList so the rebuilt row already shows as edited.
        editedIndices.add(i);           // i == AREA2 TLV 下标 (workingTlvs 与 AREA2 TLV 同序)
        refreshList();
        toast(R.string.nfc_edited);
    }

    private void rangeToast(VariableDef def, boolean isFloat) {
        toast(getString(R.string.nfc_out_of_range, minStr(def, isFloat), maxStr(def, isFloat)));
    }

    /** 数字编辑对话: help + 范围 + 单位。 */
    private String rangeMessage(VariableDef def, boolean isFloat) {
        StringBuilder sb = new StringBuilder();
        String help = helpMessage(def);
        // The blank line separates help text from the range line; it is omitted when there is no
        // help.
        if (!help.isEmpty()) sb.append(help).append("\n\n");
        sb.append(getString(R.string.nfc_range_label)).append(minStr(def, isFloat))
            .append(" ~ ").append(maxStr(def, isFloat));
        if (def.unitString != null && !def.unitString.isEmpty()) {
            sb.append("\n").append(getString(R.string.nfc_unit_label)).append(def.unitString);
        }
        return sb.toString();
    }

    private String helpMessage(VariableDef def) {
        if (def.help != null && !def.help.isEmpty()) {
            String picked = ValueCodec.pick(def.help, lang);
            // A null pick for this language falls back to no help rather than showing null.
            if (picked != null) return picked;
        }
        return "";
    }

    private String minStr(VariableDef def, boolean isFloat) {
        // A missing bound shows as a localized no-bound word instead of null in the range text.
        if (isFloat) return def.minDouble != null ? String.valueOf(def.minDouble) : getString(R.string.nfc_no_lower_bound);
        return def.minLong != null ? String.valueOf(def.minLong) : getString(R.string.nfc_no_lower_bound);
    }

    private String maxStr(VariableDef def, boolean isFloat) {
        if (isFloat) return def.maxDouble != null ? String.valueOf(def.maxDouble) : getString(R.string.nfc_no_upper_bound);
        return def.maxLong != null ? String.valueOf(def.maxLong) : getString(R.string.nfc_no_upper_bound);
    }

    // ---- helpers ----

    private void toast(int resId) {
        UiUtils.makeToast(this, resId, Toast.LENGTH_SHORT).show();
    }

    private void toast(String s) {
        UiUtils.makeToast(this, s, Toast.LENGTH_SHORT).show();
    }

    /** 异常描述兜底: getMessage() 为 null 或空时用 toString()。 */
    private static String exMsg(Throwable e) {
        String m = e.getMessage();
        // A null or empty message falls back to toString(), e.g. a bare IOException shows as
        // "java.io.IOException".
        return m == null || m.isEmpty() ? e.toString() : m;
    }

    /** 从 assets 读 JSON。 */
    private JSONObject loadJson(String name) throws IOException, JSONException {
        try (InputStream in = getAssets().open(name)) {
            // The stream is closed by try-with-resources even if parsing throws.
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
