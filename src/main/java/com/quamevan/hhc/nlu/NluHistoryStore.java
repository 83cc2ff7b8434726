/*
 * Keeps one JSON file per scene id holding that id's chat turns and its running prompt and
 * completion token totals, all read and written synchronously on the calling thread. Each mutating
 * call is a full read-modify-write. append, replaceLast and addTokens first rebuild the current
 * state from disk through load and loadTokens, change it in memory, then pass the whole message
 * list and token pair to the three-argument save, which serializes everything and replaces the
 * file. Cards and clarify options cross the JSON boundary through paired to/from helpers, and
 * entries those helpers cannot map are dropped rather than failing the whole read or write.
 */
package com.quamevan.hhc.nlu;

import android.util.Log;

import com.quamevan.ddnlu.ClarifyOption;
import com.quamevan.ddnlu.NluCard;
import com.quamevan.hhc.HhcApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-device persistent chat history + lifetime token usage.
 *
 * Stored as JSON under
 *   {@code {runtime dir}/nlu/history/{sanitized ddId}.json}
 *
 * Schema (v1):
 * <pre>
 * {
 *   "version": 1,
 *   "ddId": "...",
 *   "tokens": { "prompt": ..., "completion": ... },
 *   "messages": [
 *     { "role": "user", "text": "...", "time": ..., "cards": [...], "clarify": [...] },
 *     { "role": "assistant", "text": "...", "time": ..., "cards": [...], "clarify": [...] }
 *   ]
 * }
 * </pre>
 *
 * <p>Operations are synchronous.
 * Writes go through a temp file + rename.</p>
 */
final class NluHistoryStore {

    static final String ROLE_USER = "user";
    static final String ROLE_ASSISTANT = "assistant";

    private static final String TAG = "NluHistory";
    private static final int VERSION = 1;
    /**
     * Trimming to this count happens only in append and replaceLast, by dropping the oldest
     * entries. load returns whatever the file holds, and addTokens rewrites the list untrimmed.
     */
    private static final int MAX_MESSAGES = 100;   // soft cap to keep file size bounded

    private NluHistoryStore() {
    }

    /**
     * Lifetime token totals for one scene id. The fields are final, so an update builds a new
     * instance.
     */
    static final class TokenUsage {
        final int prompt;
        final int completion;
        TokenUsage(int prompt, int completion) {
            this.prompt = prompt;
            this.completion = completion;
        }
    }

    /** One persisted chat turn. */
    static final class Message {
        final String role;
        final String text;
        final long time;
        /** Cards attached to the message. */
        final List<NluCard> cards;
        /** Clarify options attached to the message. Empty when none. */
        final List<ClarifyOption> clarify;
        /**
         * Role is stored as given with no null check. Null text becomes "" and null lists become
         * fresh empty lists, so save can iterate cards and clarify without null checks. Lists that
         * are passed in are kept by reference, not copied.
         */
        Message(String role, String text, long time,
                List<NluCard> cards, List<ClarifyOption> clarify) {
            this.role = role;
            this.text = text != null ? text : "";
            this.time = time;
            this.cards = cards != null ? cards : new ArrayList<NluCard>();
            this.clarify = clarify != null ? clarify : new ArrayList<ClarifyOption>();
        }
    }

    // ---- public API ------------------------------------------------------

    static List<Message> load(String sceneId) {
        // Returns an empty list when the file is absent, its JSON cannot be parsed, or it has no
        // messages array. A parse failure is logged rather than thrown.
        List<Message> list = new ArrayList<>();
        File file = fileFor(sceneId);
        if (!file.isFile()) return list;
        try {
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(raw);
            JSONArray arr = root.optJSONArray("messages");
            if (arr == null) return list;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // Non-object entries are skipped. Cards or clarify options that fail to decode are
                // left out, while the rest of the turn is kept.
                if (obj == null) continue;
                List<NluCard> cards = new ArrayList<>();
                JSONArray cardsArr = obj.optJSONArray("cards");
                if (cardsArr != null) {
                    for (int c = 0; c < cardsArr.length(); c++) {
                        NluCard card = cardFromJson(cardsArr.optJSONObject(c));
                        if (card != null) cards.add(card);
                    }
                }
                List<ClarifyOption> clarify = new ArrayList<>();
                JSONArray clarifyArr = obj.optJSONArray("clarify");
                if (clarifyArr != null) {
                    for (int c = 0; c < clarifyArr.length(); c++) {
                        ClarifyOption option = clarifyFromJson(clarifyArr.optJSONObject(c));
                        if (option != null) clarify.add(option);
                    }
                }
                // An entry without a role is read as an assistant turn, and a missing time reads
                // as 0.
                list.add(new Message(
                    obj.optString("role", ROLE_ASSISTANT),
                    obj.optString("text", ""),
                    obj.optLong("time", 0L),
                    cards,
                    clarify));
            }
        } catch (Exception e) {
            Log.w(TAG, "load failed ddId=" + sceneId + ": " + e);
        }
        return list;
    }

    /**
     * A read or parse failure, or a missing tokens object, yields zero totals instead of an
     * exception. Missing keys inside tokens also read as 0.
     */
    static TokenUsage loadTokens(String sceneId) {
        File file = fileFor(sceneId);
        if (!file.isFile()) return new TokenUsage(0, 0);
        try {
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(raw);
            JSONObject tokens = root.optJSONObject("tokens");
            if (tokens == null) return new TokenUsage(0, 0);
            return new TokenUsage(
                tokens.optInt("prompt", 0),
                tokens.optInt("completion", 0));
        } catch (Exception e) {
            Log.w(TAG, "loadTokens failed ddId=" + sceneId + ": " + e);
            return new TokenUsage(0, 0);
        }
    }

    static void addTokens(String sceneId, int promptDelta, int completionDelta) {
        // Nothing is written when neither delta is positive. A negative delta alongside a positive
        // one counts as zero, so totals never decrease here. Example: totals 120/40 with deltas 30
        // and -5 become 150/40.
        if (promptDelta <= 0 && completionDelta <= 0) return;
        TokenUsage before = loadTokens(sceneId);
        TokenUsage after = new TokenUsage(
            before.prompt + Math.max(0, promptDelta),
            before.completion + Math.max(0, completionDelta));
        // Reload messages + persist the merged state.
        List<Message> messages = load(sceneId);
        save(sceneId, messages, after);
    }

    /** Append one message and persist. Trims to MAX_MESSAGES from the head. */
    static void append(String sceneId, Message msg) {
        List<Message> messages = load(sceneId);
        messages.add(msg);
        // With 100 turns stored, appending makes 101, and the loop removes index 0 to leave the
        // newest 100.
        while (messages.size() > MAX_MESSAGES) {
            messages.remove(0);
        }
        save(sceneId, messages);
    }

    /**
     * Replace the tail assistant message (if any) with the given turn,
     * otherwise append it. Trims to MAX_MESSAGES from the head.
     */
    static void replaceLast(String sceneId, Message msg) {
        List<Message> messages = load(sceneId);
        // Only an assistant turn at the tail is replaced. If the tail is a user turn or the list
        // is empty, msg is appended. Example: [user, assistant] becomes [user, msg], while
        // [assistant, user] becomes [assistant, user, msg].
        if (!messages.isEmpty()
                && ROLE_ASSISTANT.equals(messages.get(messages.size() - 1).role)) {
            messages.remove(messages.size() - 1);
        }
        messages.add(msg);
        while (messages.size() > MAX_MESSAGES) {
            messages.remove(0);
        }
        save(sceneId, messages);
    }

    // ---- helpers ---------------------------------------------------------

    private static File fileFor(String sceneId) {
        return new File(historyDir(), sanitize(sceneId) + ".json");
    }

    private static File historyDir() {
        // The directory is checked and created on every lookup. A creation failure is only logged
        // and the path is still returned, so a later read finds no file and a later write fails
        // inside save's catch.
        File d = new File(HhcApp.getRuntimeDir(), "nlu/history");
        if (!d.isDirectory() && !d.mkdirs()) {
            Log.w(TAG, "cannot create history dir: " + d);
        }
        return d;
    }

    /** Maps an id to a filesystem-safe file name. */
    private static String sanitize(String s) {
        // Null or blank ids map to "unknown". Every character outside letters, digits, dot,
        // underscore and hyphen becomes "_", so "dev 1/a" becomes "dev_1_a", and ids that differ
        // only in such characters share one file.
        String t = (s == null ? "" : s.trim());
        if (t.isEmpty()) return "unknown";
        String safe = t.replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: an id whose sanitized form is 100 characters becomes its first 60 characters,
        // then "_", then the hex hash of the trimmed original id.
        if (safe.length() > 80) {
            // Trailing hash to disambiguate long ids that collide after replacements.
            return safe.substring(0, 60) + "_" + Integer.toHexString(t.hashCode());
        }
        return safe;
    }

    private static void save(String sceneId, List<Message> messages) {
        // Carries the stored token totals over unchanged, because the three-argument save always
        // writes tokens and messages together.
        TokenUsage existing = loadTokens(sceneId);
        save(sceneId, messages,
            new TokenUsage(existing.prompt, existing.completion));
    }

    /**
     * The whole document is built in memory before the disk is touched, so an error while building
     * the JSON is logged and leaves the existing file as it was.
     */
    private static void save(String sceneId, List<Message> messages, TokenUsage tokens) {
        JSONArray arr = new JSONArray();
        try {
            for (Message m : messages) {
                JSONObject obj = new JSONObject();
                obj.put("role", m.role);
                obj.put("text", m.text);
                obj.put("time", m.time);
                JSONArray cards = new JSONArray();
                for (NluCard c : m.cards) {
                    JSONObject co = cardToJson(c);
                    if (co != null) cards.put(co);
                }
                obj.put("cards", cards);
                JSONArray clarify = new JSONArray();
                // A clarify option that fails to serialize is written as an empty object.
                // clarifyFromJson drops it on the next load because it has no kind.
                for (ClarifyOption option : m.clarify) clarify.put(clarifyToJson(option));
                obj.put("clarify", clarify);
                arr.put(obj);
            }
            JSONObject root = new JSONObject();
            root.put("version", VERSION);
            root.put("ddId", sceneId);
            JSONObject tj = new JSONObject();
            tj.put("prompt", tokens.prompt);
            tj.put("completion", tokens.completion);
            root.put("tokens", tj);
            root.put("messages", arr);

            File target = fileFor(sceneId);
            File tmp = new File(target.getPath() + ".tmp");
            // The flush and file-descriptor sync push the bytes to storage before the rename puts
            // the temp file in place of the target.
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
                fos.getFD().sync();
            }
            // If the rename fails, the same JSON is written straight to the target and the temp
            // file is deleted.
            if (!tmp.renameTo(target)) {
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
                tmp.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "save failed ddId=" + sceneId + ": " + e);
        }
    }

    private static JSONObject cardToJson(NluCard c) {
        try {
            JSONObject o = new JSONObject();
            o.put("label", c.getLabel());
            o.put("path", c.getPath());
            // Each subclass gets a "kind" tag that cardFromJson switches on. A new card type needs
            // a branch here and a matching case there, or it is dropped on save.
            if (c instanceof NluCard.Write) {
                NluCard.Write w = (NluCard.Write) c;
                o.put("kind", "write");
                o.put("variableId", w.getVariableId());
                o.put("valueText", w.getValueText());
                // Null number and enum values are written as JSON null so the keys exist. On load,
                // isNull maps them back to null.
                o.put("valueNumber", w.getValueNumber() == null ? JSONObject.NULL : w.getValueNumber());
                o.put("unit", w.getUnit());
                o.put("variableType", w.getVariableType());
                o.put("enumValue", w.getEnumValue() == null ? JSONObject.NULL : w.getEnumValue());
            } else if (c instanceof NluCard.Read) {
                NluCard.Read r = (NluCard.Read) c;
                o.put("kind", "read");
                o.put("variableId", r.getVariableId());
            } else if (c instanceof NluCard.Method) {
                NluCard.Method m = (NluCard.Method) c;
                o.put("kind", "method");
                o.put("methodId", m.getMethodId());
                o.put("help", m.getHelp());
            } else if (c instanceof NluCard.Navigate) {
                NluCard.Navigate nav = (NluCard.Navigate) c;
                o.put("kind", "navigate");
                o.put("menuId", nav.getMenuId());
            } else if (c instanceof NluCard.Edit) {
                NluCard.Edit e = (NluCard.Edit) c;
                o.put("kind", "edit");
                o.put("editId", e.getEditId());
            } else {
                return null;
            }
            return o;
        } catch (Exception e) {
            Log.w(TAG, "cardToJson failed: " + e);
            return null;
        }
    }

    private static NluCard cardFromJson(JSONObject o) {
        if (o == null) return null;
        try {
            // A missing kind reads as "", falls to default and returns null. Absent label and path
            // read as "", and missing numeric ids read as 0. isNull is also true for an absent
            // key, so entries without valueNumber or enumValue load with null there.
            String kind = o.optString("kind", "");
            String label = o.optString("label", "");
            String path = o.optString("path", "");
            switch (kind) {
                case "write":
                    return new NluCard.Write(
                        label, path,
                        o.optInt("variableId", 0),
                        o.optString("valueText", ""),
                        o.isNull("valueNumber") ? null : o.optDouble("valueNumber"),
                        o.optString("unit", ""),
                        o.optString("variableType", ""),
                        o.isNull("enumValue") ? null : o.optInt("enumValue"));
                case "read":
                    return new NluCard.Read(label, path,
                        o.optInt("variableId", 0));
                case "method":
                    return new NluCard.Method(label, path,
                        o.optInt("methodId", 0),
                        o.optString("help", ""));
                case "navigate":
                    return new NluCard.Navigate(label, path,
                        o.optInt("menuId", 0));
                case "edit":
                    return new NluCard.Edit(label, path,
                        o.optInt("editId", 0));
                default:
                    return null;
            }
        } catch (Exception e) {
            Log.w(TAG, "cardFromJson failed: " + e);
            return null;
        }
    }

    private static JSONObject clarifyToJson(ClarifyOption o) {
        try {
            JSONObject j = new JSONObject();
            j.put("kind", o.getKind());
            j.put("id", o.getId());
            j.put("label", o.getLabel());
            j.put("path", o.getPath());
            return j;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Entries without a non-empty kind are rejected. A missing id reads as 0, and missing label
     * and path read as "".
     */
    private static ClarifyOption clarifyFromJson(JSONObject o) {
        if (o == null) return null;
        String kind = o.optString("kind", "");
        if (kind.isEmpty()) return null;
        return new ClarifyOption(
            kind,
            o.optInt("id", 0),
            o.optString("label", ""),
            o.optString("path", ""));
    }
}
