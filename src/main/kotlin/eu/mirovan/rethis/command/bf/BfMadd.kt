package eu.mirovan.rethis.command.bf

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.codecs.bf.BfMAddCommandCodec
import eu.mirovan.rethis.shared.decoders.general.BulkErrorDecoder
import eu.mirovan.rethis.shared.decoders.general.SimpleErrorDecoder
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.utils.EMPTY_BUFFER
import eu.mirovan.rethis.topology.classifyCommandOutcome
import eu.mirovan.rethis.types.coroutine.CoLocalConn
import eu.mirovan.rethis.types.coroutine.CoPipelineCtx
import eu.mirovan.rethis.types.interfaces.CommandOutcome
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.io.Buffer

/**
 * BF.MADD is a Bloom-filter command.
 *
 * Adds the given items to the Bloom filter stored at [key].
 *
 * @param key Key name for filter.
 * @param item Elements to be added to the filter.
 */
public suspend fun ReThis.bfMAdd(key: String, item: Array<out String>): RType {
    // Slot-aware encoding is used only when the config enables slots; otherwise the plain encoding
    // is used.
    val request = if (cfg.withSlots) BfMAddCommandCodec.encodeWithSlot(cfg.charset, key, *item)
    else BfMAddCommandCodec.encode(cfg.charset, key, *item)

    // Commands queued in a pipeline or a transaction are not observed on their own.
    val initialCtx = currentCoroutineContext()
    val observe = initialCtx[CoPipelineCtx] == null && initialCtx[CoLocalConn]?.isTx != true
    // obs stays null when the command is not observed or no metrics recorder is set, so every
    // later report is skipped.
    val obs = if (observe) topology.cfg.metricsRecorder?.commandStarted(request.command) else null
    var attempts = 0

    fun warnOfSubstitution() {
        val logger = topology.cfg.loggerFactory.get("eu.mirovan.rethis.topology.TopologyManager")
        if (logger.isDebugEnabled) {
            logger.debug(
                "Response substituted to EMPTY_BUFFER and will be handled as default response since it been executed in special construction",
            )
        }
    }

    suspend fun attempt(index: Int): Buffer {
        // Records how many attempts ran, for the completion report.
        attempts = index + 1
        val currentCoCtx = currentCoroutineContext()
        val coLocalConn = currentCoCtx[CoLocalConn]
        val coPipeline = currentCoCtx[CoPipelineCtx]
        return runCatching {
            when {
                coPipeline != null -> {
                    // In a pipeline the request is only queued, and the empty buffer is decoded as
                    // the default reply.
                    coPipeline.pipelined.add(request)
                    warnOfSubstitution()
                    EMPTY_BUFFER
                }

                coLocalConn != null -> {
                    val response = coLocalConn.connection.doRequest(request.data)
                    // The first byte is peeked to tell error replies apart from normal ones.
                    val peekedByte = response[0]
                    val code = RespCode.fromCode(peekedByte)
                    when (code) {
                        RespCode.SIMPLE_ERROR -> SimpleErrorDecoder.decode(response.apply { skip(1) }, topology.cfg.charset, code)
                        RespCode.BULK_ERROR -> BulkErrorDecoder.decode(response.apply { skip(1) }, topology.cfg.charset, code)
                        else -> Unit
                    }
                    // Inside a transaction the reply is replaced by an empty buffer.
                    response.takeIf { !coLocalConn.isTx } ?: run {
                        warnOfSubstitution()
                        EMPTY_BUFFER
                    }
                }

                else -> topology.route(request).execute(request)
            }
        }.getOrElse { topology.handleFailure(request, it) }
    }

    val response = try {
        val topologyCfg = topology.cfg
        val logger = topologyCfg.loggerFactory.get("eu.mirovan.rethis.ReThis")
        var currentDelay = topologyCfg.retry.initialDelay.inWholeMilliseconds
        var ex: Exception? = null

        run retry@{
            repeat(topologyCfg.retry.times - 1) { index ->
                val attemptNo = index + 1
                if (logger.isTraceEnabled) logger.trace("Attempt $attemptNo of ${topologyCfg.retry.times}")
                try {
                    return@retry attempt(index)
                } catch (e: Exception) {
                    logger.debug("Caught exception at $attemptNo attempt", e)
                    val previous = ex
                    // The first failure is kept and later ones are attached to it as suppressed.
                    if (previous == null) ex = e else previous.addSuppressed(e)
                    delay(currentDelay)
                }
                // The delay grows by the factor up to maxDelay; initial 100 ms, factor 2 and max
                // 1000 ms give 100, 200, 400, 800, 1000.
                currentDelay = (currentDelay * topologyCfg.retry.factor).toLong()
                    .coerceAtMost(topologyCfg.retry.maxDelay.inWholeMilliseconds)
            }
            // With retry.times of 1 or less the loop is skipped and only this attempt runs; else
            // it is the last of the times attempts, and its failure joins the first one's.
            try {
                attempt((topologyCfg.retry.times - 1).coerceAtLeast(0))
            } catch (e: Exception) {
                // A cancellation or timeout is thrown as it is, so it is reported as one.
                if (e is CancellationException) throw e
                ex?.addSuppressed(e)
                throw ex ?: e
            }
        }.also { obs?.completed(attempts, CommandOutcome.OK) }
    } catch (e: Throwable) {
        // The outcome is reported with the attempt count before the error is rethrown.
        obs?.completed(attempts, classifyCommandOutcome(e))
        throw e
    }

    return BfMAddCommandCodec.decode(response, cfg.charset)
}
