/*
 * Holds one device found by a poll, together with the display names and description-file choices
 * worked out for it. The constructor loads three lookup maps from HhcApp into static fields on
 * first use; every later instance shares them. It builds a manufacturer key and a product key. It
 * takes brand and model from the XddStore cache when the cache has them, otherwise from the maps.
 * It then asks HhcNative whether a description file exists for the device. When none exists, it
 * records either a mapped reference file or a native candidate. applyNames can overwrite the names
 * later.
 */
package com.quamevan.hhc;

import java.util.Locale;
import java.util.Map;

public class Xmtr {
    /**
     * Each map is filled once, on the first construction, and is never reloaded afterwards.
     */
    private static Map<String, String> mBrandMap = null;
    private static Map<String, String> mProductMap = null;
    private static Map<String, String> mDdMap = null;
    public final String tag;

    public final String hartDd;

    public final int mfgId;
    public final int devType;
    public final int devRev;
    public final int universalRev;
    /** Manufacturer id as six hex digits. */
    public final String manufactureId;
    /** Product key: manufacturer id, manufacturer low byte and device type in hex. */
    public final String productId;

    /** true once names came from the resolved cache or were applied later */
    public boolean namesResolved;

    public String brand;
    public String model;
    public final String ddName;
    public final int pollAddr;
    public final String mac;
    public final byte[] uid;
    public boolean isDdValid;

    public String similarDd = null;
    public String refDd = null;

    public Xmtr(String tag, String hartRev, String ddName, int xmtrAddr, byte[] uid, String mac,
                int mfgId, int devType, int devRev, int universalRev) {
        if (mBrandMap == null) {
            mBrandMap = HhcApp.getManufactureIds();
        }
        if (mProductMap == null) {
            mProductMap = HhcApp.getProductIds();
        }
        if (mDdMap == null) {
            mDdMap = HhcApp.getDdMap();
        }
        this.tag = tag;
        this.hartDd = hartRev;

        this.mfgId = mfgId;
        this.devType = devType;
        this.devRev = devRev;
        this.universalRev = universalRev;
        this.manufactureId = String.format(Locale.US, "%06X", mfgId);
        // The manufacturer's low byte appears twice and the device type is masked to one byte;
        // e.g. mfgId 0x0026, devType 0x1A5 gives "000026-26A5".
        String productId = String.format(Locale.US,"%06X-%02X%02X", mfgId, mfgId & 0xff, devType & 0xff);
        this.productId = productId;
        DdRemoteApi.Resolved cached = XddStore.cachedResolved(mfgId, devType, devRev);
        // Set on any cache hit, even one whose names are empty and so fall back to the maps.
        this.namesResolved = cached != null;
        // A non-empty cached name wins; otherwise the map lookup by manufactureId applies, with
        // "Unknown Brand" when the key is absent.
        this.brand = (cached != null && !isEmpty(cached.mfrName)) ? cached.mfrName
                : mBrandMap.getOrDefault(manufactureId, "Unknown Brand");
        this.model = (cached != null && !isEmpty(cached.model)) ? cached.model
                : mProductMap.getOrDefault(productId, "Unknown Model");
        this.ddName = ddName;
        this.pollAddr = xmtrAddr;
        this.mac = mac;
        this.uid = uid;
        this.isDdValid = HhcNative.isDdValid(mfgId, devType);
        // refDd and similarDd are set only when no description file is valid, and at most one of
        // them: a map entry takes precedence, and the native candidate lookup runs only without
        // one.
        if (!this.isDdValid) {
            if (mDdMap.containsKey(productId)) {
                this.refDd = mDdMap.get(productId);
            } else {
                this.similarDd = HhcNative.getCandidateDd(ddName);
            }
        }
    }

    /** Apply resolved names; empty values are ignored. */
    void applyNames(String mfrName, String modelName) {
        if (!isEmpty(mfrName)) {
            this.brand = mfrName;
        }
        if (!isEmpty(modelName)) {
            this.model = modelName;
        }
        // Marked resolved even when both names were empty and nothing changed.
        this.namesResolved = true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public boolean hasCandidateDd() {
        return similarDd != null && !similarDd.isEmpty();
    }

    public boolean hasRefDd() {
        return refDd != null && !refDd.isEmpty();
    }

}
