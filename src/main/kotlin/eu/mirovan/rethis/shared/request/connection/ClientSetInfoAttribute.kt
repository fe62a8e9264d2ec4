/*
 * The attribute CLIENT SETINFO sets: the library name or its version.
 */
package eu.mirovan.rethis.shared.request.connection

public sealed class ClientSetInfoAttribute {
    public data class LibName(val name: String) : ClientSetInfoAttribute()
    public data class LibVer(val version: String) : ClientSetInfoAttribute()
}
