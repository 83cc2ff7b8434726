package com.quamevan.dd

import com.quamevan.dd.method.DdMethodUiHandler
import com.quamevan.dd.method.InterpreterStatus
import com.quamevan.dd.method.MethodResult
import com.quamevan.dd.method.MethodVm
import java.io.File
import kotlin.jvm.JvmStatic

/** Engine facade: input is a directory of DD XML files + language; output is the menu structure or method helpers. */
object DdEngineFacade {
    /**
     * Build the menu node tree and render it to text.
     * @param xmlDir DD XML directory
     * @param lang HART language (e.g. "ENGLISH", "CHINESE")
     * @return Plain-text menu tree; empty string when nothing could be loaded
     */
    @JvmStatic
    fun menuTree(xmlDir: String, lang: String): String {
        // A null load result maps to an empty string, so an unloadable directory and an empty menu
        // look the same to callers.
        val root = DdTextLoader.load(File(xmlDir), lang) ?: return ""
        return DdTextLoader.render(root)
    }

    /** Prepare an execution host of DD methods over the model loaded from [xmlDir] and [lang]. */
    @JvmStatic
    fun methodHost(xmlDir: String, lang: String): DdMethodHost =
        DdMethodHost(DdTextLoader.loadModel(File(xmlDir), lang))

    /**
     * Loads the DD model from [xmlDir] + [lang] and creates a method session with an optional
     * [DdTransport] ([transport], may be null) and an optional [DdMethodUiHandler] ([uiHandler]).
     */
    @JvmStatic
    fun methodSession(
        xmlDir: String,
        lang: String,
        transport: DdTransport? = null,
        uiHandler: com.quamevan.dd.method.DdMethodUiHandler? = null,
    ): DdMethodSession =
        DdMethodSession(
            model = DdTextLoader.loadModel(File(xmlDir), lang),
            uiHandler = uiHandler,
            transport = transport,
        )

    /**
     * Creates a [DdMethodHost] over the loaded model with the given UI handler.
     */
    @JvmStatic
    fun methodHost(
        xmlDir: String,
        lang: String,
        uiHandler: com.quamevan.dd.method.DdMethodUiHandler,
    ): DdMethodHost =
        DdMethodHost(
            model = DdTextLoader.loadModel(File(xmlDir), lang),
            uiHandler = uiHandler,
        )

    /** Bytecode source for the specified method, or null when the method is not found. */
    @JvmStatic
    fun methodSource(xmlDir: String, lang: String, methodId: Long): ByteArray? =
        DdTextLoader.loadModel(File(xmlDir), lang).methods[methodId]?.source

    /** Execute the specified method with the given VM; INVALID when the method or its source is missing. */
    @JvmStatic
    fun executeMethod(
        vm: MethodVm,
        xmlDir: String,
        lang: String,
        methodId: Long,
    ): MethodResult {
        // The model is loaded fresh on each call. The host below is built over this same instance,
        // so the method runs against the model it was found in.
        val model = DdTextLoader.loadModel(File(xmlDir), lang)
        val method = model.methods[methodId]
        // A missing method and a method with null source both fall through to the INVALID result.
        // The VM is not called in either case.
        return method?.source?.let {
            // This host has no UI handler or transport. Use methodSession or the handler overload
            // of methodHost when the method needs them.
            val host = DdMethodHost(model)
            vm.execute(methodId, it, host)
        } ?: MethodResult(status = InterpreterStatus.INVALID)
    }

    // ── Convenience overloads ────────

    /** Overload without transport or UI handler. */
    @JvmStatic
    fun methodSession(xmlDir: String, lang: String): DdMethodSession =
        methodSession(xmlDir, lang, transport = null, uiHandler = null)

    /** Overload without UI handler. */
    @JvmStatic
    fun methodSession(xmlDir: String, lang: String, transport: DdTransport?): DdMethodSession =
        methodSession(xmlDir, lang, transport = transport, uiHandler = null)
}
