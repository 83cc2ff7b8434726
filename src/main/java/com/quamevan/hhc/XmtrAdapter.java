/*
 * Binds a list of field devices to cards and turns taps on each card's two buttons into launches
 * of the device-menu screen. The advanced button is gated behind licensing, login and trial
 * checks. Binding fills the text fields, the MAC row and a remotely loaded image. The normal
 * button opens the shared COMMON table at once, while the advanced button runs openAdvancedMenu,
 * which may log in as a guest, start or recheck a trial, or ask the server whether the device's
 * table is in scope before openAdvancedMenuNow picks a DD file. Paths that reach a table end in
 * gotoDeviceMenu, and every network step sets trialFlowRunning so further taps are ignored until
 * its reply is handled.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.login.CompanyProfile;
import com.quamevan.hhc.login.Entitlement;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.OfflineLicense;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.LogSubject;
import com.quamevan.hhc.utils.NetLogUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.util.List;

import org.json.JSONObject;

public class XmtrAdapter extends RecyclerView.Adapter<XmtrAdapter.XmtrCardViewHolder> {
    /**
     * Read by position in onBindViewHolder and getItemCount; the adapter keeps the caller's list
     * itself rather than its own copy.
     */
    private final List<Xmtr> mXmtrList;
    /** 试用开通/检查进行中，避免重复触发。 */
    private boolean trialFlowRunning;

    /**
     * Looks up the card's child views once per inflated layout so that each bind only sets values.
     */
    public static class XmtrCardViewHolder extends RecyclerView.ViewHolder {
        public TextView tag;
        public TextView brand;
        public TextView model;
        public TextView ddName;
        public TextView addr;
        public TextView mac;
        public LinearLayout macField;

        public Button btnNormal;
        public Button btnAdvanced;

        public ImageView image;

        public XmtrCardViewHolder(@NonNull View view) {
            super(view);
            tag = view.findViewById(R.id.text_xmtr_tag);
            brand = view.findViewById(R.id.text_xmtr_brand);
            model = view.findViewById(R.id.text_xmtr_model);
            ddName = view.findViewById(R.id.text_xmtr_dd);
            addr = view.findViewById(R.id.text_xmtr_addr);
            mac = view.findViewById(R.id.text_xmtr_mac);
            macField = view.findViewById(R.id.card_field_xmtr_mac);

            btnNormal = view.findViewById(R.id.btn_normal_dd);
            btnAdvanced = view.findViewById(R.id.btn_advanced_dd);

            image = view.findViewById(R.id.image_xmtr);
        }
    }

    public XmtrAdapter(List<Xmtr> xmtrList) {
        mXmtrList = xmtrList;
    }

    @NonNull
    @Override
    public XmtrCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.xmtr_card, parent, false);
        return new XmtrCardViewHolder(view);
    }

    /**
     * Normal-title shorthand, used by the COMMON button and by a device's own valid DD.
     */
    private void gotoDeviceMenu(Context ctx, Xmtr xmtr, String ddFile) {
        gotoDeviceMenu(ctx, xmtr, ddFile, false);
    }

    /** compatibleMode：在标题后追加兼容模式后缀。 */
    private void gotoDeviceMenu(Context ctx, Xmtr xmtr, String ddFile, boolean compatibleMode) {
        Intent intent = new Intent(ctx, DdMenuActivity.class);

        Bundle bundle = new Bundle();

        // Title choice: the model when names are resolved and the model is non-empty, otherwise
        // the tag, otherwise the DD file. For example, unresolved names with an empty tag tapped
        // from the normal button give the title "COMMON".
        String modelText = xmtr.namesResolved && !xmtr.model.isEmpty() ? xmtr.model : (xmtr.tag.isEmpty() ? ddFile : xmtr.tag);
        // 兼容模式：标题后加兼容模式提示
        if (compatibleMode) {
            modelText = modelText + ctx.getString(R.string.xmtr_compatible_mode);
        }
        // 记录进入设备菜单的日志
        NetLogUtils.submitLog(
                LogSubject.forDevice(xmtr.mac, xmtr.mfgId, xmtr.devType, xmtr.universalRev, xmtr.uid),
                "ENTER ddId=%s, ddFile=%s, mobile=%s",
                xmtr.ddName, ddFile, Build.MODEL);

        bundle.putString("title", modelText);
        // The context must be an XmtrActivity, because connectType and rssi are read from it; any
        // other context throws ClassCastException here.
        bundle.putSerializable("connectType", ((XmtrActivity) ctx).connectType);
        bundle.putInt("rssi", ((XmtrActivity) ctx).rssi);

        // ddId carries the device's own DD name, while ddName carries the file actually opened,
        // which may be COMMON, a referenced DD or a similar one.
        bundle.putString("ddId", xmtr.ddName);
        bundle.putString("ddName", ddFile);
        bundle.putInt("pollAddr", xmtr.pollAddr);
        bundle.putInt("mfg", xmtr.mfgId);
        bundle.putInt("devType", xmtr.devType);
        bundle.putInt("devRev", xmtr.devRev);
        bundle.putInt("universalRev", xmtr.universalRev);
        bundle.putByteArray("uid", xmtr.uid);

        bundle.putString("mac", xmtr.mac);

        intent.putExtras(bundle);

        ctx.startActivity(intent);
    }

    /**
     * Every view is set on each bind, including shown or hidden rows and buttons, because a
     * recycled holder keeps whatever the previous device left in it.
     */
    @Override
    public void onBindViewHolder(@NonNull XmtrCardViewHolder holder, int pos) {
        Context ctx = holder.itemView.getContext();

        Xmtr xmtr = mXmtrList.get(pos);
        holder.tag.setText(xmtr.tag);
        // 厂商型号尚未解析时显示省略号占位
        holder.brand.setText(xmtr.namesResolved ? xmtr.brand : "\u2026");
        holder.model.setText(xmtr.namesResolved ? xmtr.model : "\u2026");
        holder.addr.setText(String.valueOf(xmtr.pollAddr));
        holder.ddName.setText(xmtr.hartDd);
        // 有 MAC 时显示，否则隐藏该行。
        if (xmtr.mac != null) {
            holder.macField.setVisibility(View.VISIBLE);
            holder.mac.setText(xmtr.mac);
        } else {
            holder.macField.setVisibility(View.GONE);
        }

        // Resets to the default picture before the asynchronous load, so a recycled card never
        // shows the previous device's image while loading. The same default is used if the load
        // fails.
        holder.image.setImageResource(R.drawable.default_xmtr);
        // The image path is keyed by the device's productId.
        String url = String.format("http://hhc-app.example/images/%s.jpg", xmtr.productId);
        Glide.with(ctx)
                .load(url)
                .error(R.drawable.default_xmtr)
                .into(holder.image);

        // 没有可用的高级 DD 时隐藏高级表按钮
        if (!xmtr.isDdValid && !xmtr.hasRefDd() && !xmtr.hasCandidateDd()) {
            // Hidden under exactly the conditions in which openAdvancedMenuNow would find no DD to
            // open: no valid own DD, no referenced DD and no candidate.
            holder.btnAdvanced.setVisibility(View.GONE);
        } else {
            holder.btnAdvanced.setVisibility(View.VISIBLE);
        }

        // 普通表始终可点，使用通用 COMMON 表。
        holder.btnNormal.setOnClickListener(view -> gotoDeviceMenu(ctx, xmtr, "COMMON"));
        // Listeners are reassigned on every bind so each one captures the xmtr at this position
        // rather than one from an earlier bind.
        holder.btnAdvanced.setOnClickListener(view -> openAdvancedMenu(ctx, xmtr));
    }

    /** 高级 DD 入口调度：有离线许可直接进表；否则按登录状态和阻断原因分流。 */
    private void openAdvancedMenu(Context ctx, Xmtr xmtr) {
        // Dialogs and later activity starts need a live Activity, so any other context, a
        // finishing or destroyed activity, or a flow already in progress makes the tap a no-op.
        if (!(ctx instanceof android.app.Activity)) {
            return;
        }
        android.app.Activity act = (android.app.Activity) ctx;
        if (act.isFinishing() || act.isDestroyed()) return;
        if (trialFlowRunning) return;

        // 离线许可有效则直接进表
        if (OfflineLicense.isValid(act)) {
            // A valid offline license skips login, trial and server scope checks entirely.
            openAdvancedMenuNow(ctx, xmtr);
            return;
        }

        // 未登录先访客登录
        if (!LoginSession.isLoggedIn()) {
            guestLoginThenOpen(act, xmtr);
            return;
        }

        // 已登录：按阻断原因分流
        Entitlement.BlockReason reason = Entitlement.blockReason(ctx);
        // Branch order matters: offline license, then login, then each block reason, then an
        // available trial, and only then the server scope check.
        if (reason == Entitlement.BlockReason.TRIAL_DEVICE_USED) {
            // 本机试用已用：回查 profile 再决定
            refreshTrialUsedThenOpen(act, xmtr);
            return;
        }
        if (reason == Entitlement.BlockReason.TRIAL_NOT_STARTED) {
            // 尚未开试用：先开通试用再进表
            startTrialThenOpen(act, xmtr);
            return;
        }

        // lite 许可：向服务端查询所需许可后提示
        if (reason == Entitlement.BlockReason.LITE_SCOPE) {
            checkLiteScopeThenShow(act, xmtr);
            return;
        }

        // Any remaining non-NONE reason is logged with its expiry and shown as a locked notice,
        // without opening the table.
        if (reason != Entitlement.BlockReason.NONE) {
            // 其它受限原因：显示拦截说明
            V6Log.i("XmtrAdapter", "advanced menu blocked: reason=" + reason
                    + " expiresAt=" + Entitlement.blockExpiresAt(ctx));
            com.quamevan.hhc.login.TrialGate.showAdvancedLocked(act, reason,
                    Entitlement.blockExpiresAt(ctx));
            return;
        }

        // 有权限且可开试用时先自动开通
        if (LoginSession.isTrialAvailable()) {
            startTrialThenOpen(act, xmtr);
            return;
        }

        // Reached only when nothing blocks and no trial is on offer.
        openAdvancedMenuWithScopeCheck(act, xmtr);
    }

    /** lite 许可：联网时调 /dd/resolve 取得所需许可后显示升级提示；离线直接提示。 */
    private void checkLiteScopeThenShow(android.app.Activity act, Xmtr xmtr) {
        // Offline, the lite prompt is shown with an empty required license instead of asking the
        // server.
        if (!HttpUtils.isInternetAvailable()) {
            com.quamevan.hhc.login.TrialGate.showLiteScopeRequired(act, "", null);
            return;
        }
        // Set before the dialog and thread start, and cleared on the UI thread, so
        // openAdvancedMenu ignores taps until the reply has been handled.
        trialFlowRunning = true;
        AlertDialog loading = UiUtils.showConnecting(act, act.getString(R.string.dd_scope_checking));
        new Thread(() -> {
            String required = "";
            JSONObject body = null;
            try {
                // The resolve result itself is unused, so every outcome ends in the lite prompt.
                // The required license is filled only from a 2014 error body; it stays empty on
                // success, on other error codes and on any other throwable.
                DdRemoteApi.resolve(xmtr.mfgId, xmtr.devType, xmtr.devRev, xmtr.universalRev, false);
            } catch (DdRemoteApi.ApiException e) {
                // 2014：服务端返回所需许可
                if (e.code == 2014) {
                    required = com.quamevan.hhc.login.TrialGate.requiredLicense(e.data);
                    body = e.data;
                }
            } catch (Throwable ignored) {
            }
            // Copied into finals because the runOnUiThread lambda can capture only effectively
            // final locals.
            final String reqF = required;
            final JSONObject bodyF = body;
            act.runOnUiThread(() -> {
                // The dialog is dismissed and the flag cleared before the activity-alive check, so
                // neither stays stuck after the activity has gone.
                dismiss(loading);
                trialFlowRunning = false;
                if (act.isFinishing() || act.isDestroyed()) return;
                // The 2014 body also updates the session profile, so local license state follows
                // the server's reply.
                if (bodyF != null) LoginSession.updateProfile(bodyF);
                com.quamevan.hhc.login.TrialGate.showLiteScopeRequired(act, reqF, null);
            });
        }, "dd-lite-scope-check").start();
    }

    /** 进高级表前调 /dd/resolve 校验许可范围；离线或出错时直接进表。 */
    private void openAdvancedMenuWithScopeCheck(android.app.Activity act, Xmtr xmtr) {
        // Offline, the check is skipped and the table opens directly.
        if (!HttpUtils.isInternetAvailable()) {
            openAdvancedMenuNow(act, xmtr);
            return;
        }
        trialFlowRunning = true;
        AlertDialog loading = UiUtils.showConnecting(act, act.getString(R.string.dd_scope_checking));
        new Thread(() -> {
            // Stays null unless the server rejects with 2014; success, other error codes and other
            // throwables all go on to open the table.
            String required = null;
            JSONObject body = null;
            DdRemoteApi.Resolved resolved = null;
            try {
                resolved = DdRemoteApi.resolve(xmtr.mfgId, xmtr.devType, xmtr.devRev, xmtr.universalRev, false);
            } catch (DdRemoteApi.ApiException e) {
                // 2014：超出许可范围
                if (e.code == 2014) {
                    required = com.quamevan.hhc.login.TrialGate.requiredLicense(e.data);
                    body = e.data;
                }
            } catch (Throwable ignored) {
            }
            final String reqF = required;
            final JSONObject bodyF = body;
            final DdRemoteApi.Resolved resolvedF = resolved;
            act.runOnUiThread(() -> {
                dismiss(loading);
                trialFlowRunning = false;
                if (act.isFinishing() || act.isDestroyed()) return;
                // An empty required string counts as no requirement, so a 2014 body without a
                // license name still leads on to the table.
                if (reqF != null && !reqF.isEmpty()) {
                    if (bodyF != null) LoginSession.updateProfile(bodyF);
                    com.quamevan.hhc.login.TrialGate.showScopeRequired(act, reqF, null);
                    return;
                }
                // 访问受限时先提示到期信息，确认后进表
                if (resolvedF != null && resolvedF.accessLimited) {
                    // A limited grant first shows its expiry notice; the table opens only after OK
                    // is pressed there.
                    showAccessLimitedThenOpen(act, xmtr, resolvedF);
                    return;
                }
                openAdvancedMenuNow(act, xmtr);
            });
        }, "dd-scope-check").start();
    }

    /** 未登录时先访客登录；成功后重新进入高级表入口调度。 */
    private void guestLoginThenOpen(android.app.Activity act, Xmtr xmtr) {
        // Shares the flag with the trial flows, so a pending guest login blocks further taps.
        trialFlowRunning = true;
        AlertDialog loadingDlg = UiUtils.showConnecting(act, act.getString(R.string.trial_starting));
        LoginApi.guestLogin((code, msg, data) -> {
            dismiss(loadingDlg);
            // Cleared before the recursive openAdvancedMenu call below; otherwise the re-entry
            // would see the flag set and return at once.
            trialFlowRunning = false;
            if (act.isFinishing() || act.isDestroyed()) return;
            // Code 0 saves the session and marks it as a guest. Codes 2011 and -1 get fixed
            // messages. Any other code shows the server's message, or the generic failure text
            // when that message is null or empty.
            if (code == 0) {
                LoginSession.saveLogin(data);
                LoginSession.markGuest();
                // Re-runs the whole dispatch under the new session, so the offline license, block
                // reasons and trial offers are checked afresh.
                openAdvancedMenu(act, xmtr);
            } else if (code == 2011) {
                UiUtils.makeToast(act, R.string.login_guest_bound, Toast.LENGTH_LONG).show();
            } else if (code == -1) {
                UiUtils.makeToast(act, R.string.login_network_error, Toast.LENGTH_LONG).show();
            } else {
                UiUtils.makeToast(act, msg == null || msg.isEmpty()
                        ? act.getString(R.string.login_failed) : msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 已登录用户开通试用，成功后再进高级表；设备已用/失败则拦截说明。 */
    private void startTrialThenOpen(android.app.Activity act, Xmtr xmtr) {
        trialFlowRunning = true;
        // 开通期间显示加载框
        AlertDialog loadingDlg = UiUtils.showConnecting(act, act.getString(R.string.trial_starting));
        // Success updates the profile and opens the table directly through openAdvancedMenuNow,
        // skipping the server scope check and the access notice.
        LoginApi.startTrial(LoginSession.getToken(), (code, msg, data) -> {
            dismiss(loadingDlg);
            trialFlowRunning = false;
            if (act.isFinishing() || act.isDestroyed()) return;
            if (code == 0) {
                LoginSession.updateProfile(data);
                openAdvancedMenuNow(act, xmtr);
            } else if (code == 2008) {
                // Code 2008 records the used-trial flag in the session before showing the notice.
                LoginSession.markTrialDeviceUsed();
                com.quamevan.hhc.login.TrialGate.showDeviceTrialUsed(act);
            } else if (code == 2014) {
                // 超出许可范围：按所需许可提示
                String required = com.quamevan.hhc.login.TrialGate.requiredLicense(data);
                // The profile is updated first, so the lite-scope test and the fallback block
                // reason below read the refreshed state. The prompt is the required license when
                // one is named, else the lite prompt when the scope is "lite", else the generic
                // locked notice.
                LoginSession.updateProfile(data);
                if (!required.isEmpty()) {
                    com.quamevan.hhc.login.TrialGate.showScopeRequired(act, required, null);
                } else if ("lite".equals(LoginSession.getLicenseScope())) {
                    com.quamevan.hhc.login.TrialGate.showLiteScopeRequired(act, "", null);
                } else {
                    com.quamevan.hhc.login.TrialGate.showAdvancedLocked(act,
                            Entitlement.blockReason(act), Entitlement.blockExpiresAt(act));
                }
            } else if (code == 2001) {
                // Code 2001 clears the session and restarts at the login screen; NEW_TASK plus
                // CLEAR_TASK drops the existing task's back stack.
                LoginSession.clear();
                UiUtils.makeToast(act, R.string.login_expired, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(act, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(intent);
            } else if (code == -1) {
                UiUtils.makeToast(act, R.string.login_network_error, Toast.LENGTH_LONG).show();
            } else {
                UiUtils.makeToast(act, msg == null || msg.isEmpty()
                        ? act.getString(R.string.login_failed) : msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 本机试用已用时回查 /user/profile：仍为已用则拦截，否则重新进入高级表入口调度。
     * 离线或回查失败时按本机标志拦截。
     */
    private void refreshTrialUsedThenOpen(android.app.Activity act, Xmtr xmtr) {
        if (trialFlowRunning) return;
        // 离线：按本机标志拦截
        if (!HttpUtils.isInternetAvailable()) {
            // Offline, the local used flag alone decides, without asking the server.
            com.quamevan.hhc.login.TrialGate.showDeviceTrialUsed(act);
            return;
        }
        trialFlowRunning = true;
        // No loading dialog is shown here; only the flag blocks repeated taps while the profile
        // request is pending.
        LoginApi.profile(LoginSession.getToken(), (code, msg, data) -> {
            // Cleared before the possible re-dispatch below, which would otherwise return early.
            trialFlowRunning = false;
            if (act.isFinishing() || act.isDestroyed()) return;
            if (code == 0) {
                LoginSession.updateProfile(data);
                // If the refreshed profile still reports the trial as used, the notice is shown;
                // otherwise the full dispatch runs again so the updated session picks the branch.
                if (LoginSession.isTrialDeviceUsed()) {
                    com.quamevan.hhc.login.TrialGate.showDeviceTrialUsed(act);
                } else {
                    openAdvancedMenu(act, xmtr);
                }
            } else if (code == 2001) {
                // 登录失效 → 清会话、回登录页
                LoginSession.clear();
                UiUtils.makeToast(act, R.string.login_expired, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(act, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(intent);
            } else {
                // 回查失败：按本机标志拦截
                com.quamevan.hhc.login.TrialGate.showDeviceTrialUsed(act);
            }
        });
    }

    /**
     * 访问受限时提示当前许可、到期日或剩余天数及升级联系方式；点确定后进表。
     * 既无到期时间也无剩余天数时直接进表。
     */
    private void showAccessLimitedThenOpen(android.app.Activity act, Xmtr xmtr,
                                           DdRemoteApi.Resolved res) {
        // Server-supplied remaining days take precedence; a count is derived from the expiry only
        // when no positive day count came back.
        long expAt = res.accessExpiresAt;
        int days = res.accessRemainingDays;
        if (days <= 0 && expAt > 0) {
            // 由到期时间（秒）向上取整算剩余天数
            long remain = expAt - LoginSession.serverNowMs() / 1000L;
            // Rounds up to whole days. For example, 90000 seconds left gives (90000 + 86399) /
            // 86400 = 2, and exactly 86400 seconds gives 1. An expiry already in the past leaves
            // days unchanged.
            if (remain > 0) days = (int) ((remain + 86399L) / 86400L);
        }
        // Trial access selects the trial title and message strings instead of the license ones.
        boolean trial = "table_trial".equals(res.accessSource);

        StringBuilder sb = new StringBuilder();
        // 当前许可范围
        String scope = LoginSession.getLicenseScope();
        if (!scope.isEmpty()) {
            // A trial under any scope other than max uses the message variant that also names
            // res.ddId.
            boolean excluded = trial && !"max".equalsIgnoreCase(scope);
            String scopeDesc = com.quamevan.hhc.login.TrialGate.scopeLabel(act, scope);
            String line = excluded
                    ? act.getString(R.string.dd_access_current_excluded, scopeDesc, res.ddId)
                    : act.getString(R.string.dd_access_current, scopeDesc);
            sb.append(line).append("\n");
        }
        // 按授权方式给出到期日或剩余天数
        if (expAt > 0) {
            // With an expiry, both the date and max(days, 0) are formatted in, so a past expiry
            // shows zero days rather than a negative count.
            sb.append(act.getString(trial ? R.string.dd_access_trial_msg : R.string.dd_access_license_msg,
                    com.quamevan.hhc.login.TrialGate.formatDate(expAt), Math.max(days, 0)));
        } else if (days > 0) {
            // Without an expiry, a positive day count alone is shown.
            sb.append(act.getString(trial ? R.string.dd_access_trial_days : R.string.dd_access_license_days,
                    days));
        } else {
            // 无到期信息也无剩余天数：直接进表
            openAdvancedMenuNow(act, xmtr);
            return;
        }
        // 非 max 档追加升级说明及联系电话/邮箱
        if (!"max".equalsIgnoreCase(scope)) {
            // The upgrade section is added for every scope except max, including an empty one;
            // contact lines appear only for the values that are set.
            String tel = CompanyProfile.getTel();
            String email = CompanyProfile.getEmail();
            boolean noTel = TextUtils.isEmpty(tel);
            boolean noEmail = TextUtils.isEmpty(email);
            if (noTel && noEmail) {
                sb.append("\n").append(act.getString(R.string.dd_access_upgrade_max_no_contact));
            } else {
                sb.append("\n").append(act.getString(R.string.dd_access_upgrade_max));
                if (!noTel) sb.append("\n").append(act.getString(R.string.trial_contact_tel, tel));
                if (!noEmail) sb.append("\n").append(act.getString(R.string.trial_contact_email, email));
            }
        }
        // The only button is OK, and pressing it is the only way this notice opens the table.
        new MaterialAlertDialogBuilder(act)
                .setTitle(trial ? R.string.dd_access_trial_title
                        : R.string.dd_access_license_title)
                .setMessage(sb)
                .setPositiveButton(android.R.string.ok,
                        (dlg, w) -> openAdvancedMenuNow(act, xmtr))
                .show();
    }

    /**
     * Null-safe. Exceptions are swallowed because a late reply can arrive after the dialog's
     * window is no longer usable.
     */
    private static void dismiss(AlertDialog d) {
        try {
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Priority order: the device's own valid DD, then a referenced DD under its normal title, then
     * a similar candidate opened with the compatibility suffix, and a toast when none exists.
     */
    private void openAdvancedMenuNow(Context ctx, Xmtr xmtr) {
        if (xmtr.isDdValid) {
            gotoDeviceMenu(ctx, xmtr, xmtr.ddName);
        } else if (xmtr.hasRefDd()) {
            // 引用的 DD：不显示兼容后缀
            gotoDeviceMenu(ctx, xmtr, xmtr.refDd, false);
        } else if (xmtr.hasCandidateDd()) {
            // 候选的相似 DD：以兼容模式打开
            gotoDeviceMenu(ctx, xmtr, xmtr.similarDd, true);
        } else {
            UiUtils.makeToast(ctx, R.string.xmtr_no_advanced_menu, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return mXmtrList.size();
    }
}
