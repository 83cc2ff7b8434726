/*
 * Ranks the entries of a prompt pack against a transcript using rules rather than a model. search
 * normalizes the transcript and adds aliases from every synonym group whose anchor overlaps it. It
 * then scores each entry by the single best match over its label, path, help text and enum labels,
 * and returns up to limit distinct entries. Results are ordered by score, then kind rank, then id.
 * All methods are static and keep no state; SYNONYMS is filled once in the static block and only
 * read afterwards.
 */
package com.quamevan.hhc.nlu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quamevan.ddnlu.EnumItem;
import com.quamevan.ddnlu.ObjectKind;
import com.quamevan.ddnlu.PackEntry;
import com.quamevan.ddnlu.PromptPack;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地语料兜底检索：同义词 + 规则打分，从语料包召回候选条目。
 */
public final class NluFallbackSearch {

    /** 查询词 → 常见同义词/近义写法（命中查询侧时参与打分） */
    private static final Map<String, String[]> SYNONYMS = new LinkedHashMap<>();

    static {
        // Each alias array includes its anchor. "trim" appears in two groups, and expand adds it
        // only once.
        SYNONYMS.put("量程", new String[] {"量程", "范围", "range", "span"});
        SYNONYMS.put("上限", new String[] {"上限", "urv", "upper range"});
        SYNONYMS.put("下限", new String[] {"下限", "lrv", "lower range"});
        SYNONYMS.put("清零", new String[] {"清零", "归零", "调零", "零点", "偏移", "offset", "zero", "trim"});
        SYNONYMS.put("单位", new String[] {"单位", "unit"});
        SYNONYMS.put("回路", new String[] {"回路", "loop"});
        SYNONYMS.put("诊断", new String[] {"诊断", "diagnostic", "diagnostics"});
        SYNONYMS.put("状态", new String[] {"状态", "status", "state"});
        SYNONYMS.put("阻尼", new String[] {"阻尼", "damping", "damp"});
        SYNONYMS.put("温度", new String[] {"温度", "temperature"});
        SYNONYMS.put("校准", new String[] {"校准", "标定", "calibration", "calibrate", "trim"});
    }

    private NluFallbackSearch() {}

    @NonNull
    public static List<PackEntry> search(
            @Nullable PromptPack pack, @Nullable String transcript, int limit) {
        // A null pack or transcript, or a limit of zero or less, gives an empty list without
        // scanning.
        if (pack == null || transcript == null || limit <= 0) {
            return Collections.emptyList();
        }
        List<String> queryTerms = expand(transcript);
        if (queryTerms.isEmpty()) {
            return Collections.emptyList();
        }
        List<Hit> hits = new ArrayList<>();
        for (PackEntry entry : pack.getEntries().values()) {
            int score = score(entry, queryTerms);
            if (score > 0) {
                hits.add(new Hit(entry, score));
            }
        }
        // Higher score first. Ties go to the lower kindRank (MENU, then VARIABLE, EDIT, METHOD),
        // then to the smaller id, so equal scores come out in a fixed order.
        hits.sort(
                (a, b) -> {
                    if (a.score != b.score) {
                        return Integer.compare(b.score, a.score);
                    }
                    int kindCmp =
                            Integer.compare(kindRank(a.entry.getKind()), kindRank(b.entry.getKind()));
                    if (kindCmp != 0) {
                        return kindCmp;
                    }
                    return Integer.compare(a.entry.getId(), b.entry.getId());
                });
        // Entries are deduplicated by kind plus id. The LinkedHashMap keeps the sorted order, and
        // the loop stops as soon as limit distinct entries are collected.
        LinkedHashMap<String, PackEntry> unique = new LinkedHashMap<>();
        for (Hit hit : hits) {
            String key = hit.entry.getKind().name() + ":" + hit.entry.getId();
            if (!unique.containsKey(key)) {
                unique.put(key, hit.entry);
            }
            if (unique.size() >= limit) {
                break;
            }
        }
        return new ArrayList<>(unique.values());
    }

    @NonNull
    private static List<String> expand(@NonNull String transcript) {
        String normalized = norm(transcript);
        if (normalized.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> terms = new ArrayList<>();
        // The whole normalized transcript is always the first term, before any aliases.
        terms.add(normalized);
        for (Map.Entry<String, String[]> synonymGroup : SYNONYMS.entrySet()) {
            String anchor = norm(synonymGroup.getKey());
            if (anchor.isEmpty()) {
                continue;
            }
            // Containment is tested both ways. "量程上限" contains the anchors 量程 and 上限, so both
            // groups are added, and a transcript of just "量" is contained in the anchor 量程, so
            // that group is added too.
            if (normalized.contains(anchor) || anchor.contains(normalized)) {
                for (String alias : synonymGroup.getValue()) {
                    String aliasNorm = norm(alias);
                    if (!aliasNorm.isEmpty() && !terms.contains(aliasNorm)) {
                        terms.add(aliasNorm);
                    }
                }
            }
        }
        return terms;
    }

    private static int score(@NonNull PackEntry entry, @NonNull List<String> queryTerms) {
        String label = norm(entry.getLabel());
        String path = norm(entry.getPath());
        String help = norm(entry.getHelp());
        // The score is the maximum over all terms, not a sum, so one strong match decides it.
        int best = 0;
        for (String term : queryTerms) {
            if (term.isEmpty()) {
                continue;
            }
            // Score tiers: exact label 120, label containing the term 85, term containing the
            // label 60, path 45, enum label 30, help 25. For example, the term "range" against the
            // label "range" on a writable variable scores 120+4=124.
            if (label.equals(term)) {
                best = Math.max(best, 120);
            } else if (label.contains(term)) {
                best = Math.max(best, 85);
            } else if (term.contains(label) && label.length() >= 2) {
                best = Math.max(best, 60);
            }
            if (path.contains(term)) {
                best = Math.max(best, 45);
            }
            if (help.contains(term)) {
                best = Math.max(best, 25);
            }
            // The first matching enum label is enough, so the loop breaks there.
            for (EnumItem enumItem : entry.getEnums()) {
                String enumLabel = norm(enumItem.getLabel());
                if (!enumLabel.isEmpty() && enumLabel.contains(term)) {
                    best = Math.max(best, 30);
                    break;
                }
            }
        }
        if (best <= 0) {
            return 0;
        }
        // Bonuses apply only after a positive match. They nudge writable variables (+4) and
        // methods with short raw labels (+3) above other entries with the same base score.
        if (entry.getKind() == ObjectKind.VARIABLE && entry.getWritable()) {
            best += 4;
        }
        if (entry.getKind() == ObjectKind.METHOD && entry.getLabel().length() <= 24) {
            best += 3;
        }
        return best;
    }

    private static int kindRank(@NonNull ObjectKind kind) {
        switch (kind) {
            case MENU:
                return 0;
            case VARIABLE:
                return 1;
            case EDIT:
                return 2;
            case METHOD:
                return 3;
            default:
                // Any other kind ranks after the four listed ones.
                return 4;
        }
    }

    @NonNull
    private static String norm(@Nullable String text) {
        if (text == null) {
            return "";
        }
        // NFKC folds full-width forms, so "ＲＡＮＧＥ" becomes "RANGE" before lowercasing. Runs of
        // punctuation, separators and whitespace become a single space, so "Upper-Range"
        // normalizes to "upper range" and matches that alias.
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{P}\\p{Z}\\s]+", " ")
                .trim();
    }

    private static final class Hit {
        final PackEntry entry;
        final int score;

        Hit(@NonNull PackEntry entry, int score) {
            this.entry = entry;
            this.score = score;
        }
    }
}
