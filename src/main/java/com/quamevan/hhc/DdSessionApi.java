package com.quamevan.hhc;

import com.quamevan.dd.DdItem;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.ReachabilitySnapshot;

import java.util.List;

/** DD 会话操作的接口。 */
interface DdSessionApi {
    boolean advanceAfterMethod();

    boolean busy();

    boolean canJumpToMenu(int relative);

    boolean canOpenEditDisplay(int variableIndex);

    void clearPending(int variableIndex);

    int dataVersion();

    DdPackage ddPackage();

    boolean edited(int variableIndex);

    int[] enumCodes(int variableIndex);

    int enumIndex(int variableIndex);

    String[] enumStrings(int variableIndex);

    int execMethod(int index);

    DdMethodRuntime.Result execMethodResult(int index);

    boolean generic();

    boolean hasDynamicVariables();

    boolean hasPreEditActions(int variableIndex);

    boolean inited(int variableIndex);

    void initialize();

    boolean isInRoot();

    DdMenuItem[] items();

    int jumpToDepth(int depth);

    int jumpToMenu(int relative);

    int jumpToObject(int relative);

    String label(int variableIndex);

    String language();

    String lastWriteError();

    void markPending(int variableIndex, String value);

    int moveTo(int index);

    int moveUp();

    boolean offline();

    boolean online();

    int openEditDisplay(int variableIndex);

    String[] pathSegments();

    int prefetchMenuValidityDeps(int relative);

    int prefetchObjectValidityDeps(int relative);

    boolean prepareEdit(int variableIndex);

    ReachabilitySnapshot reachabilitySnapshot();

    int readAfterWrite(int variableIndex);

    void readLayer(boolean recursive);

    void readVar(int variableIndex, HhcNative.ReadVarCallback listener);

    void refreshDynamicGroup();

    int setVar(int variableIndex, String value);

    long timeValueTicksPerUnit(int variableIndex);

    int toggleBit(int variableIndex, int bitPosition);

    String unit(int variableIndex);

    String value(int variableIndex);

    int varInt(int variableIndex);

    long varLong(int variableIndex);

    String varRange(int variableIndex);

    int varSize(int variableIndex);

    int varType(int variableIndex);

    List<DdItem> wizardActions();

    boolean writable(int variableIndex);
}
