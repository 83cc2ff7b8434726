/*
 * Builds up to four floating-button hint texts from a prompt pack, in pack order. Writable
 * variables whose labels match known keywords give "set" hints with sample values or a "clear"
 * hint, and loop or self-test methods give "execute" hints. Labels that look destructive are
 * skipped. If fewer than three hints result, generic hints from the first variable, writable
 * variable, method and edit seen are appended. A default string is used if there is still none.
 * Duplicate texts are dropped through the seen set.
 */
package com.quamevan.hhc.nlu;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quamevan.ddnlu.EnumItem;
import com.quamevan.ddnlu.ObjectKind;
import com.quamevan.ddnlu.PackEntry;
import com.quamevan.ddnlu.PromptPack;
import com.quamevan.hhc.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** 根据整包语料生成悬浮球气泡；跳过复位、擦除等破坏性操作。 */
public final class NluHints {
    private NluHints() {}

    @NonNull
    public static List<NluFab.Hint> build(@NonNull Context context, @Nullable PromptPack pack) {
        List<NluFab.Hint> hints = new ArrayList<>();
        if (pack == null) return hints;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        PackEntry firstVariable = null;
        PackEntry firstWritable = null;
        PackEntry firstMethod = null;
        PackEntry firstEdit = null;
        for (PackEntry entry : pack.getEntries().values()) {
            String label = oneLine(entry.getLabel());
            if (label.isEmpty()) continue;
            String lower = label.toLowerCase(Locale.ROOT);
            if (entry.getKind() == ObjectKind.VARIABLE) {
                // Read-only variables are only remembered as firstVariable and never produce
                // keyword hints.
                if (!entry.getWritable()) {
                    if (firstVariable == null) firstVariable = entry;
                    continue;
                }
                // Destructive writable variables are skipped before they can be remembered as
                // firstWritable.
                if (isDestructive(lower)) continue;
                if (firstWritable == null) firstWritable = entry;
                String hint = null;
                // Keywords are checked in order and the first match wins. A label containing both
                // "range" and "unit" gets the range hint with the value 100.
                if (containsAny(lower, "量程", "范围", "range", "span")) {
                    hint = context.getString(R.string.nlu_hint_set, label, "100");
                } else if (containsAny(lower, "阻尼", "damping")) {
                    hint = context.getString(R.string.nlu_hint_set, label, "2");
                } else if (containsAny(lower, "单位", "unit") && hasCelsius(entry)) {
                    hint = context.getString(R.string.nlu_hint_set, label, context.getString(R.string.nlu_hint_celsius));
                } else if (containsAny(lower, "位号", "tag")) {
                    hint = context.getString(R.string.nlu_hint_set, label, "TEST-01");
                } else if (containsAny(lower, "清零", "零点", "偏移", "偏置", "zero", "offset", "trim")) {
                    hint = context.getString(R.string.nlu_hint_clear, label);
                }
                // add ignores null, so a writable variable with no keyword match adds nothing here
                // but can still be firstWritable.
                add(hints, seen, hint);
            } else if (entry.getKind() == ObjectKind.METHOD) {
                if (isDestructive(lower)) continue;
                if (firstMethod == null) firstMethod = entry;
                if (containsAny(lower, "回路", "loop")) {
                    add(hints, seen, context.getString(R.string.nlu_hint_execute, label));
                } else if (containsAny(lower, "自检", "self test", "selftest")) {
                    add(hints, seen, context.getString(R.string.nlu_hint_execute, label));
                }
            } else if (entry.getKind() == ObjectKind.EDIT && firstEdit == null) {
                firstEdit = entry;
            }
            // The scan stops at four hints, so later entries are never considered.
            if (hints.size() >= 4) break;
        }
        // Fallbacks are appended in the order change, view, execute, open, and this can go past
        // four. For example, two keyword hints plus four fallbacks make six, and only the first
        // four are kept at the end.
        if (hints.size() < 3) {
            if (firstWritable != null) {
                String label = oneLine(firstWritable.getLabel());
                if (!label.isEmpty()) add(hints, seen, context.getString(R.string.nlu_hint_change, label));
            }
            if (firstVariable != null) {
                String label = oneLine(firstVariable.getLabel());
                if (!label.isEmpty()) add(hints, seen, context.getString(R.string.nlu_hint_view, label));
            }
            if (firstMethod != null) {
                String label = oneLine(firstMethod.getLabel());
                if (!label.isEmpty()) add(hints, seen, context.getString(R.string.nlu_hint_execute, label));
            }
            if (firstEdit != null) {
                String label = oneLine(firstEdit.getLabel());
                if (!label.isEmpty()) add(hints, seen, context.getString(R.string.nlu_hint_open, label));
            }
        }
        if (hints.isEmpty()) add(hints, seen, context.getString(R.string.nlu_hint_default));
        // The sublist is copied so the returned list does not depend on the longer one.
        return hints.size() > 4 ? new ArrayList<>(hints.subList(0, 4)) : hints;
    }

    private static void add(List<NluFab.Hint> hints, LinkedHashSet<String> seen, String text) {
        // seen.add returns false for text already present, which drops duplicates.
        if (text != null && !text.isEmpty() && seen.add(text)) hints.add(new NluFab.Hint(text));
    }

    private static boolean containsAny(String text, String... needles) {
        // The match is case-sensitive. Callers pass lowercased text and the needles are lowercase.
        for (String needle : needles) if (text.contains(needle)) return true;
        return false;
    }

    private static boolean isDestructive(String lower) {
        return containsAny(lower, "复位", "reset", "恢复", "出厂", "factory", "擦除", "删除", "清除", "erase", "delete");
    }

    private static boolean hasCelsius(PackEntry entry) {
        for (EnumItem item : entry.getEnums()) {
            String label = item.getLabel();
            if (label == null) continue;
            String lower = label.toLowerCase(Locale.ROOT);
            // Lowercasing first lets "°C" and "DegC" match.
            if (lower.contains("摄氏") || lower.contains("degc") || lower.contains("°c") || lower.contains("celsius")) return true;
        }
        return false;
    }

    @NonNull
    private static String oneLine(@Nullable String text) {
        if (text == null) return "";
        // CR and LF become spaces so a label fits on one line inside a hint.
        return text.replace('\r', ' ').replace('\n', ' ').trim();
    }
}
