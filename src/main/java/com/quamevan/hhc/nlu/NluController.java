/*
 * Builds and caches a menu prompt pack for one DD package and language, then sends user questions
 * with that pack to an interpreter and returns structured results on the main thread. prepare()
 * derives a key from the package name, the language and the length and content hash of dd.xml. A
 * generation counter lets finishBuild ignore builds that a later prepare() has replaced, and
 * waiters collects callbacks for the same in-flight key. interpret() only works after a successful
 * prepare(). It snapshots the pack, checks the key, the network and the pause, runs the request on
 * the single io thread, and drops results whose pack hash no longer matches. Pack state, the
 * unsupported streak and the pause deadline are guarded by lock, while the token counters are
 * atomics updated from the io thread.
 */
package com.quamevan.hhc.nlu;

import android.os.Handler;
import android.os.Looper;

import com.quamevan.dd.DdPackage;
import com.quamevan.ddnlu.Clarify;
import com.quamevan.ddnlu.ClarifyOption;
import com.quamevan.ddnlu.DeepSeekClient;
import com.quamevan.ddnlu.NluCard;
import com.quamevan.ddnlu.NluInterpreter;
import com.quamevan.ddnlu.NluPrompt;
import com.quamevan.ddnlu.NluResult;
import com.quamevan.ddnlu.NluSettings;
import com.quamevan.ddnlu.PromptPack;
import com.quamevan.ddnlu.PromptPackBuilder;
import com.quamevan.ddnlu.RejectedCard;
import com.quamevan.ddnlu.Usage;
import com.quamevan.hhc.BuildConfig;
import com.quamevan.hhc.MySettings;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.V6Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** NLU 总控：缓存按 `<dd.xml 内容,lang>` 构建的菜单清单（Pack），并把用户 query 经
 *  DeepSeek 解释成结构化 {@link NluResult}。
 *
 *  保护：
 *    - 连续 3 次 unsupported 暂停 5 分钟（有候选卡/追问选项或可执行意图时重置计数）；
 *    - 暂停期间收到仪表相关问题时解除暂停并放行。
 *
 *  线程：[prepare] 与 [interpret] 都在自维护的 io 线程上执行，
 *        结果经 Handler 回主线程。*/
public final class NluController {

    /** 无网络时 interpret 回调 onError 的错误码。 */
    public static final String ERR_NO_NETWORK = "NO_NETWORK";

    private static final String TAG = "Nlu";

    /**
     * Created eagerly with the class, so the constructor reads the build-time key and endpoint
     * only once per process.
     */
    private static final NluController INSTANCE = new NluController();

    public static NluController get() {
        return INSTANCE;
    }

    /**
     * Null when no API key is configured; it is non-null exactly when interpreter is.
     */
    private final NluSettings settings;

    /**
     * A null interpreter makes hasKey() false and makes interpret() report an error instead of
     * sending anything.
     */
    private final NluInterpreter interpreter;

    // ===== 生命周期与连接状态 =====
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so pack builds and AI requests run strictly one after another. A request
     * queued behind a long build waits for it to finish.
     */
    private final ExecutorService io =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "dd-nlu");
                // Runs one step below normal priority.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
    /**
     * Guards pack, packKey, packError, generation, building, buildingKey, waiters,
     * unsupportedStreak and blockedUntil. None of these fields is read or written without it.
     */
    private final Object lock = new Object();

    /** 当前就绪的 DD AI 清单（绑定到 DD 包键）。未 prepare 时为 null。 */
    private PromptPack pack;
    /**
     * Key of the pack currently held, in the keyOf format; empty whenever pack is null.
     */
    private String packKey = "";
    /**
     * Message of the last failed build; cleared when a new build starts and when a build succeeds.
     */
    private String packError = "";
    /**
     * Bumped by every prepare() that starts a build. Example: prepare(A) takes gen 1 and
     * prepare(B) takes gen 2, so when A finishes, finishBuild sees 1 != 2 and drops A's result.
     */
    private int generation;
    private boolean building;
    /**
     * Key of the build in progress, so a repeat prepare() with the same key joins it instead of
     * starting another.
     */
    private String buildingKey = "";
    /**
     * Callbacks waiting on the in-flight build. Starting a different build clears them, so callers
     * of a superseded build never get onReady.
     */
    private final List<PrepareCallback> waiters = new ArrayList<>();

    /** AI 熔断。 */
    private int unsupportedStreak;

    /**
     * Wall-clock deadline of the pause in milliseconds; 0 means not paused.
     */
    private long blockedUntil;

    /** 累计 token 消耗（不重置）；在 io 线程累加，读取只取快照。 */
    private final AtomicLong totalPromptTokens = new AtomicLong();
    private final AtomicLong totalCompletionTokens = new AtomicLong();
    private final AtomicLong totalTokens = new AtomicLong();

    /** 仪表领域关键词：问题（转小写后）包含任一词即视为仪表相关。 */
    private static final String[] RESOLVED_DOMAIN_TERMS = {
            "仪表", "设备", "变送器", "传感器", "阀门",
            "执行机构", "定位器", "压力", "温度", "流量", "液位",
            "电流", "电压", "输出", "回路", "菜单", "变量", "参数", "设置", "配置",
            "组态", "读取", "写入", "修改", "校准", "标定", "量程", "单位", "零点",
            "阻尼", "诊断", "状态", "报警", "故障", "行程", "序列号", "版本",
            "厂商", "型号", "标签", "方法", "清零",
            "hart", "dd", "calibrat", "menu", "variable", "parameter", "range", "unit",
            "zero", "offset", "damping", "diagnostic", "status", "alarm", "fault",
            "travel", "pressure", "temperature", "flow", "level", "current",
            "voltage", "output", "loop", "serial", "version", "device",
            "instrument", "valve", "sensor", "method", "config", "tag", "pv", "sv", "tv", "ao"
    };

    /**
     * With a limit of 3, the third unsupported answer in a row starts the pause.
     */
    private static final int MAX_CONSECUTIVE_UNSUPPORTED = 3;
    /**
     * 5 × 60,000 = 300,000 ms.
     */
    private static final long AI_BLOCK_MILLIS = 5 * 60_000L;

    private NluController() {
        // A key that is blank after trimming counts as missing.
        String key = BuildConfig.DEEPSEEK_API_KEY.trim();
        if (!key.isEmpty()) {
            settings = new NluSettings(key, BuildConfig.DEEPSEEK_BASE_URL,
                    BuildConfig.DEEPSEEK_MODEL, 0.1, 2000, 120L, 3);
            interpreter = new NluInterpreter(new DeepSeekClient(settings));
        } else {
            settings = null;
            interpreter = null;
            V6Log.w(TAG, "未配置 deepseek.apiKey，NLU 将只做关键字回退");
        }
    }

    public boolean hasKey() {
        return interpreter != null;
    }

    /** 当前 Pack 是否已就绪。 */
    public boolean ready() {
        synchronized (lock) {
            return pack != null;
        }
    }

    public PromptPack pack() {
        synchronized (lock) {
            return pack;
        }
    }

    /** 当前 Pack 的特征串；未就绪为空串。 */
    public String packHash() {
        synchronized (lock) {
            return pack == null ? "" : pack.getHash();
        }
    }

    /** 最近一次 Pack 构建错误。 */
    public String packError() {
        synchronized (lock) {
            return packError;
        }
    }

    public boolean isBlocked() {
        // Goes through blockedRemainingMs(), so asking this question also clears an expired pause.
        return blockedRemainingMs() > 0L;
    }

    public boolean willPauseOnNextUnsupported() {
        synchronized (lock) {
            // True while not paused with the streak at 2, so one more unsupported answer to a
            // non-domain question starts the pause. It reads blockedUntil directly, without the
            // expiry clearing done by blockedRemainingMs().
            return blockedUntil <= 0L && unsupportedStreak == MAX_CONSECUTIVE_UNSUPPORTED - 1;
        }
    }

    /**
     * Clears an expired pause lazily. Example: blockedUntil = now + 1000 returns 1000; once that
     * time has passed it returns 0 and also resets blockedUntil and the streak.
     */
    public long blockedRemainingMs() {
        synchronized (lock) {
            if (blockedUntil <= 0L) {
                return 0L;
            }
            long remaining = blockedUntil - System.currentTimeMillis();
            if (remaining <= 0L) {
                blockedUntil = 0L;
                unsupportedStreak = 0;
                return 0L;
            }
            return remaining;
        }
    }

    /** 累计消耗的 token 总数。 */
    public long getTotalTokens() {
        return totalTokens.get();
    }

    public long getTotalPromptTokens() {
        return totalPromptTokens.get();
    }

    public long getTotalCompletionTokens() {
        return totalCompletionTokens.get();
    }

    /** 确保 lang 的菜单清单已构建并缓存（内存）。同 key 已就绪直接回调；同 key 正在构建则只加
     *  一个等待回调；否则清空旧 pack 并在自维护的 io 线程后台构建，不占主线程。 */
    public void prepare(DdPackage dd, String lang, PrepareCallback cb) {
        if (dd == null) {
            // A null package is reported as a failure through the posted callback, never thrown.
            deliver(cb, false, "DD 包不可用");
            return;
        }
        // Null or empty lang becomes "en". The key and the build both use this normalised value,
        // so prepare(dd, null) and prepare(dd, "en") share one pack.
        String docLang = lang == null || lang.isEmpty() ? "en" : lang;
        // keyOf reads all of dd.xml on every call, outside the lock.
        String key = keyOf(dd, docLang);
        int myGen;
        synchronized (lock) {
            // Same key already built: report success with no rebuild.
            if (pack != null && key.equals(packKey)) {
                deliver(cb, true, "");
                return;
            }
            // Same key already building: add the callback to that build's waiters. A null callback
            // is simply not added.
            if (building && key.equals(buildingKey)) {
                if (cb != null) {
                    waiters.add(cb);
                }
                return;
            }
            // Drops the current pack right away, so interpret() reports "not ready" until the new
            // build finishes. The streak also starts over for the new package.
            pack = null;
            packKey = "";
            unsupportedStreak = 0;
            myGen = ++generation;
            building = true;
            buildingKey = key;
            packError = "";
            // Any callbacks still waiting on the build being replaced are discarded here.
            waiters.clear();
            if (cb != null) {
                waiters.add(cb);
            }
        }
        io.execute(() -> {
            PromptPack built = null;
            String error = "";
            try {
                // Any Throwable from the builder, errors included, becomes a failure message
                // instead of killing the worker thread.
                built = PromptPackBuilder.INSTANCE.build(dd, docLang);
            } catch (Throwable t) {
                // Some exceptions have no message, so toString() is used to keep the error
                // non-empty.
                error = t.getMessage() == null ? t.toString() : t.getMessage();
                V6Log.w(TAG, "AI Pack 构建失败 dd=" + dd.getName() + " lang=" + docLang + ": " + t);
            }
            PromptPack finalPack = built;
            String finalError = error;
            // finishBuild is posted to the main thread, so pack state changes and callbacks run
            // there.
            main.post(() -> finishBuild(myGen, key, finalPack, finalError));
        });
    }

    /**
     * Publishes the build result under lock unless a newer prepare() has taken over. It then logs
     * and calls every waiter outside the lock with the same ok flag and error.
     */
    private void finishBuild(int myGen, String key, PromptPack built, String error) {
        List<PrepareCallback> callbacks;
        boolean ok;
        synchronized (lock) {
            // A superseded build changes nothing; its waiters were already cleared by the
            // prepare() that replaced it.
            if (myGen != generation) {
                return;
            }
            building = false;
            buildingKey = "";
            if (built != null) {
                pack = built;
                packKey = key;
                packError = "";
            } else {
                pack = null;
                packKey = "";
                packError = error;
            }
            // Copying the list lets a callback call prepare() again, which clears and refills
            // waiters, without disturbing this loop.
            callbacks = new ArrayList<>(waiters);
            waiters.clear();
            ok = built != null;
        }
        if (ok) {
            V6Log.i(TAG, "AI Pack 就绪 device=" + built.getDeviceKey()
                    + " lang=" + built.getLang() + " hash=" + built.getHash()
                    + " chars=" + built.getText().length()
                    + " tokens≈" + built.getTokenEstimate()
                    + " entries=" + built.getEntries().size());
            // The system prompt is built here only for logging; its full one-line text is logged
            // only in developer mode.
            String sys = NluPrompt.INSTANCE.system(built);
            boolean dev = MySettings.isDeveloperMode();
            V6Log.i(TAG, "AI SystemPrompt hash=" + built.getHash()
                    + " chars=" + sys.length()
                    + " head=\"" + oneLine(sys, 300) + "\""
                    + (dev ? " text=" + packOneLine(sys) : ""));
        } else {
            V6Log.w(TAG, "AI Pack 不可用: " + error);
        }
        for (PrepareCallback cb : callbacks) {
            cb.onReady(ok, ok ? "" : error);
        }
    }

    /** 把用户问题解释成结构化结果（在 io 线程发请求，回调主线程）。空问题直接忽略。 */
    public void interpret(String text, InterpretCallback cb) {
        // A blank question returns without calling any callback method.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        final PromptPack snapshot;
        synchronized (lock) {
            // Snapshot so the request, its logging and the later staleness check all use one pack,
            // even if prepare() replaces it in the meantime.
            snapshot = pack;
        }
        if (snapshot == null) {
            V6Log.w(TAG, "AI 跳过：菜单清单未就绪");
            // The pack check comes before the key check, so with neither present the caller sees
            // "not ready".
            deliverError(cb, "菜单清单尚未就绪");
            return;
        }
        if (interpreter == null) {
            V6Log.w(TAG, "AI 跳过：未配置 DeepSeek Key");
            deliverError(cb, "未配置 DeepSeek Key");
            return;
        }
        // The trimmed text is used for the domain check, the logs and the request.
        final String q = text.trim();

        // 无网络时不走 AI：直接回 ERR_NO_NETWORK，也不影响熔断计数。
        if (!HttpUtils.isInternetAvailable()) {
            V6Log.w(TAG, "AI 跳过：网络不可用 q=\"" + oneLine(q, 200) + "\"");
            deliverError(cb, ERR_NO_NETWORK);
            return;
        }
        // Also clears an expired pause as a side effect before the check.
        long remaining = blockedRemainingMs();
        if (remaining > 0L) {
            // A domain question lifts the pause at once and resets the streak, then continues to
            // the request.
            if (isInstrumentQuestion(snapshot, q)) {
                synchronized (lock) {
                    blockedUntil = 0L;
                    unsupportedStreak = 0;
                }
                V6Log.i(TAG, "AI 暂停期间收到仪表相关问题，解除暂停并放行 q=\""
                        + oneLine(q, 200) + "\"");
            } else {
                V6Log.i(TAG, "AI 暂停中，剩余 " + remaining + "ms，未发送 q=\"" + oneLine(q, 200) + "\"");
                // Through the default onBlocked, a caller that does not override it receives
                // onError("AI paused").
                deliverBlocked(cb, remaining);
                return;
            }
        }
        V6Log.i(TAG, "AI 请求 q=\"" + oneLine(q, 500) + "\""
                + " model=" + (settings == null ? "?" : settings.getModel())
                + " temperature=" + (settings == null ? 0.0 : settings.getTemperature())
                + " max_tokens=" + (settings == null ? 0 : settings.getMaxTokens())
                + " pack=" + snapshot.getHash()
                + " device=" + snapshot.getDeviceKey()
                + " lang=" + snapshot.getLang()
                + " pack_chars=" + snapshot.getText().length()
                + " pack_tokens≈" + snapshot.getTokenEstimate());

        // 在 io 线程发请求；回调回主线程，Pack 已更换的结果按过期处理。
        io.execute(() -> {
            // The try also covers logResult, so a failure while logging is reported to the caller
            // as onError.
            try {
                // Blocking network call on the io thread; it waits behind any build queued before
                // it.
                NluResult result = interpreter.interpret(snapshot, q);
                // Runs on the io thread, which is why the token totals are atomics and not guarded
                // by lock.
                logResult(snapshot, result);
                main.post(() -> {
                    // isCurrent compares hashes, so a rebuilt pack with the same hash still
                    // accepts this result.
                    if (!isCurrent(snapshot)) {
                        V6Log.w(TAG, "丢弃跨 DD 的 AI 结果 hash=" + snapshot.getHash());
                        cb.onStale();
                        return;
                    }
                    // Only current results update the streak; stale results and errors never count
                    // towards the pause.
                    recordIntent(snapshot, q, result);
                    cb.onResult(result);
                });
            } catch (Throwable t) {
                V6Log.w(TAG, "AI 请求失败 q=\"" + oneLine(q, 500) + "\"", t);
                // Captured on the io thread so the posted lambda only carries the final string.
                String msg = t.getMessage() == null ? t.toString() : t.getMessage();
                main.post(() -> {
                    if (!isCurrent(snapshot)) {
                        V6Log.w(TAG, "丢弃跨 DD 的 AI 错误 hash=" + snapshot.getHash());
                        cb.onStale();
                        return;
                    }
                    cb.onError(msg);
                });
            }
        });
    }

    /** 累计一次解释的 token 消耗，并记录完整响应日志：意图、说明、候选卡/追问/拒绝原因/警告、
     *  token 用量与 API 原始 JSON。 */
    private void logResult(PromptPack activePack, NluResult result) {
        Usage u = result.getUsage();
        // The total uses the tokensOf fallback. Example: total 0, prompt 100, completion 20 adds
        // 120 to totalTokens.
        long t = tokensOf(u);
        if (t > 0) {
            totalTokens.addAndGet(t);
        }
        if (u != null) {
            // Zero or negative per-part counts are skipped, so missing usage fields never lower
            // the totals.
            if (u.getPromptTokens() > 0) totalPromptTokens.addAndGet(u.getPromptTokens());
            if (u.getCompletionTokens() > 0) totalCompletionTokens.addAndGet(u.getCompletionTokens());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("AI 响应 hash=").append(activePack.getHash())
                .append(" intent=").append(result.getIntent())
                .append(" message=\"").append(oneLine(result.getMessage(), 500)).append("\"")
                .append(" cards=").append(describeCards(result.getCards()))
                .append(" clarify=").append(describeClarify(result.getClarify()))
                .append(" rejected=").append(describeRejected(result.getRejected()))
                .append(" warnings=").append(describeWarnings(result.getWarnings()))
                .append(" latency=").append(result.getLatencyMs()).append("ms");
        if (u != null) {
            sb.append(" tokens={prompt=").append(u.getPromptTokens())
                    .append(",completion=").append(u.getCompletionTokens())
                    .append(",total=").append(tokensOf(u))
                    .append(",cache_hit=").append(u.getCacheHitTokens())
                    .append(",cache_miss=").append(u.getCacheMissTokens())
                    .append("}");
        }
        sb.append(" cumulative_tokens={prompt=").append(totalPromptTokens.get())
                .append(",completion=").append(totalCompletionTokens.get())
                .append(",total=").append(totalTokens.get()).append("}");
        V6Log.i(TAG, sb.toString());
        boolean dev = MySettings.isDeveloperMode();
        // Developer mode logs the raw JSON untruncated (limit 0); otherwise it is cut to 500
        // characters.
        String raw = rawOneLine(result.getRawJson(), dev ? 0 : 500);
        if (!raw.isEmpty()) {
            V6Log.i(TAG, "AI 原始返回 hash=" + activePack.getHash() + " raw=" + raw);
        }
    }

    /** 按本轮意图累计/重置连击，并在连续 3 次无关问题后进入 5 分钟暂停。 */
    private void recordIntent(PromptPack activePack, String q, NluResult result) {
        // A null result leaves the streak and the pause unchanged.
        if (result == null) {
            return;
        }
        // && binds tighter than ||: the round is actionable with non-empty cards, or with a
        // clarify whose option list is non-empty.
        boolean actionableCards = result.getCards() != null && !result.getCards().isEmpty()
                || result.getClarify() != null && result.getClarify().getOptions() != null
                && !result.getClarify().getOptions().isEmpty();
        String intent = result.getIntent() == null ? "" : result.getIntent();
        synchronized (lock) {
            // Intents that are neither actionable nor "unsupported" leave the streak as it is.
            if (actionableCards || isActionableIntent(intent)) {
                unsupportedStreak = 0;
            } else if ("unsupported".equalsIgnoreCase(intent)) {
                // An unsupported answer to a domain question resets the streak, so only off-topic
                // questions build towards the pause.
                if (isInstrumentQuestion(activePack, q)) {
                    unsupportedStreak = 0;
                    V6Log.i(TAG, "AI 未命中但问题属于仪表领域，不计入暂停 q=\""
                            + oneLine(q, 200) + "\"");
                    return;
                }
                unsupportedStreak++;
                V6Log.i(TAG, "AI 无关问题连续 " + unsupportedStreak + " 次");
                // The streak is not reset when the pause starts; blockedRemainingMs() resets it
                // once the pause expires. Example: three off-topic answers give streaks 1, 2, 3,
                // and the third sets blockedUntil = now + 300,000.
                if (unsupportedStreak >= MAX_CONSECUTIVE_UNSUPPORTED) {
                    blockedUntil = System.currentTimeMillis() + AI_BLOCK_MILLIS;
                    V6Log.w(TAG, "AI 暂停 5 分钟（连续无关问题）");
                }
            }
        }
    }

    /** 该问题是否属于仪表领域：在 Pack 中能搜到至少一项，或包含任一领域关键词（计数/熔断用）。 */
    private static boolean isInstrumentQuestion(PromptPack activePack, String q) {
        if (q == null || q.trim().isEmpty()) {
            return false;
        }
        // A non-empty result from NluFallbackSearch.search(pack, q, 1) is enough to count as a
        // domain question.
        if (activePack != null && !NluFallbackSearch.search(activePack, q, 1).isEmpty()) {
            return true;
        }
        // Terms match as plain substrings of the lower-cased text, so short ones match inside
        // longer words. Example: "address" contains "dd" and counts as a domain question.
        String lower = q.toLowerCase(Locale.ROOT);
        for (String t : RESOLVED_DOMAIN_TERMS) {
            if (lower.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /** 本轮能落到具体候选（读/写/方法/跳转/编辑）或要求澄清时重置暂停计数。 */
    private static boolean isActionableIntent(String intent) {
        // Case-insensitive match against six intent names; a null intent would throw here, which
        // is why recordIntent maps null to "".
        return "read".equalsIgnoreCase(intent) || "write".equalsIgnoreCase(intent)
                || "method".equalsIgnoreCase(intent) || "navigate".equalsIgnoreCase(intent)
                || "edit".equalsIgnoreCase(intent) || "clarify".equalsIgnoreCase(intent);
    }

    /** 把响应里的候选卡压成单行（种类、id、标签等），便于看 AI 实际挑中了哪些项。 */
    private static String describeCards(List<NluCard> cards) {
        if (cards == null || cards.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        // The separator is added before the type checks, so a card of a type none of the branches
        // handles still adds "; " with nothing after it.
        for (int i = 0; i < cards.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            NluCard c = cards.get(i);
            if (c instanceof NluCard.Write) {
                NluCard.Write w = (NluCard.Write) c;
                sb.append("write:").append(w.getVariableId()).append(':')
                        .append(oneLine(w.getLabel(), 60)).append('=')
                        .append(oneLine(w.getValueText(), 60));
                // A blank unit is left out entirely, along with its leading space.
                String unit = oneLine(w.getUnit(), 20);
                if (!unit.isEmpty()) {
                    sb.append(' ').append(unit);
                }
                if (w.getEnumValue() != null) {
                    sb.append("(enum=").append(w.getEnumValue()).append(')');
                }
            } else if (c instanceof NluCard.Read) {
                NluCard.Read r = (NluCard.Read) c;
                sb.append("read:").append(r.getVariableId()).append(':')
                        .append(oneLine(r.getLabel(), 60));
            } else if (c instanceof NluCard.Method) {
                NluCard.Method m = (NluCard.Method) c;
                sb.append("method:").append(m.getMethodId()).append(':')
                        .append(oneLine(m.getLabel(), 60));
            } else if (c instanceof NluCard.Navigate) {
                NluCard.Navigate n = (NluCard.Navigate) c;
                sb.append("navigate:").append(n.getMenuId()).append(':')
                        .append(oneLine(n.getLabel(), 60));
            } else if (c instanceof NluCard.Edit) {
                NluCard.Edit e = (NluCard.Edit) c;
                sb.append("edit:").append(e.getEditId()).append(':')
                        .append(oneLine(e.getLabel(), 60));
            }
        }
        sb.append(']');
        return sb.toString();
    }

    private static String describeClarify(Clarify clarify) {
        if (clarify == null) {
            return "null";
        }
        // Prints "null" for a missing clarify, and "options=[]" when its option list is null.
        StringBuilder sb = new StringBuilder("q=\"").append(oneLine(clarify.getQuestion(), 200)).append("\" options=[");
        List<ClarifyOption> opts = clarify.getOptions();
        if (opts != null) {
            for (int i = 0; i < opts.size(); i++) {
                if (i > 0) {
                    sb.append("; ");
                }
                ClarifyOption o = opts.get(i);
                sb.append(o.getKind()).append(':').append(o.getId()).append(':')
                        .append(oneLine(o.getLabel(), 60));
            }
        }
        sb.append(']');
        return sb.toString();
    }

    private static String describeRejected(List<RejectedCard> rejected) {
        if (rejected == null || rejected.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < rejected.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            RejectedCard r = rejected.get(i);
            sb.append(r.getKind());
            // A null id is left out, giving "kind: reason" instead of "kind:id: reason".
            if (r.getId() != null) {
                sb.append(':').append(r.getId());
            }
            sb.append(": ").append(oneLine(r.getReason(), 120));
        }
        sb.append(']');
        return sb.toString();
    }

    private static String describeWarnings(List<String> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < warnings.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append(oneLine(warnings.get(i), 160));
        }
        sb.append(']');
        return sb.toString();
    }

    /** 压成单行：换行/回车/连续空白折成单空格。null → ""。超 maxChars(>0) 截断加 …。 */
    private static String oneLine(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        String one = s.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (maxChars > 0 && one.length() > maxChars) {
            return one.substring(0, maxChars) + "…";
        }
        return one;
    }

    /** API 原始返回：换行/回车换成空格（不折叠其余空白）；maxChars>0 时截断，0=不截断。 */
    private static String rawOneLine(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        String one = s.replace('\r', ' ').replace('\n', ' ').trim();
        if (maxChars > 0 && one.length() > maxChars) {
            return one.substring(0, maxChars) + "…";
        }
        return one;
    }

    /** Pack 清单格式：去掉回车，换行写成 ``\n`` 转义放一行（不折空格）。 */
    private static String packOneLine(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\r", "").replace("\n", "\\n");
    }

    /** 取 token 总数：优先 total_tokens；缺省回退 prompt+completion。 */
    public static long tokensOf(Usage u) {
        if (u == null) {
            return 0;
        }
        long t = u.getTotalTokens();
        if (t <= 0) {
            t = (long) u.getPromptTokens() + u.getCompletionTokens();
        }
        return Math.max(0, t);
    }

    /**
     * Matches by hash, not identity, and is false when either pack is null.
     */
    private boolean isCurrent(PromptPack activePack) {
        synchronized (lock) {
            return activePack != null && pack != null
                    && activePack.getHash().equals(pack.getHash());
        }
    }

    /**
     * Results known at once are still posted, so callbacks always run later on the main thread and
     * never inside the caller's frame. A null callback is ignored.
     */
    private void deliver(PrepareCallback cb, boolean ready, String message) {
        if (cb != null) {
            main.post(() -> cb.onReady(ready, message));
        }
    }

    private void deliverError(InterpretCallback cb, String msg) {
        if (cb != null) {
            main.post(() -> cb.onError(msg));
        }
    }

    private void deliverBlocked(InterpretCallback cb, long remainingMs) {
        if (cb != null) {
            main.post(() -> cb.onBlocked(remainingMs));
        }
    }

    /**
     * Format is name|lang|length|Arrays.hashCode of dd.xml. A missing dd.xml gives length -1 and
     * hash 0, so all such packages with the same name and language share one key.
     */
    private static String keyOf(DdPackage dd, String lang) {
        byte[] b = dd.readBytes("dd.xml");
        // 同名同体积但内容不同也要失效：按 dd.xml 内容散列进 key。
        int len = (b == null) ? -1 : b.length;
        int hash = (b == null) ? 0 : Arrays.hashCode(b);
        return dd.getName() + "|" + lang + "|" + len + "|" + hash;
    }

    /**
     * Runs on the main thread; ready is false with a non-empty message on failure and true with an
     * empty message on success.
     */
    public interface PrepareCallback {
        void onReady(boolean ready, String message);
    }

    /**
     * For each non-blank question exactly one of these methods is called, always on the main
     * thread.
     */
    public interface InterpretCallback {
        void onResult(NluResult result);

        void onError(String message);

        /**
         * The default turns a pause into an ordinary error, so callers that do not need the
         * remaining time can ignore it.
         */
        default void onBlocked(long remainingMs) {
            onError("AI paused");
        }

        /** 结果返回时已因 DD 替换/刷新而不属于当前缓存，调用方应静默丢弃。 */
        default void onStale() {
        }
    }
}
