package eu.mirovan.rethis.shared.request.generic

/**
 * MIGRATE flags: COPY keeps the source key, REPLACE overwrites the target key, AUTH and AUTH2
 * authenticate on the target.
 */
sealed class MigrateOption {
    data object Copy : MigrateOption()
    data object Replace : MigrateOption()
    data class Auth(val password: String) : MigrateOption()
    data class Auth2(val username: String, val password: String) : MigrateOption()
}
