/*
 * Runs the client against one standalone server inside withClient blocks: plain commands in RESP2
 * and RESP3, a pipeline, and a transaction that EXEC either runs or refuses. A last test starts
 * its own redis-server process on a fixed port, kills and restarts it under the client, and has a
 * metrics recorder count the attempts and outcome of each command.
 */
package eu.mirovan.rethis

import eu.mirovan.rethis.command.bf.bfAdd
import eu.mirovan.rethis.command.bf.bfMAdd
import eu.mirovan.rethis.command.generic.pTtl
import eu.mirovan.rethis.command.generic.pExpire
import eu.mirovan.rethis.command.generic.persist
import eu.mirovan.rethis.command.string.setRange
import eu.mirovan.rethis.command.string.strlen
import eu.mirovan.rethis.command.vector.vAdd
import eu.mirovan.rethis.shared.request.vector.VAddInput
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisError
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.types.ReThisConfig
import eu.mirovan.rethis.types.RetryConfig
import eu.mirovan.rethis.types.common.RespVer
import eu.mirovan.rethis.types.interfaces.CommandObservation
import eu.mirovan.rethis.types.interfaces.CommandOutcome
import eu.mirovan.rethis.types.interfaces.MetricsRecorder
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class ClientTest {
    @Test
    fun commandsRunInBothProtocols() {
        for (protocol in listOf(RespVer.V2, RespVer.V3)) withClient(cfg = ReThisConfig(protocol = protocol)) {
            raw("DEL", "client:a", "client:b")
            // SETRANGE at offset 2 on a missing key pads two zero bytes before abc, so the length
            // is 2 + 3 = 5.
            assertEquals(5L, setRange("client:a", 2, "abc"))
            assertEquals(5L, strlen("client:a"))
            assertEquals(0L, strlen("client:b"))
            assertTrue(pExpire("client:a", 10.seconds))
            assertTrue(pTtl("client:a") in 1..10_000)
            // True because the pExpire above gave the key a time to live.
            assertTrue(persist("client:a"))
            raw("HSET", "client:b", "f", "v")
            // The server's WRONGTYPE error reaches the caller as an UnexpectedResponseType whose
            // cause carries the server's own message.
            assertEquals("WRONGTYPE Operation against a key holding the wrong kind of value", assertFailsWith<UnexpectedResponseType> { strlen("client:b") }.cause?.message)
        }
    }

    @Test
    fun pipelineSendsQueuedCommandsTogetherAndAnswersInOrder() = withClient {
        raw("DEL", "pipe:a")
        val replies = pipeline {
            // Inside the pipeline the command is only queued and its decoder sees an empty buffer,
            // so this 0 is the decoder's default; the real reply, 3, arrives in replies.
            assertEquals(0L, setRange("pipe:a", 0, "xyz"))
            strlen("pipe:a")
            raw("HGET", "pipe:a", "f")
        }
        assertEquals(RType.Num(3), replies[0])
        assertEquals(RType.Num(3), replies[1])
        // A server error inside a pipeline comes back as an RType.Err entry instead of being
        // thrown.
        assertTrue((replies[2] as RType.Err).message.startsWith("WRONGTYPE"))
    }

    @Test
    fun transactionRunsBetweenMultiAndExecAndDiscardsWhenRefused() = withClient {
        raw("DEL", "tx:a", "tx:b")
        val replies = transaction {
            setRange("tx:a", 0, "ab")
            strlen("tx:a")
        }
        assertEquals(listOf(RType.Num(2), RType.Num(2)), replies)
        // Debian's redis-server has no Bloom filter, so BF.ADD is refused while it is queued.
        assertFailsWith<RedisError> {
            transaction {
                setRange("tx:b", 0, "never")
                bfAdd("tx:c", "item")
            }
        }
        // Zero shows that the refused transaction ran none of its commands, the SETRANGE included.
        assertEquals(0L, strlen("tx:b"))
    }

    @Test
    fun serverThatGoesAwayIsRetriedAndObserved() {
        val port = 16382
        // With --save "" the server writes no snapshot, so a restarted server starts without key
        // k.
        fun server() = ProcessBuilder("redis-server", "--port", "$port", "--save", "", "--bind", TestServers.HOST)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val reports = mutableListOf<Pair<Int, CommandOutcome>>()
        val metrics = MetricsRecorder { _ -> CommandObservation { attempts, outcome -> synchronized(reports) { reports += attempts to outcome } } }
        // Four attempts with pauses of 300, 600 and 600 ms between them: 300 × 2 = 600, and 600 ×
        // 2 = 1200 is capped at maxDelay.
        val retry = RetryConfig(times = 4, initialDelay = 300.milliseconds, factor = 2.0, maxDelay = 600.milliseconds)
        var process = server()
        try {
            // Gives the new process time to start listening before the client connects.
            Thread.sleep(300)
            withClient(port, ReThisConfig(retry = retry, metricsRecorder = metrics)) {
                assertEquals(1L, setRange("k", 0, "v"))
                process.destroy()
                process.waitFor()
                process = server()
                // The pooled connection is dead: the first attempt fails, the next one reconnects.
                assertEquals(0L, strlen("k"))
                process.destroy()
                process.waitFor()
                // Gone for good: every one of the times attempts, then the first failure with the
                // others suppressed; bfMAdd and vAdd retry in their own copies of the loop.
                assertEquals(3, assertFailsWith<IOException> { strlen("k") }.suppressed.size)
                assertEquals(3, assertFailsWith<IOException> { bfMAdd("k", arrayOf("x")) }.suppressed.size)
                assertEquals(3, assertFailsWith<IOException> { vAdd("k", VAddInput.Values(listOf(1.0)), "e") }.suppressed.size)
            }
        } finally {
            process.destroy()
        }
        // setRange succeeded on attempt 1, strlen on attempt 2 after the restart, and each of the
        // three commands against the dead server ended after all 4 attempts as CONNECTION_ERROR,
        // the outcome given to an IOException.
        assertEquals(listOf(1 to CommandOutcome.OK, 2 to CommandOutcome.OK) + List(3) { 4 to CommandOutcome.CONNECTION_ERROR }, reports)
    }
}
