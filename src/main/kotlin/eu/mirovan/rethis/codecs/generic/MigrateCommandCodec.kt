package eu.mirovan.rethis.codecs.generic

import eu.mirovan.rethis.shared.decoders.general.SimpleStringDecoder
import eu.mirovan.rethis.shared.request.generic.MigrateKey
import eu.mirovan.rethis.shared.request.generic.MigrateOption
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.KeyAbsentException
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.CRC16
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.shared.utils.validateSlot
import eu.mirovan.rethis.utils.RedisToken
import eu.mirovan.rethis.utils.parseCode
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import eu.mirovan.rethis.utils.writeLongArg
import io.ktor.utils.io.core.toByteArray

import java.nio.charset.Charset

import kotlinx.io.Buffer

// MIGRATE host port key|"" destination-db timeout [COPY] [REPLACE] [AUTH password | AUTH2 username password] [KEYS key [key ...]]

internal object MigrateCommandCodec {
    /**
     * No array prefix, because the element count depends on the keys and options.
     */
    private val COMMAND_HEADER = "$7\r\nMIGRATE\r\n".encodeToByteArray()
    private const val BLOCKING_STATUS = false

    fun encode(
        charset: Charset,
        host: String,
        port: Long,
        keySelector: MigrateKey,
        destinationDb: Long,
        timeout: Long,
        vararg option: MigrateOption,
    ): CommandRequest {
        // MIGRATE, host, port, key position, db and timeout are always sent. This count must match
        // the tokens written below.
        var argCount = 6
        for (opt in option) {
            when (opt) {
                is MigrateOption.Copy -> argCount += 1
                is MigrateOption.Replace -> argCount += 1
                is MigrateOption.Auth -> argCount += 2
                is MigrateOption.Auth2 -> argCount += 3
            }
        }
        // Several keys go after a trailing KEYS token.
        if (keySelector is MigrateKey.Multiple) argCount += 1 + keySelector.keys.size

        val buffer = Buffer()
        buffer.writeArrayHeader(argCount)
        buffer.write(COMMAND_HEADER)
        buffer.writeBulkString(host.toByteArray(charset))
        buffer.writeLongArg(port, charset)
        // The key position holds the single key, or an empty string when KEYS follows.
        when (keySelector) {
            is MigrateKey.Single -> buffer.writeBulkString(keySelector.key.toByteArray(charset))
            is MigrateKey.Multiple -> buffer.writeBulkString(ByteArray(0))
        }
        buffer.writeLongArg(destinationDb, charset)
        buffer.writeLongArg(timeout, charset)
        for (opt in option) {
            when (opt) {
                is MigrateOption.Copy -> buffer.writeBulkString(RedisToken.COPY)
                is MigrateOption.Replace -> buffer.writeBulkString(RedisToken.REPLACE)
                is MigrateOption.Auth -> {
                    buffer.writeBulkString(RedisToken.AUTH)
                    buffer.writeBulkString(opt.password.toByteArray(charset))
                }
                is MigrateOption.Auth2 -> {
                    buffer.writeBulkString(RedisToken.AUTH2)
                    buffer.writeBulkString(opt.username.toByteArray(charset))
                    buffer.writeBulkString(opt.password.toByteArray(charset))
                }
            }
        }
        // KEYS must be the last tokens of the command.
        if (keySelector is MigrateKey.Multiple) {
            buffer.writeBulkString(RedisToken.KEYS)
            keySelector.keys.forEach { buffer.writeBulkString(it.toByteArray(charset)) }
        }

        return CommandRequest(buffer, RedisOperation.WRITE, BLOCKING_STATUS, "MIGRATE")
    }

    fun encodeWithSlot(
        charset: Charset,
        host: String,
        port: Long,
        keySelector: MigrateKey,
        destinationDb: Long,
        timeout: Long,
        vararg option: MigrateOption,
    ): CommandRequest {
        val keys = when (keySelector) {
            is MigrateKey.Single -> listOf(keySelector.key)
            is MigrateKey.Multiple -> keySelector.keys
        }
        // Every key must hash to one slot; none at all is refused.
        val slot = keys.fold<String, Int?>(null) { acc, arg -> acc.validateSlot(CRC16.lookup(arg.toByteArray(charset))) }
            ?: throw KeyAbsentException("Expected key is not provided")
        return encode(charset, host, port, keySelector, destinationDb, timeout, *option)
            .withSlot(slot % 16384)
    }

    /**
     * "OK", or "NOKEY" when none of the keys was found.
     */
    fun decode(
        input: Buffer,
        charset: Charset,
    ): String {
        val code = input.parseCode(RespCode.SIMPLE_STRING)
        return when (code) {
            RespCode.SIMPLE_STRING -> SimpleStringDecoder.decode(input, charset, code)
            else -> throw UnexpectedResponseType("Expected [SIMPLE_STRING] but got $code", input.tryInferCause(code))
        }
    }
}
