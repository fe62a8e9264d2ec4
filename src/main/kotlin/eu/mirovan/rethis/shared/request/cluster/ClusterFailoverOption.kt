/*
 * The two modes CLUSTER FAILOVER accepts besides its default one.
 */
package eu.mirovan.rethis.shared.request.cluster

public enum class ClusterFailoverOption { FORCE, TAKEOVER }
