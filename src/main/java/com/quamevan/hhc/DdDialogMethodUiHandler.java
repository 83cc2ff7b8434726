/*
 * Turns DD method UI requests into blocking Android dialogs and converts each user answer into a
 * MethodUiResult. The single entry point is handle. A MENU request first goes to the menu page
 * when a Context exists. An INPUT request goes through a chain of dedicated pickers, where each
 * one returns null to pass the request on or Aborted when no Activity is showing. Anything still
 * unanswered is described as JSON for the generic DdDialog, and its reply string is split on '|'
 * to recover an index or typed text. The optional model is looked up by item id in every handler,
 * and its variable type string chooses the widget.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.content.Context;

import com.quamevan.dd.DdModel;
import com.quamevan.dd.DdValueCodec;
import com.quamevan.dd.VariableEnum;
import com.quamevan.dd.VariableInfo;
import com.quamevan.dd.method.DdMethodUiHandler;
import com.quamevan.dd.method.MethodUiRequest;
import com.quamevan.dd.method.MethodUiResult;
import com.quamevan.hhc.dd.DdDatePicker;
import com.quamevan.hhc.dd.DdDialog;
import com.quamevan.hhc.dd.DdEnumPicker;
import com.quamevan.hhc.dd.DdNumberInput;
import com.quamevan.hhc.dd.DdTextInput;
import com.quamevan.hhc.dd.DdTimeValueInput;
import com.quamevan.hhc.utils.V6Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用阻塞式对话框实现 DD 方法的 UI 回调，{@link #handle} 同步返回结果：
 *
 * <ul>
 *   <li>{@code MENU} 在有 Context 时先交给 {@link MethodMenuUi} 菜单页；</li>
 *   <li>{@code INPUT} 依次尝试枚举、数值、文本、日期、时间值专用输入框；</li>
 *   <li>其它请求转成 JSON 交给通用对话框 {@link DdDialog}。</li>
 * </ul>
 */
public final class DdDialogMethodUiHandler implements DdMethodUiHandler {

    /**
     * Log tag shared by every log line in this class, so all request, result and fallback messages
     * can be filtered together.
     */
    private static final String TAG = "DdMethodUi";

    /** 日志里回显文本的最大长度。 */
    private static final int LOG_TEXT_MAX = 200;

    /**
     * Optional Context; it is only used to decide whether MENU requests get the dedicated menu
     * page, and the dialogs themselves use the current Activity instead.
     */
    private final Context context;
    /**
     * Optional DD model. When it is null, every variable lookup yields nothing, so only the
     * request's own enums and valueType steer the UI and passwords are not masked in logs.
     */
    private final DdModel model;

    /** 无 Context、无模型的构造。 */
    public DdDialogMethodUiHandler() {
        this(null, null);
    }

    public DdDialogMethodUiHandler(DdModel model) {
        this(null, model);
    }

    public DdDialogMethodUiHandler(Context context, DdModel model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public MethodUiResult handle(MethodUiRequest request) {
        V6Log.i(TAG, "UI 请求: " + describe(request));
        // With no Context, or when the menu page returns null, a MENU request falls through to the
        // generic dialog below.
        if (request instanceof MethodUiRequest.Menu && context != null) {
            MethodUiResult menuResult = MethodMenuUi.show(context, (MethodUiRequest.Menu) request);
            if (menuResult != null) {
                V6Log.i(TAG, "菜单页结果: " + describe(request) + " -> "
                        + (menuResult instanceof MethodUiResult.Selected
                        ? "index=" + ((MethodUiResult.Selected) menuResult).getIndex()
                        : "aborted"));
                return menuResult;
            }
        }
        // INPUT 依次尝试专用输入框；都返回 null 时再交给通用对话框。
        if (request instanceof MethodUiRequest.Input) {
            // The order matters. Enums are tried first, so a variable that carries an enum list
            // gets a picker even if its type is numeric or text, and the date and time handlers
            // only see what the earlier ones declined.
            MethodUiRequest.Input input = (MethodUiRequest.Input) request;
            MethodUiResult enumResult = handleEnumInput(input);
            if (enumResult != null) {
                return enumResult;
            }
            MethodUiResult numberResult = handleNumberInput(input);
            if (numberResult != null) {
                return numberResult;
            }
            MethodUiResult textResult = handleTextInput(input);
            if (textResult != null) {
                return textResult;
            }
            MethodUiResult dateResult = handleDateInput(input);
            if (dateResult != null) {
                return dateResult;
            }
            MethodUiResult timeResult = handleTimeValueInput(input);
            if (timeResult != null) {
                return timeResult;
            }
        }

        String resp;
        try {
            // DdDialog takes and returns plain strings; the JSON from toJson describes the dialog,
            // and the reply is expected as segments separated by '|'.
            resp = DdDialog.show(toJson(request).toString());
        } catch (Throwable t) {
            V6Log.w(TAG, "UI 请求失败: " + describe(request), t);
            // Any failure while building or showing the dialog is logged and reported as an abort
            // rather than propagated to the method engine.
            return MethodUiResult.Aborted.INSTANCE;
        }
        // A null reply or one prefixed with CANCEL both mean the user backed out.
        if (resp == null || resp.startsWith("CANCEL")) {
            V6Log.i(TAG, "UI 取消: " + describe(request));
            return MethodUiResult.Aborted.INSTANCE;
        }
        if (request instanceof MethodUiRequest.Select || request instanceof MethodUiRequest.Menu) {
            // For example, the reply "OK|2" yields index 2; a missing or malformed index becomes
            // 0.
            int index = parseIndex(resp);
            V6Log.i(TAG, "UI 选择: " + describe(request) + " -> index=" + index);
            return new MethodUiResult.Selected(index);
        }
        if (request instanceof MethodUiRequest.Input) {
            // parseText returns everything after the second '|', so "OK|0|a|b" yields "a|b" and a
            // reply with fewer segments yields an empty string.
            String text = parseText(resp);
            MethodUiRequest.Input input = (MethodUiRequest.Input) request;
            // Password variables are masked in the log, but the real text is still returned to the
            // caller.
            boolean pwd = isPassword(input.getItemId());
            V6Log.i(TAG, "UI 输入: " + describe(request) + " -> " + (pwd ? "***" : clip(text)));
            // Typed text goes back as UTF-8 bytes, the same encoding text() uses to read request
            // bytes.
            return new MethodUiResult.Input(text.getBytes(StandardCharsets.UTF_8));
        }
        // ACK 与 MESSAGE：对话框确认即返回 Ok。
        V6Log.i(TAG, "UI 确认: " + describe(request));
        // Requests of any other type that reach this point are treated as confirmed once the
        // dialog returns without cancel.
        return MethodUiResult.Ok.INSTANCE;
    }

    /** 生成日志可读摘要并截断。 */
    private String describe(MethodUiRequest request) {
        if (request instanceof MethodUiRequest.Message) {
            return "MESSAGE \"" + clip(text(((MethodUiRequest.Message) request).getText())) + "\"";
        }
        if (request instanceof MethodUiRequest.Acknowledge) {
            return "ACK \"" + clip(text(((MethodUiRequest.Acknowledge) request).getText())) + "\"";
        }
        if (request instanceof MethodUiRequest.Select) {
            MethodUiRequest.Select sel = (MethodUiRequest.Select) request;
            return "SELECT \"" + clip(text(sel.getText())) + "\" [" + clip(text(sel.getChoices())) + "]";
        }
        if (request instanceof MethodUiRequest.Menu) {
            MethodUiRequest.Menu menu = (MethodUiRequest.Menu) request;
            return "MENU id=" + menu.getMenuId() + " \"" + clip(text(menu.getButtonText())) + "\"";
        }
        if (request instanceof MethodUiRequest.Input) {
            MethodUiRequest.Input inp = (MethodUiRequest.Input) request;
            return "INPUT item=" + inp.getItemId() + " \"" + clip(text(inp.getTitle()))
                    + "\" init=\"" + (isPassword(inp.getItemId()) ? "***"
                    : clip(text(inp.getInitialValue()))) + "\"";
        }
        // Fallback for request types this method does not name, so logging never fails on an
        // unknown subtype.
        return request.getClass().getSimpleName();
    }

    /** 折成单行、超长截断。 */
    private static String clip(String s) {
        if (s == null) {
            return "";
        }
        // Line breaks are turned into spaces so each log entry stays on one line.
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        // For example, a 250-character text is cut to its first 200 characters followed by an
        // ellipsis.
        return t.length() > LOG_TEXT_MAX ? t.substring(0, LOG_TEXT_MAX) + "…" : t;
    }

    /** 判断 INPUT 的 itemId 对应变量是否为 {@code vT_Password}；无模型或无变量时返回 false。 */
    private boolean isPassword(long itemId) {
        if (model == null) {
            return false;
        }
        // The long item id is narrowed to int because the variable map is keyed by int; the same
        // cast is used in every lookup in this class.
        VariableInfo vi = model.getVariables().get((int) itemId);
        return vi != null && "vT_Password".equals(vi.getType());
    }

    private JSONObject toJson(MethodUiRequest request) throws Exception {
        JSONObject o = new JSONObject();
        // Every key is given a default first, so the dialog always receives a full set of fields
        // whichever branch below runs.
        o.put("ddItemId", 0);
        o.put("ack", false);
        o.put("abortOnly", false);
        o.put("dynamic", false);
        o.put("delayMs", 0);
        o.put("text", "");
        o.put("comboType", "COMBO_BOX_TYPE_SINGLE_SELECT");
        o.put("curIndex", 0);
        o.put("items", new JSONArray());
        o.put("editType", "EDIT_BOX_TYPE_STRING");
        o.put("editValue", "");
        o.put("editSize", 0);
        o.put("editFormat", "");
        o.put("minMax", new JSONArray());

        if (request instanceof MethodUiRequest.Message) {
            MethodUiRequest.Message msg = (MethodUiRequest.Message) request;
            o.put("type", "TEXT_MESSAGE");
            o.put("text", text(msg.getText()));
            o.put("abortOnly", msg.getAbortOnly());
            o.put("dynamic", msg.getDynamic());
            o.put("delayMs", msg.getDelayMillis());
        } else if (request instanceof MethodUiRequest.Acknowledge) {
            MethodUiRequest.Acknowledge ack = (MethodUiRequest.Acknowledge) request;
            o.put("type", "TEXT_MESSAGE");
            o.put("text", text(ack.getText()));
            o.put("ack", true);
        } else if (request instanceof MethodUiRequest.Select) {
            MethodUiRequest.Select sel = (MethodUiRequest.Select) request;
            o.put("type", "COMBO");
            o.put("text", text(sel.getText()));
            // Select choices are separated by ';', so "Yes;No" becomes two combo items.
            o.put("items", splitItems(text(sel.getChoices()), ";"));
        } else if (request instanceof MethodUiRequest.Menu) {
            MethodUiRequest.Menu menu = (MethodUiRequest.Menu) request;
            o.put("type", "MENU");
            // Menu button text is split by menuOptions, which drops a leading Abort entry.
            o.put("items", menuOptions(text(menu.getButtonText())));
        } else if (request instanceof MethodUiRequest.Input) {
            MethodUiRequest.Input inp = (MethodUiRequest.Input) request;
            o.put("ddItemId", inp.getItemId());
            o.put("text", text(inp.getTitle()));
            o.put("editValue", text(inp.getInitialValue()));
            o.put("type", "EDIT");
            o.put("editType", "EDIT_BOX_TYPE_STRING");
            // An item counts as a model variable only when its id is non-zero and the model has
            // that key.
            boolean hasModelVariable = inp.getItemId() != 0 && model != null
                    && model.getVariables().containsKey((int) inp.getItemId());
            if (!hasModelVariable) {
                // Without a model variable, the request's own valueType sets editType: 1 selects
                // integer, 2 float and 3 string.
                applyLocalInputType(o, inp.getValueType());
            }
            if (!hasModelVariable || !"COMBO".equals(o.optString("type"))) {
                // applyInputType returns at once when there is no model or no variable, so for
                // unresolved items the editType chosen above stands.
                applyInputType(o, inp.getItemId(), text(inp.getInitialValue()), inp.getEnums());
            }
            // A warning is logged for item id 0, or for an id the model lacks, so that silent
            // text-input fallbacks show up in the logs.
            if (inp.getItemId() == 0 || (model != null
                    && !model.getVariables().containsKey((int) inp.getItemId()))) {
                V6Log.w(TAG, "INPUT 的 item 无法解析，按文本输入兜底: " + describe(request));
            }
            V6Log.i(TAG, "INPUT 对话框 item=" + inp.getItemId()
                    + " valueType=" + inp.getValueType()
                    + " enums=" + (inp.getEnums() == null ? 0 : inp.getEnums().size())
                    + " -> type=" + o.optString("type")
                    + " items=" + (o.optJSONArray("items") == null
                            ? 0 : o.optJSONArray("items").length()));
        }
        return o;
    }

    /**
     * Returns null when the request has no enums, so the next handler is tried. If there is no
     * Activity it returns Aborted instead, which ends the chain without reaching the generic
     * dialog.
     */
    private MethodUiResult handleEnumInput(MethodUiRequest.Input input) {
        // 请求带枚举时弹出枚举选择框；位枚举变量用多选。
        List<VariableEnum> enums = input.getEnums();
        if (enums == null || enums.isEmpty()) {
            return null;
        }
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        List<DdEnumPicker.Option> options = new ArrayList<>();
        for (VariableEnum e : enums) {
            String desc = e.getDesc();
            if (desc == null || desc.isEmpty()) {
                // Entries without a description get a localized label built from their numeric
                // value.
                desc = activity.getString(R.string.enum_value_unknown, e.getValue());
            }
            options.add(new DdEnumPicker.Option(e.getValue(), desc));
        }
        // The initial value must be a plain integer string such as "3"; text like "3.0" parses to
        // null and leaves nothing preselected.
        Long current = parseLongOrNull(text(input.getInitialValue()));
        String title = activity.getString(R.string.method_dialog_title);
        String prompt = text(input.getTitle());
        VariableInfo vi = model != null ? model.getVariables().get((int) input.getItemId()) : null;
        // Only a vT_BitEnumerated model variable switches to multi-select; request enums without a
        // model variable always use the single picker.
        boolean bitEnum = vi != null && "vT_BitEnumerated".equals(vi.getType());
        DdEnumPicker.Option chosen;
        if (bitEnum) {
            // An unparseable initial value starts the bit picker with no bits set.
            int initialBits = current == null ? 0 : (int) (long) current;
            chosen = DdEnumPicker.awaitBits(activity, title, prompt, options, initialBits, true);
        } else {
            Integer preselectCode = null;
            if (current != null) {
                // The parsed initial value is passed as preselectCode. If it cannot be parsed, it
                // stays null.
                preselectCode = (int) (long) current;
            }
            chosen = DdEnumPicker.awaitSingle(activity, title, prompt, options, preselectCode, true);
        }
        if (chosen == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        // The chosen code is sent as decimal text, so code 5 is returned as the bytes of "5".
        return new MethodUiResult.Input(String.valueOf(chosen.code).getBytes(StandardCharsets.UTF_8));
    }

    private MethodUiResult handleNumberInput(MethodUiRequest.Input input) {
        // 有变量信息时按变量类型判定数值种类；只有“无 item”的通用输入才使用 valueType。
        VariableInfo vi = model != null ? model.getVariables().get((int) input.getItemId()) : null;
        DdNumberInput.Kind kind;
        if (vi != null) {
            // The model variable type takes precedence; types not listed here, such as text or
            // date, return null so that later handlers can claim them.
            switch (vi.getType()) {
                case "vT_Double":
                case "vT_FloatgPt":
                    kind = DdNumberInput.Kind.FLOAT;
                    break;
                case "vT_Integer":
                    kind = DdNumberInput.Kind.INTEGER;
                    break;
                case "vT_Unsigned":
                    kind = DdNumberInput.Kind.UNSIGNED;
                    break;
                default:
                    kind = null;
                    break;
            }
        } else if (input.getItemId() == 0 && input.getValueType() == 2) {
            kind = DdNumberInput.Kind.FLOAT;
        } else if (input.getItemId() == 0 && input.getValueType() == 1) {
            kind = DdNumberInput.Kind.INTEGER;
        } else {
            kind = null;
        }
        if (kind == null) {
            return null;
        }
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        // The range hint comes only from the model variable; local inputs show none.
        String rangeText = vi != null ? vi.getRangeText() : "";
        String entered = DdNumberInput.await(activity,
                activity.getString(R.string.method_dialog_title),
                text(input.getTitle()), rangeText, kind, text(input.getInitialValue()));
        if (entered == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        return new MethodUiResult.Input(entered.getBytes(StandardCharsets.UTF_8));
    }

    private MethodUiResult handleDateInput(MethodUiRequest.Input input) {
        VariableInfo vi = model != null ? model.getVariables().get((int) input.getItemId()) : null;
        // Only vT_HartDate model variables get the date picker.
        if (vi == null || !"vT_HartDate".equals(vi.getType())) {
            return null;
        }
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        String title = text(input.getTitle());
        String value = DdDatePicker.await(activity,
                title.isEmpty() ? activity.getString(R.string.method_dialog_title) : title,
                text(input.getInitialValue()));
        if (value == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        return new MethodUiResult.Input(value.getBytes(StandardCharsets.UTF_8));
    }

    private MethodUiResult handleTimeValueInput(MethodUiRequest.Input input) {
        VariableInfo vi = model != null ? model.getVariables().get((int) input.getItemId()) : null;
        if (vi == null || !"vT_TimeValue".equals(vi.getType())) {
            return null;
        }
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        // The codec supplies how many raw ticks make one logical unit for this variable.
        long ticksPerUnit = DdValueCodec.INSTANCE.timeValueTicksPerUnit(vi);
        double logicalValue;
        try {
            // An empty or non-numeric initial value starts the picker at 0.
            logicalValue = Double.parseDouble(text(input.getInitialValue()).trim());
        } catch (NumberFormatException e) {
            logicalValue = 0;
        }
        // The logical value is converted to raw ticks for the picker; with 1000 ticks per unit,
        // "2.5" becomes 2500.
        long rawTicks = Math.round(logicalValue * ticksPerUnit);
        String value = DdTimeValueInput.await(activity,
                activity.getString(R.string.method_dialog_title),
                text(input.getTitle()), rawTicks, ticksPerUnit);
        if (value == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        return new MethodUiResult.Input(value.getBytes(StandardCharsets.UTF_8));
    }

    private MethodUiResult handleTextInput(MethodUiRequest.Input input) {
        VariableInfo vi = model != null ? model.getVariables().get((int) input.getItemId()) : null;
        // These model types are edited as free text, and vT_Password adds masked entry.
        boolean textVariable = vi != null
                && ("vT_PackedAscii".equals(vi.getType())
                || "vT_VisibleString".equals(vi.getType())
                || "vT_EUC".equals(vi.getType())
                || "vT_Ascii".equals(vi.getType())
                || "vT_Password".equals(vi.getType())
                || "vT_OctetString".equals(vi.getType()));
        // A local text input needs no variable, item id 0 and valueType 3, matching the string
        // case in applyLocalInputType.
        boolean localText = vi == null && input.getItemId() == 0 && input.getValueType() == 3;
        if (!textVariable && !localText) {
            return null;
        }
        boolean password = vi != null && "vT_Password".equals(vi.getType());
        // The variable's size limits the text length; local inputs pass 0.
        int maxLength = textVariable ? vi.getSize() : 0;
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        String value = DdTextInput.await(activity,
                activity.getString(R.string.method_dialog_title),
                text(input.getTitle()), text(input.getInitialValue()), password, maxLength);
        if (value == null) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        return new MethodUiResult.Input(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Maps the request's numeric valueType onto a DdDialog edit type; other values leave the
     * existing editType untouched.
     */
    private static boolean applyLocalInputType(JSONObject out, int valueType) throws Exception {
        switch (valueType) {
            case 1:
                out.put("editType", "EDIT_BOX_TYPE_INTEGER");
                return true;
            case 2:
                out.put("editType", "EDIT_BOX_TYPE_FLOAT");
                return true;
            case 3:
                out.put("editType", "EDIT_BOX_TYPE_STRING");
                return true;
            default:
                return false;
        }
    }

    /**
     * Refines the JSON from the model variable. Enums turn it into a combo, date and time types
     * get their own dialog types, and other types pick an edit type. Without a model or variable
     * it changes nothing.
     */
    private void applyInputType(JSONObject out, long itemId, String currentValue,
                                List<VariableEnum> enumsHint) throws Exception {
        if (model == null) {
            return;
        }
        VariableInfo vi = model.getVariables().get((int) itemId);
        if (vi == null) {
            return;
        }
        // Request enums take precedence over the variable's own enum list.
        List<VariableEnum> enums = enumsOf(itemId, enumsHint);
        if (!enums.isEmpty()) {
            JSONArray items = new JSONArray();
            Long current = parseLongOrNull(currentValue);
            Activity activity = HhcApp.getCurrentActivity();
            int curIndex = 0;
            for (int i = 0; i < enums.size(); i++) {
                VariableEnum e = enums.get(i);
                String label = e.getDesc();
                if (label == null || label.isEmpty()) {
                    if (activity != null) {
                        label = activity.getString(R.string.enum_value_unknown, e.getValue());
                    } else {
                        // Without a current Activity the localized string cannot be loaded, so a
                        // fixed English label is used.
                        label = "Unknown (" + e.getValue() + ")";
                    }
                }
                items.put(label);
                // The scan does not stop at the first match, so the last matching entry sets
                // curIndex, and curIndex stays 0 when nothing matches.
                if (current != null && e.getValue() == current) {
                    curIndex = i;
                }
            }
            // Overwrites the type EDIT set by toJson, so the dialog shows a selection list.
            out.put("type", "COMBO");
            out.put("items", items);
            out.put("curIndex", curIndex);
            return;
        }
        String type = vi.getType();
        if ("vT_HartDate".equals(type)) {
            out.put("type", "HARTDATE");
            return;
        }
        if ("vT_Time".equals(type)) {
            out.put("type", "TIME");
            return;
        }
        // In this branch only the string case sets editSize; numeric and password edits keep the
        // default 0.
        out.put("type", "EDIT");
        if ("vT_FloatgPt".equals(type) || "vT_Double".equals(type)) {
            out.put("editType", "EDIT_BOX_TYPE_FLOAT");
        } else if ("vT_Integer".equals(type) || "vT_Unsigned".equals(type)
                || "vT_Enumerated".equals(type) || "vT_BitEnumerated".equals(type)
                || "vT_Index".equals(type) || "vT_BitString".equals(type)) {
            out.put("editType", "EDIT_BOX_TYPE_INTEGER");
        } else if ("vT_Password".equals(type)) {
            out.put("editType", "EDIT_BOX_TYPE_PASSWORD");
        } else {
            out.put("editType", "EDIT_BOX_TYPE_STRING");
            out.put("editSize", vi.getSize());
        }
    }

    /**
     * The delimiter is quoted so it matches literally, and limit -1 keeps trailing empty entries,
     * so "A;B;" gives "A", "B" and "".
     */
    private static JSONArray splitItems(String value, String delimiter) throws Exception {
        JSONArray array = new JSONArray();
        for (String item : value.split(Pattern.quote(delimiter), -1)) {
            array.put(item);
        }
        return array;
    }

    /**
     * Splits menu button text on ';' and drops a first entry equal to Abort, ignoring case and
     * surrounding spaces. For example, "Abort;Next;Back" gives "Next" and "Back".
     */
    static JSONArray menuOptions(String value) throws Exception {
        String[] parts = value.split(";", -1);
        int first = parts.length > 0 && "Abort".equalsIgnoreCase(parts[0].trim()) ? 1 : 0;
        JSONArray array = new JSONArray();
        for (int i = first; i < parts.length; i++) {
            array.put(parts[i]);
        }
        return array;
    }

    /** 优先使用请求随带的枚举，否则回退到 model 中变量的枚举。 */
    private List<VariableEnum> enumsOf(long itemId, List<VariableEnum> enumsHint) {
        // A non-empty request list always wins, even when the model holds different enums.
        if (enumsHint != null && !enumsHint.isEmpty()) {
            return enumsHint;
        }
        if (model == null) {
            return Collections.emptyList();
        }
        VariableInfo vi = model.getVariables().get((int) itemId);
        return vi != null && vi.getEnums() != null ? vi.getEnums() : Collections.<VariableEnum>emptyList();
    }

    /** 将初始值解析为 long；无法解析返回 null。 */
    private static Long parseLongOrNull(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Surrounding spaces are ignored, so " 7 " gives 7, while "7.5" or "" gives null.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseIndex(String resp) {
        // 响应按 '|' 分段，第二段为下标；缺失/非法下标一律落到 0。
        String[] parts = resp.split("\\|", 3);
        if (parts.length < 2) {
            return 0;
        }
        try {
            // A negative index such as in "OK|-1" is clamped to 0.
            return Math.max(0, Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String parseText(String resp) {
        // Limit 3 keeps any later '|' characters inside the returned text.
        String[] parts = resp.split("\\|", 3);
        return parts.length >= 3 ? parts[2] : "";
    }

    private static String text(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // A null byte array reads as an empty string, so callers can compare and trim the result
        // without null checks.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
