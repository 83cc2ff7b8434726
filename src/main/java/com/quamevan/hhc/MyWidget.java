/*
 * Shows the dialogs through which the user, or a Lua script, views and edits native variables
 * addressed by integer id, plus plain message boxes and toasts. The edit dialog is chosen from the
 * variable's native type, and every accepted edit flows into writeVarAsync, which marks the value
 * pending, writes it on a worker thread, reads it back and posts UI refreshes to the main thread.
 * Variables with pre-edit actions first run HhcNative.prepareEdit on a worker thread behind a
 * progress dialog. The Lua entry points hop to the UI thread, set mUserAction to WAITING, and let
 * the dialog callbacks record OK or CANCEL (and for single enums the chosen index) in the shared
 * singleton fields.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.dd.DdDatePicker;
import com.quamevan.hhc.dd.DdEnumPicker;
import com.quamevan.hhc.dd.DdNumberInput;
import com.quamevan.hhc.dd.DdTextInput;
import com.quamevan.hhc.dd.DdTimeValueInput;
import com.quamevan.hhc.utils.NetLogUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyWidget {

    private static final String TAG = "MyWidget";

    /**
     * The message box takes the type as a raw int and compares it with these ordinals, so the
     * declaration order is part of the contract, e.g. 1 selects ACKNOWLEDGE.
     */
    enum DialogType {
        MESSAGE,
        ACKNOWLEDGE,
        ALERT,
        HELP,
        NO_BUTTON
    }

    static class DialogResult {
        protected static final int WAITING = -1;
        protected static final int OK = 0;
        protected static final int CANCEL = 1;
        protected static final int RETURN = 2;
    }

    public static final int REQUEST_WIDGETS_BASE = 0xFFFF;

    /**
     * Result slot for Lua-started dialogs: reset to WAITING when the dialog is opened, then set to
     * OK or CANCEL by its callback; dialogs opened for the user directly leave it untouched.
     */
    private int mUserAction;
    /**
     * Index of the option picked in a single-enum dialog started from Lua, or -1 when that dialog
     * is cancelled or its pre-edit actions fail.
     */
    private int mUserSelection;

    /**
     * Single shared instance; both mUserAction and mUserSelection live here, so all dialogs write
     * to the same result slots.
     */
    private static MyWidget self = null;

    private MyWidget() {
    }

    public static MyWidget getInstance() {
        if (MyWidget.self == null)
            MyWidget.self = new MyWidget();
        return MyWidget.self;
    }

    public static void init() {
        if (MyWidget.self == null)
            MyWidget.self = new MyWidget();
    }


    /**
     * A null result from the picker means cancel; any other text is the new value and is written
     * through applyVarEdit.
     */
    private void datePickerBox(String oid, int id, boolean isLua) {
        DdDatePicker.show(HhcApp.getCurrentActivity(), oid, HhcNative.getVarValue(id), newText -> {
            if (newText == null) {
                if (isLua) {
                    mUserAction = DialogResult.CANCEL;
                }
                return;
            }
            if (isLua) {
                mUserAction = DialogResult.OK;
            }
            applyVarEdit(oid, id, newText);
        });
    }

    /**
     * Both buttons share one listener, which only records the outcome for Lua callers; the dialog
     * closes on either button as usual.
     */
    private void messageBoxImpl(String inMessage, int dialogType,
                                boolean isLuaThread, boolean immediateCall) {
        final android.content.DialogInterface.OnClickListener buttonClickListener =
                (dialog, btnId) -> {
                    if (btnId == DialogInterface.BUTTON_POSITIVE) {
                        if (isLuaThread)
                            mUserAction = DialogResult.OK;
                    } else if (btnId == DialogInterface.BUTTON_NEGATIVE) {
                        if (isLuaThread)
                            mUserAction = DialogResult.CANCEL;
                    }
                };

        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(HhcApp.getCurrentActivity())
                        .setMessage(inMessage);

        builder.setPositiveButton(android.R.string.ok, buttonClickListener);

        // Only ACKNOWLEDGE adds a Cancel button; every other type gets OK alone.
        if (dialogType == DialogType.ACKNOWLEDGE.ordinal())
            builder.setNegativeButton(android.R.string.cancel, buttonClickListener);

        builder.create().show();
    }

    public void messageBox(String inMessage, DialogType dialogType) {
        messageBoxImpl(inMessage, dialogType.ordinal(),false, false);
    }

    public void messageBox4Lua(String msg, int dialogType, boolean immediateCall) {
        Activity currentActivity = HhcApp.getCurrentActivity();
        // The reset to WAITING runs on the UI thread together with opening the dialog, so a
        // callback from an earlier dialog cannot overwrite the new WAITING state afterwards on
        // that thread.
        currentActivity.runOnUiThread(() -> {
            mUserAction = DialogResult.WAITING;
            messageBoxImpl(msg, dialogType, true, immediateCall);
        });
    }

    /**
     * toast box for lua
     */
    public void showToast4Lua(String msg) {
        Activity activity = HhcApp.getCurrentActivity();
        activity.runOnUiThread(() -> UiUtils.makeToast(HhcApp.getInstance(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Reads the variable's type and size from native code: PASSWORD variables get masked input,
     * and the native size becomes the maximum text length.
     */
    public void inputBoxImpl(String oid, String type, int id, String text, boolean isLuaThread) {
        // The native type code is used directly as an index into MitVarType's constants, so it
        // must match their declaration order.
        boolean secureInput = MitVarType.values()[HhcNative.getVarType(id)] == MitVarType.PASSWORD;
        int maxLength = HhcNative.getVarSize(id);
        DdTextInput.show(HhcApp.getCurrentActivity(), oid, type, text, secureInput, maxLength, newText -> {
            // A null text means the input was cancelled. Nothing is written.
            if (newText == null) {
                if (isLuaThread) {
                    mUserAction = DialogResult.CANCEL;
                }
                return;
            }
            if (isLuaThread) {
                mUserAction = DialogResult.OK;
            }
            applyVarEdit(oid, id, newText);
        });
    }

    public void inputBox(String oid, String type, int id, String text) {
        inputBoxImpl(oid, type, id, text, false);
    }

    public void inputBox4Lua(String oid, String type, int id, String text) {
        Activity ac = HhcApp.getCurrentActivity();
        ac.runOnUiThread(() -> {
            mUserAction = DialogResult.WAITING;
            inputBoxImpl(oid, type, id, text, true);
        });
    }

    private void timeValueBox(String oid, int id, boolean isLuaThread) {
        // The time value is handed over as the raw native long together with the variable's
        // ticks-per-unit, so the input can convert between ticks and displayed units.
        DdTimeValueInput.show(HhcApp.getCurrentActivity(), oid, null,
                HhcNative.getVarLong(id), HhcNative.timeValueTicksPerUnit(id), newText -> {
                    if (newText == null) {
                        if (isLuaThread) {
                            mUserAction = DialogResult.CANCEL;
                        }
                        return;
                    }
                    if (isLuaThread) {
                        mUserAction = DialogResult.OK;
                    }
                    applyVarEdit(oid, id, newText);
                });
    }

    /**
     * A read-only bit enum skips the pre-edit step and opens straight away; after successful
     * pre-edit actions the picker always opens writable.
     */
    public void showBitEnum(int id, boolean writable) {
        // Pre-edit actions run only for writable bit enums. They block, so they run on a worker
        // thread behind a progress dialog, and the picker opens on the main thread only if they
        // succeed.
        if (writable && HhcNative.hasPreEditActions(id)) {
            Activity activity = HhcApp.getCurrentActivity();
            if (activity == null) {
                return;
            }
            // The progress dialog is dismissed on the main thread before either outcome, so it
            // never stays open after prepareEdit returns.
            AlertDialog progress = UiUtils.showConnecting(activity,
                    activity.getString(R.string.reading_var));
            new Thread(() -> {
                boolean ok = HhcNative.prepareEdit(id);
                new Handler(Looper.getMainLooper()).post(() -> {
                    progress.dismiss();
                    if (!ok) {
                        UiUtils.showErrorToast(activity.getString(R.string.my_widget_action_failed));
                        return;
                    }
                    showBitEnumAfterPre(id, true);
                });
            }, "dd-pre-edit-bit").start();
            return;
        }
        showBitEnumAfterPre(id, writable);
    }

    private void showBitEnumAfterPre(int id, boolean writable) {
        // One-element array used as an out-parameter for the native read of the current integer
        // value.
        int[] value = new int[1];
        HhcNative.getVarIntValue(id, value);
        String oid = HhcNative.getLabel(id);
        String[] enumStrings = HhcNative.getVarEnumStrings(id);
        int[] enumInts = HhcNative.getVarEnumCodes(id);

        bitEnumBoxImpl(oid, id, enumStrings, enumInts, value[0], writable, false);
    }

    /**
     * The names and codes arrive as two parallel arrays; they must be non-null, non-empty and of
     * equal length, otherwise a read-failure toast is shown and no picker opens.
     */
    private void bitEnumBoxImpl(String oid, int id, String[] enumStrings, int[] enumInts,
                                int value, boolean writable, boolean isLua) {
        if (enumStrings == null || enumInts == null || enumStrings.length == 0
                || enumStrings.length != enumInts.length) {
            UiUtils.makeToast(HhcApp.getInstance(), R.string.var_read_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        List<DdEnumPicker.Option> options = new ArrayList<>();
        // Option i pairs enumInts[i] with enumStrings[i], keeping the native order.
        for (int i = 0; i < enumStrings.length; i++) {
            options.add(new DdEnumPicker.Option(enumInts[i], enumStrings[i]));
        }
        DdEnumPicker.showBits(HhcApp.getCurrentActivity(), oid, null, options, value, writable, picked -> {
            if (picked == null) {
                if (isLua) {
                    mUserAction = DialogResult.CANCEL;
                }
                return;
            }
            if (isLua) {
                mUserAction = DialogResult.OK;
            }
            // The picked code is written as its decimal text, e.g. code 12 becomes "12".
            applyVarEdit(oid, id, String.valueOf(picked.code));
        });
    }

    /**
     * @param inMessage message to be displayed
     * @param id        variable id
     */
    private void setVarDialogImpl(String inMessage, int id, boolean isLua) {
        // Same pre-edit flow as showBitEnum, except that a failure also reports CANCEL and
        // selection -1 to a Lua caller.
        if (HhcNative.hasPreEditActions(id)) {
            Activity activity = HhcApp.getCurrentActivity();
            if (activity == null) {
                return;
            }
            AlertDialog progress = UiUtils.showConnecting(activity,
                    activity.getString(R.string.reading_var));
            new Thread(() -> {
                boolean ok = HhcNative.prepareEdit(id);
                new Handler(Looper.getMainLooper()).post(() -> {
                    progress.dismiss();
                    if (!ok) {
                        if (isLua) {
                            mUserAction = DialogResult.CANCEL;
                            mUserSelection = -1;
                        }
                        UiUtils.showErrorToast(activity.getString(R.string.my_widget_action_failed));
                        return;
                    }
                    setVarDialogImplAfterPre(inMessage, id, isLua);
                });
            }, "dd-pre-edit").start();
            return;
        }
        setVarDialogImplAfterPre(inMessage, id, isLua);
    }

    /**
     * Dispatches on the native type: enum and bit-enum pickers, date and time-value inputs, a
     * numeric keypad for the number types, and free text input for everything else.
     */
    private void setVarDialogImplAfterPre(String inMessage, int id, boolean isLua) {
        MitVarType vt = MitVarType.values()[HhcNative.getVarType(id)];
        switch (vt) {
            case ENUMERATED: {
                String[] enumStrings = HhcNative.getVarEnumStrings(id);
                int[] enumInts = HhcNative.getVarEnumCodes(id);
                if (enumStrings == null || enumInts == null || enumStrings.length == 0
                        || enumStrings.length != enumInts.length) {
                    UiUtils.makeToast(HhcApp.getInstance(), R.string.var_read_failed, Toast.LENGTH_SHORT).show();
                    break;
                }
                List<DdEnumPicker.Option> options = new ArrayList<>();
                for (int i = 0; i < enumStrings.length; i++) {
                    options.add(new DdEnumPicker.Option(enumInts[i], enumStrings[i]));
                }
                int[] value = new int[1];
                HhcNative.getVarIntValue(id, value);
                DdEnumPicker.showSingle(HhcApp.getCurrentActivity(), HhcNative.getLabel(id),
                        null, options, value[0], true, picked -> {
                            if (picked == null) {
                                if (isLua) {
                                    mUserAction = DialogResult.CANCEL;
                                    mUserSelection = -1;
                                }
                                return;
                            }
                            if (isLua) {
                                mUserAction = DialogResult.OK;
                                // The index is the picked option's position in the list built from
                                // the native arrays, e.g. the third entry gives 2.
                                mUserSelection = options.indexOf(picked);
                            }
                            applyVarEdit(HhcNative.getLabel(id), id, String.valueOf(picked.code));
                        });
                break;
            }
            case BIT_ENUMERATED: {
                int[] value = new int[1];
                HhcNative.getVarIntValue(id, value);
                String oid = HhcNative.getLabel(id);
                String[] enumStrings = HhcNative.getVarEnumStrings(id);
                int[] enumInts = HhcNative.getVarEnumCodes(id);
                // Bit enums reached through this dialog are always writable.
                bitEnumBoxImpl(oid, id, enumStrings, enumInts, value[0], true, isLua);
                break;
            }
            case DATE:
                datePickerBox(HhcNative.getLabel(id), id, isLua);
                break;
            case TIME_VALUE:
                timeValueBox(HhcNative.getLabel(id), id, isLua);
                break;
            default: {
                // A null kind means the type has no numeric input, so the variable falls through
                // to the text input box.
                DdNumberInput.Kind kind = numberKind(vt);
                if (kind != null) {
                    DdNumberInput.show(HhcApp.getCurrentActivity(), HhcNative.getLabel(id), null,
                            inMessage, kind, HhcNative.getVarValue(id), text -> {
                                if (text == null) {
                                    if (isLua) {
                                        mUserAction = DialogResult.CANCEL;
                                    }
                                    return;
                                }
                                if (isLua) {
                                    mUserAction = DialogResult.OK;
                                }
                                applyVarEdit(HhcNative.getLabel(id), id, text);
                            });
                } else {
                    inputBoxImpl(HhcNative.getLabel(id), inMessage, id, HhcNative.getVarValue(id), isLua);
                }
                break;
            }
        }
    }

    /**
     * FLOAT and DOUBLE share the FLOAT kind; any type not listed returns null.
     */
    private static DdNumberInput.Kind numberKind(MitVarType vt) {
        switch (vt) {
            case INTEGER:
                return DdNumberInput.Kind.INTEGER;
            case UNSIGNED_INTEGER:
                return DdNumberInput.Kind.UNSIGNED;
            case FLOAT:
            case DOUBLE:
                return DdNumberInput.Kind.FLOAT;
            default:
                return null;
        }
    }

    /**
     * @param message message to be displayed
     * @param id      variable id
     */
    public void setVarDialog(String message, int id) {
        setVarDialogImpl(message, id, false);
    }

    public void setVarDialogFromLua(String message, int id) {
        Activity ac = HhcApp.getCurrentActivity();
        ac.runOnUiThread(() -> {
            mUserAction = DialogResult.WAITING;
            setVarDialogImpl(message, id, true);
        });
    }

    /**
     * Java 直接写入变量（NLU 消息、Java 内部控件等）。
     */
    @SuppressWarnings("unused")
    public void writeVarFromNlu(String oid, int id, String newValue) {
        writeVarAsync(oid, id, newValue);
    }

    /**
     * 弹窗确认写入（立即在主线程预显示，后台 setVar）。
     */
    private void applyVarEdit(String oid, int id, String newValue) {
        writeVarAsync(oid, id, newValue);
    }

    /**
     * 写后读：写入后对目标 id 读回刷新再通知 UI。
     */
    private void writeVarAsync(String oid, int id, String newValue) {
        // An edit equal to the current value skips the write: the pending mark is cleared and the
        // layer refreshed, e.g. current "12" and new "12" starts no thread. An empty string never
        // takes this shortcut and is always written.
        String current = HhcNative.getVarValue(id);
        if (newValue != null && !newValue.isEmpty() && newValue.equals(current)) {
            HhcNative.clearVarPending(id);
            HhcNative.notifyLayerChanged();
            return;
        }
        // Marking the value pending before the thread starts lets the UI show the new value at
        // once while the native write is still running.
        HhcNative.markVarPendingValue(id, newValue);
        HhcNative.notifyLayerChanged();
        new Thread(() -> {
            int err = HhcNative.setVar(id, newValue);
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                if (err != 0) {
                    // The native layer's last error text is preferred; the generic string is used
                    // only when it is null or empty.
                    String msg = HhcNative.lastWriteError();
                    if (msg == null || msg.isEmpty()) {
                        msg = HhcApp.getInstance().getString(R.string.my_widget_var_error);
                    }
                    UiUtils.showErrorToast(msg);
                    return;
                }
                // Password values are not written to the logs
                String loggedValue = MitVarType.values()[HhcNative.getVarType(id)] == MitVarType.PASSWORD
                        ? "******" : newValue;
                V6Log.op(String.format(Locale.ROOT, "修改变量 %s = %s", oid, loggedValue));
                NetLogUtils.submitLog(DdMenuActivity.getMacOrAppId(), "SET %s = %s", oid, loggedValue);
                HhcNative.notifyLayerChanged();
                main.post(HhcNative::notifyLayerChanged);
            });
            // The read-back runs on the worker thread whether or not the write succeeded, and a
            // further refresh is posted so the UI picks up the value read back.
            HhcNative.readAfterWrite(id);
            main.post(HhcNative::notifyLayerChanged);
        }, "dd-write-var").start();
    }
}
