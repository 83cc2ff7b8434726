/*
 * Finds a DD package for a device identity (OUI, device type, device revision) by checking sources
 * in turn: offline xdd/ directories, the shared in-memory cache, the generic DDs bundled in the
 * APK, and finally a remote resolve followed by a download. A download is accepted only if its
 * header digest matches the server digest. All state is static and shared across threads: MEMORY
 * holds packages under device keys, ddIds, package names or catalog keys; LOCAL holds unpacked
 * files checked by timestamp and size; RESOLVED holds display names; LOCKS holds one monitor per
 * key for double-checked loading; IN_FLIGHT stops duplicate prefetches. ensurePackage and
 * ensureExactPackage block on the network, so they run off the UI thread; prefetchAsync wraps
 * ensurePackage in a worker thread. Resolved names are posted on EventBus as DdNameResolved
 * events.
 */
package com.quamevan.hhc;

import android.content.Context;

import com.quamevan.dd.DdPackage;
import com.quamevan.dd.XddReader;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.V6Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * HART DD 包仓库。
 *
 * <p>解析顺序（{@link #ensurePackage}）：
 * 1) 离线优先：本地 xdd/ 目录命中直接载入；
 * 2) 内存缓存命中（通用 DD、无摘要条目或核对未过期）直接返回；
 * 3) 要求通用 DD 时：载入 APK 内置通用 DD（{@code assets/xdd/000026/0080/*.xdd}，按修订号选）；
 * 4) 联网：经 {@link DdRemoteApi} 同步解析并下载 payload。
 * 网络失败时沿用已有缓存；授权拒绝则清缓存并上抛。
 *
 * <p>服务器返回的 {@code payloadSha256} 用来比对——摘要变了说明库里 DD 有更新，
 * 此时即使内存里已有缓存也会重新下载替换。
 *
 * <p>下载的包同时以 ddId 和调用方给的设备键缓存。
 */
public final class XddStore {
    private static final String TAG = "XddStore";

    /**
     * Used in two places: as the asset directory in the APK and as the subdirectory name under
     * each offline root.
     */
    private static final String ASSET_ROOT = "xdd";

    /** 通用 DD 目录（厂商 0x000026 / 型号 0x0080），APK 内置于 {@code assets/xdd/000026/0080/}。 */
    private static final String[] GENERIC_ASSETS = {
            "0305",
            "0405",
            "0505",
            "0602",
            "0702"
    };

    /** 已服务器核对成功的缓存有效期；过期前不重复联网 resolve。 */
    private static final long SERVER_CHECK_TTL_MS = 6L * 60L * 60L * 1000L; // 6h

    /** 解析出的 DD 包缓存（内存）。payloadSha256 为 null 的条目（通用 DD）不需核对。 */
    private static final ConcurrentHashMap<String, Entry> MEMORY = new ConcurrentHashMap<>();
    /** 本地文件解析缓存（按文件路径 + 修改时间 + 大小校验，文件未变不重复解包）。 */
    private static final ConcurrentHashMap<String, LocalEntry> LOCAL = new ConcurrentHashMap<>();
    /** 最近一次解析的名称（设备身份键 → Resolved），供 UI 显示。 */
    private static final ConcurrentHashMap<String, DdRemoteApi.Resolved> RESOLVED = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent gives every thread that uses the same key the same monitor object. Keys are
     * device keys, the decimal triple fallback, catalog keys, or "local:" plus an absolute file
     * path.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
    /** 后台预取去重：同一个键已有预取在跑时不重复触发。 */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    private XddStore() {
    }

    /**
     * One instance may be stored under several MEMORY keys at once (device key, ddId, package
     * name). checkedAt is volatile and changed in place, so refreshing it through one key
     * refreshes every alias, and evictEntry finds the aliases by reference identity.
     */
    private static final class Entry {
        final DdPackage pkg;
        /** 服务器最近一次核对的摘要；通用 DD 无摘要（{@code null}）。 */
        final String payloadSha256;
        /** 最近一次核对的时间，毫秒。 */
        volatile long checkedAt;

        Entry(DdPackage pkg, String payloadSha256, long checkedAt) {
            this.pkg = pkg;
            this.payloadSha256 = payloadSha256;
            this.checkedAt = checkedAt;
        }
    }

    /** 最近一次核对仍在有效期内。 */
    private static boolean fresh(Entry e) {
        long now = System.currentTimeMillis();
        // A checkedAt of 0 (generic entries) is never fresh. now >= checkedAt rejects a clock that
        // has gone backwards. Example: checked 5h ago gives 5h < 6h, so fresh; checked 7h ago is
        // stale.
        return e.checkedAt > 0 && now >= e.checkedAt && (now - e.checkedAt) < checkTtlMs();
    }

    /**
     * 服务器拒绝授权（错误码 2014 / 2007）？沿 cause 链（最多 8 层）找 {@link DdRemoteApi.ApiException}。
     */
    private static boolean isLicenseDenied(Throwable e) {
        // The limit of 8 bounds the walk if the cause chain is long or cyclic. Only the first
        // ApiException found decides the result; deeper causes are not examined.
        for (int i = 0; e != null && i < 8; i++, e = e.getCause()) {
            if (e instanceof DdRemoteApi.ApiException) {
                int code = ((DdRemoteApi.ApiException) e).code;
                return code == 2014
                        || code == 2007;
            }
        }
        return false;
    }

    /** 清掉指向该条目的所有内存缓存键。 */
    private static void evictEntry(Entry e) {
        if (e == null) {
            return;
        }
        // Matching is by reference, so every key that aliases this instance is removed, while
        // entries holding a different instance for the same DD stay.
        MEMORY.entrySet().removeIf(en -> en.getValue() == e);
    }

    /** 只看内存缓存，不触网。 */
    public static DdPackage cachedPackage(String key) {
        // A null key short-circuits because ConcurrentHashMap.get throws on null keys.
        Entry e = key == null ? null : MEMORY.get(key);
        return e == null ? null : e.pkg;
    }

    public static boolean hasPackage(String key) {
        return cachedPackage(key) != null;
    }

    /** 最近解析结果（给 UI 显示名称），没查过返回 null。 */
    static DdRemoteApi.Resolved cachedResolved(int oui24, int deviceType16, int devRev8) {
        // Built with the same formatter as rememberResolved, so a lookup for the same triple finds
        // what was stored.
        return RESOLVED.get(identityKey(oui24, deviceType16, devRev8));
    }

    private static String identityKey(int oui24, int deviceType16, int devRev8) {
        // Masking keeps the fields at fixed width even for negative ints. Example: oui 0x1234,
        // type 0xAB, rev 3 gives "001234/00AB/03"; a devRev8 of -1 formats as "FF".
        return String.format(Locale.ROOT, "%06X/%04X/%02X",
                oui24 & 0x00FFFFFF, deviceType16 & 0xFFFF, devRev8 & 0xFF);
    }

    /**
     * 按设备身份缓存解析出的设备名称，
     * 并在「厂商/型号」有变化时记日志并广播事件。
     * 同名称重复解析不重复记录。
     */
    private static void rememberResolved(DdRemoteApi.Resolved resolved, int oui24, int deviceType16, int devRev8) {
        if (resolved == null) {
            return;
        }
        String key = identityKey(oui24, deviceType16, devRev8);
        // The map is updated before the comparison, so it always holds the latest object. The
        // early return only suppresses a repeated log line and event when both names are
        // unchanged.
        DdRemoteApi.Resolved old = RESOLVED.put(key, resolved);
        if (old != null && eq(old.mfrName, resolved.mfrName) && eq(old.model, resolved.model)) {
            return;
        }
        // The log needs at least one non-empty name, but the event below is posted even when both
        // names are empty.
        if ((resolved.mfrName != null && !resolved.mfrName.isEmpty())
                || (resolved.model != null && !resolved.model.isEmpty())) {
            V6Log.i(TAG, String.format(Locale.ROOT, "DD 名称: %06X/%04X/%02X mfrName=%s model=%s",
                    oui24 & 0x00FFFFFF, deviceType16 & 0xFFFF, devRev8 & 0xFF,
                    resolved.mfrName, resolved.model));
        }
        EventBus.getDefault().post(new HhcNativeEvent.DdNameResolved(
                oui24, deviceType16, devRev8, resolved.mfrName, resolved.model));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** 名称解析失败：广播空名称。 */
    private static void notifyNameFailure(int oui24, int deviceType16, int devRev8) {
        // Null names in the event mark the lookup as failed for subscribers.
        EventBus.getDefault().post(new HhcNativeEvent.DdNameResolved(
                oui24, deviceType16, devRev8, null, null));
    }

    /**
     * 离线拿到的厂商/型号名登记到同一缓存（经 {@link #rememberResolved}，名称有变化时也广播事件）。
     */
    private static void rememberLocalNames(LocalXddIndex.Names names,
                                           int oui24, int deviceType16, int devRev8) {
        if (names == null) {
            return;
        }
        // Only mfrName and model are read downstream; the other constructor arguments are empty or
        // zero placeholders.
        rememberResolved(new DdRemoteApi.Resolved("", names.mfrName, names.model,
                0L, "", 0L, "", 0, false, 0L, 0, "", ""), oui24, deviceType16, devRev8);
    }

    /**
     * 失败响应的 data.{mfrName,model} 里可能带名称，有就采用。
     *
     * @return 错误里确实带了名称；false 表示调用方需上报失败。
     */
    private static boolean applyNamesFromError(Throwable t, int oui24, int deviceType16, int devRev8) {
        // As in isLicenseDenied, the first ApiException in the chain decides. Missing data, or
        // both names empty, returns false so the caller posts the failure event instead.
        for (int i = 0; t != null && i < 8; i++, t = t.getCause()) {
            if (!(t instanceof DdRemoteApi.ApiException)) {
                continue;
            }
            org.json.JSONObject data = ((DdRemoteApi.ApiException) t).data;
            if (data == null) {
                return false;
            }
            // optString with a "" default turns missing keys into empty strings, so the emptiness
            // check covers both absent and blank names.
            String mfrName = data.optString("mfrName", "");
            String model = data.optString("model", "");
            if (mfrName.isEmpty() && model.isEmpty()) {
                return false;
            }
            rememberResolved(new DdRemoteApi.Resolved("", mfrName, model, 0L, "", 0L, "", 0, false, 0L, 0, "", ""),
                    oui24, deviceType16, devRev8);
            return true;
        }
        return false;
    }

    /**
     * 核对并返回某个设备的 DD 包，流程：
     *
     * <ol>
     *   <li>离线优先：本地 xdd/ 离线包命中直接返回；
     *   <li>内存缓存命中（通用 DD、无摘要条目或核对未过期）直接返回；
     *   <li>useGeneric：载入 APK 内置通用包（纯本地）；
     *   <li>有离线源但无网络：沿用缓存，没有缓存则抛 {@link DdOfflineMissException}；
     *   <li>联网解析：摘要与缓存相同直接返回；不同则下载替换。</li>
     * </ol>
     *
     * 网络失败时沿用已有缓存；授权拒绝则清缓存并上抛。
     *
     * @param key     设备级键，可为 null
     * @param oui24   24-bit OUI
     */
    public static DdPackage ensurePackage(Context context, String key,
                                          int oui24, int deviceType16, int devRev8, int deviceDefinitionRevision,
                                          boolean useGeneric) throws IOException {
        // 离线优先：本地离线包命中直接返回
        List<File> roots = useGeneric ? Collections.emptyList() : offlineRoots(context);
        // useGeneric bypasses the offline directories completely. The same roots list is checked
        // again below to choose the offline-without-network branch.
        if (!roots.isEmpty()) {
            // Name lookup and package lookup are independent, so names can be recorded even when
            // no local package file matches.
            LocalXddIndex.Names localNames = LocalXddIndex.lookup(
                    roots, oui24, deviceType16, devRev8, -1);
            if (localNames != null) {
                rememberLocalNames(localNames, oui24, deviceType16, devRev8);
            }
            // A local hit returns without writing MEMORY; local packages are cached in LOCAL,
            // keyed by file stamp.
            DdPackage local = loadLocalPackage(roots, oui24, deviceType16, devRev8);
            if (local != null) {
                // Even with no local names, subscribers still get an event for this device, with
                // null names.
                if (localNames == null) {
                    notifyNameFailure(oui24, deviceType16, devRev8);
                }
                return local;
            }
        }
        // Lock-free fast path. With useGeneric any cached entry is accepted, including a
        // downloaded one. Entries with a null digest never expire; others must be inside the TTL.
        Entry cached = key == null ? null : MEMORY.get(key);
        if (cached != null && (useGeneric || cached.payloadSha256 == null || fresh(cached))) {
            // 通用 DD / 无摘要条目 / 核对未过期：直接用
            return cached.pkg;
        }
        // Without a key, the decimal triple serializes callers for the same device. Example:
        // 4660/171/3 for oui 0x1234, type 0xAB, rev 3.
        String lockKey = key != null ? key : oui24 + "/" + deviceType16 + "/" + devRev8;
        Object lock = LOCKS.computeIfAbsent(lockKey, k -> new Object());
        synchronized (lock) {
            // Re-read inside the lock, because a thread that held the lock earlier may already
            // have stored a usable entry.
            cached = key == null ? null : MEMORY.get(key);
            if (cached != null && (useGeneric || cached.payloadSha256 == null || fresh(cached))) {
                return cached.pkg;
            }
            if (useGeneric) {
                DdPackage pkg = loadGenericAsset(context, deviceDefinitionRevision);
                // A null digest with checkedAt 0 makes the generic entry pass the cache check on
                // every later call. It is also stored under the package name.
                Entry entry = new Entry(pkg, null, 0L);
                if (key != null) {
                    MEMORY.put(key, entry);
                }
                MEMORY.put(pkg.getName(), entry);
                V6Log.i(TAG, "通用 DD 已装载到内存: " + pkg.getName());
                return pkg;
            }

            // 有离线源但无网络：不上网
            if (!roots.isEmpty() && !HttpUtils.isNetworkConnected()) {
                // Any fresh entry was already returned, so cached here is either null or stale.
                if (cached == null) {
                    throw new DdOfflineMissException(String.format(Locale.ROOT,
                            "离线版本没有匹配的本地 DD，且无网络: %06X/%04X/%02X",
                            oui24 & 0x00FFFFFF, deviceType16 & 0xFFFF, devRev8 & 0xFF));
                }
                V6Log.w(TAG, "离线版本无法联网，继续用已缓存 DD: " + key);
                return cached.pkg;
            }

            // 联网：服务器解析 + 下载
            long now = System.currentTimeMillis();
            // now is taken before the request, so checkedAt records when the check started, not
            // when it finished.
            DdRemoteApi.Resolved resolved;
            try {
                resolved = DdRemoteApi.resolve(oui24, deviceType16, devRev8, deviceDefinitionRevision, false);
            } catch (IOException e) {
                // A license denial evicts the stale entry and all its aliases, even though other
                // network errors would reuse it.
                if (isLicenseDenied(e)) {
                    // 授权拒绝：清这台的 DD 包内存缓存并上抛
                    evictEntry(cached);
                    V6Log.w(TAG, "DD 授权拒绝，清除缓存 " + key + ": " + e);
                    throw e;
                }
                if (cached == null) {
                    throw e;
                }
                cached.checkedAt = now; // 核对失败也记时间，TTL 内不再重试
                V6Log.w(TAG, "DD 摘要核对失败（继续用缓存） " + key + ": " + e);
                return cached.pkg;
            }
            // Names are recorded as soon as resolve succeeds, so the name event fires even if the
            // download below fails.
            rememberResolved(resolved, oui24, deviceType16, devRev8);

            // 内存里已有同摘要的包 → 核对通过，顺手换键，不下载
            Entry byId = MEMORY.get(resolved.ddId);
            // The entry under ddId is preferred because several device keys can share one DD;
            // otherwise the device's own entry is compared.
            Entry ddEntry = byId != null ? byId : (key != null ? MEMORY.get(key) : null);
            // Entries without a digest, such as a generic package cached under this key, are never
            // compared and are replaced by the download.
            if (ddEntry != null && ddEntry.payloadSha256 != null) {
                // checkedAt is updated even when the digests differ. If the new download then
                // fails, the old entry counts as fresh for another TTL period.
                ddEntry.checkedAt = now;
                if (ddEntry.payloadSha256.equalsIgnoreCase(resolved.payloadSha256)) {
                    if (key != null) {
                        // Pointing the device key at the ddId entry lets later calls hit the fast
                        // path without downloading.
                        MEMORY.put(key, ddEntry);
                    }
                    return ddEntry.pkg;
                }
                V6Log.i(TAG, "DD 有更新，重新下载: " + resolved.ddId
                        + "（缓存 " + shortDigest(ddEntry.payloadSha256)
                        + "，服务器 " + shortDigest(resolved.payloadSha256) + "）");
            }

            // 内存里没有 / 摘要不同 → 下载；下载失败时沿用旧缓存。
            // 包头摘要与服务器摘要不一致则拒收
            try {
                // headerDigest reads the first 64 bytes as text, and they must equal the server's
                // payloadSha256, ignoring case, before unpacking.
                byte[] bytes = DdRemoteApi.download(resolved);
                String hdr = headerDigest(bytes);
                if (hdr == null || !hdr.equalsIgnoreCase(resolved.payloadSha256)) {
                    throw new DdIntegrityException(
                            "DD 头摘要与服务器不一致: " + resolved.ddId);
                }
                DdPackage pkg;
                try {
                    pkg = XddReader.INSTANCE.unpack(bytes, resolved.ddId);
                } catch (Exception e) {
                    throw new DdIntegrityException("DD 解包失败: " + resolved.ddId, e);
                }
                // The new entry replaces only the ddId and device-key mappings. Other keys that
                // aliased the previous entry keep it until their own check.
                Entry downloaded = new Entry(pkg, resolved.payloadSha256, now);
                MEMORY.put(resolved.ddId, downloaded);
                if (key != null) {
                    MEMORY.put(key, downloaded);
                }
                V6Log.i(TAG, String.format(Locale.ROOT, "DD 已下载到内存: %s（%d 字节）",
                        resolved.ddId, bytes.length));
                return pkg;
            } catch (IOException e) {
                // Eviction targets the compared entry (ddEntry), which may be stored under the
                // ddId rather than this device's key.
                if (isLicenseDenied(e)) {
                    evictEntry(ddEntry);
                    V6Log.w(TAG, "DD 下载被授权拒绝，清除缓存 " + resolved.ddId + ": " + e);
                    throw e;
                }
                // With no earlier package to fall back to, the download error reaches the caller.
                if (ddEntry == null) {
                    throw e;
                }
                V6Log.w(TAG, "DD 更新下载失败（继续用旧缓存） " + resolved.ddId + ": " + e);
                return ddEntry.pkg;
            }
        }
    }

    /**
     * 按指定的 DD 版本取包（服务器侧按版本号精确给包）。
     * 本地优先 + 摘要核对，内存键带版本，跟设备 DD 包不串。
     */
    public static DdPackage ensureExactPackage(Context context, int oui24, int deviceType16, int devRev8,
                                               int ddRev8, int deviceDefinitionRevision) throws IOException {
        // The "catalog:" prefix and the extra revision field keep these entries apart from
        // device-level keys. Example: "catalog:001234/00AB/03/02".
        String cacheKey = String.format(Locale.ROOT, "catalog:%06X/%04X/%02X/%02X",
                oui24 & 0x00FFFFFF, deviceType16 & 0xFFFF, devRev8 & 0xFF, ddRev8 & 0xFF);
        Entry cached = MEMORY.get(cacheKey);
        // There is no generic shortcut here; entries always carry a digest and are reused only
        // inside the TTL.
        if (cached != null && fresh(cached)) {
            return cached.pkg;
        }
        Object lock = LOCKS.computeIfAbsent(cacheKey, k -> new Object());
        synchronized (lock) {
            cached = MEMORY.get(cacheKey);
            if (cached != null && fresh(cached)) {
                return cached.pkg;
            }
            // 1) 本地离线包优先（按版本精确命中）
            List<File> roots = offlineRoots(context);
            // An exact local hit is returned without a MEMORY entry; the TTL does not apply, only
            // the file-stamp cache in loadLocalHit.
            LocalXddLookup.Hit hit = LocalXddLookup.findExact(roots, oui24, deviceType16, devRev8, ddRev8);
            if (hit != null) {
                V6Log.i(TAG, "目录命中本地离线 DD: " + hit.file + "（" + hit.ddId() + "）");
                return loadLocalHit(hit);
            }
            // 2) 联网：按版本下载
            long now = System.currentTimeMillis();
            DdRemoteApi.Resolved resolved;
            try {
                // The extra argument asks the server for exactly this revision instead of letting
                // it choose.
                resolved = DdRemoteApi.resolve(oui24, deviceType16, devRev8, deviceDefinitionRevision, false,
                        ddRev8 & 0xFF);
            } catch (IOException e) {
                // As in ensurePackage, a failed check marks the stale entry as checked so it is
                // not retried within the TTL.
                if (cached != null) {
                    cached.checkedAt = now;
                    V6Log.w(TAG, "目录 DD 摘要核对失败（继续用缓存） " + cacheKey + ": " + e);
                    return cached.pkg;
                }
                // 离线且无本地包：抛明确异常，不加载内置通用 DD
                if (!roots.isEmpty() && !HttpUtils.isInternetAvailable()) {
                    throw new DdOfflineMissException("本地离线包中没有该 DD，且当前无网络");
                }
                throw e;
            }
            // Example: ddId "x.y.0A" parses to 10; a request for ddRev8 0x0A passes, anything else
            // throws before the cache is touched. An unparsable id gives -1, which never matches.
            int gotRev = ddRevOf(resolved.ddId);
            if (gotRev != (ddRev8 & 0xFF)) {
                throw new DdBadResponseException(
                        "服务器返回的 DD 版本与请求不一致: " + resolved.ddId);
            }
            // Same digest comparison as ensurePackage, but only this catalog entry is checked; no
            // ddId alias is looked up.
            if (cached != null && cached.payloadSha256 != null) {
                cached.checkedAt = now;
                if (cached.payloadSha256.equalsIgnoreCase(resolved.payloadSha256)) {
                    return cached.pkg;
                }
                V6Log.i(TAG, "目录 DD 有更新，重新下载: " + resolved.ddId
                        + "（缓存 " + shortDigest(cached.payloadSha256)
                        + "，服务器 " + shortDigest(resolved.payloadSha256) + "）");
            }
            try {
                byte[] bytes = DdRemoteApi.download(resolved);
                String hdr = headerDigest(bytes);
                if (hdr == null || !hdr.equalsIgnoreCase(resolved.payloadSha256)) {
                    throw new DdIntegrityException("DD 头摘要与服务器不一致: " + resolved.ddId);
                }
                DdPackage pkg;
                try {
                    pkg = XddReader.INSTANCE.unpack(bytes, resolved.ddId);
                } catch (Exception e) {
                    throw new DdIntegrityException("DD 解包失败: " + resolved.ddId, e);
                }
                // Stored only under the catalog key, so device-level entries for the same ddId are
                // not replaced.
                MEMORY.put(cacheKey, new Entry(pkg, resolved.payloadSha256, now));
                V6Log.i(TAG, String.format(Locale.ROOT,
                        "目录精确 DD 已下载到内存: %s（devRev=%02X ddRev=%02X，%d 字节）",
                        resolved.ddId, devRev8 & 0xFF, ddRev8 & 0xFF, bytes.length));
                return pkg;
            } catch (IOException e) {
                // The download failed; the stale catalog entry is reused if there is one,
                // otherwise the error reaches the caller.
                if (cached == null) {
                    throw e;
                }
                V6Log.w(TAG, "目录 DD 更新下载失败（继续用旧缓存） " + resolved.ddId + ": " + e);
                return cached.pkg;
            }
        }
    }

    /**
     * 后台预取：把 DD 包提前拉进内存。
     * 去重 + 失败静默；失败时采用错误里带的名称，没有就广播空名称（见 {@link #notifyNameFailure}）。
     */
    public static void prefetchAsync(Context context, String key,
                                     int oui24, int deviceType16, int devRev8, int deviceDefinitionRevision,
                                     boolean useGeneric) {
        // Any cached package, even a stale one, skips the prefetch. A null key never counts as
        // cached, and all null-key prefetches share the guard "mem:null".
        if (hasPackage(key)) {
            return;
        }
        String guard = "mem:" + key;
        if (!IN_FLIGHT.add(guard)) {
            return;
        }
        // Catching Throwable keeps every failure inside the worker. The finally block frees the
        // guard so a later call can retry.
        new Thread(() -> {
            try {
                ensurePackage(context, key, oui24, deviceType16, devRev8, deviceDefinitionRevision, useGeneric);
                V6Log.i(TAG, "预取完成（内存）: " + key);
            } catch (Throwable t) {
                V6Log.w(TAG, "预取失败（内存） " + key + ": " + t);
                // A failure that carries names in the error payload still gives the UI real names;
                // otherwise null names are posted.
                if (!applyNamesFromError(t, oui24, deviceType16, devRev8)) {
                    notifyNameFailure(oui24, deviceType16, devRev8);
                }
            } finally {
                IN_FLIGHT.remove(guard);
            }
        }, "xdd-prefetch-mem").start();
    }

    // ---- 本地 xdd/ 目录 ----

    private static final class LocalEntry {
        final DdPackage pkg;
        final long lastModified;
        final long length;

        LocalEntry(DdPackage pkg, long lastModified, long length) {
            this.pkg = pkg;
            this.lastModified = lastModified;
            this.length = length;
        }
    }

    /** App 可用的离线包根目录（由 {@link LocalXddLookup#existingRoots} 筛出存在的）。 */
    private static List<File> offlineRoots(Context context) {
        // A null context yields no roots, which turns off both the offline-first lookup and the
        // offline-without-network branch in ensurePackage.
        if (context == null) {
            return Collections.emptyList();
        }
        File profilesDir = null; // getDataDir()
        File external = null;
        File externalRoot = null; // 外部目录的父目录
        try {
            // Either directory may be null or throw. Each failure only drops its candidates, and
            // the files directory is always passed.
            external = context.getExternalFilesDir(null);
        } catch (RuntimeException ignored) {
            // 外部存储不可用
        }
        try {
            profilesDir = context.getDataDir();
        } catch (RuntimeException ignored) {
            // 数据目录不可用
        }
        if (external != null) {
            externalRoot = external.getParentFile();
        }
        // Candidates are passed in this order: data dir, files dir, parent of the external files
        // dir, external files dir. existingRoots keeps the ones that exist.
        return LocalXddLookup.existingRoots(
                profilesDir != null ? new File(profilesDir, ASSET_ROOT) : null,
                new File(context.getFilesDir(), ASSET_ROOT),
                externalRoot != null ? new File(externalRoot, ASSET_ROOT) : null,
                external != null ? new File(external, ASSET_ROOT) : null);
    }

    /** 第一个离线源里的 dd_index.json；没有返回 null。 */
    public static File localIndexFile(Context context) {
        // Roots are searched in offlineRoots order, and the first root holding a regular
        // dd_index.json file wins.
        for (File root : offlineRoots(context)) {
            File f = new File(root, "dd_index.json");
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** 在离线源里按三元组查找本地 .xdd 并解包；未命中返回 null。 */
    private static DdPackage loadLocalPackage(List<File> roots, int oui24, int deviceType16, int devRev8)
            throws IOException {
        if (roots.isEmpty()) {
            return null;
        }
        // Matches on the triple only; unlike ensureExactPackage, no DD revision is given.
        LocalXddLookup.Hit hit = LocalXddLookup.find(roots, oui24, deviceType16, devRev8);
        return hit == null ? null : loadLocalHit(hit);
    }

    /** 文件已解析（内存缓存按文件戳校验）；没有则从文件打开解包。 */
    private static DdPackage loadLocalHit(LocalXddLookup.Hit hit) throws IOException {
        File file = hit.file;
        // The cache is keyed by absolute path and checked against modification time and size. A
        // file rewritten with the same size but a new mtime misses and is unpacked again.
        String cacheKey = file.getAbsolutePath();
        long lastModified = file.lastModified();
        long length = file.length();
        LocalEntry cached = LOCAL.get(cacheKey);
        if (cached != null && cached.lastModified == lastModified && cached.length == length) {
            return cached.pkg;
        }
        // 文件粒度互斥：同一文件并发时只解析一次
        Object lock = LOCKS.computeIfAbsent("local:" + cacheKey, k -> new Object());
        synchronized (lock) {
            cached = LOCAL.get(cacheKey);
            if (cached != null && cached.lastModified == lastModified && cached.length == length) {
                return cached.pkg;
            }
            byte[] bytes;
            // try-with-resources closes the stream even when the read fails.
            try (InputStream in = new java.io.FileInputStream(file)) {
                bytes = readAll(in);
            }
            String ddId = hit.ddId();
            DdPackage pkg;
            try {
                pkg = XddReader.INSTANCE.unpack(bytes, ddId);
            } catch (Exception e) {
                // Unpack errors are wrapped so callers can tell a corrupt local file from a
                // missing one.
                throw new DdIntegrityException("本地 DD 解包失败: " + file, e);
            }
            // 解包期间文件若被换掉，下次戳校验自然 miss 重读解
            LOCAL.put(cacheKey, new LocalEntry(pkg, file.lastModified(), file.length()));
            V6Log.i(TAG, String.format(Locale.ROOT,
                    "本地离线 DD: %s（%s，devRev=%02X ddRev=%02X，%d 字节）",
                    file, ddId, hit.version.getDevRev(), hit.version.getDdRev(), bytes.length));
            return pkg;
        }
    }

    // ---- 通用 DD：APK 内置 assets/xdd/000026/0080/<AABB>.xdd ----

    /** 内置通用 DD 文件名（不含扩展名）的副本。 */
    static String[] genericAssetStems() {
        return GENERIC_ASSETS.clone();
    }

    /** 选通用 DD：前缀不大于给定修订号的取最大者（同前缀取后缀最大）；无匹配取最旧的。 */
    static String selectGenericStem(int deviceDefinitionRevision) {
        // Stems are two hex bytes. The prefix is compared with the revision; the suffix only
        // breaks ties. Example: revision 6 gives 0602, revision 10 gives 0702, and revision 2
        // matches nothing, so the oldest, 0305, is used.
        String best = null;      // 前缀 ≤ 给定修订号中最大者
        int bestRev = -1;
        int bestRevLow = -1;
        String oldest = null;    // 兜底：最旧的
        int oldestRev = Integer.MAX_VALUE;
        int oldestLow = Integer.MAX_VALUE;
        for (String stem : GENERIC_ASSETS) {
            try {
                // The prefix is parsed as hex, so "07" is 7 and is compared directly with the
                // decimal int argument.
                int rev = Integer.parseInt(stem.substring(0, 2), 16);
                int low = Integer.parseInt(stem.substring(2, 4), 16);
                if (rev < oldestRev || (rev == oldestRev && low < oldestLow)) {
                    oldestRev = rev;
                    oldestLow = low;
                    oldest = stem;
                }
                if (rev <= deviceDefinitionRevision
                        && (best == null || rev > bestRev || (rev == bestRev && low > bestRevLow))) {
                    best = stem;
                    bestRev = rev;
                    bestRevLow = low;
                }
            } catch (RuntimeException ignored) {
                // 格式不对的条目跳过
            }
        }
        return best != null ? best : oldest;
    }

    private static DdPackage loadGenericAsset(Context context, int deviceDefinitionRevision) throws IOException {
        // Returns null only if every stem fails to parse, which is reported as a missing generic
        // DD.
        String stem = selectGenericStem(deviceDefinitionRevision);
        if (stem == null) {
            throw new DdLocalException("APK 里没有通用 DD");
        }
        String asset = "000026/0080/" + stem + ".xdd";
        try (InputStream in = context.getAssets().open(ASSET_ROOT + "/" + asset)) {
            byte[] bytes = readAll(in);
            // The ddId's last segment comes from the stem suffix. Example: stem 0602 gives
            // "000026.0080.02".
            String ddId = String.format(Locale.ROOT, "000026.0080.%02X",
                    Integer.parseInt(stem.substring(2, 4), 16));
            try {
                return XddReader.INSTANCE.unpack(bytes, ddId);
            } catch (Exception e) {
                throw new DdIntegrityException("内置 DD 解包失败: " + asset, e);
            }
        } catch (FileNotFoundException e) {
            throw new DdLocalException("APK 里没有通用 DD: " + asset, e);
        }
    }

    // ---- 解析辅助 ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        // The loop ends when read returns -1; with a non-empty buffer a blocking read never
        // returns 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** ddId 最后一个 '.' 之后的十六进制数 = dd_rev；解析不了返回 -1。 */
    private static int ddRevOf(String ddId) {
        if (ddId == null) {
            return -1;
        }
        int dot = ddId.lastIndexOf('.');
        // Example: "000026.0080.02" gives 2. An id with no dot, or ending in a dot, gives -1.
        if (dot < 0 || dot + 1 >= ddId.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(ddId.substring(dot + 1), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String shortDigest(String hex) {
        if (hex == null) {
            return "null";
        }
        // Only the first 12 characters are logged, enough to tell two digests apart in log lines.
        return hex.length() > 12 ? hex.substring(0, 12) : hex;
    }

    /** 包头前 64 字节须为小写十六进制摘要，原样返回；否则返回 null。 */
    private static String headerDigest(byte[] bytes) {
        // 64 hex characters is the length of a SHA-256 hex digest, matching payloadSha256. Shorter
        // payloads cannot carry one.
        if (bytes == null || bytes.length < 64) {
            return null;
        }
        String hex = new String(bytes, 0, 64, StandardCharsets.US_ASCII);
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            // Uppercase hex is rejected here, although the returned string is later compared to
            // the server digest ignoring case.
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return null;
            }
        }
        return hex;
    }

    private static long checkTtlMs() {
        return SERVER_CHECK_TTL_MS;
    }
}
