/*
 * Stand-in for the maker's native method VM (libddvm), which can't be had.
 *
 * It runs a method's source (the method body from dd.xml) as a plain sequence of EDDL builtin
 * calls, each mapped onto one NativeMethodHost callback; no control flow, no expressions:
 *
 *   acknowledge("text", {ids});                     uiAcknowledge
 *   put_message("text", {ids});                     uiMessage
 *   delayfor(seconds, "text", {ids});               uiMessage with a delay
 *   display_dynamics("text", {ids});                uiMessage, dynamic
 *   get_dev_var_value("prompt", {ids}, var);        uiInput (the host stores the value)
 *   select_from_list("prompt", {ids}, "a;b", var);  uiSelect, index written to var (optional)
 *   MENU_DISPLAY(menuId, "Abort;Next", var);        uiMenu, selection written to var (optional)
 *   send(cmd);  send_trans(cmd, trans);             send (-1 = default transaction)
 *   assign(var, 4.5 | "text" | other_var);          writeVar / writeVarBytes (readVar)
 *   abort();
 *
 * Builtin names are case-insensitive; `//` comments and braces around the body are skipped.
 * Variables are dd.xml names resolved through resolveName; {ids} lists the variables that the
 * %-references of a text stand for, which the host's formatter fills in. isAbortRequested is
 * polled before each statement. A UI abort, abort(), an abort request or a failed send give
 * ABORTED; bad syntax PARSE_ERROR; an unknown name or a host error EXECUTION_ERROR.
 */
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* InterpreterStatus codes */
enum { ST_OK = 1, ST_PARSE_ERROR = 2, ST_EXEC_ERROR = 3, ST_ABORTED = 5 };
/* NativeMethodHostAdapter UI results */
enum { UI_OK = 0, UI_ABORTED = 243 };
/* MethodValueType codes */
enum { T_FLOAT32 = 3, T_FLOAT64 = 4, T_BYTES = 6, T_BYTE_ARRAY = 11 };

#define MAX_ARGS 6
#define MAX_IDS 16

typedef struct {
    volatile int abort;
    jlong action_item;
} Vm;

typedef enum { A_STR = 'S', A_NUM = 'N', A_NAME = 'V', A_IDS = 'I' } ArgKind;

typedef struct {
    ArgKind kind;
    const char *text; /* string or name */
    int len;
    double num;
    int nids;
    jlong ids[MAX_IDS];
} Arg;

typedef struct {
    JNIEnv *env;
    jobject host;
    jclass cls;
    const char *p, *end;
    char *scratch; /* unescaped strings of the current statement */
} Ctx;

/* Argument kinds per builtin: S string, N number, V variable, I id list, X any of S/N/V;
   a lower-case letter is optional and last. */
static const struct { const char *name; const char *args; } BUILTINS[] = {
    {"acknowledge", "SI"}, {"put_message", "SI"}, {"delayfor", "NSI"}, {"display_dynamics", "SI"},
    {"get_dev_var_value", "SIV"}, {"select_from_list", "SISv"}, {"menu_display", "NSv"},
    {"send", "N"}, {"send_trans", "NN"}, {"assign", "VX"}, {"abort", ""},
};
enum { B_ACK, B_MESSAGE, B_DELAY, B_DYNAMIC, B_INPUT, B_SELECT, B_MENU, B_SEND, B_SEND_TRANS, B_ASSIGN, B_ABORT };

static jbyteArray bytes(Ctx *c, const char *s, int len) {
    jbyteArray a = (*c->env)->NewByteArray(c->env, len);
    (*c->env)->SetByteArrayRegion(c->env, a, 0, len, (const jbyte *) s);
    return a;
}

static jlongArray longs(Ctx *c, const jlong *v, int n) {
    jlongArray a = (*c->env)->NewLongArray(c->env, n);
    (*c->env)->SetLongArrayRegion(c->env, a, 0, n, v);
    return a;
}

static jmethodID method(Ctx *c, const char *name, const char *sig) {
    return (*c->env)->GetMethodID(c->env, c->cls, name, sig);
}

/* A Java exception in a callback counts as a failed call. */
static int failed(Ctx *c) {
    if (!(*c->env)->ExceptionCheck(c->env)) return 0;
    (*c->env)->ExceptionClear(c->env);
    return 1;
}

static int ui_status(Ctx *c, jint rc) {
    if (failed(c)) return ST_EXEC_ERROR;
    return rc == UI_OK ? ST_OK : rc == UI_ABORTED ? ST_ABORTED : ST_EXEC_ERROR;
}

/* Variable name -> item id and MethodValueType code. */
static int resolve(Ctx *c, const char *name, int len, jlong *id, int *type) {
    jlong out[3] = {0, 0, 0};
    jlongArray arr = (*c->env)->NewLongArray(c->env, 3);
    jint rc = (*c->env)->CallIntMethod(c->env, c->host, method(c, "resolveName", "([B[J)I"), bytes(c, name, len), arr);
    if (failed(c) || rc != 0) return ST_EXEC_ERROR;
    (*c->env)->GetLongArrayRegion(c->env, arr, 0, 3, out);
    *id = out[0];
    *type = (int) out[1];
    return ST_OK;
}

static void skip_space(Ctx *c) {
    for (;;) {
        while (c->p < c->end && isspace((unsigned char) *c->p)) c->p++;
        if (c->end - c->p >= 2 && c->p[0] == '/' && c->p[1] == '/') {
            while (c->p < c->end && *c->p != '\n') c->p++;
        } else {
            return;
        }
    }
}

static int take(Ctx *c, char ch) {
    skip_space(c);
    if (c->p < c->end && *c->p == ch) { c->p++; return 1; }
    return 0;
}

static int ident(Ctx *c, const char **s, int *len) {
    skip_space(c);
    *s = c->p;
    while (c->p < c->end && (isalnum((unsigned char) *c->p) || *c->p == '_')) c->p++;
    *len = (int) (c->p - *s);
    return *len > 0 && !isdigit((unsigned char) **s);
}

static int parse_arg(Ctx *c, Arg *a, char **out) {
    skip_space(c);
    if (c->p >= c->end) return ST_PARSE_ERROR;
    if (*c->p == '"') {
        a->kind = A_STR;
        a->text = *out;
        for (c->p++; c->p < c->end && *c->p != '"'; c->p++) {
            char ch = *c->p;
            if (ch == '\\' && c->p + 1 < c->end) ch = *++c->p == 'n' ? '\n' : *c->p;
            *(*out)++ = ch;
        }
        if (c->p >= c->end) return ST_PARSE_ERROR;
        c->p++;
        a->len = (int) (*out - a->text);
        return ST_OK;
    }
    if (*c->p == '{') {
        a->kind = A_IDS;
        a->nids = 0;
        c->p++;
        while (!take(c, '}')) {
            const char *name;
            int len, type, rc;
            if (a->nids == MAX_IDS || !ident(c, &name, &len)) return ST_PARSE_ERROR;
            if ((rc = resolve(c, name, len, &a->ids[a->nids++], &type)) != ST_OK) return rc;
            take(c, ',');
        }
        return ST_OK;
    }
    if (isdigit((unsigned char) *c->p) || *c->p == '-' || *c->p == '+' || *c->p == '.') {
        char *endp;
        a->kind = A_NUM;
        a->num = strtod(c->p, &endp);
        if (endp == c->p) return ST_PARSE_ERROR;
        c->p = endp;
        return ST_OK;
    }
    a->kind = A_NAME;
    return ident(c, &a->text, &a->len) ? ST_OK : ST_PARSE_ERROR;
}

static int write_number(Ctx *c, jlong id, int type, double v) {
    jint rc = (*c->env)->CallIntMethod(c->env, c->host, method(c, "writeVar", "(JIJD)I"), id, type, (jlong) v, v);
    return failed(c) || rc != 0 ? ST_EXEC_ERROR : ST_OK;
}

static int write_bytes(Ctx *c, jlong id, jbyteArray value) {
    jint rc = (*c->env)->CallIntMethod(c->env, c->host, method(c, "writeVarBytes", "(J[B)I"), id, value);
    return failed(c) || rc != 0 ? ST_EXEC_ERROR : ST_OK;
}

/* Writes a selection index into the optional variable argument. */
static int store_selection(Ctx *c, Arg *a, jintArray sel) {
    jlong id;
    jint index;
    int type, rc;
    if (a == NULL) return ST_OK;
    if ((rc = resolve(c, a->text, a->len, &id, &type)) != ST_OK) return rc;
    (*c->env)->GetIntArrayRegion(c->env, sel, 0, 1, &index);
    return write_number(c, id, type, index);
}

static int assign(Ctx *c, Arg *dst, Arg *src) {
    jlong id, src_id;
    int type, src_type, rc;
    if ((rc = resolve(c, dst->text, dst->len, &id, &type)) != ST_OK) return rc;
    if (src->kind == A_NUM) return write_number(c, id, type, src->num);
    if (src->kind == A_STR) return write_bytes(c, id, bytes(c, src->text, src->len));
    if ((rc = resolve(c, src->text, src->len, &src_id, &src_type)) != ST_OK) return rc;
    if (src_type == T_BYTES || src_type == T_BYTE_ARRAY) {
        jobject value = (*c->env)->CallObjectMethod(c->env, c->host, method(c, "readVarBytes", "(J)[B"), src_id);
        if (failed(c) || value == NULL) return ST_EXEC_ERROR;
        return write_bytes(c, id, value);
    }
    jlong out[4];
    jlongArray arr = (*c->env)->NewLongArray(c->env, 4);
    rc = (*c->env)->CallIntMethod(c->env, c->host, method(c, "readVar", "(J[J)I"), src_id, arr);
    if (failed(c) || rc != 0) return ST_EXEC_ERROR;
    (*c->env)->GetLongArrayRegion(c->env, arr, 0, 4, out);
    if (out[0] == T_FLOAT32 || out[0] == T_FLOAT64) {
        double d;
        memcpy(&d, &out[2], sizeof d);
        return write_number(c, id, type, d);
    }
    return write_number(c, id, type, (double) out[1]);
}

static int run_builtin(Ctx *c, int b, Arg *a, int n) {
    JNIEnv *env = c->env;
    jobject h = c->host;
    switch (b) {
    case B_ACK:
        return ui_status(c, (*env)->CallIntMethod(env, h, method(c, "uiAcknowledge", "([B[J)I"),
                bytes(c, a[0].text, a[0].len), longs(c, a[1].ids, a[1].nids)));
    case B_MESSAGE:
    case B_DELAY:
    case B_DYNAMIC: {
        Arg *t = b == B_DELAY ? &a[1] : &a[0];
        jint delay = b == B_DELAY ? (jint) (a[0].num * 1000) : 0;
        return ui_status(c, (*env)->CallIntMethod(env, h, method(c, "uiMessage", "([BIZZ[JI)I"),
                bytes(c, t->text, t->len), 0, JNI_FALSE, b == B_DYNAMIC ? JNI_TRUE : JNI_FALSE,
                longs(c, t[1].ids, t[1].nids), delay));
    }
    case B_INPUT: {
        jlong id;
        int type, rc;
        if ((rc = resolve(c, a[2].text, a[2].len, &id, &type)) != ST_OK) return rc;
        /* The host applies the entered text to the variable itself. */
        return ui_status(c, (*env)->CallIntMethod(env, h, method(c, "uiInput", "([B[BJ[J[BI[B[I)I"),
                bytes(c, a[0].text, a[0].len), bytes(c, "", 0), id, longs(c, a[1].ids, a[1].nids),
                bytes(c, "", 0), 0, (*env)->NewByteArray(env, 256), (*env)->NewIntArray(env, 1)));
    }
    case B_SELECT:
    case B_MENU: {
        jintArray sel = (*env)->NewIntArray(env, 1);
        int rc;
        if (b == B_SELECT) {
            rc = ui_status(c, (*env)->CallIntMethod(env, h, method(c, "uiSelect", "([B[J[B[I)I"),
                    bytes(c, a[0].text, a[0].len), longs(c, a[1].ids, a[1].nids),
                    bytes(c, a[2].text, a[2].len), sel));
        } else {
            int buttons = a[1].len > 0;
            for (int i = 0; i < a[1].len; i++) buttons += a[1].text[i] == ';';
            rc = ui_status(c, (*env)->CallIntMethod(env, h, method(c, "uiMenu", "(JI[B[I)I"),
                    (jlong) a[0].num, buttons, bytes(c, a[1].text, a[1].len), sel));
        }
        int last = b == B_SELECT ? 3 : 2;
        return rc != ST_OK ? rc : store_selection(c, n > last ? &a[last] : NULL, sel);
    }
    case B_SEND:
    case B_SEND_TRANS: {
        /* A failed send (no device, no reply, a failing action) aborts the method. */
        jint rc = (*env)->CallIntMethod(env, h, method(c, "send", "(II[B[B[B[I)I"),
                (jint) a[0].num, b == B_SEND ? -1 : (jint) a[1].num, (*env)->NewByteArray(env, 3),
                (*env)->NewByteArray(env, 3), (*env)->NewByteArray(env, 25), (*env)->NewIntArray(env, 1));
        return failed(c) ? ST_EXEC_ERROR : rc == 0 ? ST_OK : ST_ABORTED;
    }
    case B_ASSIGN:
        return assign(c, &a[0], &a[1]);
    default: /* B_ABORT */
        return ST_ABORTED;
    }
}

/* Parses one statement `name(args);` and runs it. */
static int statement(Ctx *c) {
    const char *name;
    int len, b, n = 0, rc;
    Arg args[MAX_ARGS];
    char *out = c->scratch;
    if (!ident(c, &name, &len) || !take(c, '(')) return ST_PARSE_ERROR;
    for (b = 0; b < (int) (sizeof BUILTINS / sizeof BUILTINS[0]); b++) {
        if ((int) strlen(BUILTINS[b].name) == len && strncasecmp(BUILTINS[b].name, name, len) == 0) break;
    }
    if (b == (int) (sizeof BUILTINS / sizeof BUILTINS[0])) return ST_PARSE_ERROR;
    const char *kinds = BUILTINS[b].args;
    while (!take(c, ')')) {
        if (n == MAX_ARGS || (n > 0 && !take(c, ','))) return ST_PARSE_ERROR;
        if ((rc = parse_arg(c, &args[n], &out)) != ST_OK) return rc;
        char want = (char) toupper((unsigned char) kinds[n]);
        if (want == 0 || (want != 'X' && want != (char) args[n].kind) || (want == 'X' && args[n].kind == A_IDS)) {
            return ST_PARSE_ERROR;
        }
        n++;
    }
    if (!take(c, ';') || (kinds[n] != 0 && !islower((unsigned char) kinds[n]))) return ST_PARSE_ERROR;
    return run_builtin(c, b, args, n);
}

JNIEXPORT jlong JNICALL Java_com_quamevan_dd_method_NativeBridge_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Vm));
}

JNIEXPORT jint JNICALL Java_com_quamevan_dd_method_NativeBridge_nativeAbiVersion(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_quamevan_dd_method_NativeBridge_nativeSetActionItem(JNIEnv *env, jobject self, jlong handle, jlong item) {
    ((Vm *) (intptr_t) handle)->action_item = item;
}

JNIEXPORT void JNICALL Java_com_quamevan_dd_method_NativeBridge_nativeAbort(JNIEnv *env, jobject self, jlong handle) {
    ((Vm *) (intptr_t) handle)->abort = 1;
}

JNIEXPORT void JNICALL Java_com_quamevan_dd_method_NativeBridge_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    free((Vm *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_quamevan_dd_method_NativeBridge_nativeExecute(JNIEnv *env, jobject self, jlong handle,
        jlong method_id, jbyteArray source, jobject host) {
    Vm *vm = (Vm *) (intptr_t) handle;
    jsize size = (*env)->GetArrayLength(env, source);
    char *text = malloc((size_t) size * 2 + 2);
    Ctx c = {env, host, (*env)->GetObjectClass(env, host), text, text + size, text + size + 1};
    jmethodID abort_requested = method(&c, "isAbortRequested", "()Z");
    int rc = ST_OK;
    (*env)->GetByteArrayRegion(env, source, 0, size, (jbyte *) text);
    text[size] = 0;
    for (;;) {
        while (take(&c, '{') || take(&c, '}') || take(&c, ';')) {}
        if (c.p >= c.end) break;
        if (vm->abort || (*env)->CallBooleanMethod(env, host, abort_requested) || failed(&c)) {
            rc = ST_ABORTED;
            break;
        }
        (*env)->PushLocalFrame(env, 32);
        rc = statement(&c);
        (*env)->PopLocalFrame(env, NULL);
        if (rc != ST_OK) break;
    }
    free(text);
    return rc;
}
