/*
 * The three FILTERBY choices of COMMAND LIST: by module, by ACL category, or by name pattern.
 */
package eu.mirovan.rethis.shared.request.server

public sealed class CommandListFilter {
    public data class Module(val name: String) : CommandListFilter()
    public data class AclCat(val category: String) : CommandListFilter()
    public data class Pattern(val pattern: String) : CommandListFilter()
}
