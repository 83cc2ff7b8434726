/*
 * Runs a bottom-sheet chat panel for asking questions about the current DD package and turning the
 * answers into tappable action rows. ensureDialog builds the dialog once, and every view field
 * stays null until then. Questions go from submit to doInterpret and on to controller.interpret;
 * while the prompt pack isn't ready they wait in pendingQuestion until the requestPack callback
 * sends them. Answers are rendered as rows only when they are reachable in a fresh HhcNative
 * snapshot, with local keyword search as a fallback. Messages and token totals are kept per DD
 * through NluHistoryStore, and updateHeights resizes the message area whenever the keyboard or the
 * layout changes.
 */
package com.quamevan.hhc.nlu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.ReachabilitySnapshot;
import com.quamevan.dd.ReachablePath;
import com.quamevan.ddnlu.Clarify;
import com.quamevan.ddnlu.ClarifyOption;
import com.quamevan.ddnlu.NluCard;
import com.quamevan.ddnlu.NluResult;
import com.quamevan.ddnlu.PackEntry;
import com.quamevan.ddnlu.PromptPack;
import com.quamevan.ddnlu.Usage;
import com.quamevan.hhc.DdMenuActivity;
import com.quamevan.hhc.HhcNative;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.NetLogUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * AI 提问弹层：Material 模态 BottomSheet 弹层（{@link BottomSheetDialog}），
 * 消息区高度随键盘弹起实时重新计算。
 *
 * <p>{@link #onDdChanged()} 跟随 DD 切换与 Pack 重建。</p>
 */
public final class NluPanel {

    private static final String TAG = "NluPanel";

    /** 问句长度上限（字符），输入框 LengthFilter + 前置校验双保险。 */
    private static final int MAX_QUESTION_CHARS = 200;

    /**
     * Host activity that supplies the DD package and language, string and colour resources, and
     * the nluWrite, nluRead, nluNavigate, nluExecMethod, nluOpenVariable and nluOpenEdit entry
     * points that action rows call.
     */
    private final DdMenuActivity activity;
    /**
     * Controller obtained from NluController.get(); the panel asks it for readiness, key presence,
     * the pack and its hash, and blocked time, and sends questions through it.
     */
    private final NluController controller;

    /**
     * Created lazily by ensureDialog and reused afterwards; the view fields below stay null until
     * that first call, which is why most methods null-check them.
     */
    private BottomSheetDialog dialog;
    private View rootView;
    private LinearLayout header;
    private LinearLayout titleRow;
    private LinearLayout inputRow;
    private LinearLayout statusRow; // 状态行容器，用于布局高度测量
    private EditText input;
    private NluHintRotator hintRotator;
    /**
     * Display examples; applyExampleHint uses the trimmed first entry as the fixed input hint, and
     * the same list is handed to the rotator.
     */
    private final List<String> hints = new ArrayList<>();
    /**
     * Trimmed, non-blank questions; when the list is non-empty, its first entry is what submit
     * sends for an empty input, ahead of anything derived from the visible hint.
     */
    private final List<String> prefillHints = new ArrayList<>();
    private Button send;
    private ProgressBar progress;
    private TextView status;
    private TextView tokens;
    private NestedScrollView messageScroll;
    private LinearLayout messages;

    /** 弹层关闭时的回调（只执行一次） */
    private Runnable onDismiss;
    /**
     * Set on every show; showAndAsk passes false so focusInputIfNeeded returns early and doesn't
     * raise the keyboard while a question is already being sent.
     */
    private boolean focusInputOnShow = true;
    /** 等待 Pack 重建后自动发起的待提问 */
    private String pendingQuestion;
    /** 等待 Pack 重建完成提示用户 */
    private boolean waitingForPack;
    /** 当前已加载历史对应的 DD id（用于 DD 切换时重新加载） */
    private String loadedDdId;

    /**
     * Only stores references; no views exist until a show call reaches ensureDialog.
     */
    public NluPanel(DdMenuActivity activity) {
        this.activity = activity;
        this.controller = NluController.get();
    }

    /** 展示弹层（若已展示则仅刷新内容）。 */
    public void show() {
        // Empty preload text leaves any existing draft in the input untouched, and passing null
        // clears a previously set dismiss callback.
        show("", null);
    }

    /** 展示弹层，关闭时回调 onDismiss。 */
    public void show(String preloadQuestion, Runnable onDismiss) {
        show(preloadQuestion, onDismiss, true);
    }

    /** 打开弹层并把给定问句交给现有 submit 流程；问句为空时只打开弹层。 */
    public void showAndAsk(String question, Runnable onDismiss) {
        // A null or blank question just opens the panel normally, with keyboard focus.
        if (question == null || question.trim().isEmpty()) {
            show("", onDismiss);
            return;
        }
        // Opens without keyboard focus, then fills the input and calls submit, so the question
        // goes through the same length, blocked and pack-readiness checks as a typed one.
        show("", onDismiss, false);
        if (input == null) return;
        input.setText(question);
        // Cursor goes to the end of the inserted text.
        input.setSelection(input.getText().length());
        submit();
    }

    /** 展示弹层；focusInput 决定展示后是否聚焦输入框并弹出键盘。 */
    private void show(String preloadQuestion, Runnable onDismiss, boolean focusInput) {
        this.focusInputOnShow = focusInput;
        // Each call replaces the dismiss callback, so one that was set earlier and hasn't run yet
        // is dropped.
        this.onDismiss = onDismiss;
        ensureDialog();
        // A null or empty preload keeps whatever draft the input already holds.
        if (preloadQuestion != null && !preloadQuestion.isEmpty()) {
            input.setText(preloadQuestion);
            input.setSelection(input.getText().length());
        }
        // 还没 ready：重新准备 Pack。
        if (!controller.ready() && controller.hasKey()) {
            waitingForPack = true;
            setStatus(activity.getString(R.string.nlu_building), true);
            requestPack();
        } else if (controller.ready() && waitingForPack) {
            waitingForPack = false;
            setStatus(controller.hasKey() ? "" : activity.getString(R.string.nlu_no_key), false);
        }
        // A non-forced load rebuilds only when the current DD differs from loadedDdId, so
        // reopening for the same DD keeps the rendered messages.
        if (controller.ready()) loadHistory(false);
        long blockedMs = controller.blockedRemainingMs();
        // A running block shows its remaining time in the status line, overwriting whatever status
        // was set above.
        if (blockedMs > 0) {
            showBlocked(blockedMs);
        }
        updateTokenText();
        dialog.show();
        // The rotator is stopped on every show and a fixed example hint is set in its place.
        if (hintRotator != null) hintRotator.stop();
        applyExampleHint();
    }

    /**
     * Uses the trimmed first example, or the generic inline hint when there are no examples or the
     * first one is blank.
     */
    private void applyExampleHint() {
        if (input == null) return;
        String stableHint = hints.isEmpty() ? "" : hints.get(0).trim();
        input.setHint(stableHint.isEmpty() ? activity.getString(R.string.nlu_inline_hint) : stableHint);
    }

    /** 切 DD：清空消息与示例，重新准备 Pack 或重新加载历史。 */
    public void onDdChanged() {
        // Drops any queued question, the examples and the prefill questions; clearing loadedDdId
        // lets even a non-forced loadHistory rebuild for the new DD.
        pendingQuestion = null;
        setHints(null);
        loadedDdId = null;
        if (messages != null) messages.removeAllViews();
        V6Log.i(TAG, "DD 变化，弹层重新等待 Pack；ready=" + controller.ready());
        // The busy flag follows key presence, so without a key the send button stays enabled and
        // the no-key text shows.
        if (!controller.ready()) {
            // DD 切换：只刷新状态并重新准备 Pack。
            boolean hasKey = controller.hasKey();
            waitingForPack = hasKey;
            setStatus(activity.getString(hasKey ? R.string.nlu_building
                    : R.string.nlu_no_key), hasKey);
            if (hasKey) {
                requestPack();
            }
        } else {
            waitingForPack = false;
            setStatus("", false);
            // Forced reload so the message list shows the new DD's stored history.
            loadHistory(true);
        }
    }

    private void ensureDialog() {
        // This guard makes the setup run once per panel, so the listeners below are registered
        // only once.
        if (dialog != null) return;
        dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_nlu, null, false);
        rootView = view;
        dialog.setContentView(view);

        input = view.findViewById(R.id.edit_nlu_question);
        hintRotator = new NluHintRotator(input, activity.getString(R.string.nlu_inline_hint));
        hintRotator.setHints(hints);
        // Caps typed or pasted text at MAX_QUESTION_CHARS; submit repeats the check because a
        // question taken from prefill or hint text never passes through this filter.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_QUESTION_CHARS) });
        send = view.findViewById(R.id.button_nlu_send);
        progress = view.findViewById(R.id.progress_nlu);
        status = view.findViewById(R.id.text_nlu_status);
        tokens = view.findViewById(R.id.text_nlu_tokens);
        messageScroll = view.findViewById(R.id.scroll_nlu_messages);
        messages = view.findViewById(R.id.container_nlu_messages);

        header = view.findViewById(R.id.nlu_header);
        titleRow = view.findViewById(R.id.nlu_title_row);
        inputRow = view.findViewById(R.id.nlu_input_row);
        statusRow = view.findViewById(R.id.nlu_status_row);
        // Touches on these views must not start a sheet drag; see disallowSheetDrag.
        disallowSheetDrag(inputRow);
        disallowSheetDrag(input);
        disallowSheetDrag(send);
        disallowSheetDrag(statusRow);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (inputRow != null) {
                    // Edits can wrap the input onto more lines, so heights are recomputed shortly
                    // afterwards, once the input row has been laid out again.
                    inputRow.postDelayed(() -> updateHeights(), 50);
                }
            }
        });
        updateTokenText();
        send.setOnClickListener(v -> submit());
        // Focus changes are followed by a delayed height recompute; gaining focus also scrolls to
        // the newest message.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (messageScroll != null) {
                messageScroll.postDelayed(() -> {
                    updateHeights();
                    if (hasFocus) {
                        scrollToBottom();
                    }
                }, 200);
            }
        });

        dialog.setOnDismissListener(d -> {
            // Events from any other dialog instance are ignored. The callback field is cleared
            // before the handler runs, so each set callback fires at most once even if dismiss is
            // reported again.
            if (d != dialog) return;
            if (hintRotator != null) hintRotator.stop();
            Runnable handler = onDismiss;
            onDismiss = null;
            if (handler != null) handler.run();
        });

        dialog.setOnShowListener(d -> {
            // 弹层容器使用页面底色，不叠加阴影。
            View bottomSheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // The tint replaces the sheet's default background with the page colour, and zero
                // elevation removes its shadow.
                bottomSheet.setBackgroundTintList(ColorStateList
                        .valueOf(ContextCompat.getColor(activity, R.color.surface_page)));
                bottomSheet.setElevation(0f);
            }

            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            // The collapsed state is skipped and the sheet opens fully expanded; fit-to-contents
            // lets its height follow the message-area height that updateHeights sets.
            behavior.setSkipCollapsed(true);
            behavior.setHideable(true);
            behavior.setFitToContents(true);
            behavior.setDraggable(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Height calculation waits for a layout pass. Focus is attempted twice after delays,
            // and focusInputIfNeeded returns early when the panel was opened without focus or is
            // already closed.
            view.post(this::updateHeights);
            view.postDelayed(() -> focusInputIfNeeded(), 200);
            view.postDelayed(() -> focusInputIfNeeded(), 500);
        });

        if (dialog.getWindow() != null) {
            // ADJUST_RESIZE shrinks the dialog window for the keyboard, which the inset and layout
            // listeners below react to; ALWAYS_VISIBLE asks for the keyboard whenever the window
            // gets focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Every insets change schedules a recompute, and the insets are passed on unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                v.postDelayed(this::updateHeights, 60);
                return insets;
            });
            dialog.getWindow().getDecorView().addOnLayoutChangeListener(
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        // Only a change in the decor view's height schedules a recompute; layouts
                        // that move it or change only its width are ignored.
                        int height = bottom - top;
                        int oldHeight = oldBottom - oldTop;
                        if (height != oldHeight) v.postDelayed(this::updateHeights, 120);
                    });
            // Layout passes in the activity window behind the sheet also schedule a recompute;
            // updateHeights itself returns early while the dialog isn't showing.
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (messageScroll != null) {
                    messageScroll.postDelayed(this::updateHeights, 80);
                }
            });
        }

        // 初始状态
        if (controller.ready()) {
            waitingForPack = false;
            setStatus(controller.hasKey() ? "" : activity.getString(R.string.nlu_no_key), false);
        } else {
            boolean hasKey = controller.hasKey();
            waitingForPack = hasKey;
            setStatus(hasKey
                    ? activity.getString(R.string.nlu_building)
                    : activity.getString(R.string.nlu_no_key), true);
            requestPack();
        }
    }

    public void dismiss() {
        // Clearing the queued question means a pack that finishes after dismissal reloads history
        // but sends nothing.
        pendingQuestion = null;
        if (hintRotator != null) hintRotator.stop();
        if (dialog != null) dialog.dismiss();
    }

    /** 设置示例问题，并清空可预填问题。 */
    public void setHints(List<String> values) {
        // Replaces the examples and always clears the prefill questions; use the two-argument form
        // to set both.
        hints.clear();
        if (values != null) hints.addAll(values);
        prefillHints.clear();
        if (hintRotator != null) hintRotator.setHints(hints);
    }

    /** 设置示例的显示提示和可预填问题（空白问题被忽略）。 */
    public void setHints(List<String> displayHints, List<String> prefillQuestions) {
        // Order matters: the one-argument call clears prefillHints, so they are refilled only
        // afterwards.
        setHints(displayHints);
        prefillHints.clear();
        if (prefillQuestions == null) return;
        for (String question : prefillQuestions) {
            if (question != null && !question.trim().isEmpty()) {
                prefillHints.add(question.trim());
            }
        }
    }

    /** 当前弹层是否可见。 */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** 当前弹层是否包含消息或输入框草稿内容。 */
    public boolean hasHistory() {
        // Returns false before the first show even when the store already holds history, because
        // nothing has been rendered yet.
        if (dialog == null) return false;
        boolean hasMessages = messages != null && messages.getChildCount() > 0;
        boolean hasDraft = input != null && input.getText() != null && input.getText().length() > 0;
        return hasMessages || hasDraft;
    }

    // ===== Pack 准备 =====

    private void requestPack() {
        DdPackage pkg = activity.nluDdPackage();
        // With no package loaded, nothing is requested and the loading-DD status shows without a
        // spinner; a later show or onDdChanged has to try again.
        if (pkg == null) {
            waitingForPack = false;
            setStatus(activity.getString(R.string.nlu_loading_dd), false);
            return;
        }
        waitingForPack = true;
        V6Log.i(TAG, "弹层等待 Pack dd=" + pkg.getName() + " lang=" + activity.nluDdLang());
        controller.prepare(pkg, activity.nluDdLang(), (ok, error) -> {
            // The callback clears the waiting flag first, then returns before touching any view
            // when the dialog was never built or the activity is finishing or destroyed.
            waitingForPack = false;
            V6Log.i(TAG, "弹层 Pack 回调 ok=" + ok
                    + (error == null || error.isEmpty() ? "" : " err=" + error));
            if (dialog == null || activity.isFinishing() || activity.isDestroyed()) return;
            if (ok) {
                setStatus(controller.hasKey() ? "" : activity.getString(R.string.nlu_no_key), false);
                // The forced load replaces the rendered messages with stored history; the queued
                // question was already stored by appendUserMessage, so it shows up again before it
                // is sent.
                loadHistory(true);
                // 若有待提问，自动发起
                String pending = pendingQuestion;
                // The field is read and cleared before doInterpret, so each queued question is
                // sent once.
                pendingQuestion = null;
                if (pending != null) {
                    doInterpret(pending);
                }
            } else {
                // The error text is passed as the format argument of the build-failed string.
                setStatus(activity.getString(R.string.nlu_build_failed, error), false);
            }
        });
    }

    // ===== 提问 =====

    private void submit() {
        if (input == null) return;
        String question = input.getText() == null ? "" : input.getText().toString().trim();
        // An empty input falls back to the current example: the first prefill question, or else
        // the visible hint with its prefix removed.
        if (question.isEmpty()) question = currentExampleQuestion();
        if (question.isEmpty()) return;

        // Rejected questions stay in the input, so the user can shorten them.
        if (question.length() > MAX_QUESTION_CHARS) {
            setStatus(activity.getString(R.string.nlu_input_too_long, MAX_QUESTION_CHARS), false);
            return;
        }
        // 冻结期间不发送，只提示剩余时间。
        if (controller.isBlocked()) {
            showBlocked(controller.blockedRemainingMs());
            return;
        }
        // Only after every check is the question shown, stored in history and cleared from the
        // input.
        hideKeyboard();
        appendUserMessage(question);
        input.setText("");

        if (!controller.ready()) {
            // A newer question overwrites an earlier queued one; requestPack's callback sends
            // whichever is queued.
            pendingQuestion = question;
            waitingForPack = true;
            setStatus(activity.getString(R.string.nlu_building), true);
            requestPack();
            return;
        }
        doInterpret(question);
    }

    private static String oneLineText(String value) {
        // Keeps log entries on one line; null becomes an empty string.
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /** 记录提问摘要：问句、卡片数与候选数，可附加结果标记。 */
    private static void submitAiLog(String question, int cards, int options, String suffix) {
        // The format string and its arguments go to NetLogUtils.submitLog separately; a suffix is
        // appended to the format text, so "error=1" gives "AI ASK %s cards=%d options=%d error=1".
        String body = "AI ASK %s cards=%d options=%d";
        if (suffix != null) body += " " + suffix;
        String mac = DdMenuActivity.getMacOrAppId();
        NetLogUtils.submitLog(mac, body,
                oneLineText(question), cards, options);
    }

    /**
     * Example: if the prefix formats to "Try:" and the hint reads "Try: read pressure", this
     * returns "read pressure". A non-empty prefill list takes priority over the hint.
     */
    private String currentExampleQuestion() {
        if (!prefillHints.isEmpty()) return prefillHints.get(0);
        if (input == null) return "";
        CharSequence rawHint = input.getHint();
        String pack = rawHint == null ? "" : rawHint.toString().trim();
        // The prefix comes from formatting nlu_input_hint with an empty argument and trimming the
        // result.
        String prefix = activity.getString(R.string.nlu_input_hint, "").trim();
        if (!prefix.isEmpty() && pack.startsWith(prefix)) {
            pack = pack.substring(prefix.length()).trim();
        }
        // The generic inline hint isn't a question, so it gives an empty result and submit sends
        // nothing.
        if (pack.isEmpty() || pack.equals(activity.getString(R.string.nlu_inline_hint))) return "";
        return pack;
    }

    private void doInterpret(String question) {
        // Without a key, no request is made. The no-key text becomes the assistant message,
        // keyword results from the local pack are listed under it, and those options are stored so
        // history can show them again.
        if (!controller.hasKey()) {
            submitAiLog(question, 0, 0, null);
            String noKey = activity.getString(R.string.nlu_no_key);
            setStatus("", false);
            long noKeyTime = System.currentTimeMillis();
            LinearLayout target = appendMessageView("assistant", noKey, noKeyTime);
            List<ClarifyOption> fallback = showFallback(question, noKey, target);
            saveAssistant(noKey, null, fallback, noKeyTime);
            return;
        }
        // The busy status disables send until one of the callbacks resets it.
        setStatus("", true);
        controller.interpret(question, new NluController.InterpretCallback() {
            @Override
            public void onResult(NluResult result) {
                // Logging comes before the lifecycle check, so an answer is logged even when the
                // panel can no longer show it.
                if (result == null) {
                    submitAiLog(question, 0, 0, "empty=1");
                } else {
                    int cards = result.getCards() == null ? 0 : result.getCards().size();
                    int options = result.getClarify() == null || result.getClarify().getOptions() == null
                            ? 0 : result.getClarify().getOptions().size();
                    submitAiLog(question, cards, options, null);
                }
                if (dialog == null || activity.isFinishing() || activity.isDestroyed()) return;
                if (result == null) {
                    setStatus(activity.getString(R.string.nlu_no_result), false);
                    return;
                }
                String notice = result.getMessage();
                Clarify clarify = result.getClarify();
                // With no message but a non-empty clarify list, the clarify question becomes the
                // message text.
                if ((notice == null || notice.trim().isEmpty())
                        && clarify != null && clarify.getOptions() != null
                        && !clarify.getOptions().isEmpty()) {
                    notice = clarify.getQuestion();
                }
                // For an unsupported intent a warning line is appended: the remaining blocked time
                // if already blocked, otherwise a pause warning when the controller reports that
                // the next unsupported answer will pause.
                if ("unsupported".equalsIgnoreCase(result.getIntent())) {
                    String hint = null;
                    if (controller.isBlocked()) {
                        hint = blockedText(controller.blockedRemainingMs());
                    } else if (controller.willPauseOnNextUnsupported()) {
                        hint = activity.getString(R.string.nlu_unsupported_warning);
                    }
                    if (hint != null) {
                        notice = notice == null || notice.trim().isEmpty()
                                ? hint : notice + "\n" + hint;
                    }
                }
                setStatus("", false);
                Usage usage = result.getUsage();
                // Token counts are added per DD and aren't recorded while there is no DD name.
                if (usage != null && !currentDdId().isEmpty()) {
                    NluHistoryStore.addTokens(currentDdId(),
                            usage.getPromptTokens(), usage.getCompletionTokens());
                }
                updateTokenText();
                long answerAt = System.currentTimeMillis();
                LinearLayout target = appendMessageView("assistant", notice, answerAt);
                // render returns non-null only when it fell back to keyword search; those options
                // are stored instead of the result's own cards and options, so history shows what
                // was actually displayed.
                List<ClarifyOption> stored = render(result, target, question);
                if (stored != null) {
                    saveAssistant(notice, null, stored, answerAt);
                } else {
                    // Otherwise the raw cards and clarify options are stored, and reachability is
                    // judged again whenever history is rendered.
                    saveAssistant(notice, result.getCards(),
                            clarify == null || clarify.getOptions() == null
                                    ? Collections.emptyList() : clarify.getOptions(), answerAt);
                }
            }

            @Override
            public void onError(String error) {
                submitAiLog(question, 0, 0, "error=1");
                if (dialog == null || activity.isFinishing() || activity.isDestroyed()) return;
                V6Log.w(TAG, "NLU 失败: " + error);
                // NO_NETWORK is the only error string treated specially: it selects the
                // unavailable text and also shows a toast.
                boolean noNetwork = "NO_NETWORK".equals(error);
                String errText = activity.getString(noNetwork
                        ? R.string.nlu_network_unavailable : R.string.nlu_network_failed);
                setStatus(errText, false);
                if (noNetwork) {
                    UiUtils.quickToast(errText);
                }
                long failAt = System.currentTimeMillis();
                // The failure text becomes an assistant message with keyword results under it, and
                // it is stored like an answer.
                LinearLayout target = appendMessageView("assistant", errText, failAt);
                List<ClarifyOption> fallback = showFallback(question, errText, target);
                saveAssistant(errText, null, fallback, failAt);
            }

            @Override
            public void onStale() {
                // Nothing is appended or saved here; history is rebuilt for the current pack and
                // the token line is refreshed.
                submitAiLog(question, 0, 0, "stale=1");
                if (dialog == null || activity.isFinishing() || activity.isDestroyed()) return;
                // Pack 已变化：提示并按当前 Pack 重新加载历史。
                setStatus(activity.getString(R.string.nlu_pack_changed), false);
                loadedDdId = null;
                loadHistory(true);
                updateTokenText();
            }

            @Override
            public void onBlocked(long remainingMs) {
                // Unlike the other callbacks, this one writes no log entry.
                if (dialog == null || activity.isFinishing() || activity.isDestroyed()) return;
                showBlocked(remainingMs);
            }
        });
    }

    /** 把结果渲染成卡片；只显示当前可达的动作。结果里没有任何卡片或候选时
     *  降级到关键词召回，返回召回得到的候选。 */
    private List<ClarifyOption> render(NluResult result, LinearLayout target, String question) {
        // filtered counts every card and option offered, shown counts the rows added. Example: 3
        // cards with none reachable give filtered 3 and shown 0, so only the unavailable hint
        // appears and null is returned.
        int shown = 0;
        int filtered = 0;
        // One snapshot judges every row of this answer against the same state.
        ReachabilitySnapshot snapshot = HhcNative.reachabilitySnapshot();
        for (NluCard card : result.getCards()) {
            filtered++;
            if (addCard(card, snapshot, target)) {
                shown++;
            }
        }
        Clarify clarify = result.getClarify();
        if (clarify != null && clarify.getOptions() != null && !clarify.getOptions().isEmpty()) {
            for (ClarifyOption option : clarify.getOptions()) {
                filtered++;
                if (addClarify(option, snapshot, target)) {
                    shown++;
                }
            }
        }
        // Null tells doInterpret to store the result's own cards and options.
        if (shown > 0) return null;
        if (filtered > 0) {
            setStatus(activity.getString(R.string.nlu_target_unavailable), false);
            if (target != null) {
                addHint(target, activity.getString(R.string.nlu_target_unavailable));
            }
            return null;
        }
        // An unsupported intent with nothing to show gets no keyword fallback; the status is set
        // only when no message explains it.
        if ("unsupported".equals(result.getIntent())) {
            if (result.getMessage() == null || result.getMessage().trim().isEmpty()) {
                setStatus(activity.getString(R.string.nlu_no_result), false);
            }
            return null;
        }
        // Only an empty result that isn't unsupported reaches keyword search, with the result
        // message as the status text when nothing matches.
        return showFallback(question, result.getMessage(), target);
    }

    /**
     * Searches the pack for up to 5 entries matching the question, adds a section title and a row
     * for each reachable entry, and returns those entries as clarify options. With no pack or no
     * matches nothing is added to target, and the error or no-result text goes to the status line
     * instead.
     */
    private List<ClarifyOption> showFallback(String question, String error, LinearLayout target) {
        List<ClarifyOption> stored = new ArrayList<>();
        PromptPack pack = controller.pack();
        if (pack == null) {
            if (error != null && !error.isEmpty()) setStatus(error, false);
            return stored;
        }
        List<PackEntry> entries = NluFallbackSearch.search(pack, question, 5);
        if (entries.isEmpty()) {
            setStatus(error == null || error.isEmpty()
                    ? activity.getString(R.string.nlu_no_result) : error, false);
            return stored;
        }
        // The section title is added once matches exist, even if every entry later turns out to be
        // unreachable.
        addSection(activity.getString(R.string.nlu_keyword_results), target);
        ReachabilitySnapshot snapshot = HhcNative.reachabilitySnapshot();
        for (PackEntry entry : entries) {
            if (addEntry(entry, snapshot, target)) {
                ClarifyOption option = toClarifyOption(entry);
                if (option != null) stored.add(option);
            }
        }
        return stored;
    }

    /**
     * Maps pack entry kinds to kind strings that addClarify accepts: MENU to navigate, VARIABLE to
     * write or read by writability, METHOD to method, EDIT to edit; any other kind gives null.
     */
    private static ClarifyOption toClarifyOption(PackEntry entry) {
        String kind;
        switch (entry.getKind()) {
            case MENU:
                kind = "navigate";
                break;
            case VARIABLE:
                kind = entry.getWritable() ? "write" : "read";
                break;
            case METHOD:
                kind = "method";
                break;
            case EDIT:
                kind = "edit";
                break;
            default:
                return null;
        }
        return new ClarifyOption(kind, entry.getId(), entry.getLabel(), entry.getPath());
    }

    private String currentDdId() {
        // The package name keys both history and token totals; it is empty while no package is
        // loaded, and then nothing is stored.
        DdPackage pkg = activity.nluDdPackage();
        return pkg == null ? "" : pkg.getName();
    }

    private void appendUserMessage(String question) {
        // The same timestamp is used for the bubble and the stored record.
        long now = System.currentTimeMillis();
        appendMessageView("user", question, now);
        String dd = currentDdId();
        if (!dd.isEmpty()) {
            NluHistoryStore.append(dd, new NluHistoryStore.Message(
                    "user", question, now, null, null));
        }
    }

    /**
     * cards is null for fallback and error answers, where the options list alone carries the rows.
     */
    private void saveAssistant(String text, List<NluCard> cards, List<ClarifyOption> stored,
            long createdAt) {
        String dd = currentDdId();
        if (dd.isEmpty()) return;
        NluHistoryStore.append(dd, new NluHistoryStore.Message(
                "assistant", text, createdAt, cards, stored));
    }

    /**
     * With force false, the rebuild is skipped if this DD's history is already shown; nothing
     * happens before ensureDialog or without a DD.
     */
    private void loadHistory(boolean force) {
        if (messages == null) return;
        String dd = currentDdId();
        if (dd.isEmpty()) return;
        if (!force && dd.equals(loadedDdId)) return;
        loadedDdId = dd;
        messages.removeAllViews();
        List<NluHistoryStore.Message> stored = NluHistoryStore.load(dd);
        ReachabilitySnapshot snapshot = HhcNative.reachabilitySnapshot();
        for (NluHistoryStore.Message message : stored) {
            // appendMessageView returns null for user messages, so only assistant messages get
            // rows rendered into target.
            LinearLayout target = appendMessageView(message.role, message.text, message.time);
            if ("assistant".equals(message.role)) {
                renderStored(message.cards, message.clarify, snapshot, target);
            }
        }
        // Posted so the height and scroll use the laid-out list.
        messages.post(() -> {
            updateHeights();
            scrollToBottom();
        });
    }

    /** 历史按当前可达性重新判定；不展示不可达的动作。 */
    private void renderStored(List<NluCard> cards, List<ClarifyOption> clarify,
            ReachabilitySnapshot snapshot, LinearLayout target) {
        int shown = 0;
        for (NluCard card : cards) {
            if (addCard(card, snapshot, target)) shown++;
        }
        for (ClarifyOption option : clarify) {
            if (addClarify(option, snapshot, target)) shown++;
        }
        // The unavailable hint appears only when something was stored and none of it is reachable
        // now.
        if (shown == 0 && (!cards.isEmpty() || !clarify.isEmpty())) {
            addHint(target, activity.getString(R.string.nlu_target_unavailable));
        }
    }

    /**
     * Inflates one message row and appends it. User messages get a right-aligned bubble with role
     * and time and return null; assistant messages get their text in a flattened card with the
     * time line hidden and return the card's row container, which callers fill with action rows.
     */
    private LinearLayout appendMessageView(String role, String text, long time) {
        LinearLayout row = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.item_nlu_message, messages, false);
        TextView timeView = row.findViewById(R.id.nlu_msg_time);
        TextView bubble = row.findViewById(R.id.nlu_msg_bubble);
        View aiCard = row.findViewById(R.id.nlu_msg_card);
        TextView body = row.findViewById(R.id.nlu_msg_text);
        LinearLayout cards = row.findViewById(R.id.nlu_msg_cards);
        boolean user = "user".equals(role);

        String roleLabel = user ? activity.getString(R.string.nlu_role_user)
                : activity.getString(R.string.nlu_role_ai);
        // A time of 0 gives just the role label; otherwise the label, two spaces, then MM-dd
        // HH:mm.
        timeView.setText(time > 0 ? roleLabel + "  " + formatTime(time) : roleLabel);
        timeView.setVisibility(user ? View.VISIBLE : View.GONE);

        if (user) {
            aiCard.setVisibility(View.GONE);
            bubble.setVisibility(View.VISIBLE);
            bubble.setText(text == null ? "" : text);
            GradientDrawable bg = new GradientDrawable();
            float r = dp(14);
            // Radii pairs run top-left, top-right, bottom-right, bottom-left, so the top-right
            // corner is square; at density 2, dp(14) is 28 px.
            bg.setCornerRadii(new float[]{ r, r, 0, 0, r, r, r, r });
            bg.setColor(activity.getColor(R.color.nlu_bubble_user));
            bubble.setBackground(bg);
            bubble.setTextColor(0xFFFFFFFF);
            // Bubble width is capped at 80% of the screen, for example 864 px on a 1080 px wide
            // display.
            bubble.setMaxWidth((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f));
            ((LinearLayout.LayoutParams) timeView.getLayoutParams()).gravity = android.view.Gravity.END;
            timeView.setLayoutParams(timeView.getLayoutParams());
            ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = android.view.Gravity.END;
            bubble.setLayoutParams(bubble.getLayoutParams());
            messages.addView(row);
            messages.post(() -> {
                updateHeights();
                scrollToBottom();
            });
            return null;
        }

        bubble.setVisibility(View.GONE);
        aiCard.setVisibility(View.VISIBLE);
        // AI 回答去掉卡片背景、阴影、描边、圆角和内边距。
        if (aiCard instanceof MaterialCardView) {
            MaterialCardView card = (MaterialCardView) aiCard;
            card.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
            card.setCardElevation(0f);
            card.setStrokeWidth(0);
            card.setShapeAppearanceModel(card.getShapeAppearanceModel().toBuilder()
                    .setAllCornerSizes(0f)
                    .build());
            // Padding is cleared on the card's first child only when that child is a ViewGroup.
            if (card.getChildCount() > 0
                    && card.getChildAt(0) instanceof ViewGroup) {
                ViewGroup content = (ViewGroup) card.getChildAt(0);
                content.setPadding(0, 0, 0, 0);
            }
        }
        // A null or empty text hides the body, so only the action rows show.
        if (text == null || text.isEmpty()) {
            body.setVisibility(View.GONE);
        } else {
            body.setText(text);
            body.setVisibility(View.VISIBLE);
        }
        messages.addView(row);
        messages.post(() -> {
            updateHeights();
            scrollToBottom();
        });
        return cards;
    }

    private String formatTime(long epochMillis) {
        // Non-positive times give an empty string; a new formatter with the device locale is made
        // on each call.
        if (epochMillis <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(epochMillis));
    }

    /**
     * Small grey note added under a message, used for the unavailable hint.
     */
    private void addHint(LinearLayout target, String text) {
        TextView hint = new TextView(activity);
        hint.setText(text);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(activity.getColor(R.color.text_neutral_tertiary));
        int pad = dp(4);
        hint.setPadding(0, pad, 0, pad);
        target.addView(hint);
    }

    private void scrollToBottom() {
        if (messageScroll == null) return;
        // Posted so the scroll happens after newly added rows have been measured.
        messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
    }

    /** 实时计算消息区高度，确保键盘弹出时面板不溢出屏幕。 */
    private void updateHeights() {
        // Calls made before the dialog exists or while it is hidden do nothing.
        if (dialog == null || messages == null || messageScroll == null) return;
        if (!dialog.isShowing()) return;

        Rect visibleFrame = new Rect();
        // The visible display frame excludes the area covered by the keyboard.
        dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        int actualScreenHeight = activity.getResources().getDisplayMetrics().heightPixels - statusBarHeight();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(dialog.getWindow().getDecorView());
        // The visible frame matters only while the IME inset reports visible, and then the smaller
        // of it and the screen height minus the status bar is used.
        boolean keyboardVisible = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        int screenHeight = keyboardVisible
                ? Math.min(visibleFrame.height(), actualScreenHeight)
                : actualScreenHeight;

        // 键盘弹出时按可见区域高度计算。
        int targetSheetHeight = screenHeight;

        // Rows that haven't been laid out yet, with a height of 0, fall back to fixed dp
        // estimates.
        int headerHeight = (header != null && header.getHeight() > 0) ? header.getHeight() : dp(64);
        int inputHeight = (inputRow != null && inputRow.getHeight() > 0) ? inputRow.getHeight() : dp(56);
        int statusHeight = (statusRow != null && statusRow.getHeight() > 0) ? statusRow.getHeight() : dp(24);
        int padding = dp(40);

        // 各行未完成布局时退回预估高度。
        int usedHeight = headerHeight + inputHeight + statusHeight + padding;

        int parentWidth = messageScroll.getWidth();
        if (parentWidth <= 0) {
            // Before the scroll view has a width, the screen width minus 32 dp is used.
            parentWidth = activity.getResources().getDisplayMetrics().widthPixels - dp(32);
        }
        // Measured at most the scroll width, with unbounded height, to get the full content
        // height.
        messages.measure(
                View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int contentHeight = messages.getMeasuredHeight();

        // Example at density 1: visible height 1100, action bar 56 and rows 64+56+24 plus 40
        // padding give 1100-56-32-184 = 828 px; the result never drops below 120 px.
        int maxScrollHeight = Math.max(dp(120), targetSheetHeight - actionBarHeight() - dp(32) - usedHeight);
        int desiredCardHeight = Math.max(Math.min(contentHeight, maxScrollHeight), dp(120));

        ViewGroup.LayoutParams lp = messageScroll.getLayoutParams();
        // The message area gets the maximum height, not the content height, and relayout is
        // requested only when that value actually changes.
        if (lp.height != maxScrollHeight) {
            lp.height = maxScrollHeight;
            messageScroll.setLayoutParams(lp);
            if (rootView != null) rootView.requestLayout();

            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            // EXPANDED is re-applied only when the sheet is already expanded, so a sheet being
            // dragged or hidden is left alone.
            if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /** 按下时禁止父容器拦截触摸（避免拖动弹层），抬起或取消时恢复。 */
    private void disallowSheetDrag(View view) {
        if (view == null) return;
        view.setOnTouchListener((v, event) -> {
            // A detached view has no parent to tell.
            if (v.getParent() == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
            // Returning false keeps the view's own handling of the touch, such as typing, clicks
            // and selection.
            return false;
        });
    }

    private int dp(int value) {
        // Rounds to whole pixels, so dp(14) at density 2.75 is 38.5, which rounds to 39.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** 状态栏高度（拿不到则回退 24dp 经验值）。 */
    private int statusBarHeight() {
        // Reads the platform dimension by name; an id of 0 means it isn't found.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return activity.getResources().getDimensionPixelSize(id);
        return dp(24);
    }

    /** 应用栏高度（拿不到则回退 56dp）。 */
    private int actionBarHeight() {
        // Zero height means the bar isn't laid out yet, and then the estimate is used.
        if (activity.getSupportActionBar() != null && activity.getSupportActionBar().getHeight() > 0) {
            return activity.getSupportActionBar().getHeight();
        }
        return dp(56);
    }

    /**
     * Builds one row for a model card and reports whether it was added. Write, read and method
     * cards need a reachable path in the snapshot and take its path and menu id; navigate and edit
     * cards are checked directly with HhcNative. A null snapshot skips the path check and keeps
     * the card's own path, and unknown card types are rejected.
     */
    private boolean addCard(NluCard card, ReachabilitySnapshot snapshot,
            LinearLayout target) {
        String path = card.getPath();
        String title;
        String value = "";
        int menuId = 0;
        Runnable action;

        if (card instanceof NluCard.Write) {
            NluCard.Write write = (NluCard.Write) card;
            if (snapshot != null) {
                List<ReachablePath> paths = snapshot.variablePaths(write.getVariableId());
                if (paths.isEmpty()) return false;
                ReachablePath selected = pickReachablePath(paths);
                path = selected.getPath();
                menuId = selected.getMenuId();
            }
            title = activity.getString(R.string.nlu_card_write) + " · " + write.getLabel();
            value = write.getValueText() == null ? "" : write.getValueText();
            // Example: value "25", unit "°C" and enum "High" become "25 °C（High）".
            if (write.getUnit() != null && !write.getUnit().isEmpty()) value += " " + write.getUnit();
            if (write.getEnumValue() != null) value += "（" + write.getEnumValue() + "）";
            action = () -> activity.nluWrite(write);
        } else if (card instanceof NluCard.Read) {
            NluCard.Read read = (NluCard.Read) card;
            if (snapshot != null) {
                List<ReachablePath> paths = snapshot.variablePaths(read.getVariableId());
                if (paths.isEmpty()) return false;
                ReachablePath selected = pickReachablePath(paths);
                path = selected.getPath();
                menuId = selected.getMenuId();
            }
            title = activity.getString(R.string.nlu_card_read) + " · " + read.getLabel();
            action = () -> activity.nluRead(read.getVariableId(), read.getLabel());
        } else if (card instanceof NluCard.Method) {
            NluCard.Method method = (NluCard.Method) card;
            if (snapshot != null) {
                List<ReachablePath> paths = snapshot.methodPaths(method.getMethodId());
                if (paths.isEmpty()) return false;
                ReachablePath selected = pickReachablePath(paths);
                path = selected.getPath();
                menuId = selected.getMenuId();
            }
            title = activity.getString(R.string.nlu_card_method) + " · " + method.getLabel();
            if (method.getHelp() != null) value = method.getHelp();
            action = () -> activity.nluExecMethod(method.getMethodId(), method.getLabel());
        } else if (card instanceof NluCard.Navigate) {
            NluCard.Navigate navigate = (NluCard.Navigate) card;
            if (!HhcNative.canJumpToMenu(navigate.getMenuId())) return false;
            menuId = navigate.getMenuId();
            title = activity.getString(R.string.nlu_card_navigate) + " · " + navigate.getLabel();
            action = () -> activity.nluNavigate(navigate.getMenuId());
        } else if (card instanceof NluCard.Edit) {
            NluCard.Edit edit = (NluCard.Edit) card;
            if (!HhcNative.canOpenEditDisplay(edit.getEditId())) return false;
            title = activity.getString(R.string.nlu_card_edit) + " · " + edit.getLabel();
            action = () -> activity.nluOpenEdit(edit.getEditId());
        } else {
            return false;
        }

        // Navigate cards carry their own menu id, so their row gets a tappable path; for the other
        // types addRow may still resolve one from the path text.
        addRow(title, value, path, menuId, action, target);
        return true;
    }

    /**
     * Same checks as addCard, keyed by pack entry kind. The entry's unit becomes the value line;
     * writable variables open the variable editor instead of writing a value.
     */
    private boolean addEntry(PackEntry entry, ReachabilitySnapshot snapshot,
            LinearLayout target) {
        String title;
        String value = entry.getUnit() == null ? "" : entry.getUnit();
        String path = entry.getPath();
        int menuId = 0;
        Runnable action;
        switch (entry.getKind()) {
            case MENU:
                if (!HhcNative.canJumpToMenu(entry.getId())) return false;
                menuId = entry.getId();
                title = activity.getString(R.string.nlu_card_navigate) + " · " + entry.getLabel();
                action = () -> activity.nluNavigate(entry.getId());
                break;
            case VARIABLE:
                if (snapshot != null) {
                    List<ReachablePath> paths = snapshot.variablePaths(entry.getId());
                    if (paths.isEmpty()) return false;
                    ReachablePath selected = pickReachablePath(paths);
                    path = selected.getPath();
                    menuId = selected.getMenuId();
                }
                if (entry.getWritable()) {
                    title = activity.getString(R.string.nlu_card_edit_var) + " · " + entry.getLabel();
                    action = () -> activity.nluOpenVariable(entry.getId());
                } else {
                    title = activity.getString(R.string.nlu_card_read) + " · " + entry.getLabel();
                    action = () -> activity.nluRead(entry.getId(), entry.getLabel());
                }
                break;
            case METHOD:
                if (snapshot != null) {
                    List<ReachablePath> paths = snapshot.methodPaths(entry.getId());
                    if (paths.isEmpty()) return false;
                    ReachablePath selected = pickReachablePath(paths);
                    path = selected.getPath();
                    menuId = selected.getMenuId();
                }
                title = activity.getString(R.string.nlu_card_method) + " · " + entry.getLabel();
                action = () -> activity.nluExecMethod(entry.getId(), entry.getLabel());
                break;
            case EDIT:
                if (!HhcNative.canOpenEditDisplay(entry.getId())) return false;
                title = activity.getString(R.string.nlu_card_edit) + " · " + entry.getLabel();
                action = () -> activity.nluOpenEdit(entry.getId());
                break;
            default:
                return false;
        }
        addRow(title, value, path, menuId, action, target);
        return true;
    }

    /**
     * Accepts both the kinds toClarifyOption produces and model kinds. Write, read and variable go
     * through variable paths, and every kind but read opens the editor; navigate and menu jump; no
     * value line is shown.
     */
    private boolean addClarify(ClarifyOption option, ReachabilitySnapshot snapshot,
            LinearLayout target) {
        String title;
        String path = option.getPath();
        int menuId = 0;
        Runnable action;
        if ("write".equals(option.getKind()) || "read".equals(option.getKind())
                || "variable".equals(option.getKind())) {
            if (snapshot != null) {
                List<ReachablePath> paths = snapshot.variablePaths(option.getId());
                if (paths.isEmpty()) return false;
                ReachablePath selected = pickReachablePath(paths);
                path = selected.getPath();
                menuId = selected.getMenuId();
            }
            if (!"read".equals(option.getKind())) {
                title = activity.getString(R.string.nlu_card_edit_var) + " · " + option.getLabel();
                action = () -> activity.nluOpenVariable(option.getId());
            } else {
                title = activity.getString(R.string.nlu_card_read) + " · " + option.getLabel();
                action = () -> activity.nluRead(option.getId(), option.getLabel());
            }
        } else if ("method".equals(option.getKind())) {
            if (snapshot != null) {
                List<ReachablePath> paths = snapshot.methodPaths(option.getId());
                if (paths.isEmpty()) return false;
                ReachablePath selected = pickReachablePath(paths);
                path = selected.getPath();
                menuId = selected.getMenuId();
            }
            title = activity.getString(R.string.nlu_card_method) + " · " + option.getLabel();
            action = () -> activity.nluExecMethod(option.getId(), option.getLabel());
        } else if ("navigate".equals(option.getKind()) || "menu".equals(option.getKind())) {
            if (!HhcNative.canJumpToMenu(option.getId())) return false;
            menuId = option.getId();
            title = activity.getString(R.string.nlu_card_navigate) + " · " + option.getLabel();
            action = () -> activity.nluNavigate(option.getId());
        } else if ("edit".equals(option.getKind())) {
            if (!HhcNative.canOpenEditDisplay(option.getId())) return false;
            title = activity.getString(R.string.nlu_card_edit) + " · " + option.getLabel();
            action = () -> activity.nluOpenEdit(option.getId());
        } else {
            return false;
        }
        addRow(title, "", path, menuId, action, target);
        return true;
    }

    /** 优先当前层的路径，其次路径最短的。 */
    private static ReachablePath pickReachablePath(List<ReachablePath> paths) {
        ReachablePath selected = null;
        for (ReachablePath path : paths) {
            if (selected == null
                    || (path.getInCurrentLayer() && !selected.getInCurrentLayer())
                    || (path.getInCurrentLayer() == selected.getInCurrentLayer()
                    && path.getPath().length() < selected.getPath().length())) {
                selected = path;
            }
        }
        return selected;
    }

    /** 添加一行动作卡片；点击前校验 Pack 未变化，路径可解析出菜单时可点击跳转。 */
    private void addRow(String title, String value, String path, int menuId,
            Runnable action, LinearLayout target) {
        View row = LayoutInflater.from(activity).inflate(R.layout.item_nlu_card, target, false);
        TextView titleView = row.findViewById(R.id.text_nlu_card_title);
        TextView valueView = row.findViewById(R.id.text_nlu_card_value);
        TextView pathView = row.findViewById(R.id.text_nlu_card_path);
        TextView menuButton = row.findViewById(R.id.button_nlu_menu);
        titleView.setText(title);
        if (value == null || value.isEmpty()) {
            valueView.setVisibility(View.GONE);
        } else {
            valueView.setText(value);
        }
        if (path == null || path.isEmpty()) {
            pathView.setVisibility(View.GONE);
        } else {
            pathView.setText(path);
        }
        // The hash is captured when the row is built; every click compares it with the
        // controller's current hash.
        String packHash = controller.packHash();
        String actionTitle = oneLineText(title);
        // Logs the action title, then runs the action, but only while the pack hash still matches.
        Runnable guardedAction = guard(packHash, () -> {
            NetLogUtils.submitLog(DdMenuActivity.getMacOrAppId(),
                    "AI EXEC %s", actionTitle);
            action.run();
        });
        // The row and its menu button share one guarded action.
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(v -> guardedAction.run());
        row.setOnClickListener(v -> guardedAction.run());
        // A menu id from the reachable path takes priority; otherwise the path text is resolved
        // against the pack's menus, and a non-positive id leaves the path as plain text.
        int resolvedMenuId = menuId > 0 ? menuId : resolveMenuId(path);
        if (resolvedMenuId > 0) {
            pathView.setClickable(true);
            pathView.setTextColor(activity.getColor(R.color.text_link));
            pathView.setOnClickListener(v -> guard(packHash, () ->
                    activity.nluNavigate(resolvedMenuId)).run());
        }
        target.addView(row);
    }

    /**
     * When the pack changed after the row was built, the click is dropped, the status says so and
     * history is force-rebuilt, which replaces the outdated rows.
     */
    private Runnable guard(String packHash, Runnable action) {
        return () -> {
            if (!packHash.equals(controller.packHash())) {
                setStatus(activity.getString(R.string.nlu_pack_changed), false);
                loadedDdId = null;
                loadHistory(true);
                return;
            }
            action.run();
        };
    }

    /** 按完整路径解析唯一菜单 id；找不到或不唯一时返回 -1。 */
    private int resolveMenuId(String targetPath) {
        PromptPack pack = controller.pack();
        if (pack == null || targetPath == null || targetPath.isEmpty()) return -1;
        int found = -1;
        for (PackEntry entry : pack.getMenus().values()) {
            if (!targetPath.equals(entry.getPath())) continue;
            // Example: two menus sharing a path with ids 7 and 9 give -1, while the same id found
            // twice still counts as unique.
            if (found != -1 && found != entry.getId()) return -1;
            found = entry.getId();
        }
        return found;
    }

    /**
     * Bold 14 sp title placed above the keyword results.
     */
    private void addSection(String text, LinearLayout target) {
        TextView section = new TextView(activity);
        section.setText(text);
        section.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        section.setTypeface(null, Typeface.BOLD);
        section.setPadding(0, dp(8), 0, 0);
        target.addView(section);
    }

    private void updateTokenText() {
        if (tokens == null) return;
        String dd = currentDdId();
        NluHistoryStore.TokenUsage usage = dd.isEmpty()
                ? new NluHistoryStore.TokenUsage(0, 0)
                : NluHistoryStore.loadTokens(dd);
        // Hidden when both totals are zero, which includes the case with no DD; otherwise both
        // values show in compact form.
        if (usage.prompt <= 0 && usage.completion <= 0) {
            tokens.setVisibility(View.GONE);
            return;
        }
        tokens.setText(activity.getString(R.string.nlu_tokens,
                compactTokens(usage.prompt), compactTokens(usage.completion)));
        tokens.setVisibility(View.VISIBLE);
    }

    private static String compactTokens(long value) {
        // Examples: 2345678 gives "2.3M", 1500 gives "1.5k", 999 stays "999".
        if (value >= 1000000L) return String.format(Locale.ROOT, "%.1fM", value / 1000000d);
        if (value >= 1000L) return String.format(Locale.ROOT, "%.1fk", value / 1000d);
        return String.valueOf(value);
    }

    private void focusInputIfNeeded() {
        // Only after a focused show, and only while the dialog is open.
        if (!focusInputOnShow || dialog == null || !dialog.isShowing() || input == null) return;
        if (!input.hasFocus()) {
            input.requestFocus();
        }
        showKeyboard();
    }

    private void showKeyboard() {
        if (input == null || dialog == null) return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        if (input == null || dialog == null) return;
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the input's window token to close the keyboard before the question is shown.
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /** 冻结摘要文案：剩余分钟向上取整，至少 1 分钟。 */
    private String blockedText(long remainingMs) {
        // Rounds up to whole minutes with a minimum of 1: 61000 ms gives (61000+59999)/60000 = 2,
        // and 0 ms gives 1.
        long minutes = Math.max(1, (remainingMs + 59_999) / 60_000);
        return activity.getString(R.string.nlu_ai_blocked, minutes);
    }

    /** 在状态行展示冻结摘要。 */
    private void showBlocked(long remainingMs) {
        setStatus(blockedText(remainingMs), false);
    }

    /**
     * busy shows the spinner and disables send; a null or empty text hides the status line. Before
     * ensureDialog all three views are null, so the call changes nothing.
     */
    private void setStatus(String text, boolean busy) {
        if (status != null) {
            status.setText(text == null ? "" : text);
            status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (progress != null) progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (send != null) send.setEnabled(!busy);
    }
}
