package eu.mirovan.rethis.shared.response.cluster

/**
 * What CLUSTER SLOTS says: each range of hash slots, with the node that serves it and its replicas.
 */
data class Cluster(val ranges: List<Range>) {
    /** Slots [start]..[end], both included. */
    data class Range(val start: Int, val end: Int, val master: Node, val replicas: List<Node>)

    /**
     * One node of a range. [host] is its preferred endpoint; an empty host means the node does not
     * know it, and the address the question was sent to is meant, with [port].
     */
    data class Node(val host: String, val port: Int, val id: String)
}
