/*
 * Shows the ID from DeviceId.get() as text and as a QR code, copies it to the clipboard, and asks
 * the server again through LoginApi.deviceLogin. The QR bitmap is built on a worker thread and set
 * on the UI thread only if the activity is still alive. The checking flag and a disabled button
 * keep a second request from starting while one is in flight. The callback maps each result code
 * either to opening HomeActivity in a new task or to showing an error or expiry notice.
 */
package com.quamevan.hhc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quamevan.hhc.databinding.ActivityEnterpriseRegisterBinding;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 企业授权：展示 APP_ID + 二维码，
 * 提供"复制"与"重新检查授权"两个动作。
 */
public class EnterpriseRegisterActivity extends BaseActivity {
    private static final String TAG = "EnterpriseRegister";

    private ActivityEnterpriseRegisterBinding binding;
    /**
     * True while a deviceLogin request is in flight; the callback clears it first, so a later tap
     * can retry even if the activity was closing.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEnterpriseRegisterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.textAppId.setText(DeviceId.get());
        generateQrCode(DeviceId.get());

        binding.btnCopyAppId.setOnClickListener(v -> copyAppId());
        binding.btnRecheck.setOnClickListener(v -> checkRegistration());
        binding.btnBack.setOnClickListener(v -> finish());
    }

    private void generateQrCode(String content) {
        // 200 dp in pixels, for example 400 at density 2.0; the matrix is requested at exactly
        // this size, so each bit maps to one pixel.
        int size = Math.round(200f * getResources().getDisplayMetrics().density);
        new Thread(() -> {
            try {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.MARGIN, 1);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
                // Row-major buffer: pixel (x, y) sits at y * size + x, matching the stride of size
                // passed to setPixels.
                int[] pixels = new int[size * size];
                for (int y = 0; y < size; y++) {
                    int offset = y * size;
                    for (int x = 0; x < size; x++) {
                        pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        binding.imageQrCode.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ex) {
                // Encoding errors are only logged, leaving the image view empty.
                Log.e(TAG, "generateQrCode failed", ex);
            }
        }, "app-id-qr").start();
    }

    private void copyAppId() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return;
            }
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.enterprise_app_id_label), DeviceId.get()));
            UiUtils.makeToast(this, R.string.enterprise_copied, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            UiUtils.makeToast(this, R.string.enterprise_copy_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkRegistration() {
        if (checking) {
            return;
        }
        checking = true;
        binding.btnRecheck.setEnabled(false);
        binding.checkProgress.setVisibility(View.VISIBLE);
        binding.textError.setVisibility(View.INVISIBLE);

        LoginApi.deviceLogin((code, message, data) -> {
            checking = false;
            if (isFinishing() || isDestroyed()) {
                return;
            }
            binding.btnRecheck.setEnabled(true);
            binding.checkProgress.setVisibility(View.INVISIBLE);

            // Code 0 saves the returned data as the login and opens HomeActivity with NEW_TASK and
            // CLEAR_TASK, so back does not return to this screen.
            if (code == 0) {
                LoginSession.saveLogin(data);
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (code == 2009) {
                showError(getString(R.string.enterprise_not_registered));
            } else if (code == 2010) {
                // Code 2010 with a non-empty token is handled exactly like code 0; without a
                // token, TrialGate shows an expiry notice using expiresAt, which is 0 when absent.
                String token = (data != null) ? data.optString("token", "") : "";
                if (token != null && !TextUtils.isEmpty(token)) {
                    LoginSession.saveLogin(data);
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    long expiresAt = (data != null) ? data.optLong("expiresAt", 0) : 0;
                    TrialGate.showAssetExpired(this, expiresAt, false);
                }
            } else if (code == 2011) {
                showError(getString(R.string.device_personal_bound));
            } else if (code == -1) {
                showError(getString(R.string.login_network_error));
            } else {
                // Any other code shows the server message when there is one, else the
                // enterprise_check_failed string.
                showError(TextUtils.isEmpty(message)
                        ? getString(R.string.enterprise_check_failed)
                        : message);
            }
        });
    }

    private void showError(String msg) {
        binding.textError.setText(msg);
        binding.textError.setVisibility(View.VISIBLE);
    }
}
