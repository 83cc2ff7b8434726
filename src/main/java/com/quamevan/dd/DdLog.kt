package com.quamevan.dd

import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

/**
 * DD 引擎日志门面。以接口 [Sink] 抽象输出通道，引擎不直接依赖 android.util.Log
 * （默认 sink 为 null，空操作）。
 * 应用层可安装一个把调用转发到 android.util.Log 的实现：[setSink]。
 */
object DdLog {

    /** 日志输出通道。级别取值："I"(Info) / "W"(Warn) / "E"(Error)。 */
    fun interface Sink {
        fun log(level: String, message: String)
    }

    /**
     * Volatile, so a sink installed on one thread is seen by logging calls on others.
     */
    @Volatile
    private var sink: Sink? = null

    /** 安装日志通道；传 null 关闭输出。 */
    @JvmStatic
    fun setSink(sink: Sink?) {
        this.sink = sink
    }

    @JvmStatic
    fun i(message: String) {
        // The sink is read once per call. With no sink installed, the message is dropped.
        sink?.log("I", message)
    }

    @JvmStatic
    fun w(message: String) {
        sink?.log("W", message)
    }

    @JvmStatic
    fun e(message: String) {
        sink?.log("E", message)
    }
}
