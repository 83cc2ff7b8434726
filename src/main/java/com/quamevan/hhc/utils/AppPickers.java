/*
 * Factory for Material date and time picker builders. Each static method returns a new builder
 * with the app's picker theme overlay already set, and the caller finishes configuring and builds
 * it.
 */
package com.quamevan.hhc.utils;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.quamevan.hhc.R;

/**
 * 统一的 Material 样式选择器工厂。
 * 绑定时钟盘 / 日历样式主题覆盖。
 */
public final class AppPickers {

    /**
     * The private constructor stops anyone from creating an instance, because the class only holds
     * static factory methods.
     */
    private AppPickers() {
    }

    /** 单日期选择器构造器 (日历样式), 确认后 getSelection() 返回毫秒时间戳 Long。 */
    public static MaterialDatePicker.Builder<Long> dateBuilder() {
        return MaterialDatePicker.Builder.<Long>datePicker()
                .setTheme(R.style.ThemeOverlay_AppV6Theme_DatePicker);
    }

    /** 时间选择器构造器 (时钟盘样式)。 */
    public static MaterialTimePicker.Builder timeBuilder() {
        return new MaterialTimePicker.Builder()
                .setTheme(R.style.ThemeOverlay_AppV6Theme_TimePicker);
    }
}
