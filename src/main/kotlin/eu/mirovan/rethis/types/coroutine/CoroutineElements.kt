package eu.mirovan.rethis.types.coroutine

import eu.mirovan.rethis.providers.RedisConnection
import eu.mirovan.rethis.shared.types.CommandRequest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Set while a pipeline block runs: its commands are queued here and sent together afterwards. */
public class CoPipelineCtx(public val pipelined: MutableList<CommandRequest> = mutableListOf()) :
    AbstractCoroutineContextElement(Key) {
    public companion object Key : CoroutineContext.Key<CoPipelineCtx>
}

/** Set while a block runs on one held connection; [isTx] inside MULTI ... EXEC. */
public class CoLocalConn(public val connection: RedisConnection, public val isTx: Boolean) :
    AbstractCoroutineContextElement(Key) {
    public companion object Key : CoroutineContext.Key<CoLocalConn>
}
