/*
 * Drives the sign-in screen: the user picks phone or email mode, requests a one-time code, then
 * logs in with it, or takes a guest trial instead. Each action passes local format checks, sets a
 * busy flag, shows the spinner and calls LoginApi. Its callback clears the flag, then does one of
 * three things: saves the session through LoginSession and moves to HomeActivity, hands
 * trial-related codes to TrialGate dialogs, or turns the result code into an inline error via
 * errorText. The click handlers check the busy flags and the resend countdown first, so an
 * overlapping request is dropped rather than queued. When no device is bound yet, the user must
 * accept a confirmation dialog before the login request is sent.
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.databinding.ActivityLoginBinding;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.utils.UiUtils;

import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Resend wait in seconds, used when the server's retryAfter is missing or not positive, and as
     * the default in the too-frequent message.
     */
    private static final int DEFAULT_COUNTDOWN = 60;

    /**
     * Bound to the main looper so the countdown ticks run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ActivityLoginBinding binding;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Busy flags: sending covers a code request, loggingIn a login request, confirming an open
     * bind dialog and guestLoggingIn the guest request; the click handlers read them to refuse a
     * second action while one is running.
     */
    private boolean sending;
    private boolean loggingIn;
    private boolean confirming;
    private boolean guestLoggingIn;
    /**
     * Chooses which input, validator and LoginApi call sendSms and login use; errorText also reads
     * it to pick account or phone wording.
     */
    private boolean emailMode;
    /**
     * Seconds left before a new code can be requested; any value above zero keeps the send button
     * disabled.
     */
    private int countdown;
    /**
     * The pending countdown runnable, replaced on each startCountdown and removed in onDestroy.
     */
    private Runnable ticker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.textAppVer.setText(getString(R.string.app_ver, VersionManager.getCurrentVersion()));

        // Hide the bottom info while the soft keyboard takes up more than 15% of the screen
        keyboardListener = () -> {
            Rect r = new Rect();
            View rootView = binding.getRoot();
            rootView.getWindowVisibleDisplayFrame(r);
            int displayHeight = rootView.getRootView().getHeight();
            int keypadHeight = displayHeight - r.bottom;
            // Example: a 2000 px root view with the visible frame ending at 1400 gives 600 px,
            // above the 300 px threshold, so the keyboard counts as open.
            boolean isKeyboardOpen = keypadHeight > displayHeight * 0.15;
            binding.bottomInfo.setVisibility(isKeyboardOpen ? View.GONE : View.VISIBLE);
        };
        binding.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        // Only the newly checked button triggers a switch; the unchecked event of the previous
        // button is ignored.
        binding.loginModeGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                setEmailMode(checkedId == R.id.btn_mode_email);
            }
        });
        // Starts in phone mode; this also sets the code hint and the send button text before any
        // click.
        setEmailMode(false);

        binding.btnSendCode.setOnClickListener(v -> sendSms());
        binding.btnLogin.setOnClickListener(v -> login());
        binding.btnTrial.setOnClickListener(v -> guestLogin());
        binding.btnEnterprise.setOnClickListener(v ->
            startActivity(new Intent(this, EnterpriseRegisterActivity.class)));
        binding.btnDemoMenu.setOnClickListener(v -> DdMenuActivity.startDemo(this));
    }

    private void sendSms() {
        // Refuses while a request is in flight, a guest login runs, or the resend wait is still
        // counting, so one tap cannot fire two requests.
        if (sending || guestLoggingIn || countdown > 0) {
            return;
        }
        if (emailMode) {
            sendEmailCode();
            return;
        }
        // The phone is normalized first so spaces, dashes and a country prefix do not fail the
        // 11-digit check.
        String phone = normalizePhone(text(binding.inputPhone));
        if (!isValidPhone(phone)) {
            showError(getString(R.string.login_phone_invalid));
            return;
        }
        sending = true;
        showProgress(true);
        clearError();
        // Disabled now; the button stays off until the callback either starts a countdown or
        // re-enables it through updateSendButton.
        binding.btnSendCode.setEnabled(false);
        LoginApi.sendSms(phone, (code, message, data) -> {
            sending = false;
            showProgress(false);
            if (code == 0) {
                // A retryAfter of 0 or below falls back to the default, e.g. -5 or a missing key
                // both give 60 seconds.
                int retry = data.optInt("retryAfter", DEFAULT_COUNTDOWN);
                startCountdown(retry > 0 ? retry : DEFAULT_COUNTDOWN);
                UiUtils.makeToast(this, R.string.login_code_sent, Toast.LENGTH_SHORT).show();
                binding.inputCode.requestFocus();
                return;
            }
            // Codes 2007 and 2008 open TrialGate dialogs instead of the inline error; the button
            // is restored without a countdown.
            if (code == 2007) {
                TrialGate.showExpired(this, trialEndAt(data), false);
                updateSendButton();
                return;
            }
            if (code == 2008) {
                TrialGate.showDeviceTrialUsed(this);
                updateSendButton();
                return;
            }
            showError(errorText(code, message, data));
            // On 1003 the message is shown and the countdown also starts with the server's wait,
            // so the button stays blocked for that period.
            if (code == 1003) {
                int retry = data.optInt("retryAfter", DEFAULT_COUNTDOWN);
                startCountdown(retry > 0 ? retry : DEFAULT_COUNTDOWN);
            } else {
                updateSendButton();
            }
        });
    }

    private void sendEmailCode() {
        String email = normalizeEmail(text(binding.inputEmail));
        if (!isValidEmail(email)) {
            showError(getString(R.string.login_email_invalid));
            return;
        }
        sending = true;
        showProgress(true);
        clearError();
        binding.btnSendCode.setEnabled(false);
        LoginApi.sendEmailCode(email, (code, message, data) -> {
            sending = false;
            // The flag is cleared first; if the screen is already closing, no views are touched.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            showProgress(false);
            if (code == 0) {
                int retry = data.optInt("retryAfter", DEFAULT_COUNTDOWN);
                startCountdown(retry > 0 ? retry : DEFAULT_COUNTDOWN);
                UiUtils.makeToast(this, R.string.login_code_sent, Toast.LENGTH_SHORT).show();
                binding.inputCode.requestFocus();
                return;
            }
            showError(errorText(code, message, data));
            if (code == 1003) {
                int retry = data.optInt("retryAfter", DEFAULT_COUNTDOWN);
                startCountdown(retry > 0 ? retry : DEFAULT_COUNTDOWN);
            } else {
                updateSendButton();
            }
        });
    }

    /**
     * Restarts the wait from seconds, removing any earlier runnable so two tickers never decrement
     * the same counter. Trace for 3: the button shows 3, then 2, 1 and 0 at one-second intervals;
     * at 0 no further post is made and updateSendButton re-enables the button unless a send is
     * running.
     */
    private void startCountdown(int seconds) {
        countdown = seconds;
        updateSendButton();
        if (ticker != null) {
            handler.removeCallbacks(ticker);
        }
        ticker = new Runnable() {
            @Override
            public void run() {
                // Guards a tick that fires after countdown has already reached zero; it only
                // refreshes the button.
                if (countdown <= 0) {
                    updateSendButton();
                    return;
                }
                countdown--;
                updateSendButton();
                if (countdown > 0) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(ticker, 1000);
    }

    /**
     * Derives the send button's state from countdown and sending; callers change those fields
     * first, then call this.
     */
    private void updateSendButton() {
        if (countdown > 0) {
            binding.btnSendCode.setEnabled(false);
            binding.btnSendCode.setText(getString(R.string.login_resend_in, countdown));
        } else {
            binding.btnSendCode.setEnabled(!sending);
            binding.btnSendCode.setText(R.string.login_send_code);
        }
    }

    private void login() {
        // Blocks while a login runs, the bind dialog is open or a guest login runs; an ongoing
        // code request does not block it.
        if (loggingIn || confirming || guestLoggingIn) {
            return;
        }
        if (emailMode) {
            loginByEmail();
            return;
        }
        String phone = normalizePhone(text(binding.inputPhone));
        String code = text(binding.inputCode).trim();
        if (!isValidPhone(phone)) {
            showError(getString(R.string.login_phone_invalid));
            return;
        }
        if (code.isEmpty()) {
            showError(getString(R.string.login_code_invalid));
            return;
        }
        hideKeyboard();
        // An unbound device must confirm binding first; the dialog's positive button then calls
        // performLogin.
        if (!LoginSession.hasDeviceBound()) {
            confirmBind(phone, code);
            return;
        }
        performLogin(phone, code);
    }

    /**
     * confirming stays true from show until dismiss, which fires for either button and for back,
     * so login taps in between are ignored.
     */
    private void confirmBind(String phone, String code) {
        confirming = true;
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.login_confirm_bind_title)
            .setMessage(getString(R.string.login_confirm_bind_msg, maskPhone(phone)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.login_confirm_bind_positive, (dialog, which) -> performLogin(phone, code))
            .setOnDismissListener(dialog -> confirming = false)
            .show();
    }

    /**
     * Locks both buttons for the request; the callback re-enables login and lets updateSendButton
     * decide the send button, since a countdown may still be running.
     */
    private void performLogin(String phone, String code) {
        loggingIn = true;
        showProgress(true);
        clearError();
        binding.btnLogin.setEnabled(false);
        binding.btnSendCode.setEnabled(false);
        LoginApi.login(phone, code, (resultCode, message, data) -> {
            loggingIn = false;
            showProgress(false);
            binding.btnLogin.setEnabled(true);
            updateSendButton();
            if (resultCode == 2007) {
                TrialGate.showExpired(this, trialEndAt(data), false);
                return;
            }
            if (resultCode == 2008) {
                TrialGate.showDeviceTrialUsed(this);
                return;
            }
            // On success the session is stored before the trial dialog, whose callback goes to
            // HomeActivity.
            if (resultCode == 0) {
                LoginSession.saveLogin(data);
                TrialGate.showTrialRemaining(this, this::gotoHome);
            } else {
                showError(errorText(resultCode, message, data));
            }
        });
    }

    /**
     * Follows the same flow as the phone path, using email validation and the email bind dialog.
     */
    private void loginByEmail() {
        String email = normalizeEmail(text(binding.inputEmail));
        String code = text(binding.inputCode).trim();
        if (!isValidEmail(email)) {
            showError(getString(R.string.login_email_invalid));
            return;
        }
        if (code.isEmpty()) {
            showError(getString(R.string.login_code_invalid));
            return;
        }
        hideKeyboard();
        if (!LoginSession.hasDeviceBound()) {
            confirmBindEmail(email, code);
            return;
        }
        performEmailLogin(email, code);
    }

    private void confirmBindEmail(String email, String code) {
        confirming = true;
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.login_confirm_bind_title)
            .setMessage(getString(R.string.login_confirm_bind_email_msg, maskEmail(email)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.login_confirm_bind_positive, (dialog, which) -> performEmailLogin(email, code))
            .setOnDismissListener(dialog -> confirming = false)
            .show();
    }

    /**
     * Mirrors performLogin but calls LoginApi.loginEmail; the result handling is the same.
     */
    private void performEmailLogin(String email, String code) {
        loggingIn = true;
        showProgress(true);
        clearError();
        binding.btnLogin.setEnabled(false);
        binding.btnSendCode.setEnabled(false);
        LoginApi.loginEmail(email, code, (resultCode, message, data) -> {
            loggingIn = false;
            showProgress(false);
            binding.btnLogin.setEnabled(true);
            updateSendButton();
            if (resultCode == 2007) {
                TrialGate.showExpired(this, trialEndAt(data), false);
                return;
            }
            if (resultCode == 2008) {
                TrialGate.showDeviceTrialUsed(this);
                return;
            }
            if (resultCode == 0) {
                LoginSession.saveLogin(data);
                TrialGate.showTrialRemaining(this, this::gotoHome);
                return;
            }
            showError(errorText(resultCode, message, data));
        });
    }

    private void guestLogin() {
        // Refuses if any other request or the bind dialog is active, and also disables the trial
        // button so it cannot be tapped twice.
        if (guestLoggingIn || loggingIn || confirming || sending) {
            return;
        }
        guestLoggingIn = true;
        hideKeyboard();
        showProgress(true);
        clearError();
        binding.btnLogin.setEnabled(false);
        binding.btnSendCode.setEnabled(false);
        binding.btnTrial.setEnabled(false);
        LoginApi.guestLogin((resultCode, message, data) -> {
            guestLoggingIn = false;
            if (isFinishing() || isDestroyed()) {
                return;
            }
            showProgress(false);
            binding.btnLogin.setEnabled(true);
            binding.btnTrial.setEnabled(true);
            updateSendButton();
            // A guest session is saved like a normal login and then flagged as guest before the
            // welcome dialog.
            if (resultCode == 0) {
                LoginSession.saveLogin(data);
                LoginSession.markGuest();
                showGuestWelcomeDialog();
            } else if (resultCode == 2011) {
                showError(getString(R.string.login_guest_bound));
            } else if (resultCode == -1) {
                showError(getString(R.string.login_network_error));
            } else {
                // Other failures show the server message, or the generic failure text when that
                // message is empty.
                showError(TextUtils.isEmpty(message) ? getString(R.string.login_failed) : message);
            }
        });
    }

    private void showGuestWelcomeDialog() {
        // If the activity is closing, the dialog is skipped and the flow continues to HomeActivity
        // at once.
        if (isFinishing() || isDestroyed()) {
            gotoHome();
            return;
        }
        // Not cancelable, so OK is the only way out and it always leads to HomeActivity.
        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.login_guest_title)
            .setMessage(R.string.login_guest_welcome)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> gotoHome())
            .show();
    }

    /**
     * finish() removes the login screen so Back from HomeActivity does not return here.
     */
    private void gotoHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Maps a result code to user text: -1 gives the network error, listed codes get fixed strings
     * (some filled from data), and anything else falls back to the server message or the generic
     * failure text.
     */
    private String errorText(int code, String message, JSONObject data) {
        if (code == -1) {
            return getString(R.string.login_network_error);
        }
        switch (code) {
            case 1001:
                // For 1001 the data's field name picks the message; e.g. field "smsCode" or
                // "emailCode" gives the code format text, and an unknown field falls through to
                // the server message.
                String field = data.optString("field", "");
                if ("phone".equals(field)) {
                    return getString(R.string.login_phone_invalid);
                }
                if ("email".equals(field)) {
                    return getString(R.string.login_email_invalid);
                }
                if ("smsCode".equals(field) || "emailCode".equals(field)) {
                    return getString(R.string.login_code_format);
                }
                return TextUtils.isEmpty(message) ? getString(R.string.login_failed) : message;
            case 1005:
            case 5002:
                return getString(R.string.login_sms_unavailable);
            case 5003:
                return getString(R.string.login_email_unavailable);
            case 2007:
                // A missing trialEndAt is formatted from 0.
                return getString(R.string.trial_expired_msg, TrialGate.formatDate(data.optLong("trialEndAt", 0)));
            case 2008:
                return getString(R.string.trial_device_used_msg);
            case 1003:
                return getString(R.string.login_too_frequent, data.optInt("retryAfter", DEFAULT_COUNTDOWN));
            case 1004:
                return getString(R.string.login_daily_limit);
            case 1002:
                return getString(R.string.login_code_wrong);
            case 1006:
                return getString(R.string.login_code_attempts);
            case 2001:
                return getString(R.string.login_expired);
            case 2002:
                return getString(R.string.login_device_bound_account);
            case 2003:
                // maxDevices defaults to 5 when absent; the string differs between email and phone
                // mode.
                return getString(emailMode ? R.string.login_device_limit_account : R.string.login_device_limit,
                    data.optInt("maxDevices", 5));
            case 2004:
                return getString(emailMode ? R.string.login_account_disabled : R.string.login_phone_disabled);
            default:
                return TextUtils.isEmpty(message) ? getString(R.string.login_failed) : message;
        }
    }

    private void showError(String message) {
        binding.textLoginError.setText(message);
        binding.textLoginError.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        // INVISIBLE rather than GONE keeps the error line's space in the layout.
        binding.textLoginError.setVisibility(View.INVISIBLE);
    }

    private void showProgress(boolean show) {
        binding.loginProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picks the trial end time in this order: trialEndAt when present and not JSON null, then
     * licenseExpiresAt when that key exists, then the value stored by LoginSession. A null data
     * object goes straight to the stored value.
     */
    private static long trialEndAt(JSONObject data) {
        return data != null && !data.isNull("trialEndAt")
            ? data.optLong("trialEndAt", 0)
            : data != null && data.has("licenseExpiresAt")
            ? data.optLong("licenseExpiresAt", 0)
            : LoginSession.getTrialEndAt();
    }

    private void setEmailMode(boolean emailMode) {
        this.emailMode = emailMode;
        binding.inputPhoneLayout.setVisibility(emailMode ? View.GONE : View.VISIBLE);
        binding.inputEmailLayout.setVisibility(emailMode ? View.VISIBLE : View.GONE);
        binding.inputCodeLayout.setHint(emailMode ? R.string.login_email_code_hint : R.string.login_code_hint);
        // Switching mode clears the code input and the error; countdown is left as is, so a
        // running wait carries over.
        binding.inputCode.setText("");
        clearError();
        updateSendButton();
    }

    private static String text(android.widget.EditText editText) {
        // Returns an empty string when the field's text is null, so callers can trim and match
        // without null checks.
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    private static String normalizeEmail(String email) {
        // Locale.ROOT keeps lower-casing independent of the device language.
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isValidEmail(String email) {
        // Requires a non-empty address of at most 120 characters that matches Android's email
        // pattern.
        return !TextUtils.isEmpty(email)
            && email.length() <= 120
            && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 0) {
            return email;
        }
        String local = email.substring(0, at);
        String prefix = local.length() <= 1 ? "*" : local.substring(0, 1) + "***";
        return prefix + email.substring(at);
    }

    private static String normalizePhone(String phone) {
        // Drops whitespace and dashes, then strips a leading "+86", or a leading "86" only when
        // the value is 13 characters, leaving 11 digits; e.g. "+86 138-0000-0000" becomes
        // "13800000000".
        String value = phone.replaceAll("[\\s-]", "");
        if (value.startsWith("+86")) {
            value = value.substring(3);
        } else if (value.startsWith("86") && value.length() == 13) {
            value = value.substring(2);
        }
        return value;
    }

    private static boolean isValidPhone(String phone) {
        // Accepts exactly 11 digits starting with 1.
        return phone.matches("^1\\d{10}$");
    }

    private static String maskPhone(String phone) {
        // Only 11-character values are masked, e.g. "13800000000" becomes "138****0000"; anything
        // else is shown unmasked.
        if (phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * Hides the keyboard from the focused view; with no focus nothing happens, and any exception
     * is swallowed so the login flow continues.
     */
    private void hideKeyboard() {
        try {
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ignored) {
            // no-op
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so it does not run after destruction and touch the binding.
        if (ticker != null) {
            handler.removeCallbacks(ticker);
        }
        // Unregisters the layout listener added in onCreate, and only when both it and the binding
        // were set up.
        if (keyboardListener != null && binding != null) {
            binding.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
    }
}
