/*
 * Applies settings-screen spacing in pixels: vertical padding on the root view and equal left and
 * right offsets on every list item.
 */
package com.quamevan.hhc.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 设置类页面的统一 inset：根视图上下内边距 + 列表项左右内缩。
 */
public final class PreferenceInsets {
    private PreferenceInsets() {}

    /** 通用：根 top/bottom 与列表项左右均内缩 padM。 */
    public static void apply(View root, RecyclerView list, int padM) {
        apply(root, list, padM, padM, padM);
    }

    /**
     * 加强版：根 top=padTop、bottom=padBottom（左右为 0）；列表项左右内缩 horizontalInset。
     */
    public static void apply(View root, RecyclerView list, int horizontalInset, int padTop, int padBottom) {
        // Any left and right padding on root is replaced with 0.
        root.setPadding(0, padTop, 0, padBottom);
        // Each call adds another decoration, and RecyclerView sums their offsets, so call this
        // once per list: padM 16 applied twice gives 32 per side.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View v, RecyclerView p, RecyclerView.State s) {
                outRect.left = horizontalInset;
                outRect.right = horizontalInset;
            }
        });
    }
}
