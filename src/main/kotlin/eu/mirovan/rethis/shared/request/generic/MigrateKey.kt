package eu.mirovan.rethis.shared.request.generic

/**
 * The keys MIGRATE moves: one key, sent in the key position, or several, sent after KEYS with an
 * empty key position.
 */
sealed class MigrateKey {
    data class Single(val key: String) : MigrateKey()
    data class Multiple(val keys: List<String>) : MigrateKey()
}
