/*
 * Declares the operations a DD session offers its callers. Most of them take an int id, and the
 * rest cover menu and edit-display navigation, method execution, pending edits and layer reads.
 * Navigation, write and method calls mostly return int results, while readVar delivers its value
 * through a callback.
 */
package com.quamevan.hhc;

import com.quamevan.dd.DdItem;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.ReachabilitySnapshot;

import java.util.List;

/** DD 会话操作的接口。 */
interface DdSessionApi {
    boolean advanceAfterMethod();

    boolean busy();

    boolean canJumpToMenu(int menuId);

    boolean canOpenEditDisplay(int editDisplayId);

    void clearPending(int id);

    int dataVersion();

    DdPackage ddPackage();

    boolean edited(int id);

    int[] enumCodes(int id);

    int enumIndex(int id);

    String[] enumStrings(int id);

    int execMethod(int methodId);

    DdMethodRuntime.Result execMethodResult(int methodId);

    boolean generic();

    boolean hasDynamicVariables();

    boolean hasPreEditActions(int id);

    boolean inited(int id);

    void initialize();

    boolean isInRoot();

    DdMenuItem[] items();

    int jumpToDepth(int depth);

    int jumpToMenu(int menuId);

    int jumpToObject(int id);

    String label(int id);

    String language();

    String lastWriteError();

    /**
     * Records a string value against an id; clearPending takes the same id.
     */
    void markPending(int id, String value);

    int moveTo(int index);

    int moveUp();

    boolean offline();

    boolean online();

    int openEditDisplay(int editDisplayId);

    String[] pathSegments();

    int prefetchMenuValidityDeps(int menuId);

    int prefetchObjectValidityDeps(int flatId);

    boolean prepareEdit(int id);

    ReachabilitySnapshot reachabilitySnapshot();

    int readAfterWrite(int id);

    void readLayer(boolean force);

    /**
     * The value arrives through the HhcNative.ReadVarCallback instead of a return value.
     */
    void readVar(int id, HhcNative.ReadVarCallback listener);

    void refreshDynamicGroup();

    /**
     * Takes the new value as a string and returns an int result, like the other write-style calls.
     */
    int setVar(int id, String value);

    long timeValueTicksPerUnit(int id);

    int toggleBit(int id, int bitMask);

    String unit(int id);

    String value(int id);

    int varInt(int id);

    long varLong(int id);

    String varRange(int id);

    int varSize(int id);

    int varType(int id);

    List<DdItem> wizardActions();

    boolean writable(int id);
}
