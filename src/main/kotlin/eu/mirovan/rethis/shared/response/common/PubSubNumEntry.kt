package eu.mirovan.rethis.shared.response.common

/** A channel and its number of subscribers, as PUBSUB NUMSUB and SHARDNUMSUB answer. */
public data class PubSubNumEntry(val channel: String, val count: Long)
