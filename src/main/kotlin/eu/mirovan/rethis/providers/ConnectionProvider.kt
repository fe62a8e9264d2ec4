package eu.mirovan.rethis.providers

import eu.mirovan.rethis.codecs.cluster.ReadOnlyCommandCodec
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.utils.writeArrayHeader
import eu.mirovan.rethis.utils.writeBulkString
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readByte
import io.ktor.utils.io.readByteArray
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeByteArray
import java.io.EOFException
import java.nio.charset.Charset
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

/** A pool of at most [POOL_SIZE] TCP connections to one node. */
public class ConnectionProvider internal constructor(
    public val host: String,
    public val port: Int,
    private val cfg: ReThisConfig,
    private val selector: SelectorManager,
    private val readOnly: Boolean = false,
) {
    private val permits = Semaphore(POOL_SIZE)
    private val idle = ArrayDeque<RedisConnection>()
    private val lock = Mutex()

    /** True while a connection can be had without waiting: a blocking command holds its own. */
    public fun hasSpareConnection(): Boolean = permits.availablePermits > 0

    /** Sends the request on a connection of its own for the time and returns the one reply. */
    public suspend fun execute(request: CommandRequest): Buffer = withConnection { it.doRequest(request.data) }

    /**
     * Runs [block] with a connection held alone; a connection that failed is closed instead of
     * going back to the pool.
     */
    public suspend fun <T> withConnection(block: suspend (RedisConnection) -> T): T {
        permits.acquire()
        try {
            val connection = lock.withLock { idle.removeLastOrNull() } ?: open()
            val result = try {
                block(connection)
            } catch (e: Throwable) {
                connection.close()
                throw e
            }
            lock.withLock { idle.addLast(connection) }
            return result
        } finally {
            permits.release()
        }
    }

    private suspend fun open(): RedisConnection {
        val connection = RedisConnection(aSocket(selector).tcp().connect(host, port))
        try {
            connection.handshake(rawCommand(cfg.charset, "HELLO", cfg.protocol.literal.toString()))
            if (readOnly) ReadOnlyCommandCodec.decode(connection.doRequest(ReadOnlyCommandCodec.encode(cfg.charset).data), cfg.charset)
        } catch (e: Throwable) {
            connection.close()
            throw e
        }
        return connection
    }

    internal suspend fun close() {
        lock.withLock { idle.forEach { it.close() }; idle.clear() }
    }

    override fun toString(): String = "$host:$port"

    private companion object {
        const val POOL_SIZE = 8
    }
}

/** One TCP connection: each request written is answered by exactly one whole RESP2/RESP3 reply. */
public class RedisConnection internal constructor(private val socket: Socket) {
    private val input = socket.openReadChannel()
    private val output = socket.openWriteChannel(autoFlush = false)
    private val lock = Mutex()

    /** Sends a copy of [data] (the request may be sent again on a retry) and reads its reply. */
    public suspend fun doRequest(data: Buffer): Buffer = doRequests(listOf(data)).single()

    /** Sends every request at once, then reads one reply for each, in order. */
    public suspend fun doRequests(data: List<Buffer>): List<Buffer> = lock.withLock {
        data.forEach { output.writeByteArray(it.copy().readByteArray()) }
        output.flush()
        data.map { Buffer().also { reply -> repeat(repliesTo(it)) { readReply(reply) } } }
    }

    /** PUNSUBSCRIBE is answered once for each pattern it names, or once when it names none. */
    private fun repliesTo(data: Buffer): Int {
        val head = data.copy().readByteArray(minOf(data.size, 32L).toInt()).decodeToString().split("\r\n")
        return if (head.getOrNull(2).equals("PUNSUBSCRIBE", ignoreCase = true)) maxOf(1, head[0].drop(1).toInt() - 1) else 1
    }

    internal suspend fun handshake(request: CommandRequest) {
        val reply = doRequest(request.data)
        if (reply[0] == '-'.code.toByte()) throw IllegalStateException("${request.command} refused: ${reply.readByteArray().decodeToString().trim()}")
    }

    private suspend fun readReply(out: Buffer) {
        val type = input.readByte()
        val line = input.readUTF8Line() ?: throw EOFException("Connection closed by the server")
        out.writeByte(type)
        out.write("$line\r\n".encodeToByteArray())
        when (type.toInt().toChar()) {
            '$', '=', '!' -> line.toInt().takeIf { it >= 0 }?.let { out.write(input.readByteArray(it + 2)) }
            '*', '~', '>' -> repeat(line.toInt().coerceAtLeast(0)) { readReply(out) }
            '%' -> repeat(line.toInt() * 2) { readReply(out) }
            '|' -> repeat(line.toInt() * 2 + 1) { readReply(out) }
        }
    }

    internal fun close() {
        socket.close()
    }
}

/** A command that has no codec (HELLO, MULTI, EXEC, SENTINEL REPLICAS ...), as its words. */
internal fun rawCommand(charset: Charset, vararg words: String, operation: RedisOperation = RedisOperation.WRITE): CommandRequest =
    CommandRequest(
        Buffer().apply {
            writeArrayHeader(words.size)
            words.forEach { writeBulkString(it.toByteArray(charset)) }
        },
        operation,
        false,
        words.joinToString(" "),
    )
