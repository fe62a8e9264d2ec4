/*
 * Encodes CLUSTER SYNCSLOTS followed by the raw string arguments of each option, and decodes any
 * reply with RTypeDecoder. Arguments are counted first, so the array header written before
 * COMMAND_HEADER matches what follows.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.cluster.ClusterSyncSlotsOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.utils.io.core.toByteArray
import java.nio.charset.Charset
import kotlinx.io.Buffer

object ClusterSyncSlotsCommandCodec {
    private const val BLOCKING_STATUS = false
    fun encode(charset: Charset, vararg options: ClusterSyncSlotsOption): CommandRequest {
        val buffer = Buffer()
        // Two for the command words plus every string in every Other option. With no options the
        // request is a bare two-element array; Other(["a","b"]) plus Other(["c"]) gives 5.
        var argCount = 2
        options.forEach { opt ->
            when(opt) {
                is ClusterSyncSlotsOption.Other -> argCount += opt.args.size
            }
        }
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        options.forEach { opt ->
            when (opt) {
                is ClusterSyncSlotsOption.Other -> opt.args.forEach {
                    // Arguments go out in option order, and within an option in list order, each
                    // as a bulk string.
                    buffer.writeBulkString(it.toByteArray(charset))
                }
            }
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CLUSTER SYNCSLOTS")
    }

        fun encodeWithSlot(charset: Charset, vararg options: ClusterSyncSlotsOption): CommandRequest = encode(charset, *options)

    fun decode(input: Buffer, charset: Charset): RType {
        return RTypeDecoder.decode(input, charset)
    }

    private val COMMAND_HEADER = "$7\r\nCLUSTER\r\n$9\r\nSYNCSLOTS\r\n".encodeToByteArray()
}
