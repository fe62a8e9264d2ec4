/*
 * Sends a VADD command and returns its decoded Boolean reply. The request is encoded once. Each
 * attempt then queues it in an enclosing pipeline, sends it on a coroutine-local connection, or
 * routes it through the topology, and failed attempts are retried with growing delays. A metrics
 * observation is opened only outside pipelines and transactions. It is closed with the attempt
 * count and outcome whether the call succeeds or throws.
 */
package eu.mirovan.rethis.command.vector

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.vector.VAddCommandCodec
import eu.mirovan.rethis.shared.decoders.general.BulkErrorDecoder
import eu.mirovan.rethis.shared.decoders.general.SimpleErrorDecoder
import eu.mirovan.rethis.shared.request.vector.VAddInput
import eu.mirovan.rethis.shared.request.vector.VAddOption
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.utils.EMPTY_BUFFER
import eu.mirovan.rethis.topology.classifyCommandOutcome
import eu.mirovan.rethis.types.coroutine.CoLocalConn
import eu.mirovan.rethis.types.coroutine.CoPipelineCtx
import eu.mirovan.rethis.types.interfaces.CommandOutcome
import io.ktor.util.logging.isDebugEnabled
import io.ktor.util.logging.isTraceEnabled
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.io.Buffer

/**
 * Adds [element] with the vector described by [input] to the vector set stored at [key].
 */
public suspend fun ReThis.vAdd(
    key: String,
    input: VAddInput,
    element: String,
    vararg options: VAddOption,
): Boolean {
    // With withSlots set, the request is built by encodeWithSlot; otherwise by the plain encode.
    val request = if (cfg.withSlots) {
        VAddCommandCodec.encodeWithSlot(cfg.charset, key, input, element, *options)
    } else {
        VAddCommandCodec.encode(cfg.charset, key, input, element, *options)
    }
    val coCtx = coroutineContext
    val localConn: CoLocalConn? = coCtx[CoLocalConn.Key]
    // Inside a pipeline or a transaction the observation is null, so the completed calls below do
    // nothing.
    val observation = if (coCtx[CoPipelineCtx.Key] == null && localConn?.isTx != true) {
        topology.cfg.metricsRecorder?.commandStarted(request.command)
    } else {
        null
    }
    // Shared with runWithRetry, which sets it before each attempt, so the observation reports how
    // many attempts were made.
    var attempts = 0
    fun logSubstituted() {
        val logger = topology.cfg.loggerFactory.get("eu.mirovan.rethis.topology.TopologyManager")
        if (logger.isDebugEnabled) {
            logger.debug(
                "Response substituted to EMPTY_BUFFER and will be handled as default response since it been executed in special construction",
            )
        }
    }
    // Any failure inside the attempt is handed to topology.handleFailure, whose return value or
    // exception becomes the attempt's outcome.
    suspend fun runAttempt(): Buffer = runCatching {
        val pipeLine = coroutineContext[CoPipelineCtx.Key]
        val localConn = coroutineContext[CoLocalConn.Key]
        when {
            pipeLine != null -> {
                // The request is only queued here; EMPTY_BUFFER stands in for the reply, so
                // decoding treats it as the default response.
                pipeLine.pipelined += request
                logSubstituted()
                EMPTY_BUFFER
            }
            localConn != null -> {
                val raw = localConn.connection.doRequest(request.data)
                raw.run {
                    // The first byte gives the RESP type; for the two error types it is skipped
                    // before the error body is decoded.
                    val peekedByte = this[0]
                    when (val code = RespCode.fromCode(peekedByte)) {
                        RespCode.SIMPLE_ERROR -> SimpleErrorDecoder.decode(apply { skip(1) }, topology.cfg.charset, code)
                        RespCode.BULK_ERROR -> BulkErrorDecoder.decode(apply { skip(1) }, topology.cfg.charset, code)
                        else -> {
                            // Inside a transaction a non-error reply is replaced by EMPTY_BUFFER
                            // instead of being returned for decoding.
                            if (!localConn.isTx) this else {
                                logSubstituted()
                                EMPTY_BUFFER
                            }
                        }
                    }
                }
            }
            else -> topology.route(request).execute(request)
        }
    }.getOrElse { topology.handleFailure(request, it) }

    // Makes up to the configured number of attempts; the last one runs after the retried ones.
    suspend fun runWithRetry(): Buffer {
        val topologyCfg = topology.cfg
        val logger = topologyCfg.loggerFactory.get("eu.mirovan.rethis.ReThis")
        // Each failure multiplies the wait by factor, capped at maxDelay: with 100 ms, factor 2
        // and a 500 ms cap the waits run 100, 200, 400, 500.
        var currentDelay = topologyCfg.retry.initialDelay.inWholeMilliseconds
        var ex: Exception? = null
        // With times 3 this loop makes attempts 1 and 2; with times 1 or less it runs zero times.
        repeat(topologyCfg.retry.times - 1) { attempt ->
            if (logger.isTraceEnabled) {
                logger.trace("Attempt ${attempt + 1} of ${topologyCfg.retry.times}")
            }
            try {
                attempts = attempt + 1
                return runAttempt()
            } catch (e: Exception) {
                logger.debug("Caught exception at ${attempt + 1} attempt", e)
                val previous = ex
                // The first failure is kept and later ones are attached to it as suppressed
                // exceptions.
                if (previous == null) ex = e else previous.addSuppressed(e)
                delay(currentDelay)
                currentDelay = (currentDelay * topologyCfg.retry.factor).toLong()
                    .coerceAtMost(topologyCfg.retry.maxDelay.inWholeMilliseconds)
            }
        }
        // The final attempt is number times, or 1 when times is 1 or less; its failure joins the
        // first one's.
        attempts = topologyCfg.retry.times.coerceAtLeast(1)
        try {
            return runAttempt()
        } catch (e: Exception) {
            // A cancellation or timeout is thrown as it is, so it is reported as one.
            if (e is CancellationException) throw e
            ex?.addSuppressed(e)
            // With no earlier failure, the final attempt's exception is thrown unchanged.
            throw ex ?: e
        }
    }

    // Any Throwable is classified for the observation and then rethrown.
    val buffer = try {
        runWithRetry().also { observation?.completed(attempts, CommandOutcome.OK) }
    } catch (e: Throwable) {
        observation?.completed(attempts, classifyCommandOutcome(e))
        throw e
    }
    // The raw reply buffer, which may be EMPTY_BUFFER, is turned into the Boolean result here.
    return VAddCommandCodec.decode(buffer, cfg.charset)
}
