/*
 * Requests the cluster's slot map with CLUSTER SLOTS and turns the nested array reply into a
 * Cluster value. encode writes only the fixed two-word header, and encodeWithSlot returns that
 * same request because no key picks a node. decode walks each entry: its first two numbers become
 * the slot range, every later element is read as a node, the first node is the master and the rest
 * are replicas.
 */
package eu.mirovan.rethis.codecs.cluster

import eu.mirovan.rethis.shared.decoders.aggregate.ArrayRTypeDecoder
import eu.mirovan.rethis.shared.response.cluster.Cluster
import eu.mirovan.rethis.shared.types.CommandRequest
import eu.mirovan.rethis.shared.types.RType
import eu.mirovan.rethis.shared.types.RedisOperation
import eu.mirovan.rethis.shared.types.RespCode
import eu.mirovan.rethis.shared.types.UnexpectedResponseType
import eu.mirovan.rethis.shared.utils.tryInferCause
import eu.mirovan.rethis.utils.parseCode

import java.nio.charset.Charset

import kotlinx.io.Buffer

public object ClusterSlotsCommandCodec {
    private const val BLOCKING_STATUS = false

    public fun encode(charset: Charset): CommandRequest {
        val buffer = Buffer()
        buffer.write(COMMAND_HEADER)
        return CommandRequest(buffer, RedisOperation.READ, BLOCKING_STATUS, "CLUSTER SLOTS")
    }

    /**
     * Each entry of the reply is `[start, end, master, replica...]` and each node is
     * `[host, port, id, metadata]`; the metadata (7.0+) is left out.
     */
    public fun decode(input: Buffer, charset: Charset): Cluster =
        when (val code = input.parseCode(RespCode.ARRAY)) {
            RespCode.ARRAY -> Cluster(
                ArrayRTypeDecoder.decode(input, charset, code).map { entry ->
                    val fields = (entry as RType.Arr).value
                    // drop(2) skips start and end, so an entry [0, 5460, A, B] yields the nodes A
                    // and B, with A taken as master.
                    val nodes = fields.drop(2).map { node ->
                        val parts = (node as RType.Arr).value
                        // A host that is not a string, or an id absent from a short node entry,
                        // becomes an empty string; the port must be a number, or the cast throws.
                        Cluster.Node(
                            host = (parts[0] as? RType.Str)?.value ?: "",
                            port = (parts[1] as RType.Num).value.toInt(),
                            id = (parts.getOrNull(2) as? RType.Str)?.value ?: "",
                        )
                    }
                    Cluster.Range(
                        start = (fields[0] as RType.Num).value.toInt(),
                        end = (fields[1] as RType.Num).value.toInt(),
                        master = nodes.first(),
                        replicas = nodes.drop(1),
                    )
                },
            )
            else -> throw UnexpectedResponseType("Expected [ARRAY] but got $code", input.tryInferCause(code))
        }

    /**
     * CLUSTER SLOTS has no key, so there is no slot to add.
     */
    public fun encodeWithSlot(charset: Charset): CommandRequest = encode(charset)

    /**
     * "*2" counts both words; "$7" and "$5" are their byte lengths.
     */
    private val COMMAND_HEADER =
        "*2\r\n$7\r\nCLUSTER\r\n$5\r\nSLOTS\r\n".encodeToByteArray()
}
