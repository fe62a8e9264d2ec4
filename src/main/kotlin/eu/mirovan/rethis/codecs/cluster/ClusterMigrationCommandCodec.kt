/*
 * Encodes a CLUSTER MIGRATION request whose length grows with the supplied options, and decodes
 * the reply with the general RType decoder without checking its type. Encoding loops over the
 * options twice: first to count arguments so the RESP array header can come first, then to write
 * each option argument as a bulk string after the two command words.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.request.cluster.ClusterMigrationOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString

import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object ClusterMigrationCommandCodec {
    private const val BLOCKING_STATUS = false

    public fun encode(charset: Charset, vararg options: ClusterMigrationOption): CommandRequest {
        var argCount = 0
        // the two command words: CLUSTER MIGRATION
        argCount += 2
        // Example: options with three and one arguments give 2 + 3 + 1 = 6, and with no options
        // the count stays 2.
        for (option in options) {
            when (option) {
                is ClusterMigrationOption.Other -> {
                    argCount += option.args.size
                }
            }
        }
        val buffer = Buffer()
        // This count must match the bulk strings written afterwards, so both loops must treat each
        // option kind the same way.
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        for (option in options) {
            when (option) {
                is ClusterMigrationOption.Other -> {
                    for (arg in option.args) {
                        buffer.writeBulkString(arg.toByteArray(charset))
                    }
                }
            }
        }
        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "CLUSTER MIGRATION")
    }

    public fun decode(input: Buffer, charset: Charset): RType = RTypeDecoder.decode(input, charset)

    public fun encodeWithSlot(charset: Charset, vararg options: ClusterMigrationOption): CommandRequest =
        encode(charset, *options)

    // array header is written separately since the argument count varies
    private val COMMAND_HEADER =
        "$7\r\nCLUSTER\r\n$9\r\nMIGRATION\r\n".encodeToByteArray()
}
