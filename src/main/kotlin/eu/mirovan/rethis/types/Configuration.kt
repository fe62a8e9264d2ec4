package eu.mirovan.rethis.types

import eu.mirovan.rethis.types.common.ReadFrom
import eu.mirovan.rethis.types.common.RespVer
import eu.mirovan.rethis.types.interfaces.MetricsRecorder
import eu.mirovan.rethis.types.interfaces.ReadFromStrategy
import io.ktor.util.logging.KtorSimpleLogger
import java.nio.charset.Charset
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.slf4j.Logger

/** Where the client connects. */
public sealed class Address {
    public data class Standalone(val host: String, val port: Int) : Address()
    public data class Cluster(val seeds: List<Node>) : Address()
    public data class Sentinel(val masterName: String, val sentinels: List<Node>) : Address()
}

public data class Node(val host: String, val port: Int)

/**
 * A command is tried up to [times] times, or once when [times] is 1 or less; the pause after
 * a failure starts at [initialDelay] and grows by [factor] up to [maxDelay].
 */
public data class RetryConfig(
    val times: Int = 3,
    val initialDelay: Duration = 100.milliseconds,
    val factor: Double = 2.0,
    val maxDelay: Duration = 1.seconds,
)

public fun interface LoggerFactory {
    public fun get(name: String): Logger
}

/**
 * The client's settings. [withSlots] is set by the client: true for a cluster, false otherwise.
 * [readFrom] picks the node for read commands; writes always go to the master.
 */
public data class ReThisConfig(
    public val charset: Charset = Charsets.UTF_8,
    public val protocol: RespVer = RespVer.V2,
    public val readFrom: ReadFromStrategy = ReadFrom.Master,
    public val retry: RetryConfig = RetryConfig(),
    public val metricsRecorder: MetricsRecorder? = null,
    public val loggerFactory: LoggerFactory = LoggerFactory { KtorSimpleLogger(it) },
    public val withSlots: Boolean = false,
)
