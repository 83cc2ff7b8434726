/*
 * Lets the user send a star rating with an optional comment through FeedbackApi. submit checks, in
 * this order, for a request already in flight, at least one star and a network connection. It then
 * disables the button and posts the rating with the trimmed comment and device metadata. The
 * callback clears the busy flag, then either shows a success toast and finishes, or re-enables the
 * button and shows the server's message or a default failure text.
 */
package com.quamevan.hhc;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.feedback.FeedbackApi;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.UiUtils;

public class RatingActivity extends BaseActivity {

    private RatingBar mRatingBar;
    private EditText mComment;
    private MaterialButton mSubmit;
    /**
     * True while a submission is outstanding; together with the disabled button, it stops repeated
     * taps from sending the rating twice.
     */
    private boolean mSubmitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.rating_title);

        mRatingBar = findViewById(R.id.rating_bar);
        mComment = findViewById(R.id.rating_comment);
        mSubmit = findViewById(R.id.rating_submit);

        mSubmit.setOnClickListener(v -> submit());
    }

    private void submit() {
        if (mSubmitting) return;
        // getRating returns a float and the cast truncates it: 3.5 stars sends 3, while 0.5
        // becomes 0 and is rejected below.
        int rating = (int) mRatingBar.getRating();
        if (rating < 1) {
            UiUtils.makeToast(this, R.string.rating_select_star, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!HttpUtils.isNetworkConnected()) {
            UiUtils.Alert(R.string.dialog_title_error, R.string.no_network);
            return;
        }
        String comment = mComment.getText().toString().trim();
        mSubmitting = true;
        mSubmit.setEnabled(false);

        FeedbackApi.submitRating(rating, comment, FeedbackApi.deviceMeta(), (code, msg, data) -> {
            // The flag is cleared even when the screen is closing; only the view updates below are
            // skipped in that case.
            mSubmitting = false;
            if (isFinishing() || isDestroyed()) return;
            mSubmit.setEnabled(true);
            if (code == 0) {
                UiUtils.makeToast(this, R.string.rating_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // A null or empty server message falls back to the local failure string.
                String text = (msg == null || msg.isEmpty()) ? getString(R.string.rating_failed) : msg;
                UiUtils.makeToast(this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
