/*
 * Builds the app's settings screen from an XML preference resource and keeps its summaries,
 * visibility and badges in line with the login session, the license, the version-update state and
 * developer mode. updatePreference does the refresh work. onResume calls it, and so does every
 * shared-preference change, each sticky version-state event, and a 500 ms tick while a download
 * runs. Click handlers open system settings screens, drive the update download and install, log
 * out, start company contact actions and show license dialogs. Each registration is paired:
 * EventBus goes with onStart/onStop, and the preference listener and progress tick go with
 * onResume/onPause. Ten quick taps on the app ID toggle developer mode, which also drives ADB and
 * lock-task state.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.admin.AdbController;
import com.quamevan.hhc.admin.LockTaskController;
import com.quamevan.hhc.feedback.FeedbackApi;
import com.quamevan.hhc.feedback.FeedbackListActivity;
import com.quamevan.hhc.login.CompanyProfile;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.Entitlement;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.OfflineLicense;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.utils.PreferenceInsets;
import com.quamevan.hhc.utils.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bound to the main looper, so the progress tick runs on the UI thread where preference views
     * are changed.
     */
    private final Handler mProgressHandler = new Handler(Looper.getMainLooper());
    /**
     * Start time and count of the current app-ID tap sequence. They live in fields so the count
     * survives the click listener being replaced on each refresh.
     */
    private long mAppIdFirstTapMs;
    private int mAppIdTapCount;
    /**
     * Reposts itself every 500 ms only while a download is in progress, so the loop ends by itself
     * once isDownloading turns false. Callers remove pending posts before posting again, so only
     * one chain is pending at a time.
     */
    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            if (VersionManager.isDownloading()) {
                updatePreference();
                mProgressHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs before setPreferencesFromResource because ListPreference reads its value with
        // getString, which fails on a value stored as an Integer under the same key.
        migrateCommRetryValue();
        setPreferencesFromResource(R.xml.setting_preference, rootKey);

        // System category is shown only in the offline license build.
        PreferenceCategory catSystem = findPreference("category_system");
        // updatePreference recomputes this visibility on every refresh.
        if (catSystem != null) catSystem.setVisible(OfflineLicense.isOfflineBuild(requireContext()));
        Preference prefPurchase = findPreference("pref_purchase");
        // updatePreference, which runs on every resume, hides this entry unconditionally, so this
        // setting lasts only until the first refresh.
        if (prefPurchase != null) prefPurchase.setVisible(!OfflineLicense.isOfflineBuild(requireContext()));

        // RSSI Filter: show the threshold in dBm in the summary.
        SeekBarPreference prefRssi = findPreference("pref_rssi_filter");
        if (prefRssi != null) {
            // The seek bar stores a non-negative offset, and subtracting 120 gives dBm. For
            // example, a stored 50 shows as -70 dBm.
            prefRssi.setSummary(getString(R.string.setting_rssi_filter_help, prefRssi.getValue() - 120));
            prefRssi.setOnPreferenceChangeListener((preference, newValue) -> {
                // newValue arrives as an Object, so it is turned into a String and parsed.
                // Returning true lets the new value be saved.
                int rssiValue = Integer.parseInt(String.valueOf(newValue));
                int dbm = rssiValue - 120;
                prefRssi.setSummary(getString(R.string.setting_rssi_filter_help, dbm));
                return true;
            });
        }

        setClickListener();
        setupAboutPreferences();
    }

    /**
     * Rewrites an Integer-typed pref_comm_retry as a String clamped to 0..3. A stored 5 becomes
     * "3" and -2 becomes "0". A value already stored as a String, or no value at all, is left as
     * is. apply updates the in-memory map at once, so the following inflate sees the String.
     */
    private void migrateCommRetryValue() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp == null) return;
        java.util.Map<String, ?> all = sp.getAll();
        Object val = all.get("pref_comm_retry");
        if (val instanceof Integer) {
            int i = Math.max(0, Math.min(3, (Integer) val));
            sp.edit().putString("pref_comm_retry", String.valueOf(i)).apply();
        }
    }

    @Override
    public void onDisplayPreferenceDialog(@NonNull Preference preference) {
        // List preferences get a Material single-choice dialog, and every other dialog preference
        // keeps the library default.
        if (preference instanceof ListPreference) {
            showListPreferenceDialog((ListPreference) preference);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Preselects the entry whose value equals the stored value. If nothing matches, or no value is
     * stored, checked stays -1 and no item is selected. Null or empty entry arrays fall back to
     * the default dialog.
     */
    private void showListPreferenceDialog(ListPreference preference) {
        CharSequence[] entries = preference.getEntries();
        CharSequence[] entryValues = preference.getEntryValues();
        if (entries == null || entryValues == null || entries.length == 0) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        String currentValue = preference.getValue();
        int checked = -1;
        for (int i = 0; i < entryValues.length; i++) {
            CharSequence v = entryValues[i];
            if (v != null && v.equals(currentValue)) {
                checked = i;
                break;
            }
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(preference.getDialogTitle() != null ? preference.getDialogTitle() : preference.getTitle())
                .setSingleChoiceItems(entries, checked, (dialog, which) -> {
                    if (which >= 0 && which < entryValues.length) {
                        String newValue = entryValues[which].toString();
                        // The change listener runs first so it can veto the value. setValue then
                        // saves it, and onSharedPreferenceChanged refreshes the summaries.
                        if (preference.callChangeListener(newValue)) {
                            preference.setValue(newValue);
                        }
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceInsets.apply(view, getListView(), 32, 8, 24);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription is sticky, so the last posted CheckState is delivered as soon as this
        // registers, and the badge shows the state reached while the screen was hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Removes any pending tick before posting, so a burst of state events never stacks several 500
     * ms loops.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onVersionState(VersionManager.CheckState state) {
        updatePreference();
        mProgressHandler.removeCallbacks(mProgressTick);
        if (VersionManager.isDownloading()) {
            mProgressHandler.post(mProgressTick);
        }
    }

    /**
     * Returns "-" for zero or negative counts. Below 1 MiB it shows whole KB, so 512000 gives "500
     * KB". Otherwise it shows MB to one decimal, so 5242880 gives "5.0 MB". Locale.US keeps '.' as
     * the decimal separator.
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) return "-";
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024d);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024d * 1024d));
    }

    private void showInstallReadyDialog(@NonNull Context context) {
        String message = getString(R.string.version_manager_ready_install, VersionManager.getNewVersion());
        String desc = VersionManager.getVersionDesc();
        // The version description is appended only when it is non-empty.
        if (!desc.isEmpty()) {
            message += getString(R.string.new_version_desc, desc);
        }
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.dialog_title_remind)
                .setMessage(message)
                .setPositiveButton(R.string.version_manager_install_now, (dialog, which) -> {
                    dialog.dismiss();
                    // getActivity is checked because the button can be pressed after the fragment
                    // has detached.
                    if (getActivity() != null) VersionManager.installApk(getActivity());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once with the current state. checkIfStale may start a check whose result
        // arrives later as a version-state event.
        updatePreference();
        VersionManager.checkIfStale();
        refreshFeedbackSummary();
        // The listener is registered here and removed in onPause, so a preference write made while
        // this screen is in front triggers a full refresh.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Restarts the progress tick if a download began while the screen was hidden.
        mProgressHandler.removeCallbacks(mProgressTick);
        if (VersionManager.isDownloading()) {
            mProgressHandler.post(mProgressTick);
        }
    }

    @Override
    public void onPause() {
        // Stops the tick before pausing so no refresh runs against a paused screen.
        mProgressHandler.removeCallbacks(mProgressTick);
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updatePreference();
    }

    private void setClickListener() {
        // The version, trial, purchase and logout keys are used without a null check, so the XML
        // must define them.
        findPreference("pref_version_badge").setOnPreferenceClickListener(preference -> {
            Context context = getContext();
            if (context == null) return true;
            // The checks run in priority order: a finished download offers installation, a running
            // one only refreshes its text, a known new version starts the download, and otherwise
            // a version check runs.
            if (VersionManager.isReady()) {
                showInstallReadyDialog(context);
            } else if (VersionManager.isDownloading()) {
                // Already downloading: just refresh the progress text
                updatePreference();
            } else if (VersionManager.hasNewVersion()) {
                // Tap to start the download.
                VersionManager.startDownload();
            } else {
                VersionManager.checkVersion(false);
                // Shows the interim state right away. The check's result arrives later through
                // onVersionState.
                updatePreference();
            }
            return true;
        });

        findPreference("pref_trial").setOnPreferenceClickListener(preference -> {
            TrialGate.showLicenseInfo(requireActivity());
            return true;
        });

        findPreference("pref_purchase").setOnPreferenceClickListener(preference -> {
            TrialGate.openPurchase(requireActivity());
            return true;
        });

        findPreference("pref_logout").setOnPreferenceClickListener(preference -> {
            showLogoutConfirm();
            return true;
        });

        Preference prefWifi = findPreference("pref_wifi");
        if (prefWifi != null) {
            prefWifi.setOnPreferenceClickListener(preference -> {
                Context context = getContext();
                if (context == null) return true;
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    // If no activity handles the intent, startActivity throws, and the catch shows
                    // a toast instead.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    UiUtils.quickToast(R.string.setting_wifi_failed);
                }
                return true;
            });
        }

        Preference prefDisplay = findPreference("pref_display");
        if (prefDisplay != null) {
            prefDisplay.setOnPreferenceClickListener(preference -> {
                Context context = getContext();
                if (context == null) return true;
                try {
                    Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    UiUtils.quickToast(R.string.setting_display_failed);
                }
                return true;
            });
        }

        Preference prefSystemSettings = findPreference("pref_system_settings");
        if (prefSystemSettings != null) {
            prefSystemSettings.setOnPreferenceClickListener(preference -> {
                // Developer mode is checked again at click time. If it is off, the entry hides
                // itself and shows a toast instead of opening system settings.
                if (!MySettings.isDeveloperMode()) {
                    preference.setVisible(false);
                    UiUtils.quickToast(R.string.developer_mode_expired);
                    return true;
                }
                Context context = getContext();
                if (context == null) return true;
                try {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (Exception e) {
                    UiUtils.quickToast(R.string.setting_system_settings_failed);
                }
                return true;
            });
        }
    }

    /**
     * Only the OK button reaches doLogout.
     */
    private void showLogoutConfirm() {
        Context context = getContext();
        if (context == null) return;
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.msg_logout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> doLogout())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The offline license is deleted first. The token is read before LoginSession.clear so the
     * server logout can still use it. The server call passes a null callback, so its result is
     * ignored. CLEAR_TASK then replaces the whole back stack with the welcome screen.
     */
    private void doLogout() {
        // Enterprise logins and logins with an asset number cannot log out.
        if (LoginSession.isEnterprise() || !TextUtils.isEmpty(LoginSession.getAssetNo())) return;
        Context context = getContext();
        if (context != null) OfflineLicense.delete(context);
        String token = LoginSession.getToken();
        LoginSession.clear();
        if (!TextUtils.isEmpty(token)) {
            // Best-effort server-side logout.
            LoginApi.logout(token, null);
        }
        // Without a context the session is still cleared, but no navigation happens.
        if (context != null) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            requireActivity().finish();
        }
    }

    /**
     * Colors the whole summary with the error color when the entitlement is blocked for any reason
     * other than NONE or LITE_SCOPE. Otherwise the text stays plain.
     */
    private void setLicenseSummary(Preference preference, CharSequence text) {
        Entitlement.BlockReason block = Entitlement.blockReason(requireContext());
        if (block != Entitlement.BlockReason.NONE
                && block != Entitlement.BlockReason.LITE_SCOPE) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.error)),
                    0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            preference.setSummary(spannable);
        } else {
            preference.setSummary(text);
        }
    }

    /**
     * Recomputes every dynamic summary and visibility from current state, so calling it repeatedly
     * is harmless. The trial, asset-expiry, logout, sort and version keys are dereferenced without
     * null checks.
     */
    private void updatePreference() {
        PreferenceCategory catSystem = findPreference("category_system");
        if (catSystem != null) {
            Context ctx = getContext();
            catSystem.setVisible(ctx != null && OfflineLicense.isOfflineBuild(ctx));
        }
        Preference prefTrial = findPreference("pref_trial");
        prefTrial.setVisible(true);
        setLicenseSummary(prefTrial, TrialGate.licenseSubtitle(requireContext()));

        // Purchase entry stays hidden.
        Preference prefPurchase = findPreference("pref_purchase");
        // Hidden on every refresh, which overrides the visibility set in onCreatePreferences.
        if (prefPurchase != null) prefPurchase.setVisible(false);

        Preference prefAssetExpiry = findPreference("pref_asset_expiry");
        if (!LoginSession.isEnterprise()) {
            // Asset expiry is shown only for enterprise logins.
            prefAssetExpiry.setVisible(false);
        } else {
            prefAssetExpiry.setVisible(true);
            String company = LoginSession.getEnterpriseName();
            // Uses a generic header when the enterprise name is empty.
            String head = company.isEmpty()
                    ? getString(R.string.setting_enterprise_help_unknown)
                    : getString(R.string.setting_enterprise_help, company);
            long exp = LoginSession.getAssetExpiresAt();
            String expLine;
            // An expiry of zero or less means "permanent". Otherwise the line shows either the
            // expired date or the date with the remaining days.
            if (exp <= 0) {
                expLine = getString(R.string.setting_asset_expiry_permanent);
            } else if (LoginSession.isAssetExpired()) {
                expLine = getString(R.string.setting_asset_expiry_expired, TrialGate.formatDate(exp));
            } else {
                expLine = getString(R.string.setting_asset_expiry_remaining,
                        TrialGate.formatDate(exp), LoginSession.getAssetRemainingDays());
            }
            // The summary has two lines: the company header, then the expiry line.
            prefAssetExpiry.setSummary(head + "\n" + expLine);
        }

        // Logout is hidden for enterprise logins.
        Preference prefLogout = findPreference("pref_logout");
        // This sets the summary. The block further down sets the final visibility, which also
        // requires an empty asset number.
        if (LoginSession.isEnterprise()) {
            prefLogout.setVisible(false);
        } else {
            prefLogout.setVisible(true);
            String who = LoginSession.getEmail();
            // Falls back to the phone number when the email is null or empty.
            if (who == null || who.isEmpty()) who = LoginSession.getPhone();
            // Guest sessions see the binding prompt instead of the account identity.
            prefLogout.setSummary(LoginSession.isGuest()
                    ? getString(R.string.guest_bind_summary)
                    : getString(R.string.setting_logout_help, who));
        }

        ListPreference prefSort = findPreference("pref_ble_sort");
        // getEntry is the label for the stored value, and it is null when the value matches no
        // entry.
        prefSort.setSummary(prefSort.getEntry());

        ListPreference prefCommRetry = findPreference("pref_comm_retry");
        if (prefCommRetry != null) {
            prefCommRetry.setSummary(prefCommRetry.getEntry());
        }

        BadgePreference prefVersionBadge = findPreference("pref_version_badge");
        String current = VersionManager.getCurrentVersion();
        String summary = getString(R.string.version_current_line, current);
        // The state is read once. The isReady, isDownloading and hasNewVersion checks come before
        // it, so those cases win over any CheckState value.
        VersionManager.CheckState state = VersionManager.getState();
        String statusText;
        boolean showBadge;
        // The badge shows only for the three update-available cases: ready, downloading and new
        // version. Check results and failures show text without a badge.
        if (VersionManager.isReady()) {
            statusText = getString(R.string.version_status_ready, VersionManager.getNewVersion());
            showBadge = true;
        } else if (VersionManager.isDownloading()) {
            // For example, 2621440 of 5242880 bytes shows as "2.5 MB" of "5.0 MB" next to the
            // percent.
            statusText = getString(R.string.version_status_downloading,
                    VersionManager.getNewVersion(),
                    VersionManager.getProgressPercent(),
                    formatSize(VersionManager.getDownloadedBytes()),
                    formatSize(VersionManager.getTotalBytes()));
            showBadge = true;
        } else if (VersionManager.hasNewVersion()) {
            statusText = getString(R.string.version_status_new, VersionManager.getNewVersion());
            showBadge = true;
        } else if (state == VersionManager.CheckState.CHECKING) {
            statusText = getString(R.string.version_manager_checking);
            showBadge = false;
        } else if (state == VersionManager.CheckState.NET_FAILED
                || state == VersionManager.CheckState.CHECK_FAILED
                || state == VersionManager.CheckState.GET_VER_INFO_FAILED) {
            statusText = getString(R.string.version_manager_status_check_failed);
            showBadge = false;
        } else if (state == VersionManager.CheckState.DOWNLOAD_FAILED) {
            statusText = getString(R.string.version_manager_status_download_failed);
            showBadge = false;
        } else if (state == VersionManager.CheckState.ALREADY_NEWEST) {
            statusText = getString(R.string.version_manager_already_newest);
            showBadge = false;
        } else {
            // Any state not listed above shows the plain "check for updates" prompt.
            statusText = getString(R.string.version_status_check);
            showBadge = false;
        }
        summary += "\n" + statusText;
        prefVersionBadge.setSummary(summary);
        prefVersionBadge.setShowBadge(showBadge);

        Preference prefLogout2 = findPreference("pref_logout");
        if (prefLogout2 != null) {
            // Final logout visibility: hidden for enterprise logins and for any session with an
            // asset number. It overrides the earlier setVisible.
            boolean v = !LoginSession.isEnterprise()
                    && TextUtils.isEmpty(LoginSession.getAssetNo());
            prefLogout2.setVisible(v);
        }

        Preference prefAppId = findPreference("pref_app_id");
        if (prefAppId != null) {
            prefAppId.setSummary(DeviceId.get());
            // The listener is set again on each refresh, but the tap state lives in the fields, so
            // a sequence continues across refreshes.
            prefAppId.setOnPreferenceClickListener(preference -> {
                long now = SystemClock.elapsedRealtime();
                // A new sequence starts when none is running or more than 3000 ms have passed
                // since its first tap. For example, with taps at 0 ms through 2800 ms, a tenth tap
                // at 3100 ms restarts the count at 1 instead of toggling.
                if (mAppIdTapCount == 0 || now - mAppIdFirstTapMs > 3000) {
                    mAppIdTapCount = 0;
                    mAppIdFirstTapMs = now;
                }
                mAppIdTapCount++;
                // The tenth tap in the window toggles developer mode. Turning it off is immediate
                // and resets the catalog flag, ADB and lock-task state. Turning it on needs the
                // password dialog.
                if (mAppIdTapCount >= 10) {
                    mAppIdTapCount = 0;
                    if (MySettings.isDeveloperMode()) {
                        MySettings.setDeveloperMode(false);
                        MySettings.setDdCatalogVisible(false);
                        AdbController.setEnabled(requireContext(), false);
                        updateDeveloperPreferences();
                        LockTaskController.apply(requireActivity());
                        UiUtils.quickToast(R.string.developer_mode_disabled);
                    } else {
                        showDeveloperPasswordDialog();
                    }
                }
                return true;
            });
        }
        updateDeveloperPreferences();
    }

    /** Daily developer password: the current UTC epoch day number. */
    private static long currentDeveloperPassword() {
        // The value changes at UTC midnight whatever the device time zone is.
        return java.time.LocalDate.now(java.time.ZoneOffset.UTC).toEpochDay();
    }

    private void showDeveloperPasswordDialog() {
        Context context = getContext();
        if (context == null) return;
        final android.widget.EditText input = new android.widget.EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.developer_password_hint);
        input.setSingleLine(true);
        android.widget.FrameLayout container = new android.widget.FrameLayout(context);
        // Converts 24 dp to pixels. At density 2.0 that gives 48 px on the sides and 24 px on top.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(input);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.developer_password_title)
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by back or an outside tap, so only the buttons close it.
        dialog.setCancelable(false);
        // The positive button's listener is replaced after show, because getButton returns a
        // button only once the dialog is shown. With the builder's default listener a wrong entry
        // would close the dialog.
        dialog.setOnShowListener(shown -> dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    android.text.Editable text = input.getText();
                    // The input is trimmed and compared as a decimal string, so an entry with
                    // leading zeros does not match.
                    String entered = text == null ? "" : text.toString().trim();
                    String expected = String.valueOf(currentDeveloperPassword());
                    if (expected.equals(entered)) {
                        dialog.dismiss();
                        // Turning the mode on mirrors the turn-off path: the catalog flag, the
                        // preference and ADB sync, then the lock-task re-apply.
                        MySettings.setDeveloperMode(true);
                        MySettings.setDdCatalogVisible(true);
                        updateDeveloperPreferences();
                        LockTaskController.apply(requireActivity());
                        UiUtils.quickToast(R.string.developer_mode_enabled_today);
                    } else {
                        // A wrong entry keeps the dialog open, shows an error and selects the text
                        // for retyping.
                        input.setError(getString(R.string.developer_password_wrong));
                        input.selectAll();
                    }
                }));
        dialog.show();
        input.requestFocus();
    }

    /**
     * Each company item is removed from the About category when its value is empty. Otherwise the
     * item shows the value, and some items also get a contact action.
     */
    private void setupAboutPreferences() {
        PreferenceCategory catAbout = findPreference("category_about");
        if (catAbout == null) return;

        Preference prefCompanyName = findPreference("company_info_name");
        if (prefCompanyName != null) {
            String name = HhcApp.getCompanyName();
            // A name of zero or one character counts as absent.
            if (name == null || name.length() <= 1) {
                catAbout.removePreference(prefCompanyName);
            } else {
                prefCompanyName.setSummary(name);
            }
        }

        Preference prefCompanyAddress = findPreference("company_info_address");
        if (prefCompanyAddress != null) {
            String address = HhcApp.getCompanyAddress();
            if (TextUtils.isEmpty(address)) {
                catAbout.removePreference(prefCompanyAddress);
            } else {
                prefCompanyAddress.setSummary(address);
            }
        }

        Preference prefWeb = findPreference("company_info_web");
        if (prefWeb != null) {
            String web = CompanyProfile.getWeb();
            if (!TextUtils.isEmpty(web)) {
                prefWeb.setSummary(web);
                Uri url = Uri.parse(web.startsWith("http:") || web.startsWith("https:")
                        ? web : "http://" + web);
                // With an intent set, the preference launches it on click without a listener.
                prefWeb.setIntent(new Intent(Intent.ACTION_VIEW, url));
            } else {
                catAbout.removePreference(prefWeb);
            }
        }

        Preference prefFax = findPreference("company_info_fax");
        if (prefFax != null) {
            String fax = CompanyProfile.getFax();
            if (!TextUtils.isEmpty(fax)) {
                prefFax.setSummary(fax);
            } else {
                catAbout.removePreference(prefFax);
            }
        }

        Preference prefTel = findPreference("company_info_tel");
        if (prefTel != null) {
            String tel = CompanyProfile.getTel();
            if (!TextUtils.isEmpty(tel)) {
                prefTel.setSummary(tel);
                prefTel.setOnPreferenceClickListener(preference -> {
                    try {
                        // Removes whitespace and hyphens before building the tel: URI, so "12
                        // 34-56" dials "123456". Launch failures show a toast.
                        String raw = tel.replaceAll("[\\s-]", "");
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + raw)));
                    } catch (Exception e) {
                        UiUtils.quickToast(R.string.trial_no_contact);
                    }
                    return true;
                });
            } else {
                catAbout.removePreference(prefTel);
            }
        }

        Preference prefEmail = findPreference("company_info_email");
        if (prefEmail != null) {
            String email = CompanyProfile.getEmail();
            if (!TextUtils.isEmpty(email)) {
                prefEmail.setSummary(email);
                prefEmail.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:" + email));
                    // The email app is started only if some activity resolves the mailto intent.
                    // Otherwise an alert is shown.
                    if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        UiUtils.Alert(R.string.alert_no_email_app);
                    }
                    return true;
                });
            } else {
                catAbout.removePreference(prefEmail);
            }
        }

        Preference prefFeedback = findPreference("pref_feed_back");
        if (prefFeedback != null) {
            prefFeedback.setOnPreferenceClickListener(p -> {
                startActivity(new Intent(requireContext(), FeedbackListActivity.class));
                return true;
            });
        }

        Preference prefRating = findPreference("pref_rating");
        if (prefRating != null) {
            prefRating.setOnPreferenceClickListener(p -> {
                startActivity(new Intent(requireContext(), RatingActivity.class));
                return true;
            });
        }

        Preference prefCopyright = findPreference("pref_copyright_app");
        if (prefCopyright != null) {
            prefCopyright.setOnPreferenceClickListener(p -> {
                showCopyrightDialog();
                return true;
            });
        }

        Preference prefLicense = findPreference("pref_license_third_party");
        if (prefLicense != null) {
            prefLicense.setOnPreferenceClickListener(p -> {
                showLicenseDialog(R.raw.license_third_party,
                        R.string.help_license_third_party_dialog_title);
                return true;
            });
        }
    }

    /**
     * Fetches the first page of 20 feedback items on each resume, but only reads unreadTotal,
     * which defaults to 0 when missing. The summary and badge appear only when unread is above
     * zero.
     */
    private void refreshFeedbackSummary() {
        Preference prefFeedback = findPreference("pref_feed_back");
        if (prefFeedback == null) return;
        FeedbackApi.list(1, 20, (errCode, errMsg, data) -> {
            // The result arrives asynchronously, so isAdded guards against updating a detached
            // fragment. On an error code the previous summary stays.
            if (errCode != 0 || !isAdded()) return;
            int unread = data.optInt("unreadTotal", 0);
            prefFeedback.setSummary(unread > 0
                    ? getString(R.string.help_feedback_unread, unread)
                    : getString(R.string.help_feedback_summary));
            if (prefFeedback instanceof BadgePreference) {
                ((BadgePreference) prefFeedback).setShowBadge(unread > 0);
            }
        });
    }

    private void showCopyrightDialog() {
        String copyright = CompanyProfile.getCopyrightNotice();
        // Uses the built-in notice text when the profile provides none.
        String message = TextUtils.isEmpty(copyright)
                ? getString(R.string.copyright_notice_body) : copyright;
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.help_copyright_app)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Reads the raw resource as UTF-8 line by line, which turns every line ending into '\n', then
     * trims the result. On an IOException the partial text read so far is returned.
     */
    private String readRawText(int resId) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ignored) {
            // Read error: return whatever was read so far.
        }
        return sb.toString().trim();
    }

    private void showLicenseDialog(int resId, int titleResId) {
        String content = readRawText(resId);
        // An empty or unreadable resource shows the title as the message, so the dialog is never
        // blank.
        if (content.isEmpty()) content = getString(titleResId);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(titleResId)
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Keeps the developer category, the system-settings entry and ADB in line with the
     * developer-mode flag. updatePreference calls it on every refresh, and the mode toggles call
     * it directly.
     */
    private void updateDeveloperPreferences() {
        boolean visible = MySettings.isDeveloperMode();
        PreferenceCategory catDeveloper = findPreference("category_developer");
        if (catDeveloper != null) {
            catDeveloper.setVisible(visible);
        }

        Preference prefSystemSettings = findPreference("pref_system_settings");
        if (prefSystemSettings != null) {
            prefSystemSettings.setVisible(visible);
        }

        Context ctx = getContext();
        // ADB is written only when its current state differs from the target, so most refreshes
        // change nothing.
        if (ctx != null && AdbController.isEnabled(ctx) != visible) {
            AdbController.setEnabled(ctx, visible);
        }
    }
}
