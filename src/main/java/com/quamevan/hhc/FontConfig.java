/*
 * Returns a context whose font scale is forced to 1.0; a base already at 1.0 comes back unchanged,
 * so no new configuration context is made.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 固定字体缩放：界面按 1.0 的字号排版，不随系统字体大小变化。
 */
public final class FontConfig {
    private FontConfig() {
    }

    public static Context wrap(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        if (config.fontScale == 1f) return base;
        config.fontScale = 1f;
        return base.createConfigurationContext(config);
    }
}
