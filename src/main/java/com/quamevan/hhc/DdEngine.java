/*
 * Static facade for DD engine calls that keeps no state, so calls may come in any order. Nearly
 * all of its methods return constants: loadDevice returns a failure JSON, setDdLanguage returns ok
 * false, openChannel returns ok true, scan and getMenuItemsJson return an empty JSON array, and
 * numeric calls return 0, -1 or -3. Void calls such as unloadDevice and closeSession do nothing.
 * Only ddRoot, dictDir and langCode compute a value, from HhcApp's runtime directory and the menu
 * language setting.
 */
package com.quamevan.hhc;

/**
 * Stand-in for the removed legacy DD engine. Every method returns a fixed no-engine result.
 */
public class DdEngine {

    /**
     * JSON failure object with ok false and stage noengine, returned by loadDevice so callers see
     * the load fail with a readable err text.
     */
    private static final String NO_ENGINE_JSON =
            "{\"ok\":false,\"stage\":\"noengine\",\"err\":\"This device has no text DD; the legacy DD engine was removed in V6.1\"}";

    /**
     * Reports ok true although no channel is created; scan then yields an empty JSON array
     * whatever transport, address or timeout is passed.
     */
    public static String openChannel() { return "{\"ok\":true}"; }
    public static String scan(String transport, int address, int timeoutMs) { return "[]"; }
    public static String loadDevice(int channel, String address, String transport, String name, boolean direct) {
        return NO_ENGINE_JSON;
    }
    public static void unloadDevice() {}
    public static String getSummary() { return ""; }

    public static String setDdLanguage(String language) { return "{\"ok\":false}"; }

    public static int setTransportAdapter(String id) { return 0; }
    /**
     * -3 is returned by all six operation calls (loadDd, readAfterWrite, readVar, setVar,
     * setVarInt, execMethod), while the lookups return 0, -1 or empty values.
     */
    public static int loadDd(String language, String root, String dictionary) { return -3; }

    public static int readAfterWrite(int id) { return -3; }

    public static int getItemType(int id) { return 0; }
    public static String getLabel(int id) { return ""; }
    public static int getVarType(int id) { return -1; }
    public static int getVarSize(int id) { return 0; }

    public static int getVarInt(int id) { return 0; }
    public static String getVarValue(int id) { return ""; }
    public static String getVarUnit(int id) { return ""; }
    public static String[] getVarEnumStrings(int var) { return new String[0]; }
    public static int[] getVarEnumCodes(int var) { return new int[0]; }
    public static int getVarEnumIndex(int var) { return 0; }
    public static String getVarRange(int var) { return ""; }
    public static String getVarDecimalFormat(int var) { return ""; }

    public static boolean isVarInited(int id) { return false; }
    public static boolean isVarEdited(int id) { return false; }

    /**
     * Navigation never moves: moveTo and moveUp give -1, moveToRoot gives 0 and isInRoot stays
     * true, so a menu view stays at the root with an empty path and an empty item list.
     */
    public static int moveTo(int id) { return -1; }
    public static int moveUp() { return -1; }
    public static int moveToRoot() { return 0; }
    public static boolean isInRoot() { return true; }

    public static String[] getPath() {
        return new String[0];
    }
    public static String getMenuItemsJson() { return "[]"; }

    public static int markVarPending(int id) { return 0; }
    public static int markVarPendingValue(int id, String value) { return 0; }
    public static int clearVarPending(int id) { return 0; }
    public static int readCurrentLayer() { return 0; }
    public static int readCurrentLayerForce() { return 0; }
    public static int setRefreshList() { return 0; }

    public static int readVar(int id) { return -3; }
    public static int setVar(int id, String value) { return -3; }
    public static int setVarInt(int id, int value) { return -3; }
    public static String lastWriteError() { return ""; }
    public static int execMethod(int id) { return -3; }

    public static boolean isBusy() { return false; }
    public static boolean isOnline() { return false; }
    public static int getCursorId() { return -1; }
    public static int getDataVersion() { return 0; }

    /**
     * Built fresh on each call, so a changed runtime directory is picked up at once; for example,
     * a runtime dir of /x yields /x/dd.
     */
    public static String ddRoot() {
        return HhcApp.getRuntimeDir() + "/dd";
    }

    /**
     * Dictionary folder nested under ddRoot, for example /x/dd/NSIDCT.
     */
    public static String dictDir() {
        return ddRoot() + "/NSIDCT";
    }

    public static String langCode() {
        // Any value other than exactly ENGLISH maps to zh, and equals is called on the setting
        // itself, so a null setting would throw.
        return MySettings.getMenuLanguage().equals("ENGLISH") ? "en" : "zh";
    }

    public static String[] getDdLanguages() {
        return new String[0];
    }

    public static void closeSession() {
    }
}
