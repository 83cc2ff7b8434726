/*
 * Runs a daemon worker that polls the channel and feeds received bytes to the frame assembler. It
 * records when requests, responses and back frames were last seen, whether another master is
 * talking, and which burst is active. A lock and condition coordinate the worker with callers:
 * pauseForTransaction waits out an in-progress read and keeps the worker idle until
 * resumeAfterTransaction, so the channel is not read between those calls. Timestamp fields are
 * volatile and read without the lock. The worker stops itself after a long enough outage, so start
 * must be called again.
 */
package com.quamevan.dd.hart

import com.quamevan.dd.DdLog
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class HartBusMonitor(
    private val channel: DdLinkChannel,
    private val assembler: HartFrameAssembler = HartFrameAssembler(),
    private val listener: HartBusListener? = null,
    private val burstListener: HartBurstListener? = null
) {

    /**
     * Guards running, paused, reading and the assembler; stateChanged wakes waiters when a read
     * ends, on resume and on stop.
     */
    private val lock = ReentrantLock()
    private val stateChanged: Condition = lock.newCondition()

    private var thread: Thread? = null
    private var running = false
    private var paused = false
    /**
     * True only while the worker is inside channel.read; pauseForTransaction waits for it to
     * clear.
     */
    private var reading = false

    @Volatile
    private var otherMasterSeen = false
    private var otherMasterReported = false
    /**
     * Frame time of the last request log line, limiting logs to one per second: requests at 5000,
     * 5400 and 6000 log at 5000 and 6000.
     */
    private var lastRequestLogAtMs = -1L

    @Volatile
    var lastRequestAtMs: Long = -1L
        private set

    @Volatile
    var lastPrimaryRequestAtMs: Long = -1L
        private set

    @Volatile
    var lastResponseAtMs: Long = -1L
        private set

    @Volatile
    var lastBackAtMs: Long = -1L
        private set

    @Volatile
    var lastFrame: HartBusFrame? = null
        private set

    @Volatile
    var frameCount: Long = 0L
        private set

    /**
     * Starts at Long.MIN_VALUE so any first timestamp is accepted; start does not reset it.
     */
    @Volatile
    var lastActivityAtMs: Long = Long.MIN_VALUE
        private set

    @Volatile
    private var burst: HartBurstInfo? = null

    /**
     * Last burst passed to burstListener; clearBurst leaves it, so the same burst seen again is
     * not re-notified until start.
     */
    @Volatile
    private var burstNotified: HartBurstInfo? = null

    fun burstInfo(): HartBurstInfo? = burst

    fun clearBurst() {
        burst = null
    }

    val isRunning: Boolean
        get() = lock.withLock { running }

    /**
     * Resets detection state and the assembler before launching a fresh worker; lastFrame,
     * frameCount and lastActivityAtMs carry over across restarts, and a call while running does
     * nothing.
     */
    fun start() {
        lock.withLock {
            if (running) return
            otherMasterSeen = false
            otherMasterReported = false
            lastRequestAtMs = -1L
            lastResponseAtMs = -1L
            lastBackAtMs = -1L
            lastPrimaryRequestAtMs = -1L
            lastRequestLogAtMs = -1L
            burst = null
            burstNotified = null
            assembler.reset()
            running = true
            val worker = Thread(::loop, "hart-bus-monitor")
            worker.isDaemon = true
            thread = worker
            worker.start()
            DdLog.i("HartDll 总线监听启动")
        }
    }

    fun stop() {
        var worker: Thread? = null
        lock.withLock {
            if (!running) return
            running = false
            stateChanged.signalAll()
            worker = thread
            thread = null
        }
        // Joins outside the lock because the worker must take the lock to clear reading and exit;
        // it waits at most 500 ms.
        worker?.let { t ->
            try {
                t.join(500L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        DdLog.i("HartDll 总线监听停止")
    }

    fun pauseForTransaction() {
        lock.withLock {
            // Setting paused first stops the worker from starting another read; the loop then
            // waits out a read already in progress.
            paused = true
            while (reading) {
                try {
                    stateChanged.await(50, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@withLock
                }
            }
            // Drops partial frame bytes so traffic from before the pause is not merged with later
            // bytes; an interrupt skips this reset and leaves paused set.
            assembler.reset()
        }
    }

    fun resumeAfterTransaction() {
        lock.withLock {
            paused = false
            stateChanged.signalAll()
        }
    }

    /**
     * Only moves forward, so an older timestamp cannot move activity back.
     */
    fun noteActivity(nowMs: Long) {
        if (nowMs > lastActivityAtMs) {
            lastActivityAtMs = nowMs
        }
    }

    fun hasOtherMaster(): Boolean = otherMasterSeen

    /** Feeds bytes observed elsewhere through the frame assembler without reading the channel. */
    fun observeExternalBytes(bytes: ByteArray, count: Int, nowMs: Long) {
        if (count <= 0) return
        noteActivity(nowMs)
        // Feeds under the worker's lock so the two never feed the assembler at once; frames are
        // handled outside the lock.
        val frames = lock.withLock { assembler.feed(bytes, count, nowMs) }
        for (frame in frames) onFrame(frame)
    }

    /** Records traffic from another master without a decoded frame. */
    fun noteExternalTraffic(nowMs: Long) {
        // Unlike a decoded request, this leaves lastPrimaryRequestAtMs alone and does not notify
        // the listener.
        otherMasterSeen = true
        if (nowMs > lastActivityAtMs) {
            lastActivityAtMs = nowMs
        }
        if (nowMs > lastRequestAtMs) {
            lastRequestAtMs = nowMs
        }
    }

    private fun loop() {
        val buf = ByteArray(512)
        var outageStartedAtMs = -1L
        while (true) {
            lock.withLock {
                while (running && paused) {
                    try {
                        stateChanged.await(100, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        // An interrupt while paused ends the worker without clearing running.
                        return
                    }
                }
                if (!running) return
                reading = true
            }

            var n = 0
            var now = 0L
            try {
                // A failed read counts as zero bytes and falls through to the availability check.
                n = channel.read(buf)
                now = channel.nowMs()
            } catch (e: Exception) {
                now = channel.nowMs()
                n = 0
            } finally {
                // Cleared and signalled in finally so a waiting pauseForTransaction can proceed.
                lock.withLock {
                    reading = false
                    stateChanged.signalAll()
                }
            }

            if (n > 0) {
                outageStartedAtMs = -1L
                noteActivity(now)
                val frames = lock.withLock { assembler.feed(buf, n, now) }
                for (frame in frames) onFrame(frame)
                continue
            }

            if (channel.isAvailable()) {
                outageStartedAtMs = -1L
                sleepQuietly(IDLE_POLL_MS)
                continue
            }

            // Outage time uses the channel clock and restarts after any data or availability. If
            // the channel goes unavailable at 1000 ms, the worker stops at 6000 ms and isRunning
            // turns false.
            if (outageStartedAtMs < 0L) outageStartedAtMs = now
            if (now - outageStartedAtMs >= UNAVAILABLE_STOP_MS) {
                lock.withLock { running = false }
                return
            }
            sleepQuietly(50L)
        }
    }

    private fun onFrame(frame: HartBusFrame) {
        when (frame.kind) {
            HartBusFrameKind.REQUEST -> {
                otherMasterSeen = true
                lastRequestAtMs = frame.completeAtMs
                if (frame.isPrimaryRequest) {
                    lastPrimaryRequestAtMs = frame.completeAtMs
                }
                // Reported once per start, on the first request frame.
                if (!otherMasterReported) {
                    otherMasterReported = true
                    DdLog.i(
                        "HartDll 总线: 发现另一主机 primary=${frame.isPrimaryRequest} cmd=${frame.effectiveCommand} addr=${HartFrameCodec.toHex(frame.address)}"
                    )
                    listener?.onPrimaryMasterSeen()
                }
                if (frame.completeAtMs - lastRequestLogAtMs >= 1000L) {
                    lastRequestLogAtMs = frame.completeAtMs
                    DdLog.i(
                        "HartDll 总线: 另一主机请求 primary=${frame.isPrimaryRequest} cmd=${frame.effectiveCommand} addr=${HartFrameCodec.toHex(frame.address)}"
                    )
                }
            }
            HartBusFrameKind.RESPONSE -> {
                lastResponseAtMs = frame.completeAtMs
            }
            HartBusFrameKind.BACK -> {
                lastBackAtMs = frame.completeAtMs
                // Only long back frames with a five-byte address and a non-negative command count
                // as bursts.
                if (frame.isLong && frame.address.size == 5 && frame.command >= 0) {
                    onBurstFrame(frame)
                }
            }
        }
        lastFrame = frame
        frameCount += 1L
    }

    private fun onBurstFrame(frame: HartBusFrame) {
        val addr = frame.address.copyOf()
        val info = HartBurstInfo(addr, frame.command, frame.completeAtMs)
        // burst always holds the newest burst; notification happens only when address or command
        // differs from the last notified pair.
        burst = info
        val last = burstNotified
        if (last != null && last.command == frame.command && last.address.contentEquals(addr)) return
        burstNotified = info
        DdLog.w("HartDll 总线: 检测到 burst 从机 cmd=${frame.command} addr=${HartFrameCodec.toHex(addr)}")
        // The listener gets its own copy, so changing it cannot alter the stored burst info.
        burstListener?.onBurstDetected(addr.copyOf(), frame.command)
    }

    private fun sleepQuietly(ms: Long) {
        try {
            // Restores the interrupt flag instead of ending the loop; the worker keeps polling.
            channel.sleepMs(ms)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private companion object {
        /**
         * Pause between empty reads while the channel stays available.
         */
        const val IDLE_POLL_MS = 5L
        /**
         * Continuous unavailability, in channel milliseconds, after which the worker stops itself.
         */
        const val UNAVAILABLE_STOP_MS = 5000L
    }
}
