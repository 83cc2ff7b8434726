/*
 * Base for activities whose context is passed through FontConfig.wrap before it attaches, so every
 * subclass gets that configuration.
 */
package com.quamevan.hhc;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontConfig.wrap(newBase));
    }
}
