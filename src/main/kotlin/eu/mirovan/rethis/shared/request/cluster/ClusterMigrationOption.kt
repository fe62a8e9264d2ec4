package eu.mirovan.rethis.shared.request.cluster

public sealed class ClusterMigrationOption {
    /** Arguments sent as they are after CLUSTER MIGRATION. */
    public data class Other(val args: List<String>) : ClusterMigrationOption()
}
