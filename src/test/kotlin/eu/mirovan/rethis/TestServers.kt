package eu.mirovan.rethis

import eu.mirovan.rethis.providers.rawCommand
import eu.mirovan.rethis.shared.decoders.general.RTypeDecoder
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.types.Address
import eu.mirovan.rethis.types.ReThisConfig
import kotlinx.coroutines.runBlocking

/** The servers that src/test/scripts/servers.sh starts. */
object TestServers {
    const val HOST = "127.0.0.1"
    const val STANDALONE = 16379
    const val MIGRATE_TARGET = 16380
    const val SEARCH = 16381
    /** A helper working on the stand-in may run its own copy on another port. */
    val STAND_IN = System.getenv("RETHIS_STAND_IN_PORT")?.toInt() ?: 16390
    val CLUSTER = (17001..17006).toList()
    const val SENTINEL_MASTER = 16400
    const val SENTINEL = 26400
}

/** Runs [block] with a client of the standalone server at [port], then closes it. */
fun <T> withClient(port: Int = TestServers.STANDALONE, cfg: ReThisConfig = ReThisConfig(), block: suspend ReThis.() -> T): T =
    runBlocking {
        ReThis.connect(Address.Standalone(TestServers.HOST, port), cfg).use { it.block() }
    }

/** Sends a command that has no codec, as a test sets up data, and returns its reply. */
suspend fun ReThis.raw(vararg words: String): RType =
    RTypeDecoder.decode(topology.handle(rawCommand(cfg.charset, *words)), cfg.charset)
