package eu.mirovan.rethis.shared.request.cluster

public sealed class ClusterSyncSlotsOption {
    /** Arguments sent as they are after CLUSTER SYNCSLOTS. */
    public data class Other(val args: List<String>) : ClusterSyncSlotsOption()
}
