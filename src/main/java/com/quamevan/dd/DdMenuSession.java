/*
 * Drives navigation through one device-description menu tree and keeps the displayed page's rows
 * in step with a variable store that read and write transactions fill. A stack of MenuNode pages
 * holds the path from the root, and every change to the stack or to stored values is followed by
 * buildItems, which rebuilds items, visibleEntries and wizardActions together so that a row index
 * maps back onto its menu entry. Reads are grouped by command/transaction plus index overrides and
 * sent through DdTransactionRuntime. After the main reads, unread variables that handling,
 * validity, unit and scaling conditions depend on are read too. Writes parse text into the store,
 * run POST_EDIT actions and, unless writes are deferred, send the queued batches through
 * DdWriteService, rolling the value back on failure. When an edit-display page leaves the stack
 * its id is queued, and its POST_EDIT and PRE_EDIT method actions run at the next refresh, outside
 * the lock.
 */
package com.quamevan.dd;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 单菜单模型会话。
 */
public final class DdMenuSession {

    /**
     * Command numbers that initializeInner sends first, in this order; each is kept only when the
     * model declares a read operation for it, and a repeated number is sent once.
     */
    private static final int[] PRE_READ_COMMANDS = {15, 13, 48, 2, 7, 16, 9, 11, 12, 14};

    private final DdModel model;
    private final DdPackage pkg;
    private final String lang;
    private final DdVariableStore store;
    private final DdTransactionRuntime runtime;
    private final boolean offline;
    private final boolean deferWrites;
    private final DdWriteQueue writeQueue;
    private final DdWriteService writeService;
    /**
     * Guards the navigation stack, the three derived row lists, failedWrites, refreshBlocked,
     * pendingEditDisplayExits, editNodes and preparedEditPage; refresh, edit-display and prefetch
     * paths release it before invoking action runners or sending transactions.
     */
    private final Object lock = new Object();
    /**
     * Index 0 is the root page and the last element is the page being shown; isValid, isRoot and
     * the wizard checks rely on this size.
     */
    private final ArrayList<MenuNode> stack = new ArrayList<>();
    /**
     * Filled only by addVisible together with visibleEntries, so index i in both lists describes
     * the same row; enter(index) depends on that pairing.
     */
    private final ArrayList<DdItem> items = new ArrayList<>();
    private final ArrayList<MenuEntry> visibleEntries = new ArrayList<>();
    /**
     * Navigation buttons moved out of items on wizard pages; they have no visibleEntries partner
     * and cannot be entered by index.
     */
    private final ArrayList<DdItem> wizardActions = new ArrayList<>();
    /**
     * Variable ids whose last write was reported as failed through markWriteResult; buildItems
     * copies membership into item.edited.
     */
    private final Set<Integer> failedWrites = new HashSet<>();
    /**
     * Caches built edit-display pages by id so a repeated visit pushes the same MenuNode object;
     * preparedEditPage and the top-of-stack checks compare pages by reference. rebuildRootMenu
     * clears it.
     */
    private final Map<Integer, MenuNode> editNodes = new HashMap<>();
    private volatile DdEditActionRunner editActionRunner = DdEditActionRunner.NONE;
    private volatile DdRefreshActionRunner refreshActionRunner;
    /**
     * Variables whose last REFRESH_ACTIONS run aborted; buildItems shows "..." for them until a
     * later complete run removes them or a new refresh runner is set.
     */
    private final Set<Integer> refreshBlocked = new HashSet<>();
    /**
     * Ids of edit-display pages that left the stack and whose POST_EDIT actions have not yet run;
     * processEditDisplayPageActions drains it.
     */
    private final ArrayDeque<Integer> pendingEditDisplayExits = new ArrayDeque<>();
    /**
     * The edit-display page whose PRE_EDIT actions already succeeded, so repeated refreshes while
     * it stays on top do not run them again.
     */
    private MenuNode preparedEditPage;
    /**
     * Round-robin position used by refreshNextDynamic over the list returned by dynamicGroups.
     */
    private int dynamicCursor;
    private volatile String lastWriteError = "";

    /**
     * Shares the caller's model, store and runtime and fixes deferWrites to true, so writeText
     * only stores parsed values; the given root is pushed and its rows built at once.
     */
    private DdMenuSession(DdModel model, DdPackage pkg, String lang, DdVariableStore store,
                          DdTransactionRuntime runtime, MenuNode root, boolean offline) {
        this.model = model;
        this.pkg = pkg;
        this.lang = lang;
        this.store = store;
        this.runtime = runtime;
        this.offline = offline;
        this.deferWrites = true;
        this.writeQueue = new DdWriteQueue(model, store);
        this.writeService = new DdWriteService(model, store, runtime);
        stack.add(root);
        buildItems();
    }

    /**
     * Loads the model and root page for the package and language, creates a fresh store and
     * runtime, and sends writes immediately (deferWrites false); throws IllegalStateException when
     * the loader yields no root.
     */
    public DdMenuSession(DdPackage pkg, String lang, DdTransport transport, boolean offline) {
        this.model = DdTextLoader.INSTANCE.loadModel(pkg, lang);
        this.pkg = pkg;
        this.lang = lang;
        this.store = new DdVariableStore();
        // Runs after model and store are assigned because it reads the model's variables and
        // writes into the store.
        seedCompatNumber();
        MenuNode root = DdTextLoader.INSTANCE.load(pkg, lang);
        if (root == null) throw new IllegalStateException("文本 DD 没有可用根菜单: " + pkg.getName());
        this.offline = offline;
        this.deferWrites = false;
        this.runtime = new DdTransactionRuntime(model, store, transport);
        this.writeQueue = new DdWriteQueue(model, store);
        this.writeService = new DdWriteService(model, store, runtime);
        stack.add(root);
        buildItems();
    }

    public DdMenuSession(File ddRoot, String lang, DdTransport transport) {
        this(new FileDdPackage(ddRoot), lang, transport, false);
    }

    public DdMenuSession(File ddRoot, String lang, DdTransport transport, boolean offline) {
        this(new FileDdPackage(ddRoot), lang, transport, offline);
    }

    public DdMenuSession(DdPackage pkg, String lang, DdTransport transport) {
        this(pkg, lang, transport, false);
    }

    public static DdMenuSession forMethod(DdModel model, DdPackage pkg, String lang, DdVariableStore store,
                                          DdTransactionRuntime runtime, MenuNode root, boolean offline) {
        return new DdMenuSession(model, pkg, lang, store, runtime, root, offline);
    }

    public boolean isDeferWrites() { return deferWrites; }

    /**
     * Writes 1 through writeIntSilent to the first variable named EDD_compat_number; nothing
     * happens when the model has no such variable.
     */
    private void seedCompatNumber() {
        for (VariableInfo info : model.getVariables().values()) {
            if ("EDD_compat_number".equals(info.getName())) {
                store.writeIntSilent(info.getId(), 1L);
                return;
            }
        }
    }

    public boolean isValid() { return !stack.isEmpty(); }

    public void setEditActionRunner(DdEditActionRunner editActionRunner) {
        // Null is replaced by NONE so runActions and runEditDisplayActions can call run without a
        // null check; the same runner is handed to the runtime.
        this.editActionRunner = editActionRunner != null ? editActionRunner : DdEditActionRunner.NONE;
        runtime.setActionRunner(this.editActionRunner);
    }

    public void setRefreshActionRunner(DdRefreshActionRunner refreshActionRunner) {
        this.refreshActionRunner = refreshActionRunner;
        // Clearing the blocked set lets variables whose earlier refresh actions aborted show
        // values again under the new runner.
        synchronized (lock) { refreshBlocked.clear(); }
    }

    /**
     * True only when the variable exists and its PRE_EDIT_ACTIONS, evaluated against the current
     * store, form a non-empty list.
     */
    public boolean hasPreEditActions(int varId) {
        VariableInfo v = model.getVariables().get(varId);
        return v != null && !model.actionsFor(v, "PRE_EDIT_ACTIONS", store).isEmpty();
    }

    /**
     * An id unknown to the model counts as success, so callers proceed with the edit.
     */
    public boolean prepareEdit(int varId) {
        VariableInfo v = model.getVariables().get(varId);
        return v == null || runActions("PRE_EDIT", varId, model.actionsFor(v, "PRE_EDIT_ACTIONS", store));
    }

    public boolean runPostEditActions(int varId) {
        VariableInfo v = model.getVariables().get(varId);
        return v == null || runActions("POST_EDIT", varId, model.actionsFor(v, "POST_EDIT_ACTIONS", store));
    }

    /**
     * Runs the method ids in order and stops at the first that returns false or throws; null and
     * zero ids are skipped and a null or empty list succeeds. Example: [5, 0, 7] where 7 fails
     * runs 5, skips 0, runs 7 and returns false.
     */
    private boolean runActions(String kind, int varId, List<Long> methods) {
        if (methods == null || methods.isEmpty()) return true;
        for (Long methodId : methods) {
            if (methodId == null || methodId == 0L) continue;
            boolean ok = false;
            try {
                ok = editActionRunner.run(methodId, varId);
            } catch (Throwable t) {
                DdLog.w(kind + " 动作异常 var=" + varId + " method=" + methodId
                        + ": " + t);
            }
            if (!ok) {
                DdLog.w(kind + " 动作失败 var=" + varId + " method=" + methodId);
                return false;
            }
        }
        return true;
    }

    /**
     * Only positive ids can match, so grid-row pseudo pages, whose ids are negative, are never
     * treated as edit-display pages.
     */
    private boolean isEditDisplayPage(MenuNode node) {
        return node != null && node.getId() > 0 && model.getEditDisplays().containsKey(node.getId());
    }

    /**
     * Must be called with the lock held; each removed edit-display page is queued for POST_EDIT,
     * and clearing preparedEditPage makes its PRE_EDIT actions run again on the next visit.
     */
    private void queueEditDisplayExitsLocked(List<MenuNode> removed) {
        for (MenuNode node : removed) {
            if (!isEditDisplayPage(node)) continue;
            pendingEditDisplayExits.add(node.getId());
            if (preparedEditPage == node) preparedEditPage = null;
        }
    }

    /**
     * Same stop-at-first-failure rule as runActions, but passes 0 as the variable id because these
     * actions belong to the page rather than to one variable.
     */
    private boolean runEditDisplayActions(String kind, int editDisplayId, List<Long> methods) {
        if (methods == null || methods.isEmpty()) return true;
        for (Long methodId : methods) {
            if (methodId == null || methodId == 0L) continue;
            boolean ok = false;
            try {
                ok = editActionRunner.run(methodId, 0);
            } catch (Throwable t) {
                DdLog.w(kind + " 动作异常 edit=" + editDisplayId + " method=" + methodId
                        + ": " + t);
            }
            if (!ok) {
                DdLog.w(kind + " 动作失败 edit=" + editDisplayId + " method=" + methodId);
                return false;
            }
        }
        return true;
    }

    public boolean currentPageIsEditDisplay() {
        synchronized (lock) {
            return !stack.isEmpty() && isEditDisplayPage(stack.get(stack.size() - 1));
        }
    }

    /**
     * Runs POST_EDIT actions for the edit-display page on top without popping it; returns true at
     * once when the top page is not an edit display or has no definition. Actions run outside the
     * lock, so preparedEditPage is cleared only if the same node is still on top afterwards.
     */
    public boolean finishEditDisplayPageActions() {
        MenuNode node;
        synchronized (lock) {
            node = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (!isEditDisplayPage(node)) return true;
        }
        EditDisplayDef editDisplay = model.getEditDisplays().get(node.getId());
        if (editDisplay == null) return true;
        boolean ok = runEditDisplayActions("EDIT_DISPLAY POST_EDIT", node.getId(),
                model.actionsFor(editDisplay, "POST_EDIT_ACTIONS", store));
        synchronized (lock) {
            if (!stack.isEmpty() && stack.get(stack.size() - 1) == node) {
                preparedEditPage = null;
            }
        }
        return ok;
    }

    /**
     * First runs POST_EDIT for every queued exit, where a failure is only logged, then runs
     * PRE_EDIT once for the current edit-display page. When PRE_EDIT fails the page is popped and
     * false is returned, which makes refreshValues stop before reading anything.
     */
    private boolean processEditDisplayPageActions() {
        List<Integer> exited;
        synchronized (lock) {
            // Copying and clearing under the lock lets the actions run without it, while exits
            // queued during them stay for the next call.
            exited = new ArrayList<>(pendingEditDisplayExits);
            pendingEditDisplayExits.clear();
        }
        for (int edit : exited) {
            EditDisplayDef editDisplay = model.getEditDisplays().get(edit);
            if (editDisplay == null) continue;
            boolean ok = runEditDisplayActions("EDIT_DISPLAY POST_EDIT", edit,
                    model.actionsFor(editDisplay, "POST_EDIT_ACTIONS", store));
            if (!ok) DdLog.w("EDIT_DISPLAY POST_EDIT 失败，页面已退出 edit=" + edit);
        }
        MenuNode node;
        synchronized (lock) {
            node = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // A page already marked as prepared has passed PRE_EDIT, so nothing more runs until it
            // leaves the stack.
            if (!isEditDisplayPage(node) || node == preparedEditPage) return true;
        }
        EditDisplayDef editDisplay = model.getEditDisplays().get(node.getId());
        if (editDisplay == null) return true;
        boolean ok = runEditDisplayActions("EDIT_DISPLAY PRE_EDIT", node.getId(),
                model.actionsFor(editDisplay, "PRE_EDIT_ACTIONS", store));
        synchronized (lock) {
            if (ok) {
                if (!stack.isEmpty() && stack.get(stack.size() - 1) == node) {
                    preparedEditPage = node;
                }
                return true;
            }
            // Drops any queued exit for this id, and the pop below does not go through
            // queueEditDisplayExitsLocked, so POST_EDIT is not scheduled for a page whose PRE_EDIT
            // failed.
            pendingEditDisplayExits.remove((Integer) node.getId());
            // The page is removed only if nobody navigated away while the actions ran outside the
            // lock.
            if (!stack.isEmpty() && stack.get(stack.size() - 1) == node) {
                stack.remove(stack.size() - 1);
                preparedEditPage = null;
                buildItems();
                DdLog.w("EDIT_DISPLAY PRE_EDIT 失败，取消进入 edit=" + node.getId());
            }
        }
        return false;
    }

    public DdModel model() { return model; }
    public Map<Integer, DecodedVariable> valueSnapshot() { synchronized(lock){ return store.snapshotValues(); } }
    /**
     * Also true for an empty stack.
     */
    public boolean isRoot() { synchronized(lock){ return stack.size()<=1; } }
    /**
     * Returns a copy so callers can iterate while another thread rebuilds the list.
     */
    public List<DdItem> items() { synchronized(lock){ return new ArrayList<>(items); } }

    /** 外部共享值被更新后重新构建条目，保持 items 与 visibleEntries 一致。 */
    public void refreshItemsAfterSharedChange() {
        synchronized (lock) { buildItems(); }
    }

    public List<DdItem> wizardActions() { synchronized(lock){ return new ArrayList<>(wizardActions); } }

    /**
     * 当前页是否为 WIZARD 页：页内方法条目中至少有两个不同的步骤跳转按钮标签
     * （下一步/上一步/完成/取消 等）。
     */
    public boolean isWizardPage() {
        // Offline sessions and the root page are never wizard pages; the check recomputes from the
        // current node's resolved entries rather than from wizardActions.
        synchronized (lock) {
            if (offline || stack.size() < 2) return false;
            MenuNode node = stack.get(stack.size() - 1);
            List<MenuEntry> entries = entriesOf(node);
            return isWizardEntries(entries);
        }
    }

    /**
     * Counts distinct trimmed, lower-cased navigation labels among leaf entries that reference
     * methods; the label comes from the object label, then the leaf label, then the method name.
     * Example: buttons "Next" and "Back" give two keys and mark a wizard; "Next" and "next"
     * collapse to one and do not.
     */
    private boolean isWizardEntries(List<MenuEntry> entries) {
        Set<String> discriminants = new HashSet<>();
        for (MenuEntry entry : entries) {
            if (!(entry instanceof MenuEntry.Leaf)) continue;
            MenuEntry.Leaf leaf = (MenuEntry.Leaf) entry;
            int ref = leaf.getRef().getId();
            // Leaves that reference variables or other objects never count toward the wizard test.
            if (model.getMethods().get((long) ref) == null) continue;
            String label = firstNonEmpty(objectLabel(ref), leaf.getLabel());
            if (label == null || label.isEmpty()) {
                DdMethodDefinition method = model.getMethods().get((long) ref);
                label = method == null ? "" : method.getName();
            }
            if (isNavigationLabel(label)) discriminants.add(label.trim().toLowerCase(Locale.ROOT));
        }
        return discriminants.size() >= 2;
    }

    /** 标签是否为步骤跳转按钮（剥离尾部 .../…/: 后再判定）。 */
    private static boolean isNavigationLabel(String text) {
        if (text == null) return false;
        String value = text.trim().toLowerCase(Locale.ROOT);
        while (value.endsWith("...") || value.endsWith("…") || value.endsWith(":")) {
            int strip = value.endsWith("...") ? 3 : 1;
            value = value.substring(0, value.length() - strip).trim();
        }
        // The comparison is exact, so a longer label such as "next step" does not count as a
        // navigation button.
        switch (value) {
            case "suivant": case "precedent": case "cancel": case "fertig": case "finish":
            case "previous": case "terminer": case "キャンセル": case "retour": case "annuler":
            case "voltar": case "weiter": case "zurück": case "concluir": case "anterior":
            case "proximo": case "beenden": case "próximo": case "cancelar": case "abbrechen":
            case "précédent": case "中止": case "前へ": case "关闭": case "取消":
            case "完了": case "完成": case "开始": case "戻る": case "次へ":
            case "返回": case "다음": case "뒤로": case "완료": case "이전":
            case "취소": case "back": case "done": case "next": case "prev":
            case "上一步": case "下一步": case "zurueck": case "abort": case "close":
            case "start": case "далее": case "назад": case "завершить": case "готово":
            case "отмена":
                return true;
            default:
                return false;
        }
    }

    /**
     * 向导页面：当前步骤的 MENU_VALIDITY 由父菜单中多个步骤共享的状态变量驱动且已变为 INVALID 时，
     * 退出当前步骤，并进入条件引用同一变量的第一个可见兄弟步骤。返回 true 表示已退出当前步骤。
     */
    public boolean advanceAfterMethod() {
        synchronized (lock) {
            if (offline || stack.size() < 2) return false;
            MenuNode current = stack.get(stack.size() - 1);
            CondVal validity = current.getValidity();
            if (validity == null) return false;
            int var = sharedWizardVar(validity, stack.get(stack.size() - 2));
            if (var == 0) return false;
            // Any resolved state other than INVALID leaves the page in place.
            DdCondition.Validity state = DdCondition.INSTANCE.resolve(validity, store);
            if (state != DdCondition.Validity.INVALID) return false;
            List<MenuNode> removed = new ArrayList<>();
            removed.add(stack.remove(stack.size() - 1));
            queueEditDisplayExitsLocked(removed);
            // Rebuilding first makes visibleEntries describe the parent page, which is the list
            // searched next.
            buildItems();
            MenuEntry.SubMenu target = null;
            for (MenuEntry entry : visibleEntries) {
                if (!(entry instanceof MenuEntry.SubMenu)) continue;
                CondVal condition = ((MenuEntry.SubMenu) entry).getNode().getValidity();
                if (condition == null) continue;
                // Uses every variable in the sibling's condition tree, including branches, which
                // is broader than the top-level constant comparisons used to pick var.
                if (validityVars(condition).contains(var)) {
                    target = (MenuEntry.SubMenu) entry;
                    break;
                }
            }
            if (target != null) {
                stack.add(target.getNode());
                buildItems();
            }
            return true;
        }
    }

    /** 同一共享状态变量驱动当前向导，且至少跨两个子步骤。 */
    private int sharedWizardVar(CondVal currentValidity, MenuNode parent) {
        Map<Integer, Set<Long>> currentConstants = equalityConstants(currentValidity);
        if (currentConstants.isEmpty()) return 0;
        for (Map.Entry<Integer, Set<Long>> state : currentConstants.entrySet()) {
            int var = state.getKey();
            int groups = 0;
            Set<Long> allGroups = new HashSet<>();
            for (MenuEntry entry : entriesOf(parent)) {
                if (!(entry instanceof MenuEntry.SubMenu)) continue;
                CondVal validity = ((MenuEntry.SubMenu) entry).getNode().getValidity();
                if (validity == null) continue;
                Set<Long> values = equalityConstants(validity).get(var);
                if (values == null || values.isEmpty()) continue;
                groups++;
                allGroups.addAll(values);
            }
            if (groups >= 2 && allGroups.size() >= 2) return var;
        }
        return 0;
    }

    /**
     * Scans only the top-level expression: for each token whose op code (or kind when op is 0) is
     * 20, the one or two tokens before it supply a variable (kind 24 or 27) and an integer (kind
     * 22), in either order. Example: [var 7, int 3, op 20] yields {7: {3}}; if both preceding
     * tokens are variables no value is found and nothing is recorded.
     */
    private static Map<Integer, Set<Long>> equalityConstants(CondVal validity) {
        Map<Integer, Set<Long>> result = new HashMap<>();
        if (validity == null) return result;
        List<ExprToken> tokens = validity.getExpr();
        for (int i = 0; i < tokens.size(); i++) {
            ExprToken op = tokens.get(i);
            int opCode = op.getOp() != 0 ? op.getOp() : op.getKind();
            if (opCode != 20) continue;
            Integer var = null;
            Long value = null;
            for (int j = i - 1; j >= 0 && j >= i - 2; j--) {
                ExprToken token = tokens.get(j);
                if (token.getKind() == 24 || token.getKind() == 27) var = token.getVarId();
                else if (token.getKind() == 22) value = token.getIntValue();
            }
            if (var != null && value != null) {
                int varId = var;
                result.computeIfAbsent(varId, ignored -> new HashSet<>()).add(value);
            }
        }
        return result;
    }

    /** 收集 MENU_VALIDITY 树中引用到的全部变量（含子分支）。 */
    private static Set<Integer> validityVars(CondVal cv) {
        Set<Integer> out = new HashSet<>();
        collectValidityVars(cv, out);
        return out;
    }

    private static void collectValidityVars(CondVal cv, Set<Integer> out) {
        for (ExprToken t : cv.getExpr()) {
            if (t.getVarId()!=0) out.add(t.getVarId());
        }
        for (CondBranch b : cv.getBranches()) {
            if (b.getWhenExpr()!=null) for (ExprToken t : b.getWhenExpr()) {
                if (t.getVarId()!=0) out.add(t.getVarId());
            }
            if (b.getChild()!=null) collectValidityVars(b.getChild(), out);
        }
    }

    /**
     * Values for ids unknown to the model are ignored, and the rows are rebuilt once after all
     * values are stored.
     */
    public void applyValues(Map<Integer, DecodedVariable> values) {
        if (values==null||values.isEmpty()) return;
        synchronized(lock){
            for (DecodedVariable dv:values.values()) { if (dv!=null&&model.getVariables().containsKey(dv.getId())) store.set(dv); }
            buildItems();
        }
    }
    public String path() { synchronized(lock){ return buildPath(); } }

    /** 完整菜单路径段（含根）。 */
    public String[] allPathSegments() {
        synchronized (lock) {
            ArrayList<String> parts = new ArrayList<>();
            for (MenuNode n : stack) {
                String l = firstNonEmpty(menuLabel(n), n.getName());
                if (l != null && !l.isEmpty()) parts.add(l);
            }
            return parts.toArray(new String[0]);
        }
    }

    /** 相对根菜单的路径段（不含根段） */
    public String[] pathSegments() {
        synchronized(lock){
            ArrayList<String> parts=new ArrayList<>();
            // Starts at index 1 so the root never appears; the same label fallback and omission
            // rule as allPathSegments applies.
            for(int i=1;i<stack.size();i++){ MenuNode n=stack.get(i); String l=firstNonEmpty(menuLabel(n),n.getName()); if(l!=null&&!l.isEmpty()) parts.add(l); }
            return parts.toArray(new String[0]);
        }
    }
    /** 变量的单位显示文本 */
    public String unitFor(int id){ VariableInfo v=model.getVariables().get(id); return v==null?"":resolveUnit(v,id); }
    /**
     * An unknown id yields 1 tick per unit.
     */
    public long timeValueTicksPerUnitFor(int id){ VariableInfo v=model.getVariables().get(id); return v==null?1L:timeValueTicksPerUnit(v); }
    /**
     * Variables prefer the model's variable label, then the object label, then the variable name;
     * other ids use the object label, then the object name, then the id as text.
     */
    public String displayLabel(int id) {
        VariableInfo variable = model.getVariables().get(id);
        if (variable != null) return firstNonEmpty(model.variableLabel(variable,store), objectLabel(id), variable.getName());
        return firstNonEmpty(objectLabel(id), refName(id));
    }
    public boolean hasValue(int id) { return store.get(id)!=null; }

    public DdPackage getDdPackage() { return pkg; }
    public String getLanguage() { return lang; }

    /**
     * 跳转到从根菜单可达的指定菜单。
     */
    public boolean jumpToMenu(int targetMenuId) {
        synchronized (lock) {
            if (stack.isEmpty()) return false;
            MenuNode root = stack.get(0);
            if (root.getId() == targetMenuId) {
                // The whole old stack is passed, including the root; queueEditDisplayExitsLocked
                // ignores pages that are not edit displays.
                List<MenuNode> removed = new ArrayList<>(stack);
                queueEditDisplayExitsLocked(removed);
                stack.clear();
                stack.add(root);
                buildItems();
                return true;
            }
            BfsResult bfs = collectReachableMenus(root);
            MenuNode target = bfs.nodes.get(targetMenuId);
            if (target == null) return false;
            ArrayList<MenuNode> newStack = pathTo(root, target, bfs.parent);
            if (newStack == null) return false;
            List<MenuNode> removed = new ArrayList<>(stack);
            queueEditDisplayExitsLocked(removed);
            stack.clear();
            stack.addAll(newStack);
            buildItems();
            return true;
        }
    }

    /**
     * Same reachability test as jumpToMenu with no change to the stack.
     */
    public boolean canJumpToMenu(int targetMenuId) {
        synchronized (lock) {
            if (stack.isEmpty()) return false;
            MenuNode root = stack.get(0);
            if (root.getId() == targetMenuId) return true;
            return collectReachableMenus(root).nodes.containsKey(targetMenuId);
        }
    }

    /**
     * An edit display counts as openable when it is declared and some reachable menu has a leaf
     * referencing its id.
     */
    public boolean canOpenEditDisplay(int editDisplayId) {
        synchronized (lock) {
            if (stack.isEmpty() || !model.getEditDisplays().containsKey(editDisplayId)) return false;
            BfsResult bfs = collectReachableMenus(stack.get(0));
            return findLeafContainer(editDisplayId, bfs) != null;
        }
    }

    /** 可达静态图索引；变量路径与方法路径分开保存，避免同号碰撞。 */
    public ReachabilitySnapshot reachabilitySnapshot() {
        synchronized (lock) {
            Map<Integer, List<ReachablePath>> vars = new LinkedHashMap<>();
            Map<Integer, List<ReachablePath>> methods = new LinkedHashMap<>();
            if (stack.isEmpty()) return new ReachabilitySnapshot(vars, methods);
            BfsResult bfs = collectReachableMenus(stack.get(0), true);
            int currentId = stack.get(stack.size() - 1).getId();
            // The integer-value snapshot is taken lazily, once per call, and only when a grid is
            // met.
            Map<Integer, Long> intValues = null;
            for (Map.Entry<Integer, List<MenuEntry>> group : bfs.entries.entrySet()) {
                int menuId = group.getKey();
                MenuNode menu = bfs.nodes.get(menuId);
                if (menu == null) continue;
                String basePath = reachableMenuPath(menuId, bfs);
                // Marks paths that come from the menu on top of the stack, so callers can tell
                // entries on the current page apart.
                boolean current = menuId == currentId;
                for (MenuEntry entry : group.getValue()) {
                    if (!(entry instanceof MenuEntry.Leaf)) continue;
                    int id = ((MenuEntry.Leaf) entry).getRef().getId();
                    if (id == 0) continue;
                    EditDisplayDef editDisplay = model.getEditDisplays().get(id);
                    if (editDisplay != null) {
                        if (!offline && editDisplay.getValidity() != null
                                && !DdCondition.INSTANCE.isValid(editDisplay.getValidity(), store)) continue;
                        String label = firstNonEmpty(objectLabel(id), editDisplay.getLabel(), editDisplay.getName());
                        String path = basePath;
                        // When the base path is empty the display label is not appended.
                        if (!basePath.isEmpty() && label != null && !label.isEmpty()) {
                            path = basePath + " > " + label;
                        }
                        for (int pre : DdTextLoader.INSTANCE.editDisplayVariableIds(model, id, true)) {
                            addReachablePath(vars, pre, new ReachablePath(menuId, path, current, "editDisplay"));
                        }
                        for (int variable : DdTextLoader.INSTANCE.editDisplayVariableIds(model, id, false)) {
                            addReachablePath(vars, variable, new ReachablePath(menuId, path, current, "editDisplay"));
                        }
                        continue;
                    }
                    if (model.getVariables().get(id) != null) {
                        addReachablePath(vars, id, new ReachablePath(menuId, basePath, current, "menu"));
                        continue;
                    }
                    DdMethodDefinition method = model.getMethods().get((long) id);
                    if (method != null) {
                        if (offline || method.getValidity() == null
                                || DdCondition.INSTANCE.isValid(method.getValidity(), store)) {
                            addReachablePath(methods, id, new ReachablePath(menuId, basePath, current, "menu"));
                        }
                        continue;
                    }
                    DdObject grid = model.getObjects().get(id);
                    if (!"GRID".equals(grid == null ? null : grid.getTag())) continue;
                    GridDef def = model.getGrids().get(id);
                    if (def == null) continue;
                    if (intValues == null) intValues = intValues();
                    for (GridRow row : def.getRows()) {
                        for (GridCell cell : row.getCells()) {
                            MenuRef cellRef = DdTextLoader.INSTANCE.resolveCellRef(model, cell, intValues);
                            if (cellRef == null || cellRef.getId() == 0
                                    || model.getVariables().get(cellRef.getId()) == null) continue;
                            addReachablePath(vars, cellRef.getId(),
                                    new ReachablePath(menuId, basePath, current, "gridRow"));
                        }
                    }
                }
            }
            return new ReachabilitySnapshot(vars, methods);
        }
    }

    /** 预读从根到指定菜单路径上各级 MENU_VALIDITY 引用的未读变量；返回已发送的读事务数。 */
    public int prefetchMenuValidityDeps(int menuId) {
        if (offline || runtime == null) return 0;
        MenuNode root;
        BfsResult bfs;
        synchronized (lock) {
            if (stack.isEmpty()) return 0;
            root = stack.get(0);
            // Deferred validity keeps menus whose conditions still depend on unread variables in
            // the walk, which is what lets their dependencies be fetched here.
            bfs = collectReachableMenus(root, true);
        }
        MenuNode target = bfs.nodes.get(menuId);
        if (target == null) return 0;
        return prefetchValidityDeps(pathTo(root, target, bfs.parent));
    }

    /**
     * Same as prefetchMenuValidityDeps, but the target is the first reachable menu that holds a
     * leaf with the given id.
     */
    public int prefetchObjectValidityDeps(int pageOrMenuId) {
        if (offline || runtime == null) return 0;
        MenuNode root;
        BfsResult bfs;
        synchronized (lock) {
            if (stack.isEmpty()) return 0;
            root = stack.get(0);
            bfs = collectReachableMenus(root, true);
        }
        MenuNode target = findLeafContainer(pageOrMenuId, bfs);
        if (target == null) return 0;
        return prefetchValidityDeps(pathTo(root, target, bfs.parent));
    }

    /**
     * Collects variables that the model knows, the store lacks and that have a read command,
     * grouped by read reference so each transaction goes out once. Example: variables A and B read
     * by one transaction and C by another yield two sends.
     */
    private int prefetchValidityDeps(ArrayList<MenuNode> path) {
        if (path == null || path.isEmpty()) return 0;
        Map<CommandTxRef, List<Integer>> reads = new LinkedHashMap<>();
        for (MenuNode menu : path) {
            CondVal validity = menu.getValidity();
            if (validity == null) continue;
            for (Integer varId : DdCondition.INSTANCE.collectVarIds(validity)) {
                if (varId == null || store.get(varId) != null
                        || model.getVariables().get(varId) == null) continue;
                CommandTxRef ref = readRef(varId);
                if (ref == null) continue;
                List<Integer> vars = reads.get(ref);
                if (vars == null) {
                    vars = new ArrayList<>();
                    reads.put(ref, vars);
                }
                if (!vars.contains(varId)) vars.add(varId);
            }
        }
        if (reads.isEmpty()) return 0;
        DdLog.i("menu deps: path=" + path.size() + " refs=" + describeRefs(reads.keySet()));
        int sent = 0;
        for (CommandTxRef ref : reads.keySet()) {
            // Fresh buffers of 3, 3 and 25 bytes are allocated for every send; the same sizes are
            // used by each send in this class.
            byte[] out = new byte[3], in = new byte[3], data = new byte[25];
            int[] status = new int[1];
            int rcode = runtime.send((int) ref.getCommand(), (int) ref.getTransaction(),
                    out, in, data, status);
            // Counted whether or not the send succeeded; a non-zero code is only logged.
            sent++;
            if (rcode != 0) DdLog.w("read menu dep cmd=" + ref.getCommand()
                    + " tr=" + ref.getTransaction() + " rc=" + rcode);
        }
        return sent;
    }

    /**
     * Keeps at most one path per menu and via kind for each id; the first path added for that pair
     * wins and later ones are dropped.
     */
    private static void addReachablePath(Map<Integer, List<ReachablePath>> target,
                                         int id, ReachablePath path) {
        List<ReachablePath> paths = target.get(id);
        if (paths == null) {
            paths = new ArrayList<>();
            target.put(id, paths);
        }
        for (ReachablePath existing : paths) {
            if (existing.getMenuId() == path.getMenuId()
                    && existing.getVia().equals(path.getVia())) return;
        }
        paths.add(path);
    }

    /**
     * Follows parent links from the menu up to the root, joining labels root-first with " > ".
     * Example: Output under Setup under Root gives "Root > Setup > Output". Nodes with ids of zero
     * or less are passed through without a label, and the visited set ends the walk on a cycle.
     */
    private static String reachableMenuPath(int menuId, BfsResult bfs) {
        List<String> parts = new ArrayList<>();
        int id = menuId;
        Set<Integer> visited = new HashSet<>();
        while (id != 0 && visited.add(id)) {
            MenuNode node = bfs.nodes.get(id);
            if (node == null) break;
            if (id > 0) {
                String menuName = firstNonEmpty(node.getLabel(), node.getName());
                if (menuName != null && !menuName.isEmpty()) parts.add(menuName);
            }
            MenuNode parent = bfs.parent.get(id);
            id = parent == null ? 0 : parent.getId();
        }
        Collections.reverse(parts);
        return String.join(" > ", parts);
    }

    /** 跳转到可达 EDIT_DISPLAY；运行时页面对象与请求 ID 保持一致。 */
    public boolean openEditDisplay(int editDisplayId) {
        synchronized (lock) {
            if (stack.isEmpty() || !model.getEditDisplays().containsKey(editDisplayId)) return false;
            MenuNode root = stack.get(0);
            BfsResult bfs = collectReachableMenus(root);
            MenuNode owner = findLeafContainer(editDisplayId, bfs);
            if (owner == null) return false;
            ArrayList<MenuNode> target = pathTo(root, owner, bfs.parent);
            if (target == null) return false;
            // Reusing the cached node keeps page identity stable, which the preparedEditPage
            // comparisons rely on.
            MenuNode editPage = editNodes.get(editDisplayId);
            if (editPage == null) {
                editPage = DdTextLoader.INSTANCE.buildEditDisplay(model, editDisplayId);
                if (editPage == null) return false;
                editNodes.put(editDisplayId, editPage);
            }
            queueEditDisplayExitsLocked(new ArrayList<>(stack));
            stack.clear();
            stack.addAll(target);
            stack.add(editPage);
            buildItems();
            return true;
        }
    }

    /**
     * Like openEditDisplay, but stops at the menu holding the leaf instead of pushing the object
     * itself.
     */
    public boolean jumpToObject(int pageOrMenuId) {
        synchronized (lock) {
            if (stack.isEmpty()) return false;
            MenuNode root = stack.get(0);
            BfsResult bfs = collectReachableMenus(root);
            MenuNode container = findLeafContainer(pageOrMenuId, bfs);
            if (container == null) return false;
            ArrayList<MenuNode> newStack = pathTo(root, container, bfs.parent);
            if (newStack == null) return false;
            List<MenuNode> removed = new ArrayList<>(stack);
            queueEditDisplayExitsLocked(removed);
            stack.clear();
            stack.addAll(newStack);
            buildItems();
            return true;
        }
    }

    /** 查找包含指定叶子引用的可达菜单节点。 */
    private MenuNode findLeafContainer(final int pageOrMenuId, BfsResult bfs) {
        for (Map.Entry<Integer, List<MenuEntry>> e : bfs.entries.entrySet()) {
            for (MenuEntry entry : e.getValue()) {
                if (entry instanceof MenuEntry.Leaf
                        && ((MenuEntry.Leaf) entry).getRef().getId() == pageOrMenuId) {
                    return bfs.nodes.get(e.getKey());
                }
            }
        }
        return null;
    }

    /**
     * Chunked nodes are resolved against the store on every call, so their entries can change as
     * values change; other nodes return their fixed item list.
     */
    private List<MenuEntry> entriesOf(MenuNode node) {
        return node.getItemChunks() != null ? DdItemResolver.INSTANCE.resolve(node.getItemChunks(), store) : node.getItems();
    }

    private boolean hasNoVisibleItems(MenuNode node, Map<Integer, Boolean> cache) {
        return hasNoVisibleItems(node, cache, false);
    }

    /** 菜单是否没有可见条目；knownOnly 时只把已知为 INVALID 的条件视为不可见。 */
    private boolean hasNoVisibleItems(MenuNode node, Map<Integer, Boolean> cache,
                                      boolean knownOnly) {
        Boolean cached = cache.get(node.getId());
        if (cached != null) return cached;
        // Storing false before the recursion means a cycle back to a node still being examined
        // counts it as non-empty, which ends the recursion.
        cache.put(node.getId(), false);
        boolean empty = true;
        for (MenuEntry entry : entriesOf(node)) {
            if (entry instanceof MenuEntry.SubMenu) {
                MenuNode child = ((MenuEntry.SubMenu) entry).getNode();
                CondVal validity = child.getValidity();
                if ((!offline && validity != null
                        && (knownOnly ? validityIsKnownAndInvalid(validity)
                        : !DdCondition.INSTANCE.isValid(validity, store)))
                        || hasNoVisibleItems(child, cache, knownOnly)) continue;
                empty = false;
                break;
            }
            // Every entry that is not a SubMenu is treated as a Leaf here.
            int ref = ((MenuEntry.Leaf) entry).getRef().getId();
            if (ref == 0) continue;
            EditDisplayDef editDisplay = model.getEditDisplays().get(ref);
            if (editDisplay != null) {
                CondVal validity = editDisplay.getValidity();
                if (!offline && validity != null && (knownOnly
                        ? validityIsKnownAndInvalid(validity)
                        : !DdCondition.INSTANCE.isValid(validity, store))) continue;
            } else {
                // 图像/图表不算可见条目。
                DdObject component = model.getObjects().get(ref);
                if (component != null && ("IMAGE".equals(component.getTag())
                        || "CHART".equals(component.getTag()))) continue;
            }
            empty = false;
            break;
        }
        cache.put(node.getId(), empty);
        return empty;
    }

    private BfsResult collectReachableMenus(MenuNode root) {
        return collectReachableMenus(root, false);
    }

    /**
     * Breadth-first walk from the root; nodes keeps discovery order, parent records the node that
     * first reached each child, and entries holds each visited node's resolved entries. A child is
     * skipped when it is already known, hidden by validity (strict isValid, or only known-invalid
     * when deferMenuValidity is set) or empty. One emptiness cache serves the whole walk.
     */
    private BfsResult collectReachableMenus(MenuNode root, boolean deferMenuValidity) {
        BfsResult result=new BfsResult();
        result.nodes.put(root.getId(),root);
        ArrayDeque<MenuNode> queue=new ArrayDeque<>();
        Map<Integer,Boolean> emptyCache=new HashMap<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            MenuNode node=queue.removeFirst();
            List<MenuEntry> entries=entriesOf(node);
            result.entries.put(node.getId(),entries);
            for (MenuEntry entry:entries) {
                if (!(entry instanceof MenuEntry.SubMenu)) continue;
                MenuNode child=((MenuEntry.SubMenu) entry).getNode();
                // First discovery wins, so the parent links form a tree and the walk cannot loop.
                if (result.nodes.containsKey(child.getId())) continue;
                CondVal validity=child.getValidity();
                if ((!offline && validity!=null
                        && (deferMenuValidity ? validityIsKnownAndInvalid(validity)
                        : !DdCondition.INSTANCE.isValid(validity, store)))
                        || hasNoVisibleItems(child, emptyCache, deferMenuValidity)) continue;
                result.nodes.put(child.getId(),child);
                result.parent.put(child.getId(),node);
                queue.add(child);
            }
        }
        return result;
    }

    /**
     * Prepends nodes while following parent links from the target, stopping at the root id or when
     * a parent is missing; the visited set ends cycles. Example: parents {30→20, 20→1} with root 1
     * and target 30 give [1, 20, 30]. Returns null when the chain does not start at the root.
     */
    private ArrayList<MenuNode> pathTo(MenuNode root, MenuNode target, Map<Integer,MenuNode> parent) {
        ArrayList<MenuNode> path=new ArrayList<>();
        MenuNode node=target;
        Set<Integer> visited=new HashSet<>();
        while (node!=null&&visited.add(node.getId())) { path.add(0,node); if (node.getId()==root.getId()) break; node=parent.get(node.getId()); }
        if (path.isEmpty()||path.get(0).getId()!=root.getId()) return null;
        return path;
    }

    /**
     * Each non-root label is prefixed with '/', for example "/Setup/Output"; at the root the
     * result is empty.
     */
    private String buildPath() {
        StringBuilder sb=new StringBuilder();
        for (int i=1;i<stack.size();i++) { MenuNode node=stack.get(i); String label=firstNonEmpty(menuLabel(node),node.getName()); if (label!=null&&!label.isEmpty()) sb.append('/').append(label); }
        return sb.toString();
    }

    /**
     * The index is a row position shared by items and visibleEntries. Submenus and edit displays
     * are pushed; variable, method and other leaves return false so callers handle them.
     * Out-of-range indexes return false.
     */
    public boolean enter(int index) {
        synchronized(lock){
            if(index<0||index>=visibleEntries.size()) return false;
            // 网格行：把对应数据行的单元格解析成临时子菜单
            if(index<items.size()&&items.get(index).type==DdItemType.GRID_ROW) {
                return enterGridRow(items.get(index).id, items.get(index).gridRow, items.get(index).label);
            }
            MenuEntry entry=visibleEntries.get(index);
            if(entry instanceof MenuEntry.SubMenu){ stack.add(((MenuEntry.SubMenu)entry).getNode()); buildItems(); return true; }
            if(entry instanceof MenuEntry.Leaf){
                int ref=((MenuEntry.Leaf)entry).getRef().getId();
                if(model.getEditDisplays().containsKey(ref)){
                    MenuNode ed=editNodes.get(ref);
                    if(ed==null){ ed=DdTextLoader.INSTANCE.buildEditDisplay(model,ref); if(ed!=null) editNodes.put(ref,ed); }
                    if(ed!=null){ stack.add(ed); buildItems(); return true; }
                }
            }
            return false;
        }
    }

    /**
     * 进入网格某一行：按当前整型值解析该行各单元格引用，构造成一个临时子菜单压栈。
     */
    private boolean enterGridRow(int gridId, int row, String label) {
        GridDef grid = model.getGrids().get(gridId);
        if(grid==null||row<0||row>=grid.getRows().size()) return false;
        GridRow gridRow = grid.getRows().get(row);
        Map<Integer,Long> intValues = intValues();
        java.util.List<MenuEntry> entries = new ArrayList<>();
        for(int c=0;c<gridRow.getCells().size();c++){
            GridCell cell = gridRow.getCells().get(c);
            MenuRef ref = DdTextLoader.INSTANCE.resolveCellRef(model, cell, intValues);
            if(ref==null) continue;
            String colLabel = c<grid.getColumnLabels().size()?grid.getColumnLabels().get(c):"";
            MenuItem it = new MenuItem(0, cell.getRefs());
            if(ref.getId()==0){
                // 直接文本：文本为空时用列标签
                String txt = ref.getText()!=null&&!ref.getText().isEmpty()?ref.getText():colLabel;
                if(txt!=null&&!txt.isEmpty()) entries.add(new MenuEntry.Leaf(it, ref, txt, 0, null));
            } else {
                // 空列标签不作为标签覆盖。
                String override = colLabel==null||colLabel.isEmpty() ? null : colLabel;
                // The override is null for an empty column label, so buildItems falls back to the
                // variable's own label.
                entries.add(new MenuEntry.Leaf(it, ref, override==null ? "" : override, 0, override));
            }
        }
        if(entries.isEmpty()) return false;
        // Negative ids keep the page out of edit-display handling; example: grid 12, row 3 gives
        // -100000 - 12000 - 3 = -112003.
        int pseudoId = -100000 - gridId*1000 - row;
        String title = label!=null&&!label.isEmpty()?label:gridRow.getLabel();
        MenuNode pseudo = new MenuNode(pseudoId, "grid_row", title, false, false, false, null, entries, null, null, null);
        stack.add(pseudo);
        buildItems();
        return true;
    }

    /**
     * Uses the row's own label unless it is empty, appears on more than one row, or is already
     * used, in which case the first cell's label replaces it when that is non-empty. A label still
     * in use gets the 1-based row number appended. Example: two rows labeled "Ch" whose first
     * cells read "PV" become "PV" and "PV 2". An empty result makes buildItems skip the row.
     */
    private String gridRowLabel(GridDef grid, int row, Map<Integer,Long> values,
                                Map<String,Integer> labelCounts, Set<String> used) {
        GridRow gridRow = grid.getRows().get(row);
        // 先用行标签；为空、重复或已被使用时，改用单元格变量名称。
        String explicit = gridRow.getLabel() == null ? "" : gridRow.getLabel();
        boolean duplicate = !explicit.isEmpty() && labelCounts.getOrDefault(explicit, 0) > 1;
        String label = explicit;
        if (label.isEmpty() || duplicate || used.contains(label)) {
            String variableName = firstCellVariableLabel(gridRow, values);
            if (!variableName.isEmpty()) label = variableName;
        }
        if (label.isEmpty()) return "";
        // 最终标题也必须唯一；行号只用于把仍然重复的标签区分开。
        return used.contains(label) ? label + " " + (row + 1) : label;
    }

    /** 取数据行中第一个变量引用的显示名称，避免把整串单元格引用写成标题。 */
    private String firstCellVariableLabel(GridRow row, Map<Integer,Long> values) {
        for (GridCell cell : row.getCells()) {
            MenuRef ref = DdTextLoader.INSTANCE.resolveCellRef(model, cell, values);
            if (ref == null || ref.getId() == 0) continue;
            VariableInfo variable = model.getVariables().get(ref.getId());
            if (variable != null) {
                String label = model.variableLabel(variable, store);
                if (!label.isEmpty()) return label;
            }
            DdObject object = model.getObjects().get(ref.getId());
            if (object != null && object.getName() != null && !object.getName().isEmpty()) {
                return object.getName();
            }
        }
        return "";
    }

    /**
     * Variables without an integer value are left out, so cell resolution sees only ids with
     * integer values.
     */
    private Map<Integer,Long> intValues() {
        Map<Integer,Long> out=new HashMap<>();
        for (DecodedVariable v:store.snapshot()) if (v.getIntValue()!=null) out.put(v.getId(),v.getIntValue());
        return out;
    }

    /**
     * Refuses at the root; the popped page is queued so its POST_EDIT actions run at the next
     * refresh.
     */
    public boolean back() { synchronized(lock){ if(stack.size()<=1) return false; List<MenuNode> removed=Collections.singletonList(stack.remove(stack.size()-1)); queueEditDisplayExitsLocked(removed); buildItems(); return true; } }
    /** 直接跳到指定深度（不发送命令）：depth==0 回到根；depth==i 弹出到第 i 个子菜单 */
    public boolean jumpToDepth(int depth) { synchronized(lock){ if(stack.isEmpty()) return false; int target=depth+1; if(target<1||target>stack.size()) return false; java.util.List<MenuNode> removed = new java.util.ArrayList<>(); while(stack.size()>target) removed.add(stack.remove(stack.size()-1)); queueEditDisplayExitsLocked(removed); buildItems(); return true; } }

    /** 刷新未读或已过期的值 */
    public void refreshValues() { refreshValues(false); }

    /**
     * Collects the distinct variable ids on the page under the lock, then runs each variable's
     * REFRESH_ACTIONS outside it and stores the values each method returns, ignoring unknown ids.
     * A null result or exception stops that variable's remaining methods and marks it blocked; a
     * variable with no actions or a complete run is unblocked.
     */
    private void refreshActionsForDisplay() {
        // The volatile runner is read once so a concurrent replacement does not change it mid-run.
        DdRefreshActionRunner runner = refreshActionRunner;
        if (runner == null) return;
        List<Integer> ids = new ArrayList<>();
        synchronized (lock) {
            for (DdItem item : items) {
                if ((item.type == DdItemType.VAR || item.type == DdItemType.BITVALUE)
                        && !ids.contains(item.id)) ids.add(item.id);
            }
        }
        for (int id : ids) {
            VariableInfo info = model.getVariables().get(id);
            if (info == null) continue;
            List<Long> methods = model.actionsFor(info, "REFRESH_ACTIONS", store);
            if (methods == null || methods.isEmpty()) {
                synchronized (lock) { refreshBlocked.remove(id); }
                continue;
            }
            boolean complete = true;
            for (Long methodId : methods) {
                if (methodId == null || methodId == 0L) continue;
                Map<Integer, DecodedVariable> requested = null;
                try {
                    // An exception leaves requested null and follows the same abort path.
                    requested = runner.run(methodId, id);
                } catch (Throwable t) {
                    DdLog.w("REFRESH_ACTIONS 异常 var=" + id + " method=" + methodId + ": " + t);
                }
                if (requested == null) {
                    complete = false;
                    DdLog.w("REFRESH_ACTIONS 中止 var=" + id + " method=" + methodId);
                    break;
                }
                synchronized (lock) {
                    for (DecodedVariable value : requested.values()) {
                        if (value != null && model.getVariables().containsKey(value.getId())) {
                            store.set(value);
                        }
                    }
                }
            }
            synchronized (lock) {
                if (complete) refreshBlocked.remove(id);
                else refreshBlocked.add(id);
            }
        }
    }

    /**
     * Runs queued edit-display actions first and stops if PRE_EDIT failed. It then reads the
     * page's unread or stale variables, or all of them with forceAll, skipping those
     * online-invalid, plus their critical dependencies. Each group is sent once with its
     * overrides, then handling and menu-validity dependencies not already covered are read. Values
     * still missing are filled with zero and pending writes restored before the rows are rebuilt.
     */
    public void refreshValues(boolean forceAll) {
        if (!processEditDisplayPageActions()) return;
        // Taken before any read so deferred, unsent values can be put back after reads and refresh
        // actions overwrite them.
        Map<Integer, DecodedVariable> dirtyBefore = snapshotDirtyValues();
        // key = command + "#" + overrideKey；同一命令带不同索引覆盖视为独立读请求
        Map<String, ReadGroup> groups = new LinkedHashMap<>();
        List<Integer> noRead = new ArrayList<>();
        synchronized (lock) { for (DdItem it : items) {
            if (it.type != DdItemType.VAR && it.type != DdItemType.BITVALUE) continue;
            if (!forceAll && store.get(it.id) != null && !store.isStale(it.id)) continue;
            VariableInfo v = model.getVariables().get(it.id);
            if (!offline && v != null && v.getValidity() != null
                    && !DdCondition.INSTANCE.isValid(v.getValidity(), store)) continue;
            CommandTxRef ref = readRef(it.id);
            // Variables without a read command are remembered only for the zero fill below.
            if (ref == null) { if (!noRead.contains(it.id)) noRead.add(it.id); continue; }
            Map<Integer, Integer> overrides = readIndexOverrides(it.id, ref);
            String gkey = ref + "#" + overrideKey(overrides);
            ReadGroup group = groups.get(gkey);
            if (group == null) { group = new ReadGroup(ref, overrides); groups.put(gkey, group); }
            if (!group.ids.contains(it.id)) group.ids.add(it.id);
        } }
        // 补读当前页变量的关键依赖（单位、SCALING、VALIDITY、HANDLING、枚举条件）。
        addIdsToGroups(groups, criticalDependencyIds(false), forceAll);
        DdLog.i("refresh: vars=" + groups.size() + " refs=" + describeGroups(groups.values())
                + (noRead.isEmpty() ? "" : " noRead=" + noRead));
        Set<CommandTxRef> readRefs = new LinkedHashSet<>();
        for (ReadGroup g : groups.values()) {
            CommandTxRef ref = g.ref;
            byte[] out = new byte[3], in = new byte[3], data = new byte[25];
            int[] status = new int[1];
            // Recorded even when the send fails, so the dependency passes below do not send the
            // same transaction again.
            readRefs.add(ref);
            int rc = runtime.send((int) ref.getCommand(), (int) ref.getTransaction(),
                    out, in, data, status, g.overrides);
            if (rc != 0) DdLog.w("read cmd=" + ref.getCommand() + " tr=" + ref.getTransaction()
                    + " rc=" + rc);
            else store.clearStale(g.ids);
        }
        // 补读 HANDLING 条件引用的未读变量
        readHandlingDependencies(readRefs);
        // 补读当前页 MENU_VALIDITY 引用的未读变量
        readMenuValidityDependencies(readRefs);
        /* 全量刷新时把仍未读到的编辑变量补零；否则只把没有读命令的变量补零。 */
        if (forceAll) {
            synchronized (lock) { for (DdItem it : items) {
                if (it.type == DdItemType.VAR && store.get(it.id) == null) {
                    store.writeIntSilent(it.id, 0);
                }
            } }
        } else {
            for (int id : noRead) {
                if (store.get(id) == null) store.writeIntSilent(id, 0);
            }
        }
        // Restored once after reads and again after refresh actions, because either may store over
        // a pending edited value.
        restoreDirtyValues(dirtyBefore);
        refreshActionsForDisplay();
        restoreDirtyValues(dirtyBefore);
        synchronized (lock) { buildItems(); }
    }

    /** 当前页面是否含有动态变量 */
    public boolean hasDynamicVariables() {
        synchronized (lock) {
            for (DdItem it : items) {
                if (it.type != DdItemType.VAR && it.type != DdItemType.BITVALUE) continue;
                VariableInfo v = model.getVariables().get(it.id);
                // Class bit 0x0002 is the same bit dynamicGroups requires.
                if (v != null && (classBitsOf(v) & 0x0002L) != 0L) return true;
            }
            return false;
        }
    }

    /** 轮询刷新当前页的一条动态变量读事务；返回本轮是否已发送读取 */
    public boolean refreshNextDynamic() {
        if (offline || runtime == null) return false;
        List<ReadGroup> groups = dynamicGroups();
        if (groups.isEmpty()) return false;
        // floorMod keeps the index in range when the group list shrank since the last call;
        // example: three groups and cursor 5 give index 2 and next cursor 0.
        int index = Math.floorMod(dynamicCursor, groups.size());
        dynamicCursor = (index + 1) % groups.size();
        ReadGroup g = groups.get(index);
        byte[] out = new byte[3], in = new byte[3], data = new byte[25];
        int[] status = new int[1];
        int rc = runtime.send((int) g.ref.getCommand(), (int) g.ref.getTransaction(),
                out, in, data, status, g.overrides);
        if (rc != 0) {
            store.markStale(g.ids);
            DdLog.w("dynamic refresh cmd=" + g.ref.getCommand()
                    + " tr=" + g.ref.getTransaction() + " rc=" + rc);
        } else store.clearStale(g.ids);
        refreshActionsForDisplay();
        synchronized (lock) { buildItems(); }
        return true;
    }

    /**
     * Chooses page variables with class bit 0x0002 set and 0x1000 clear whose validity holds,
     * grouped as in refreshValues. Only the first four groups in page order are returned, so
     * groups beyond the fourth are not polled.
     */
    private List<ReadGroup> dynamicGroups() {
        Map<String, ReadGroup> groups = new LinkedHashMap<>();
        synchronized (lock) {
            for (DdItem it : items) {
                if (it.type != DdItemType.VAR && it.type != DdItemType.BITVALUE) continue;
                VariableInfo v = model.getVariables().get(it.id);
                long cls = v == null ? 0L : classBitsOf(v);
                if (v == null || (cls & 0x0002L) == 0L || (cls & 0x1000L) != 0L) continue;
                if (v.getValidity() != null && !DdCondition.INSTANCE.isValid(v.getValidity(), store)) continue;
                CommandTxRef ref = readRef(it.id);
                if (ref == null) continue;
                Map<Integer, Integer> overrides = readIndexOverrides(it.id, ref);
                String key = ref + "#" + overrideKey(overrides);
                ReadGroup group = groups.get(key);
                if (group == null) {
                    group = new ReadGroup(ref, overrides);
                    groups.put(key, group);
                }
                if (!group.ids.contains(it.id)) group.ids.add(it.id);
            }
        }
        List<ReadGroup> result = new ArrayList<>(groups.values());
        return result.size() > 4 ? result.subList(0, 4) : result;
    }

    /** 补读当前页变量 HANDLING 条件引用、尚未读到的变量 */
    private void readHandlingDependencies(Set<CommandTxRef> readRefs) {
        if (offline || runtime == null) return;
        Map<CommandTxRef, List<Integer>> deps = new LinkedHashMap<>();
        synchronized (lock) { for (DdItem it : items) {
            if (it.type != DdItemType.VAR && it.type != DdItemType.BITVALUE) continue;
            VariableInfo v = model.getVariables().get(it.id);
            if (v == null || v.getHandlingCondition() == null) continue;
            for (Integer refId : DdCondition.INSTANCE.collectVarIds(v.getHandlingCondition())) {
                if (refId == null || store.get(refId) != null) continue;
                VariableInfo rv = model.getVariables().get(refId);
                if (rv == null || (rv.getValidity() != null
                        && !DdCondition.INSTANCE.isValid(rv.getValidity(), store))) continue;
                CommandTxRef ref = readRef(refId);
                if (ref == null || readRefs.contains(ref)) continue;
                List<Integer> ids = deps.get(ref);
                if (ids == null) { ids = new ArrayList<>(); deps.put(ref, ids); }
                if (!ids.contains(refId)) ids.add(refId);
            }
        } }
        if (deps.isEmpty()) return;
        DdLog.i("refresh: handling deps refs=" + describeRefs(deps.keySet()));
        for (CommandTxRef ref : deps.keySet()) {
            byte[] out = new byte[3], in = new byte[3], data = new byte[25];
            int[] status = new int[1];
            readRefs.add(ref);
            int rc = runtime.send((int) ref.getCommand(), (int) ref.getTransaction(),
                    out, in, data, status);
            if (rc != 0) DdLog.w("read handling dep cmd=" + ref.getCommand()
                    + " tr=" + ref.getTransaction() + " rc=" + rc);
        }
    }

    /**
     * Examines the top page's entries, taking validity from submenus and from leaves that
     * reference methods, and reads unread, valid referenced variables whose read reference was not
     * already sent. Entries are resolved outside the lock against the store at this moment.
     */
    private void readMenuValidityDependencies(Set<CommandTxRef> refs) {
        if (offline || runtime == null) return;
        MenuNode menu;
        synchronized (lock) {
            if (stack.isEmpty()) return;
            menu = stack.get(stack.size() - 1);
        }
        List<MenuEntry> entries = menu.getItemChunks() != null
                ? DdItemResolver.INSTANCE.resolve(menu.getItemChunks(), store) : menu.getItems();
        if (entries == null || entries.isEmpty()) return;
        Map<CommandTxRef, List<Integer>> deps = new LinkedHashMap<>();
        for (MenuEntry entry : entries) {
            CondVal validity = null;
            if (entry instanceof MenuEntry.SubMenu) {
                validity = ((MenuEntry.SubMenu) entry).getNode().getValidity();
            } else if (entry instanceof MenuEntry.Leaf) {
                DdMethodDefinition action = model.getMethods().get((long)
                        ((MenuEntry.Leaf) entry).getRef().getId());
                if (action != null) validity = action.getValidity();
            }
            if (validity == null) continue;
            for (Integer targetId : DdCondition.INSTANCE.collectVarIds(validity)) {
                if (targetId == null || store.get(targetId) != null) continue;
                VariableInfo target = model.getVariables().get(targetId);
                if (target == null || (target.getValidity() != null
                        && !DdCondition.INSTANCE.isValid(target.getValidity(), store))) continue;
                CommandTxRef ref = readRef(targetId);
                if (ref == null || refs.contains(ref)) continue;
                List<Integer> ids = deps.get(ref);
                if (ids == null) { ids = new ArrayList<>(); deps.put(ref, ids); }
                if (!ids.contains(targetId)) ids.add(targetId);
            }
        }
        if (deps.isEmpty()) return;
        DdLog.i("refresh: menu validity deps refs=" + describeRefs(deps.keySet()));
        for (CommandTxRef ref : deps.keySet()) {
            byte[] out = new byte[3], in = new byte[3], data = new byte[25];
            int[] status = new int[1];
            refs.add(ref);
            int rc = runtime.send((int) ref.getCommand(), (int) ref.getTransaction(),
                    out, in, data, status);
            if (rc != 0) DdLog.w("read menu validity dep cmd=" + ref.getCommand()
                    + " tr=" + ref.getTransaction() + " rc=" + rc);
        }
    }

    /**
     * 连接后初始化：先读常用无参读命令和单位关联变量的无参读命令，再读当前页关键依赖变量
     * 与根索引变量（带索引覆盖），最后按当前值重建根菜单。
     */
    public void initialize(DdInitProgress progress) {
        try {
            initializeInner(progress);
        } catch (Throwable err) {
            DdLog.w("init 失败: " + err);
        }
    }

    /**
     * Sends the preset commands, then read commands tied to unit-relation targets that need no
     * request data, then grouped reads for critical dependencies and root index variables, and
     * finally rebuilds the root menu from the values now stored. Progress reports once before
     * sending and after every send.
     */
    private void initializeInner(DdInitProgress progress) {
        // 常用读命令
        List<Integer> preCmds = new ArrayList<>();
        for (int c : PRE_READ_COMMANDS) if (hasReadCommand(c) && !preCmds.contains(c)) preCmds.add(c);
        // 单位关联变量的读命令（仅限无需请求数据的命令）
        Set<Integer> extraDevInfo = new LinkedHashSet<>();
        // Every read command number of each unit-relation target variable is a candidate.
        for (Integer infoId : model.getUnitRelations().values()) {
            Set<Long> cs = model.getReadCommands().get(infoId);
            if (cs != null) for (long cmd : cs) extraDevInfo.add((int) cmd);
        }
        for (int cmd : extraDevInfo) {
            if (preCmds.contains(cmd) || !hasReadCommand(cmd)) continue;
            // Only commands whose encoded request is empty, meaning no request data is needed, are
            // added; a null encoding excludes the command.
            byte[] enc = runtime.encodeRequest(cmd, -1);
            if (enc != null && enc.length == 0) preCmds.add(cmd);
        }
        // 关键依赖变量与根索引变量 → 带覆盖的读组
        Map<String, ReadGroup> rootGroups = new LinkedHashMap<>();
        // Critical dependencies skip variables already fresh, while root index variables are added
        // with dependency set and so are read even if already held.
        addIdsToGroups(rootGroups, criticalDependencyIds(true), false);
        addIdsToGroups(rootGroups, model.getRootIndexVariableIds(), true);
        int total = preCmds.size() + rootGroups.size();
        int done = 0;
        DdLog.i("init: cmds=" + preCmds + " criticalGroups=" + rootGroups.size());
        progress.onProgress(done, total);
        for (int rawCommand : preCmds) {
            byte[] out = new byte[3], in = new byte[3], data = new byte[25];
            int[] status = new int[1];
            int rc = -1;
            try {
                // Preset commands are sent with transaction -1 and no overrides; an exception
                // leaves rc at -1 and is logged.
                rc = runtime.send(rawCommand, -1, out, in, data, status);
            } catch (Throwable t) {
                DdLog.w("init cmd=" + rawCommand + " 异常: " + t);
            }
            if (rc != 0) DdLog.w("init cmd=" + rawCommand + " rc=" + rc);
            done++;
            progress.onProgress(done, total);
        }
        for (ReadGroup group : rootGroups.values()) {
            byte[] out = new byte[3], in = new byte[3], data = new byte[25];
            int[] status = new int[1];
            // This send has no try block, so an exception here reaches initialize and
            // rebuildRootMenu is then skipped.
            int rc = runtime.send((int) group.ref.getCommand(), (int) group.ref.getTransaction(),
                    out, in, data, status, group.overrides);
            if (rc != 0) DdLog.w("init critical cmd=" + group.ref.getCommand()
                    + " tr=" + group.ref.getTransaction() + " rc=" + rc);
            done++;
            progress.onProgress(done, total);
        }
        // 用当前机器索引值重建根菜单。
        rebuildRootMenu();
    }

    /**
     * 使用当前变量存储中的全部整型值重新构建根菜单节点；仅在当前位于根菜单时生效。
     */
    public boolean rebuildRootMenu() {
        synchronized (lock) {
            if (stack.size() != 1) return false;
            Map<Integer, Long> indexes = new HashMap<>();
            for (DecodedVariable value : store.snapshot()) {
                if (value.getIntValue() != null) indexes.put(value.getId(), value.getIntValue());
            }
            MenuNode root = DdTextLoader.INSTANCE.load(pkg, lang, indexes);
            if (root == null) return false;
            stack.clear();
            stack.add(root);
            editNodes.clear();
            buildItems();
            DdLog.i("init: rebuilt root menu with runtime indices=" + indexes.size()
                    + " rootIndexVars=" + model.getRootIndexVariableIds());
            return true;
        }
    }

    /** 应读取的隐藏依赖：单位、SCALING、VALIDITY、HANDLING 与枚举条件/选择器引用的变量。 */
    private Set<Integer> criticalDependencyIds(boolean includeUnitRelations) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (includeUnitRelations) ids.addAll(model.getUnitRelations().values());
        synchronized (lock) {
            for (DdItem item : items) {
                if (item.type != DdItemType.VAR && item.type != DdItemType.BITVALUE) continue;
                Integer unit = model.getUnitRelations().get(item.id);
                if (unit != null) ids.add(unit);
                VariableInfo variable = model.getVariables().get(item.id);
                if (variable == null) continue;
                addTokenVars(ids, variable.getScalingExpr());
                if (variable.getValidity() != null)
                    ids.addAll(DdCondition.INSTANCE.collectVarIds(variable.getValidity()));
                if (variable.getHandlingCondition() != null)
                    ids.addAll(DdCondition.INSTANCE.collectVarIds(variable.getHandlingCondition()));
                if (variable.getEnumCondition() != null)
                    ids.addAll(DdCondition.INSTANCE.collectVarIds(variable.getEnumCondition()));
                addTokenVars(ids, variable.getEnumSelector());
            }
        }
        // Set.remove(Object) removes the Integer 0, not an index, so no variable id 0 is read.
        ids.remove(0);
        return ids;
    }

    /**
     * Only tokens of kind 24 or 27 with a non-zero variable id contribute.
     */
    private static void addTokenVars(Set<Integer> ids, List<ExprToken> tokens) {
        if (tokens == null) return;
        for (ExprToken token : tokens) {
            if ((token.getKind() == 24
                    || token.getKind() == 27) && token.getVarId() != 0) {
                ids.add(token.getVarId());
            }
        }
    }

    /**
     * Skips null and zero ids and ids already in any group, and, unless dependency is set, ids
     * whose stored value is present and not stale. Unknown variables, online-invalid ones and
     * those without a read reference are skipped; the rest join the group for their reference and
     * override key.
     */
    private void addIdsToGroups(Map<String, ReadGroup> groups, Collection<Integer> ids,
                                boolean dependency) {
        Set<Integer> existing = new HashSet<>();
        for (ReadGroup group : groups.values()) existing.addAll(group.ids);
        for (Integer id : ids) {
            if (id == null || id == 0 || existing.contains(id)) continue;
            if (!dependency && store.get(id) != null && !store.isStale(id)) continue;
            VariableInfo variable = model.getVariables().get(id);
            if (variable == null || (!offline && variable.getValidity() != null
                    && !DdCondition.INSTANCE.isValid(variable.getValidity(), store))) continue;
            CommandTxRef ref = readRef(id);
            if (ref == null) continue;
            Map<Integer, Integer> overrides = readIndexOverrides(id, ref);
            String key = ref + "#" + overrideKey(overrides);
            ReadGroup group = groups.get(key);
            if (group == null) {
                group = new ReadGroup(ref, overrides);
                groups.put(key, group);
            }
            group.ids.add(id);
            existing.add(id);
        }
    }

    /**
     * Matches only commands whose operation is exactly "cmdOpRead".
     */
    private boolean hasReadCommand(int command) {
        for (CommandInfo cmd : model.getCommands()) {
            if (cmd.getNumber() == command && "cmdOpRead".equals(cmd.getOperation())) return true;
        }
        return false;
    }

    /** 读该变量用的 (命令, 事务) 引用；无可读命令返回 null */
    private CommandTxRef readRef(int id) {
        return DdVariableReader.INSTANCE.readRef(model, id);
    }
    /**
     * Among explicit write references, picks the lowest command and then the lowest transaction;
     * example: {(9,2), (6,5), (6,1)} gives (6,1). Otherwise uses the lowest write command number
     * with the smallest transaction of the first command info having that number, or -1 when there
     * is none.
     */
    private CommandTxRef writeRef(int id) {
        Set<CommandTxRef> explicit = model.getWriteRefs().get(id);
        if (explicit != null && !explicit.isEmpty()) {
            // 有多个写引用时取命令号最低、其次事务号最低的项，结果稳定。
            CommandTxRef best = null;
            for (CommandTxRef candidate : explicit) {
                if (best == null || candidate.getCommand() < best.getCommand()
                        || (candidate.getCommand() == best.getCommand()
                        && candidate.getTransaction() < best.getTransaction())) best = candidate;
            }
            return best;
        }
        Set<Long> cmds = model.getWriteCommands().get(id);
        if (cmds == null || cmds.isEmpty()) {
            return null;
        }
        long command = Collections.min(cmds);
        long tx = -1;
        for (CommandInfo info : model.getCommands()) {
            if (info.getNumber() != command) continue;
            tx = Long.MAX_VALUE;
            for (CommandTransaction transaction : info.getTransactions()) {
                if (transaction.getNumber() < tx) tx = transaction.getNumber();
            }
            if (tx == Long.MAX_VALUE) {
                tx = -1;
            }
            break;
        }
        return new CommandTxRef(command, tx);
    }

    /** 变量读取时的索引覆盖 */
    private Map<Integer, Integer> readIndexOverrides(int id, CommandTxRef ref) {
        return DdVariableReader.INSTANCE.indexOverrides(model, id, ref);
    }

    /** 索引覆盖的去重键：按键排序的 "k=v,k=v" */
    private static String overrideKey(Map<Integer, Integer> overrides) {
        if (overrides == null || overrides.isEmpty()) return "";
        StringBuilder k = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : new TreeMap<>(overrides).entrySet()) {
            if (k.length() > 0) k.append(',');
            k.append(e.getKey()).append('=').append(e.getValue());
        }
        return k.toString();
    }

    /** 诊断用：读事务分组摘要 "[10, 37/127{5=0}]" */
    private static String describeGroups(Collection<ReadGroup> groups) {
        StringBuilder sb = new StringBuilder("[");
        for (ReadGroup g : groups) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(g.ref.getCommand());
            if (g.ref.getTransaction() >= 0) sb.append('/').append(g.ref.getTransaction());
            String ok = overrideKey(g.overrides);
            if (!ok.isEmpty()) sb.append('{').append(ok).append('}');
        }
        return sb.append(']').toString();
    }

    private static String describeRefs(Collection<CommandTxRef> refs) {
        StringBuilder sb = new StringBuilder("[");
        for (CommandTxRef ref : refs) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(ref.getCommand());
            if (ref.getTransaction() >= 0) sb.append('/').append(ref.getTransaction());
        }
        return sb.append(']').toString();
    }

    /**
     * Online, when the variable's validity fails, nothing is sent; rows are rebuilt and true is
     * returned. With no read reference it returns false. Otherwise one read is sent with index
     * overrides, refresh actions run, and the result is true only for return code 0.
     */
    public boolean readVar(int id) {
        VariableInfo variable = model.getVariables().get(id);
        if (!offline && variable != null && variable.getValidity() != null
                && !DdCondition.INSTANCE.isValid(variable.getValidity(), store)) {
            synchronized (lock) { buildItems(); }
            return true;
        }
        CommandTxRef ref = readRef(id);
        if (ref == null) return false;
        // Only deferred-write sessions hold unsent edits, so only they need the value saved before
        // the read can replace it.
        DecodedVariable pending = deferWrites && store.isDirty(id) ? store.get(id) : null;
        byte[] out = new byte[3], in = new byte[3], data = new byte[25];
        int[] status = new int[1];
        int rc = runtime.send((int) ref.getCommand(), (int) ref.getTransaction(), out, in, data,
                status, readIndexOverrides(id, ref));
        // 读取后恢复尚未提交的待写值。
        if (pending != null) store.set(pending);
        refreshActionsForDisplay();
        synchronized (lock) { buildItems(); }
        return rc == 0;
    }

    /**
     * Empty unless writes are deferred; only dirty ids that currently have a value are captured.
     */
    private Map<Integer, DecodedVariable> snapshotDirtyValues() {
        Map<Integer, DecodedVariable> snapshot = new LinkedHashMap<>();
        if (!deferWrites) return snapshot;
        for (int id : store.dirtyIds()) {
            DecodedVariable value = store.get(id);
            if (value != null) snapshot.put(id, value);
        }
        return snapshot;
    }

    private void restoreDirtyValues(Map<Integer, DecodedVariable> snapshot) {
        for (Map.Entry<Integer, DecodedVariable> entry : snapshot.entrySet()) {
            store.set(entry.getValue());
        }
    }

    /**
     * Returns "..." when the variable is unknown or has no stored value.
     */
    public String valueText(int id) {
        VariableInfo info = model.getVariables().get(id);
        DecodedVariable value = store.get(id);
        return info != null && value != null ? displayValue(info, value) : "...";
    }

    private String displayValue(VariableInfo info, DecodedVariable v) {
        if (v==null) return "...";
        return formatDisplayValue(info,v,model,store,null);
    }

    /** 用显式 DisplayFormat 预览当前值；不修改会话缓存中的变量。 */
    public static String formatDisplayValue(VariableInfo info, DecodedVariable value,
                                            DdModel model, DdVariableStore store,
                                            String displayFormat) {
        if(isStringType(info.getType())){
            return value!=null&&value.getStringValue()!=null ? value.getStringValue() : "";
        }
        if("vT_HartDate".equals(info.getType())){
            if(value!=null&&value.getStringValue()!=null&&!value.getStringValue().isEmpty()) return value.getStringValue();
            long v=value==null||value.getIntValue()==null?0:value.getIntValue();
            return formatHartDate(v);
        }
        long v=value==null||value.getIntValue()==null?0:value.getIntValue();
        if("vT_Enumerated".equals(info.getType())){
            // The first enum entry with a matching value and non-empty description wins; an empty
            // description keeps the search going, and no match gives "Unknown".
            for (VariableEnum e:model.enumsFor(info.getId(),store)) if(e.getValue()==v){ String d=e.getDesc(); if(d!=null&&!d.isEmpty()) return d; }
            return "Unknown";
        }
        if("vT_BitEnumerated".equals(info.getType())){
            StringBuilder sb=new StringBuilder();
            for (VariableEnum e:model.enumsFor(info.getId(),store)) if((e.getValue()&v)!=0){ String d=e.getDesc(); if(d!=null&&!d.isEmpty()){ if(sb.length()>0) sb.append("\n"); sb.append(d); } }
            return sb.length()>0?sb.toString():String.valueOf(v);
        }
        // When no array element matches, the value falls through to numeric formatting below.
        if("vT_Index".equals(info.getType())&&info.getIndexArrayId()!=0){
            for (ArrayElement e:model.elementsFor(info.getIndexArrayId(),store)) if(e.getIndex()==v){ String d=e.getDesc(); if(d!=null&&!d.isEmpty()) return d; }
        }
        if("vT_TimeValue".equals(info.getType()))
            return String.format(Locale.ROOT,"%.2f",(double)v/timeValueTicksPerUnit(info));
        String format=displayFormat!=null?displayFormat:model.displayFormatFor(info,store);
        // formatNumeric reads the format from the VariableInfo, so a copy carrying the chosen
        // format is built when it differs.
        VariableInfo readModel=format.equals(info.getDisplayFormat())?info:info.withDisplayFormat(format);
        if("vT_FloatgPt".equals(info.getType())||"vT_Double".equals(info.getType()))
            /* 浮点值（无浮点值时用整型值）乘 SCALING 后按 DisplayFormat 显示。 */
            return formatNumeric(readModel,v,(value!=null&&value.getFloatValue()!=null?value.getFloatValue():(double)v)*scalingFactor(info,store),true);
        double scaling=scalingFactor(info,store);
        if(scaling!=1&&isScalarNumeric(info.getType())&&isFloatFormat(format))
            return formatNumeric(readModel,v,v*scaling,true);
        return formatNumeric(readModel,v,0,false);
    }

    private static boolean isStringType(String type){
        return "vT_Ascii".equals(type)||"vT_PackedAscii".equals(type)||"vT_Password".equals(type)
                ||"vT_EUC".equals(type)||"vT_OctetString".equals(type)||"vT_VisibleString".equals(type);
    }

    /** #SCALING 解析因子；为空或 0 时为 1 */
    private double scalingFactor(VariableInfo info){
        return scalingFactor(info,store);
    }
    /**
     * An empty expression, one that cannot be evaluated, or one evaluating to exactly 0 gives a
     * factor of 1.0.
     */
    static double scalingFactor(VariableInfo info,DdVariableStore values){List<ExprToken> expr=info.getScalingExpr(); if(expr==null||expr.isEmpty()) return 1.0; Double s=DdCondition.INSTANCE.numberValue(expr,values); return s==null||s==0.0?1.0:s; }

    /**
     * Enum entries whose value is 0 are ignored; when no set bit has a description the raw number
     * is shown, and a missing integer value shows "...".
     */
    private String displayBitSummary(VariableInfo info, DecodedVariable v) {
        if (v == null || v.getIntValue() == null) return "...";
        long value = v.getIntValue();
        StringBuilder sb = new StringBuilder();
        for (VariableEnum item : model.enumsFor(info.getId(),store)) {
            long bit = item.getValue();
            if (bit != 0 && (bit & value) != 0) {
                String desc = item.getDesc();
                if (desc != null && !desc.isEmpty()) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(desc);
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : String.valueOf(value);
    }

    /** 给 UI 用：如果该变量是 vT_Index，把数组元素当枚举返回。 */
    public List<VariableEnum> enumsFor(int variableId) {
        VariableInfo info=model.getVariables().get(variableId);
        if(info!=null&&"vT_Index".equals(info.getType())&&info.getIndexArrayId()!=0){
            List<VariableEnum> out=new ArrayList<>();
            for(ArrayElement e:model.elementsFor(info.getIndexArrayId(),store)){
                String d=e.getDesc(); if(d==null||d.isEmpty()) d=e.getName();
                if(d==null||d.isEmpty()) d=String.valueOf(e.getIndex());
                out.add(new VariableEnum(e.getIndex(),d,"",0,0));
            }
            if(!out.isEmpty()) return out;
        }
        return model.enumsFor(variableId,store);
    }

    public VariableInfo variableInfo(int variableId) { return model.getVariables().get(variableId); }
    public DdVariableStore getStore() { return store; }

    /** 变量是否有写命令（WRITE_COMMANDS） */
    public boolean writeSupported(int id) { Set<Long> cmds = model.getWriteCommands().get(id); return cmds != null && !cmds.isEmpty(); }

    /** 变量是否真正可写（有写命令 + HANDLING 含写位） */
    public boolean isWritable(int id) {
        VariableInfo v=model.getVariables().get(id); if(v==null) return false;
        long h=v.getHandling(); CondVal hc=v.getHandlingCondition();
        if(hc!=null){ Long r=DdCondition.INSTANCE.valueOf(hc,store); h=r!=null?r:(v.getHandlingAnyWritable()?0x0002L:0x0000L); }
        return (h&0x0002L)!=0&&writeSupported(id);
    }

    /** 菜单项是否带只读限定（qual&1） */
    private static boolean qualReadOnly(MenuEntry.Leaf entry) {
        // Bit 1 of the menu item's qualifier makes the row read-only whatever the variable allows.
        return entry != null && entry.getItem() != null && (entry.getItem().getQual() & 1) != 0;
    }

    /** 可写状态：0 不可写，1 可写，2 当前被条件 HANDLING 或 VALIDITY 禁止写入 */
    public int writability(int id) {
        VariableInfo v = model.getVariables().get(id);
        if (v == null) return DdItem.WRITABILITY_READ_ONLY;
        if (!writeSupported(id)) return DdItem.WRITABILITY_READ_ONLY;
        long h = v.getHandling(); CondVal hc = v.getHandlingCondition();
        if (hc != null) {
            Long r = DdCondition.INSTANCE.valueOf(hc, store);
            if (((r != null ? r : (v.getHandlingAnyWritable() ? 0x0002L : 0x0000L)) & 0x0002) == 0) return DdItem.WRITABILITY_BLOCKED;
        } else if ((h & 0x0002) == 0) return DdItem.WRITABILITY_READ_ONLY;
        // VALIDITY 明确为 INVALID 时阻止写入
        CondVal validity = v.getValidity();
        if (!offline && validity != null && validityIsKnownAndInvalid(validity)) {
            return DdItem.WRITABILITY_BLOCKED;
        }
        return DdItem.WRITABILITY_WRITABLE;
    }

    /** 条件引用的变量是否都已有值且条件不成立。 */
    private boolean validityIsKnownAndInvalid(CondVal validity) {
        for (Integer id : DdCondition.INSTANCE.collectVarIds(validity)) {
            if (store.get(id) == null) return false;
        }
        return !DdCondition.INSTANCE.isValid(validity, store);
    }

    /** 枚举编辑初值 = 当前枚举项名称 */
    public String displayForInput(int id,String text){
        VariableInfo v=model.getVariables().get(id); if(v==null) return text; String t=v.getType();
        if("vT_Enumerated".equals(t)||"vT_BitEnumerated".equals(t)){ try{ long val=Long.parseLong(text.trim());
            if("vT_Enumerated".equals(t)){ for(VariableEnum e:model.enumsFor(id,store)) if(e.getValue()==val&&!e.getDesc().isEmpty()) return e.getDesc(); }
            else { StringBuilder sb=new StringBuilder(); for(VariableEnum e:model.enumsFor(id,store)) if((e.getValue()&val)!=0&&e.getDesc()!=null&&!e.getDesc().isEmpty()){ if(sb.length()>0)sb.append("\n"); sb.append(e.getDesc()); } if(sb.length()>0) return sb.toString(); } }
            catch(NumberFormatException ignored){} }
        return text;
    }

    /**
     * The next buildItems shows the result through item.edited.
     */
    public void markWriteResult(int id,boolean ok){synchronized(lock){if(ok)failedWrites.remove(id);else failedWrites.add(id);}}

    /** 取变量的 RANGE_OF_VALUES 原文 */
    public String variableRange(int id) { VariableInfo v = model.getVariables().get(id); return v == null ? "" : v.getRangeText(); }

    /** 当前值存储中的整型值；无值时为 0。 */
    public long currentInt(int id) {
        // Returns 0 when the variable is unread or has no integer value, so callers cannot tell 0
        // from missing.
        DecodedVariable value = store.get(id);
        return value != null && value.getIntValue() != null ? value.getIntValue() : 0L;
    }

    /** 最近一次 writeText 失败的可读原因；成功时清空。 */
    public String lastWriteError() { return lastWriteError; }

    /**
     * Transports that do not implement DdLinkAware count as available.
     */
    private boolean isLinkAvailable(){
        DdTransport transport=runtime.getTransport();
        return !(transport instanceof DdLinkAware)||((DdLinkAware)transport).isLinkAvailable();
    }

    /**
     * 写入变量：把文本解析进缓存并执行 POST_EDIT 动作；延迟写模式下只缓存，否则发送待写批次，
     * 成功后按 REFRESH_RELATIONS 回读受影响的变量。返回 0 成功，否则错误码。
     */
    public int writeText(int id, String text) {
        lastWriteError = "";
        VariableInfo v=model.getVariables().get(id); if(v==null||!isWritable(id)) return -3;
        CondVal validity=v.getValidity();
        if(!offline&&validity!=null&&!DdCondition.INSTANCE.isValid(validity,store)){
            DdLog.w("write blocked: var="+id+" 当前 VALIDITY=INVALID");
            return -7;
        }
        Set<Long> cmds = model.getWriteCommands().get(id);
        if (cmds == null || cmds.isEmpty()) return -3;
        CommandTxRef ref = writeRef(id); if (ref == null) return -3;
        DecodedVariable oldValue=store.get(id);
        // The value goes into the store before POST_EDIT actions so they see it; oldValue was
        // taken first for rollback.
        if(!applyValue(v,text)) return -5;
        if(!runPostEditActions(id)) { restoreValue(id,oldValue); lastWriteError=""; return -9; }
        long commandNumber=ref.getCommand(); long transactionNumber=ref.getTransaction();
        // Its boolean result is not checked.
        prepareIndexedWrite(commandNumber, transactionNumber, id);
        // In deferred mode the parsed value stays in the store without being sent, and success is
        // reported.
        if(deferWrites){DdLog.i("write deferred: var="+id+" -> "+text);synchronized(lock){buildItems();}return 0;}
        // Every pending batch is sent, which can include values queued for other variables;
        // batches sent before a failure stay marked as sent while only this variable is rolled
        // back.
        List<DdWriteBatch> pending=writeQueue.pending();
        for(DdWriteBatch batch:pending){
            int inputStatus=ensureWriteInputs(batch); if(inputStatus!=0){restoreValue(id,oldValue);return inputStatus;}
            byte[] recv=new byte[3],send=new byte[3],data=new byte[25]; int[] rlen=new int[1];
            int rc=writeService.send(batch,recv,send,data,rlen);
            if(rc!=0) {
                DdLog.w("write cmd="+batch.getCommand()+" rc="+rc+" status="+(recv[0]&0xFF));
                // Only code -6 triggers a response text lookup, using the first received status
                // byte.
                if(rc==-6) lastWriteError=describeResponse(batch.getCommand(),recv[0]&0xFF);
                if(rc==-3&&!isLinkAvailable()){restoreValue(id,oldValue);return -8;}
                DdLog.w("write cmd="+batch.getCommand()+" rc="+rc+" vars="+batch.getItemIds()+(lastWriteError.isEmpty()?"":" reason="+lastWriteError));
                restoreValue(id,oldValue);return rc;
            }
            writeQueue.markSent(batch);
        }
        DdLog.i("write var="+id+" -> "+text+" cmds="+pending.size()); lastWriteError="";
        // REFRESH_RELATIONS：写入后读回受影响的变量
        List<Integer> refreshIds=model.getRefreshRelations().get(id);
        // A failing readback is logged and does not change the write result.
        if(refreshIds!=null) for(Integer rid:refreshIds) if(rid!=null&&rid!=id){ try{readVar(rid);}catch(Throwable t){DdLog.w("REFRESH 回读失败 id="+rid+": "+t);} }
        return 0;
    }

    /**
     * With no earlier value the entry is removed; markClean stops the rolled-back value from being
     * queued as a pending write.
     */
    private void restoreValue(int id, DecodedVariable oldValue) {
        if (oldValue != null) store.set(oldValue);
        else store.remove(id);
        store.markClean(id);
    }

    /** 位切换：读取当前值，翻转指定位并一次下发。 */
    public int toggleBit(int id, int mask) {
        if (mask == 0) return -5;
        VariableInfo info = model.getVariables().get(id);
        if (info == null || !isWritable(id)) return -3;
        DecodedVariable old = store.get(id);
        if (old == null && !offline) {
            readVar(id);
            old = store.get(id);
        }
        long current = old != null && old.getIntValue() != null ? old.getIntValue() : 0;
        // Masking with 0xffffffffL stops sign extension of the int mask; example: mask -1 flips
        // only bits 0 to 31.
        long next = current ^ (mask & 0xffffffffL);
        int status = writeText(id, Long.toString(next));
        // 写入失败时恢复原值。
        if (status != 0) {
            if (old != null) store.set(old);
            else store.remove(id);
            store.markClean(id);
        }
        // 写入完成或回滚后再重建条目。
        synchronized (lock) { buildItems(); }
        if (status == 0) DdLog.i("toggle bit var=" + id + " mask=" + mask + " " + current + " -> " + next);
        return status;
    }

    /** 把响应码翻译成 DD 文本（取自命令事务/变量的 RESPONSE_CODE 描述） */
    private String describeResponse(long command, int code) {
        for (CommandInfo c : model.getCommands()) {
            if (c.getNumber() != command) continue;
            for (CommandTransaction tx : c.getTransactions())
                for (CommandResponseCode rc : tx.getRcodes())
                    if (rc.getValue() == code && rc.getDesc() != null && !rc.getDesc().isEmpty()) return DdResponseText.withContext(rc.getDesc(), command, code);
        }
        VariableInfo rc = model.getVariables().get(150); // 通用 RESPONSE_CODE
        if (rc != null) for (VariableEnum e : rc.getEnums())
            if (e.getValue() == code && e.getDesc() != null && !e.getDesc().isEmpty()) return DdResponseText.withContext(e.getDesc(), command, code);
        return "";
    }

    private int ensureWriteInputs(DdWriteBatch batch) {
        return writeService.ensureInputs(batch);
    }

    private boolean prepareIndexedWrite(long command, long transaction, int userVariableId) {
        return writeService.prepareIndexedWrite(command, transaction, userVariableId);
    }

    private boolean applyValue(VariableInfo variable, String text) {
        return DdValueCodec.INSTANCE.applyText(variable, text, model, store);
    }
    private boolean isRefreshBlocked(int id) { synchronized(lock){ return refreshBlocked.contains(id); } }

    /**
     * Must run with the lock held or during construction. Submenus show when offline or valid and
     * not empty; edit displays appear as MENU rows; variables are hidden only when known invalid;
     * methods on wizard pages with navigation labels go to wizardActions; grids expand to one row
     * per labeled data row; images and charts are dropped; anything else becomes an OTHER row.
     */
    private void buildItems() {
        items.clear(); visibleEntries.clear(); wizardActions.clear(); if (stack.isEmpty()) return;
        MenuNode node=stack.get(stack.size()-1);
        List<MenuEntry> entries=node.getItemChunks()!=null?DdItemResolver.INSTANCE.resolve(node.getItemChunks(),store):node.getItems();
        boolean wizard=isWizardEntries(entries);
        Map<Integer,Boolean> emptyCache=new HashMap<>();
        Set<Integer> visibleLeaves=new HashSet<>();
        for (MenuEntry entry:entries) {
            DdItem item=new DdItem();
            if (entry instanceof MenuEntry.SubMenu) {
                MenuNode child=((MenuEntry.SubMenu) entry).getNode(); CondVal validity=child.getValidity();
                // Submenus use the strict isValid test, while variables below are hidden only when
                // their condition is known to be invalid.
                if ((offline||validity==null||DdCondition.INSTANCE.isValid(validity,store))&&!hasNoVisibleItems(child,emptyCache)) {
                    item.id=child.getId(); item.type=DdItemType.MENU; item.label=firstNonEmpty(menuLabel(child),child.getName()); item.help=objectHelp(child.getId()); item.inited=true;
                    addVisible(item,entry);
                }
                continue;
            }
            MenuEntry.Leaf leaf=(MenuEntry.Leaf) entry; int ref=leaf.getRef().getId(); item.id=ref; if(ref==0) continue;
            EditDisplayDef editDisplay=model.getEditDisplays().get(ref);
            if(editDisplay!=null){
                CondVal validity=editDisplay.getValidity();
                if(offline||validity==null||DdCondition.INSTANCE.isValid(validity,store)){
                    item.type=DdItemType.MENU;item.label=firstNonEmpty(objectLabel(ref),leaf.getLabel(),refName(ref));item.help=objectHelp(ref);item.inited=true;
                    addVisible(item,entry);
                }
                continue;
            }
            VariableInfo v=model.getVariables().get(ref);
            if (v!=null) {
                if(!offline&&v.getValidity()!=null&&validityIsKnownAndInvalid(v.getValidity())) continue;
                if(leaf.getBitMask()!=0&&"vT_BitEnumerated".equals(v.getType())){
                    // Several bit-mask leaves of one variable collapse into a single row for the
                    // first occurrence, with bitMask 0 so the row stands for the whole value.
                    if(!visibleLeaves.add(ref)) continue;
                    item.type=DdItemType.VAR;item.dynamic=(classBitsOf(v)&0x0002L)!=0;item.bitMask=0;
                    item.label=firstNonEmpty(model.variableLabel(v,store),objectLabel(ref),v.getName());item.help=objectHelp(ref);item.unit=resolveUnit(v,ref);
                    item.handling=(int)v.getHandling();item.writable=isWritable(ref);item.writableState=writability(ref);
                    DecodedVariable dvBit=store.get(ref);
                    if(dvBit!=null&&!isRefreshBlocked(ref)){item.value=displayBitSummary(v,dvBit);item.inited=true;}
                    else{item.value="...";item.inited=false;}
                    addVisible(item,entry);continue;
                }
                // A grid column label from enterGridRow comes first, ahead of the variable and
                // object labels.
                item.type=DdItemType.VAR; item.dynamic=(classBitsOf(v)&0x0002)!=0; item.label=firstNonEmpty(leaf.getLabelOverride(),model.variableLabel(v,store),objectLabel(ref),leaf.getLabel(),v.getName()); item.help=objectHelp(ref); item.unit=resolveUnit(v,ref); item.handling=(int)v.getHandling(); boolean qro=qualReadOnly(leaf); item.writable=!qro&&isWritable(ref); item.writableState=qro?DdItem.WRITABILITY_READ_ONLY:writability(ref);
                // Java monitors are reentrant, so this nested synchronized block is safe when
                // buildItems already runs under the lock.
                synchronized(lock){ item.edited=failedWrites.contains(ref); }
                DecodedVariable dv=store.get(ref);
                if(dv!=null&&!isRefreshBlocked(ref)){ item.value=displayValue(v,dv);item.inited=true; } else { item.value="...";item.inited=false; }
                addVisible(item,entry); continue;
            }
            DdMethodDefinition method=model.getMethods().get((long) ref);
            if(method!=null) {
                CondVal validity=method.getValidity();
                if(!offline&&validity!=null&&!DdCondition.INSTANCE.isValid(validity,store)) continue;
                item.type=DdItemType.METHOD;item.label=firstNonEmpty(objectLabel(ref),leaf.getLabel(),method.getName());item.help=objectHelp(ref);item.inited=true;
                // Navigation methods moved to wizardActions get no row index, so enter cannot
                // reach them.
                if(wizard&&isNavigationLabel(item.label)) wizardActions.add(item);
                else addVisible(item,entry);
                continue;
            }
            DdObject obj=model.getObjects().get(ref);
            if(obj!=null&&"GRID".equals(obj.getTag())) {
                GridDef grid=model.getGrids().get(ref);
                if(grid!=null&&!grid.getRows().isEmpty()){
                    // Label counts use the raw row label with null counted as "", matching the
                    // duplicate test in gridRowLabel.
                    Map<Integer,Long> values=intValues(); Map<String,Integer> labelCount=new HashMap<>();
                    for(GridRow row:grid.getRows()){ String key=row.getLabel()==null?"":row.getLabel(); labelCount.put(key,labelCount.getOrDefault(key,0)+1); }
                    Set<String> usedLabels=new HashSet<>();
                    for(int row=0;row<grid.getRows().size();row++){
                        String rowLabel=gridRowLabel(grid,row,values,labelCount,usedLabels);
                        if(rowLabel.isEmpty())continue; usedLabels.add(rowLabel);
                        DdItem gridItem=new DdItem();
                        // Every row item shares the grid's single entry in visibleEntries; enter
                        // tells rows apart by gridRow.
                        gridItem.id=ref;gridItem.gridRow=row;gridItem.type=DdItemType.GRID_ROW;gridItem.label=rowLabel;gridItem.inited=true; addVisible(gridItem,entry);
                    }
                    continue;
                }
            }
            if (obj!=null&&("IMAGE".equals(obj.getTag())||"CHART".equals(obj.getTag()))) continue;
            item.type=DdItemType.OTHER; item.label=firstNonEmpty(objectLabel(ref), leaf.getLabel(), refName(ref)); item.inited=true; addVisible(item,entry);
        }
    }

    /**
     * engineIndex equals the row's position, and both lists grow together so indexes stay aligned.
     */
    private void addVisible(DdItem item,MenuEntry entry){ item.engineIndex=items.size(); items.add(item); visibleEntries.add(entry); }

    /**
     * Time values with a non-negative scale use timeValueUnit; otherwise the model's embedded
     * unit; otherwise the formatted current value of the unit-relation variable. An unread or
     * unknown related variable, or a "..." display, gives "".
     */
    private String resolveUnit(VariableInfo v, int id) { if("vT_TimeValue".equals(v.getType())&&v.getTimeScale()>=0) return timeValueUnit(v); String embedded=model.unitFor(v,store); if(embedded!=null&&!embedded.isEmpty()) return embedded; Integer rel = model.getUnitRelations().get(id); if (rel == null) return ""; VariableInfo dv = model.getVariables().get(rel); DecodedVariable value = store.get(rel); if (dv == null || value == null) return ""; String text = displayValue(dv, value); return "...".equals(text) ? "" : text; }
    /**
     * Falls back to the id as text when no object is declared.
     */
    private String refName(int id) { DdObject object = model.getObjects().get(id); return object != null ? object.getName() : String.valueOf(id); }
    private String objectLabel(int id) { return model.objLabel(id,store); }
    private String objectHelp(int id) { return model.objHelp(id,store); }
    private String menuLabel(MenuNode node) { return model.menuLabel(node,store); }
    private long classBitsOf(VariableInfo v) { return model.classBitsFor(v,store); }
    /**
     * Whitespace-only values are skipped but the chosen value is returned untrimmed; "" when none
     * qualify.
     */
    private static String firstNonEmpty(String... values) { for (String value : values)
        if (value != null && !value.trim().isEmpty()) return value; return ""; }

    /**
     * One read transaction with its index overrides and the variable ids it is expected to
     * refresh.
     */
    private static final class ReadGroup {
        final CommandTxRef ref;
        final Map<Integer, Integer> overrides;
        final List<Integer> ids = new ArrayList<>();
        ReadGroup(CommandTxRef r, Map<Integer, Integer> o) { ref = r; overrides = o; }
    }

    /**
     * Per-walk results of collectReachableMenus: discovered nodes in order, the parent that first
     * reached each child, and each visited node's resolved entries.
     */
    private static final class BfsResult{ final Map<Integer,MenuNode> nodes=new LinkedHashMap<Integer, MenuNode>(); final Map<Integer,MenuNode> parent=new HashMap<Integer, MenuNode>(); final Map<Integer, List<MenuEntry>> entries=new HashMap<Integer, List<MenuEntry>>(); }

    /**
     * Decodes a packed value with day in bits 16-23, month in bits 8-15 and the low byte added to
     * 1900 as the year; 0 returns a fixed text, and a month or day outside its range prints as 1.
     */
    static String formatHartDate(long v){ if(v==0) return "1900-1-1"; int day=(int)((v>>16)&0xFF); int month=(int)((v>>8)&0xFF); int year=(int)(v&0xFF)+1900; return year+"-"+(month>=1&&month<=12?month:1)+"-"+(day>=1&&day<=31?day:1); }

    static String formatValue(VariableInfo v, DecodedVariable dv){ return formatValue(v,dv,null); }

    /**
     * Static variant that uses the variable's own enum list and applies no scaling. For index
     * types only the first element with the matching index is consulted; without a description the
     * plain number is returned. A bit-enumerated 0 prints "0", and floats use the float value or 0
     * rather than the integer.
     */
    static String formatValue(VariableInfo v, DecodedVariable dv, Map<Integer,ArrayDef> arrays){
        String type=v.getType();
        if (isStringType(type)) return dv.getStringValue()!=null?dv.getStringValue():"";
        if ("vT_HartDate".equals(type)) {
            if (dv.getStringValue()!=null&&!dv.getStringValue().isEmpty()) return dv.getStringValue();
            return formatHartDate(dv.getIntValue()!=null?dv.getIntValue():0);
        }
        long value = dv.getIntValue() != null ? dv.getIntValue() : 0;
        if ("vT_Index".equals(type) && arrays != null && v.getIndexArrayId() != 0) {
            ArrayDef array = arrays.get(v.getIndexArrayId());
            // 只看第一个索引相同的元素
            if (array != null) for (ArrayElement e : array.getElements()) {
                if (e.getIndex() != value) continue;
                if (e.getDesc() != null && !e.getDesc().isEmpty()) return e.getDesc();
                break;
            }
        }
        if ("vT_Index".equals(type)) return String.valueOf(value);
        if ("vT_TimeValue".equals(type)) return String.format(Locale.ROOT, "%.2f", value / (double) timeValueTicksPerUnit(v));
        if ("vT_Enumerated".equals(type)) { for (VariableEnum e : v.getEnums()) if (e.getValue()==value) return e.getDesc(); return "Unknown"; }
        if ("vT_BitEnumerated".equals(type)) {
            if (value == 0) return String.valueOf(value);
            StringBuilder sb=new StringBuilder(); for (VariableEnum e : v.getEnums()) { if ((e.getValue()&value)==0) continue; String d=e.getDesc(); if(d!=null&&!d.isEmpty()){ if(sb.length()>0) sb.append("\n"); sb.append(d); } }
            return sb.length()==0?String.valueOf(value):sb.toString();
        }
        if ("vT_FloatgPt".equals(type) || "vT_Double".equals(type)) {
            double raw = dv.getFloatValue() != null ? dv.getFloatValue() : 0;
            return formatNumeric(v, value, raw, true);
        }
        return formatNumeric(v, value, 0, false);
    }

    private static boolean isScalarNumeric(String type){ return "vT_Integer".equals(type)||"vT_Unsigned".equals(type); }
    /**
     * Null or blank formats count as floating point; otherwise the last character of the first
     * whitespace-delimited token decides. Examples: "%.2f" is true, "%d" is false, "%6.2lf kg"
     * reads "%6.2lf" and is true.
     */
    static boolean isFloatFormat(String format){ if(format==null||format.trim().isEmpty()) return true; char c='\0'; for(int i=0;i<format.length();i++){char ch=format.charAt(i); if(ch=='\0'||ch==' '||ch=='\t'||ch=='\n')break; c=ch;} return c=='f'||c=='F'||c=='e'||c=='E'||c=='g'||c=='G'; }

    /** 将值按变量声明宽度取无符号值。长度非法时保留原位模式。 */
    private static long unsignedMasked(VariableInfo variable, long value) {
        int size = variable.getSize();
        if (size <= 0 || size >= 8) return value;
        return value & ((1L << (size * 8)) - 1);
    }

    /**
     * The conversion is the last character of the first whitespace-delimited token, and precision
     * is the digits after the first '.', defaulting to 2 for f, e, E, g and G, all printed as
     * fixed point. Examples: "%.3f" with 1.23456 gives "1.235"; "%x" with size 1 and -1 gives
     * "ff"; "%c" with non-zero gives "True". Unknown conversions use two decimals or the plain
     * integer.
     */
    private static String formatNumeric(VariableInfo v, long intValue, double floatValue, boolean useFloat) {
        String format=v.getDisplayFormat();
        if(format==null||format.isEmpty()) return useFloat?String.format(Locale.ROOT,"%.2f",floatValue):String.valueOf(intValue);
        int i=0;char c='\0';for(;i<format.length();i++){char ch=format.charAt(i);if(ch=='\0'||ch==' '||ch=='\t'||ch=='\n')break;c=ch;}
        int precision=0;int dot=format.indexOf('.');boolean hasPrecision=false;
        if(dot>=0){int p=dot+1;while(p<format.length()&&Character.isDigit(format.charAt(p))){precision=precision*10+(format.charAt(p)-'0');hasPrecision=true;p++;}}
        if(!hasPrecision)precision=-1;
        if(c=='f'||c=='e'||c=='E'||c=='g'||c=='G') return String.format(Locale.ROOT,"%."+(precision<0?2:precision)+"f",useFloat?floatValue:(double)intValue);
        if(c=='d'||c=='i') return String.valueOf(intValue);
        if(c=='u') return Long.toUnsignedString(unsignedMasked(v,intValue));
        if(c=='o') return Long.toOctalString(unsignedMasked(v,intValue));
        if(c=='x') return Long.toHexString(unsignedMasked(v,intValue));
        if(c=='X') return Long.toHexString(unsignedMasked(v,intValue)).toUpperCase(Locale.ROOT);
        if(c=='c'||c=='C') return intValue!=0?"True":"False";
        return useFloat?String.format(Locale.ROOT,"%.2f",floatValue):String.valueOf(intValue);
    }

    static long timeValueTicksPerUnit(VariableInfo v) {
        return DdValueCodec.INSTANCE.timeValueTicksPerUnit(v);
    }

    static String timeValueUnit(VariableInfo v) {
        // Bit 4 wins over 2, which wins over 1; example: scale 6 gives "h". A negative scale or
        // none of these bits gives "".
        int s=v.getTimeScale(); if(s<0)return ""; if((s&4)!=0)return "h"; if((s&2)!=0)return "min"; if((s&1)!=0)return "s"; return "";
    }

    static Long parseTimeValueTicks(VariableInfo v, String text) {
        return DdValueCodec.INSTANCE.parseTimeValueTicks(v, text);
    }
}
