/*
 * Runs HART request/response transactions over a DdLinkChannel one at a time, with retries, reply
 * timeouts sized from frame length, and bus sharing when an optional passive monitor has seen
 * another master. transact and probe both enter transactInternal under a lock. It builds the frame
 * and sizes the wait, then waits for the bus according to the link's arbitration mode. Next it
 * sends any pending cmd109 burst-off and pauses the monitor around runAttempt, which reads and
 * parses frames until the deadline plus a late grace. State kept across calls includes myTxEndAt,
 * the cmd42 restart window, per-command reply maxima and the last foreground time, which
 * backgroundAllowed reads without taking the lock.
 */
package com.quamevan.dd.hart

import com.quamevan.dd.DdLog
import com.quamevan.dd.DdTransportResult
import java.io.ByteArrayOutputStream
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random

/**
 * Without monitorBus no HartBusMonitor exists, so dualMaster stays false, no arbitration wait ever
 * happens, and every monitor query returns its default value.
 */
internal class HartLink(
    private val channel: DdLinkChannel,
    private val pollingAddress: Int,
    longAddress: ByteArray?,
    private val preamble: Int = 5,
    private val observer: HartTransactionObserver? = null,
    /** true=启用 BusMonitor 被动监控总线。 */
    monitorBus: Boolean = false,
    busListener: HartBusListener? = null,
    burstListener: HartBurstListener? = null,
    /** cmd42 设备重启窗口开始/结束通知(默认 null=忽略)。 */
    private val restartListener: HartRestartListener? = null,
) {
    /**
     * Only a 5-byte long address is kept, as a private copy; any other length becomes null, so
     * 5-byte response addresses can never match isAddressedToUs.
     */
    private val longAddress: ByteArray? =
        if (longAddress != null && longAddress.size == 5) longAddress.copyOf() else null

    private val lock = ReentrantLock()
    private val busMonitor: HartBusMonitor? =
        if (monitorBus) HartBusMonitor(channel, listener = busListener, burstListener = burstListener) else null

    fun isLinkAvailable(): Boolean = channel.isAvailable()

    /** 观测总线收/发帧数;未监控 0。 */
    fun busFrameCount(): Long = busMonitor?.frameCount ?: 0L

    fun hasOtherMaster(): Boolean = busMonitor?.hasOtherMaster() == true

    /**
     * This reports the flag as last set; it stays true after the 20 s window has passed until
     * backgroundAllowed or the next transaction clears it.
     */
    val isDeviceRestarting: Boolean get() = restartActive

    /**
     * Read once at construction, so the arbitration mode is fixed for this link's lifetime.
     */
    private val arbitration: DdLinkArbitration = channel.arbitration()
    /**
     * Holds the largest reply data size seen per command and never shrinks; it is touched only
     * inside the lock, from transactInternal and computeWaitMs.
     */
    private val observedReplyMax = HashMap<Int, Int>()
    private val lateGraceMs: Int
        get() = if (arbitration == DdLinkArbitration.MODEM) MODEM_LATE_GRACE_MS else HOST_LATE_GRACE_MS

    /** 前台事务最近一次开始时刻(供 backgroundAllowed 判断空闲)。 */
    @Volatile var lastForegroundAt = 0L
        private set

    /** 后台轮询是否允许:设备重启窗口内、前台事务后未满 idleMs、或对方主机近期活跃时返回 false。 */
    fun backgroundAllowed(idleMs: Long): Boolean {
        // An expired restart window is cleared here, which also fires restartListener with false.
        val now = channel.nowMs()
        if (restartActive) {
            if (now < restartGraceUntilMs) return false
            clearRestartGrace()
        }
        // Example: idleMs 2000, last foreground start 10000, now 11500 gives 1500 < 2000, so
        // background polling is refused.
        if (now - lastForegroundAt < idleMs) return false
        val active = otherMasterActive(DUAL_BACKGROUND_QUIET_MS)
        // Logs only when the dual-master state flips, not on every poll.
        if (active != dualBackgroundLogged) {
            dualBackgroundLogged = active
            DdLog.i(if (active) "HartDll: 双主机活跃，暂停后台轮询" else "HartDll: 双主机静默，恢复后台轮询")
        }
        return !active
    }

    fun otherMasterActive(windowMs: Long): Boolean {
        val monitor = busMonitor ?: return false
        if (!monitor.hasOtherMaster()) return false
        val now = channel.nowMs()
        // The later of the other master's request and response times counts; a negative value
        // means none was seen. Example: window 5000, last at 12000, now 16000 gives active.
        val lastOther = maxOf(monitor.lastRequestAtMs, monitor.lastResponseAtMs)
        return lastOther >= 0 && now - lastOther <= windowMs
    }

    fun startBusMonitor() {
        busMonitor?.start()
    }

    fun stopBusMonitor() {
        busMonitor?.stop()
    }

    fun isBusMonitorRunning(): Boolean = busMonitor?.isRunning == true

    fun currentBurst(): HartBurstInfo? = busMonitor?.burstInfo()

    /** 暂存 burst 关闭请求,由下一次事务在总线空闲时发送;无 burst 时返回 false。 */
    fun requestBurstOff(): Boolean {
        val info = busMonitor?.burstInfo() ?: return false
        // Copies the address and overwrites any earlier pending request; nothing is sent until the
        // next transaction reaches maybeSendBurstOff.
        burstCloseRequest = HartBurstInfo(info.address.copyOf(), info.command, info.detectedAtMs)
        return true
    }

    fun dismissBurst() {
        busMonitor?.clearBurst()
    }

    /** 最近一次总线活动时刻;未监控 Long.MIN_VALUE。 */
    fun lastBusActivityAtMs(): Long = busMonitor?.lastActivityAtMs ?: Long.MIN_VALUE

    private fun isAddressedToUs(frame: HartBusFrame, pollingAddress: Int): Boolean {
        val addressedToUs = when (frame.address.size) {
            // A long address must equal the stored 5 bytes; a short address must equal 0x80 OR the
            // low 6 bits of the polling address, e.g. polling 3 gives 0x83.
            5 -> longAddress != null && frame.address.contentEquals(longAddress)
            1 -> (frame.address[0].toInt() and 0xFF) == (0x80 or (pollingAddress and 0x3F))
            else -> false
        }
        return addressedToUs
    }

    @Volatile
    private var burstCloseRequest: HartBurstInfo? = null

    @Volatile
    private var dualBackgroundLogged = false

    /**
     * Set in runAttempt's finally on every exit path and passed to the token arbiter; 0 means no
     * attempt has finished yet.
     */
    @Volatile
    private var myTxEndAt = 0L

    @Volatile
    private var restartActive = false

    @Volatile
    private var restartGraceUntilMs = 0L

    @Volatile
    var retryCount: Int = DEFAULT_RETRY_COUNT
        private set

    fun setRetryCount(count: Int) {
        // Example: 9 becomes 5 and -1 becomes 0; a transaction makes retryCount + 1 attempts at
        // most.
        retryCount = count.coerceIn(0, MAX_RETRY_COUNT)
    }

    /**
     * result non-null means success; raw is the capture of received bytes, at most 4096, kept for
     * logRaw after all attempts fail.
     */
    private class AttemptOutcome(
        val result: DdTransportResult?,
        val conflict: Boolean,
        val cancelled: Boolean,
        val raw: ByteArray,
    )

    /**
     * 对外事务入口,受 lock 串行化。
     *
     * @param request 请求数据
     * @param expectedReplyBytes 预计响应字节数,<0 未知
     * @param defaultTimeoutMs 响应字节数未知时的等待时长参考
     * @param background true=后台路径:失败不重试、成功帧不打日志
     * @param write true=写入帧,日志标 w=1;MODEM 双主机下等待对方事务结束更久
     */
    fun transact(command: Int, request: ByteArray, expectedReplyBytes: Int, defaultTimeoutMs: Int, background: Boolean, write: Boolean): DdTransportResult? {
        return transactInternal(command, request, expectedReplyBytes, defaultTimeoutMs, background, write, null)
    }

    fun transact(command: Int, request: ByteArray, expectedReplyBytes: Int, defaultTimeoutMs: Int, background: Boolean): DdTransportResult? {
        return transact(command, request, expectedReplyBytes, defaultTimeoutMs, background, write = false)
    }

    /**
     * Sends cmd 0 to the given polling address with unknown reply length, so computeWaitMs clamps
     * timeoutMs to 300..5000. Retries still apply, the observer is not notified, and a success
     * still feeds observedReplyMax.
     */
    fun probe(pollingAddress: Int, timeoutMs: Int): DdTransportResult? {
        return transactInternal(
            reqCmd = 0,
            requestData = ByteArray(0),
            expectedReplyBytes = -1,
            defaultTimeoutMs = timeoutMs,
            background = false,
            write = false,
            overridePollingAddress = pollingAddress,
            notifyObserver = false,
        )
    }

    private fun transactInternal(
        reqCmd: Int,
        requestData: ByteArray,
        expectedReplyBytes: Int,
        defaultTimeoutMs: Int,
        background: Boolean,
        write: Boolean,
        overridePollingAddress: Int?,
        notifyObserver: Boolean = true,
    ): DdTransportResult? {
        lock.withLock {
            val txEnterAt = channel.nowMs()
            // Only foreground calls move lastForegroundAt, which backgroundAllowed compares
            // against idleMs.
            if (!background) lastForegroundAt = txEnterAt
            if (restartActive && txEnterAt >= restartGraceUntilMs) clearRestartGrace()
            val restarting = restartActive
            // Inside an active restart window only one attempt is made.
            val maxRetries = if (restarting) 0 else retryCount

            if (!channel.isAvailable()) {
                log(reqCmd, requestData.size, -1, -1, 0, false, -1, background, 1, false, write, false)
                if (notifyObserver) observer?.onTransactionResult(false, "no-adapter")
                return null
            }

            val isExt = reqCmd > 0xFF
            // Extended commands above 0xFF add 2 bytes to the data field, and the total must fit
            // in one byte. Example: cmd 1000 with 254 data bytes gives 256, so the call returns
            // null without notifying the observer.
            if (requestData.size + (if (isExt) 2 else 0) > 0xFF) return null

            val targetPollingAddress = overridePollingAddress ?: pollingAddress
            val frame = HartFrameCodec.buildRequest(reqCmd, requestData, longAddress, targetPollingAddress, preamble) ?: return null
            val waitMs = computeWaitMs(reqCmd, requestData.size, expectedReplyBytes, defaultTimeoutMs)

            // 被动监控未启动时按需启动,用于识别其他主机
            val m = busMonitor
            // Starts the monitor lazily so other masters can be detected from this transaction
            // onward.
            if (m != null && !m.isRunning && channel.isAvailable()) m.start()

            var lastConflict = false
            var lastRaw = ByteArray(0)
            // Example: retryCount 2 gives attempts 1, 2 and 3.
            for (attempt in 1..(maxRetries + 1)) {
                if (Thread.currentThread().isInterrupted) {
                    if (notifyObserver) observer?.onTransactionResult(false, "cancelled")
                    return null
                }
                if (!channel.isAvailable()) {
                    if (notifyObserver) observer?.onTransactionResult(false, "no-adapter")
                    return null
                }

                // This snapshot also decides the extra MODEM wait further down, even if the
                // monitor's view changes in between.
                val dualMaster = busMonitor?.hasOtherMaster() == true
                // 已观测到其他主机:发送前按仲裁方式等待总线
                if (dualMaster) {
                    val waitStart = channel.nowMs()
                    // MODEM waits for the other master's request/reply exchange and never fails
                    // here. Any other mode must win the token within the grant window, or the
                    // attempt counts as a conflict.
                    when (arbitration) {
                        DdLinkArbitration.MODEM ->
                            // 等对方正在进行的 STX→ACK 结束(读 150ms/写 350ms)
                            awaitOtherTransactionEnd(if (write) OTHER_TX_END_WAIT_WRITE_MS else OTHER_TX_END_WAIT_READ_MS)
                        else -> {
                            val granted = awaitGrant(if (background) BACKGROUND_GRANT_WAIT_MS else GRANT_WAIT_MS)
                            if (!granted) {
                                if (!background) DdLog.w("HartDll 仲裁: 等授权超时 cmd=$reqCmd ${busSnapshot()}")
                                lastConflict = true
                                if (canRetry(background, attempt, maxRetries)) {
                                    backoff()
                                    continue
                                }
                                break
                            }
                        }
                    }
                    val wait = channel.nowMs() - waitStart
                    // Only waits of 300 ms or more on foreground calls are logged.
                    if (!background && wait >= 300) {
                        DdLog.i("HartDll 仲裁: cmd=$reqCmd 等授权 ${wait}ms${if (arbitration == DdLinkArbitration.MODEM) " mode=modem" else ""} ${busSnapshot()}")
                    }
                }

                // 如有暂存的 burst 关闭请求,先尝试发送
                maybeSendBurstOff()
                // Checked again because maybeSendBurstOff can sleep and restore an interrupt flag.
                if (Thread.currentThread().isInterrupted) {
                    if (notifyObserver) observer?.onTransactionResult(false, "cancelled")
                    return null
                }

                var outcome: AttemptOutcome
                // The monitor stays paused for exactly one attempt; the finally resumes it even if
                // the attempt throws.
                busMonitor?.pauseForTransaction()
                try {
                    // Bytes already waiting are handed to the monitor as external traffic before
                    // runAttempt clears the receive buffer.
                    drainReceiveBufferIntoMonitor()
                    // HOST 双主机下发送前再确认授权,未授权按冲突处理,不发送
                    val mon = busMonitor
                    // The grant is re-checked after draining, because drained bytes can update the
                    // monitor's timestamps. If not granted, the attempt is a conflict and nothing
                    // is sent.
                    outcome = if (arbitration == DdLinkArbitration.HOST && mon != null && mon.hasOtherMaster() && !isGrantedNow()) {
                        AttemptOutcome(null, conflict = true, cancelled = false, raw = ByteArray(0))
                    } else {
                        val effectiveWaitMs = when {
                            // Example: a 800 ms wait becomes 1800 ms when a MODEM link shares the
                            // bus with another master.
                            arbitration == DdLinkArbitration.MODEM && dualMaster -> waitMs + MODEM_QUEUE_ALLOWANCE_MS
                            else -> waitMs
                        }
                        runAttempt(
                            reqCmd, requestData, frame, effectiveWaitMs,
                            background, attempt, write,
                            lateGraceMs = if (attempt <= maxRetries) lateGraceMs else 0,
                            pollingAddress = targetPollingAddress,
                        )
                    }
                } finally {
                    busMonitor?.resumeAfterTransaction()
                }
                // Cancellation ends the whole transaction at once, with no retry.
                if (outcome.cancelled) {
                    if (notifyObserver) observer?.onTransactionResult(false, "cancelled")
                    return null
                }
                val result = outcome.result
                if (result == null) {
                    // Once any attempt saw a conflict the flag stays set, and raw keeps the latest
                    // non-empty capture.
                    lastConflict = lastConflict || outcome.conflict
                    if (outcome.raw.isNotEmpty()) lastRaw = outcome.raw
                    if (outcome.conflict) busMonitor?.noteExternalTraffic(channel.nowMs())
                    if (canRetry(background, attempt, maxRetries)) {
                        backoff()
                        continue
                    }
                    break
                }
                // 记录该命令观测到的最大响应字节数,供 computeWaitMs 估算
                observedReplyMax[reqCmd] = maxOf(observedReplyMax[reqCmd] ?: 0, result.data.size)
                // cmd42 复位成功后进入 20s 设备重启窗口。
                if (reqCmd == 42) beginRestartGrace() else if (restarting) clearRestartGrace()
                if (notifyObserver) observer?.onTransactionResult(true, "")
                return result
            }

            logRaw(reqCmd, lastRaw)
            if (notifyObserver) {
                // Failure reasons in priority order: background conflict, conflict, restart
                // window, then plain timeout.
                observer?.onTransactionResult(false, if (background && lastConflict) "bus-busy-bg" else if (lastConflict) "bus-busy" else if (restarting) "device-restarting" else "timeout")
            }
            return null
        }
    }

    /** 单次发送+接收尝试。 */
    private fun runAttempt(
        reqCmd: Int,
        requestData: ByteArray,
        frame: ByteArray,
        waitMs: Int,
        background: Boolean,
        attempt: Int,
        write: Boolean,
        lateGraceMs: Int,
        pollingAddress: Int,
    ): AttemptOutcome {
        val txStartMs = channel.nowMs()

        // Discards stale bytes so that parsing sees only traffic after this request.
        channel.clearReceiveBuffer()

        channel.write(frame, waitMs)

        val writeFinishMs = channel.nowMs()

        val raw = ByteArrayOutputStream()
        val frameBuffer = ByteArrayOutputStream()
        val readBuf = ByteArray(512)
        val frameAssembler = HartFrameAssembler()
        var firstReadAt = -1L
        var conflict = false
        // Example: write ends at 1000, wait 800, grace 100, so the deadline is 1800 and the late
        // deadline 1900; a frame parsed between them is accepted but logged with late=1.
        val deadline = writeFinishMs + waitMs
        val lateDeadline = deadline + lateGraceMs

        try {
            while (channel.nowMs() < lateDeadline) {
                if (Thread.currentThread().isInterrupted) {
                    return AttemptOutcome(null, conflict, cancelled = true, raw = frameBuffer.toByteArray())
                }
                if (!channel.isAvailable()) {
                    DdLog.w("HartDll 链路已断开，中止事务 cmd=$reqCmd attempt=$attempt")
                    return AttemptOutcome(null, conflict, cancelled = false, raw = frameBuffer.toByteArray())
                }

                // A read exception counts as no data, so the loop sleeps and tries again until the
                // deadline.
                val l = try { channel.read(readBuf) } catch (_: Exception) { -1 }
                if (l > 0) {
                    val readAt = channel.nowMs()
                    if (firstReadAt < 0) firstReadAt = readAt
                    busMonitor?.noteActivity(readAt)
                    raw.write(readBuf, 0, l)
                    // raw is the parse buffer and is compacted below; frameBuffer only grows, up
                    // to about 4096 bytes, for diagnostics.
                    if (frameBuffer.size() < 4096) frameBuffer.write(readBuf, 0, l)
                    // A conflict is only recorded here; the attempt keeps reading for its own
                    // reply.
                    if (hasExternalTraffic(frameAssembler, readBuf, l, readAt, reqCmd, pollingAddress)) conflict = true

                    val bytes = raw.toByteArray()
                    var offset = 0
                    while (offset < bytes.size) {
                        // Walks every frame in the buffer: a parsed result returns at once,
                        // needMore keeps the unfinished tail for the next read, and anything else
                        // is skipped.
                        val parsed = HartFrameCodec.parseNextFrame(bytes, offset, reqCmd)
                        parsed.result?.let { result ->
                            val late = readAt > deadline
                            log(reqCmd, requestData.size, result.data.size,
                                firstReadMs = if (firstReadAt < 0) -1 else (firstReadAt - writeFinishMs),
                                elapsedMs = readAt - txStartMs, ok = true, waitMs,
                                background, attempt, conflict, write, late)
                            return AttemptOutcome(result, conflict, cancelled = false, raw = frameBuffer.toByteArray())
                        }
                        if (parsed.needMore) {
                            offset = parsed.nextOffset
                            break
                        }
                        offset = parsed.nextOffset
                        continue
                    }
                    // Drops consumed bytes from raw so the next read resumes parsing at the
                    // partial frame.
                    if (offset > 0) {
                        val remainingLength = bytes.size - offset
                        raw.reset()
                        if (remainingLength > 0) raw.write(bytes, offset, remainingLength)
                    }
                } else {
                    // With no data the loop polls every 10 ms; an interrupt is restored on the
                    // thread and ends the attempt as cancelled.
                    try { channel.sleepMs(10) } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return AttemptOutcome(null, conflict, cancelled = true, raw = frameBuffer.toByteArray())
                    }
                }
            }

            val total = channel.nowMs()
            log(reqCmd, requestData.size, -1, firstReadMs = if (firstReadAt < 0) -1 else (firstReadAt - writeFinishMs),
                elapsedMs = total - txStartMs, ok = false, waitMs, background, attempt, conflict, write, late = false)
            return AttemptOutcome(null, conflict, cancelled = false, raw = frameBuffer.toByteArray())
        } finally {
            // Records the end time on every exit, including returns from inside the loop.
            myTxEndAt = channel.nowMs()
        }
    }

    private fun hasExternalTraffic(
        assembler: HartFrameAssembler,
        bytes: ByteArray,
        length: Int,
        nowMs: Long,
        expectedCommand: Int,
        pollingAddress: Int,
    ): Boolean {
        // The assembler is created once per attempt, so frames can span reads. Any REQUEST or BACK
        // frame is foreign traffic; a RESPONSE counts only if it carries another command and is
        // not addressed to us.
        return assembler.feed(bytes, length, nowMs).any { busFrame ->
            when (busFrame.kind) {
                HartBusFrameKind.REQUEST, HartBusFrameKind.BACK -> true
                HartBusFrameKind.RESPONSE -> {
                    busFrame.effectiveCommand != expectedCommand &&
                        !isAddressedToUs(busFrame, pollingAddress)
                }
            }
        }
    }

    private fun beginRestartGrace() {
        // Each successful cmd42 moves the deadline to now + 20000 ms; the listener fires only when
        // the window first opens.
        restartGraceUntilMs = channel.nowMs() + DEVICE_RESTART_GRACE_MS
        if (!restartActive) {
            restartActive = true
            DdLog.w("HartDll: cmd42 复位成功，进入 ${DEVICE_RESTART_GRACE_MS}ms 设备重启窗口")
            restartListener?.onDeviceRestarting(true)
        }
    }

    private fun clearRestartGrace() {
        // Fires the listener with false only when a window was set, so repeated calls stay silent.
        if (restartActive || restartGraceUntilMs != 0L) {
            restartActive = false
            restartGraceUntilMs = 0L
            restartListener?.onDeviceRestarting(false)
        }
    }

    /**
     * 有暂存的 burst 关闭请求时,在总线静默且(HOST 双主机下)已获授权后发送 cmd109;
     * 未满足条件则保留请求,待下次事务再试。
     */
    private fun maybeSendBurstOff() {
        val request = burstCloseRequest ?: return
        val monitor = busMonitor
        // Without a monitor the request is dropped, since no burst state exists to act on.
        if (monitor == null) {
            burstCloseRequest = null
            return
        }
        val now = channel.nowMs()
        val lastActivity = monitor.lastActivityAtMs
        // Needs 30 ms of bus silence; Long.MIN_VALUE means no activity has been seen, so sending
        // goes ahead.
        if (lastActivity != Long.MIN_VALUE && now - lastActivity < BURST_OFF_LBT_MS) return
        if (arbitration == DdLinkArbitration.HOST && monitor.hasOtherMaster() && !isGrantedNow()) return
        // Sends cmd109 with data [0, low byte of the burst command] to the bursting device's
        // address, using 10 preambles.
        val frame = HartFrameCodec.buildRequest(
            109,
            byteArrayOf(0, (request.command and 0xFF).toByte()),
            request.address,
            0,
            BURST_OFF_PREAMBLE,
        )
        if (frame == null) {
            burstCloseRequest = null
            return
        }
        try {
            channel.write(frame, 0)
        } catch (_: Exception) {
            // A failed write keeps the request pending, so the next transaction tries again.
            return
        }
        DdLog.w("HartDll burst: 用户确认，发送 cmd109 关闭 burst cmd=${request.command} addr=${HartFrameCodec.toHex(request.address)}")
        burstCloseRequest = null
        monitor.clearBurst()
        try {
            // Waits 100 ms after sending; an interrupt is restored, and the caller's check right
            // after this call sees it.
            channel.sleepMs(BURST_OFF_SETTLE_MS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /** 等待令牌授权,超时或被中断返回 false;未监控总线时直接放行。 */
    private fun awaitGrant(maxWaitMs: Int): Boolean {
        if (busMonitor == null) return true
        // Polls every 10 ms until granted or the deadline; the 150 ms background window allows
        // about 15 polls.
        val deadline = channel.nowMs() + maxWaitMs
        while (!Thread.currentThread().isInterrupted) {
            if (isGrantedNow()) return true
            if (channel.nowMs() >= deadline) return false
            try { channel.sleepMs(GRANT_POLL_MS) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return false }
        }
        return false
    }

    private fun isGrantedNow(): Boolean {
        val mon = busMonitor ?: return true
        // The FULL_FRAME profile uses the BLE LBT and RT2 timings and other profiles use the
        // arbiter defaults; RT1 is BLE_RT1_MS in both cases.
        val fullFrame = channel.linkProfile() == DdLinkProfile.FULL_FRAME
        return HartTokenArbiter.isGranted(
            HartBusState(
                nowMs = channel.nowMs(),
                lastActivityAtMs = mon.lastActivityAtMs,
                lastRequestAtMs = mon.lastRequestAtMs,
                lastResponseAtMs = mon.lastResponseAtMs,
                myTxEndAtMs = myTxEndAt,
            ),
            lbtMs = if (fullFrame) BLE_LBT_MS else HartTokenArbiter.LBT_MS,
            rt2WindowMs = if (fullFrame) BLE_RT2_WINDOW_MS else HartTokenArbiter.RT2_MS,
            rt1Ms = BLE_RT1_MS,
        )
    }

    private fun awaitOtherTransactionEnd(maxWaitMs: Int) {
        val mon = busMonitor ?: return
        val deadline = channel.nowMs() + maxWaitMs
        while (channel.nowMs() < deadline && !Thread.currentThread().isInterrupted) {
            val now = channel.nowMs()
            val lastStx = mon.lastRequestAtMs
            val lastAck = mon.lastResponseAtMs
            // Returns at once if no request was ever seen, or the latest response is at or after
            // the latest request. It also returns once the unanswered request is maxWaitMs old, or
            // at the deadline.
            if (lastStx < 0 || lastAck >= lastStx) return
            if (now - lastStx >= maxWaitMs) return
            try { channel.sleepMs(10) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
        }
    }

    private fun drainReceiveBufferIntoMonitor() {
        val mon = busMonitor ?: return
        val readBuf = ByteArray(512)
        // Reads at most 8 × 512 = 4096 bytes and stops at the first empty or failed read.
        repeat(8) {
            val l = try { channel.read(readBuf) } catch (_: Exception) { -1 }
            if (l <= 0) return
            mon.observeExternalBytes(readBuf, l, channel.nowMs())
        }
    }

    private fun busSnapshot(): String {
        val monitor = busMonitor ?: return ""
        val now = channel.nowMs()
        // Ages are shown relative to now; "-" marks a negative timestamp, or myTxEndAt still at 0.
        fun age(timestamp: Long): String = if (timestamp < 0) "-" else "${now - timestamp}ms"
        return "quiet=${age(monitor.lastActivityAtMs)} stx=${age(monitor.lastRequestAtMs)} ack=${age(monitor.lastResponseAtMs)} myEnd=${if (myTxEndAt != 0L) age(myTxEndAt) else "-"}"
    }

    private fun backoff() {
        // Picks a uniform delay of 10 to 50 ms inclusive; an interrupt is restored and seen at the
        // top of the retry loop.
        val sleepMs = Random.nextInt(BACKOFF_MIN_MS, BACKOFF_MAX_MS + 1).toLong()
        try {
            channel.sleepMs(sleepMs)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * 自适应 wait:cmd41 至少 [SELFTEST_TIMEOUT_MS];cmd0 限定在 [SCAN_MIN_TIMEOUT_MS, MAX_TIMEOUT_MS];
     * 响应字节数未知时取 defaultTimeout 与 profile 下限的较大值,否则按字节数估算。
     */
    private fun computeWaitMs(reqCmd: Int, reqLen: Int, expectedReplyBytes: Int, defaultTimeoutMs: Int): Int {
        // cmd41 and unknown-length replies are not capped by MAX_TIMEOUT_MS; only the byte
        // estimate and cmd0 are bounded.
        if (reqCmd == 41) return maxOf(defaultTimeoutMs, SELFTEST_TIMEOUT_MS)
        if (reqCmd == 0) return defaultTimeoutMs.coerceIn(SCAN_MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
        val isModem = channel.linkProfile() == DdLinkProfile.FULL_FRAME
        val minReply = if (isModem) FULL_FRAME_MIN_TIMEOUT_MS else BYTE_STREAM_MIN_TIMEOUT_MS
        val marginMs = if (isModem) FULL_FRAME_MARGIN_MS else BYTE_STREAM_MARGIN_MS
        val observed = observedReplyMax[reqCmd] ?: -1
        // A caller's estimate is raised to the largest reply already observed; with no estimate,
        // the observed maximum is used alone.
        val known = if (expectedReplyBytes >= 0) maxOf(expectedReplyBytes, observed) else observed
        if (known < 0) return maxOf(defaultTimeoutMs, minReply)
        val extHead = if (reqCmd > 0xFF) 4 else 0
        val totalBytes = reqLen + known + extHead
        // Example: byte stream, cmd 3, no request data, 24 reply bytes: 24 × 917 / 100 = 220, plus
        // 310 + 200 gives 730, raised to the 800 floor. Full frame, cmd 1000, 10 + 100 + 4 bytes:
        // 1045 + 910 = 1955.
        val byteTimeMs = (totalBytes.toLong() * BYTE_TIME_X100_MS) / 100L
        val frameOverheadMs = (TURNAROUND_MS + marginMs).toLong()
        return (byteTimeMs + frameOverheadMs).coerceIn(minReply.toLong(), MAX_TIMEOUT_MS.toLong()).toInt()
    }

    private fun log(reqCmd: Int, reqLen: Int, respLen: Int, firstReadMs: Long, elapsedMs: Long, ok: Boolean, waitMs: Int, background: Boolean, attempt: Int, conflict: Boolean, write: Boolean, late: Boolean) {
        // Background successes are never logged; background failures are.
        if (background && ok) return
        val msg = buildString {
            append("DdTx cmd=").append(reqCmd).append(" req=").append(reqLen).append(" resp=").append(respLen)
            append(" firstByte=").append(firstReadMs).append("ms")
            append(" elapsed=").append(elapsedMs).append("ms")
            append(" wait=").append(waitMs).append("ms")
            append(" ok=").append(ok)
            if (reqCmd > 0xFF) append(" ext=1")
            if (background) append(" bg=1")
            if (write) append(" w=1")
            if (attempt > 1) append(" try=").append(attempt)
            if (conflict) append(" conf=1")
            if (late) append(" late=1")
        }
        DdLog.i(msg)
    }

    private fun logRaw(reqCmd: Int, raw: ByteArray) {
        if (raw.isEmpty()) return
        // Hex-dumps at most the first 200 bytes and notes the cut when the capture is longer.
        val max = 200
        DdLog.w(
            "DdTxRaw cmd=" + reqCmd +
                    " len=" + raw.size +
                    (if (raw.size > max) " (前" + max + "B)" else "") +
                    " data=" + HartFrameCodec.toHex(raw, max)
        )
    }

    private fun canRetry(background: Boolean, attempt: Int, maxRetries: Int): Boolean {
        // Background calls never retry; foreground calls retry while attempt ≤ maxRetries.
        return !background && attempt <= maxRetries
    }

    companion object {
        /** 帧与回包间转向(turnaround)开销估算(ms)。 */
        const val TURNAROUND_MS = 310

        /** 单字节传输耗时×100(ms),按字节数估算帧耗时。 */
        const val BYTE_TIME_X100_MS = 917

        /** 双主机前台事务等授权窗口,失败进 backoff 重试。 */
        const val GRANT_WAIT_MS = 1500

        /** 后台事务等授权窗口,失败不重试。 */
        const val BACKGROUND_GRANT_WAIT_MS = 150

        /** 等授权轮询间隔。 */
        const val GRANT_POLL_MS = 10L

        /** 字节流 profile 的超时下限。 */
        const val BYTE_STREAM_MIN_TIMEOUT_MS = 800

        /** 全帧模式基础超时下限。 */
        const val FULL_FRAME_MIN_TIMEOUT_MS = 1500

        /** 字节流 profile 的应答超时余量。 */
        const val BYTE_STREAM_MARGIN_MS = 200

        /** 全帧 profile 的应答超时余量。 */
        const val FULL_FRAME_MARGIN_MS = 600

        /** cmd0 扫描的超时下限。 */
        const val SCAN_MIN_TIMEOUT_MS = 300

        /** cmd41 自检的超时下限。 */
        const val SELFTEST_TIMEOUT_MS = 10000

        /** 最大 wait,防极端异常把事务拖死。 */
        const val MAX_TIMEOUT_MS = 5000

        /** MODEM 双主机下等待对方事务(STX→ACK)结束的时长:读 / 写。 */
        const val OTHER_TX_END_WAIT_READ_MS = 150
        /**
         * The longer wait is used for write transactions.
         */
        const val OTHER_TX_END_WAIT_WRITE_MS = 350

        /** MODEM 仲裁下超出等待时长后的迟到响应宽限。 */
        const val MODEM_LATE_GRACE_MS = 300

        /** MODEM 双主机下额外的应答等待余量。 */
        const val MODEM_QUEUE_ALLOWANCE_MS = 1000

        /** HOST 仲裁下的迟到响应宽限。 */
        const val HOST_LATE_GRACE_MS = 100

        /** 默认失败重试次数。 */
        const val DEFAULT_RETRY_COUNT = 2

        /** 用户可配 retry 上限。 */
        const val MAX_RETRY_COUNT = 5

        /** 随机 backoff 范围(ms)。 */
        const val BACKOFF_MIN_MS = 10

        const val BACKOFF_MAX_MS = 50

        /** 令牌仲裁时长参数(ms)。 */
        const val BLE_LBT_MS = 10L
        /**
         * RT1 uses this value for every link profile, not only FULL_FRAME.
         */
        const val BLE_RT1_MS = 400L
        const val BLE_RT2_WINDOW_MS = 200L

        /** 发送 cmd109 关闭 burst:发送前总线静默要求、前导码数、发送后等待。 */
        const val BURST_OFF_LBT_MS = 30L
        const val BURST_OFF_PREAMBLE = 10
        const val BURST_OFF_SETTLE_MS = 100L

        /** 对方主机在此时长内有活动则暂停后台轮询。 */
        const val DUAL_BACKGROUND_QUIET_MS = 5_000L

        /** cmd42 复位后的设备重启窗口,期间停后台并禁止重试。 */
        const val DEVICE_RESTART_GRACE_MS = 20_000L

    }
}
