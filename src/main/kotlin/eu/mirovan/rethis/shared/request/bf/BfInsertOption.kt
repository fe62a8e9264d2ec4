/*
 * The options of BF.INSERT as a closed set. Three carry a value, and NoCreate and NonScaling are
 * bare flags.
 */
package eu.mirovan.rethis.shared.request.bf

public sealed class BfInsertOption {
    public data class Capacity(val capacity: Long) : BfInsertOption()
    public data class Error(val error: Double) : BfInsertOption()
    public data class Expansion(val expansion: Long) : BfInsertOption()
    public data object NoCreate : BfInsertOption()
    public data object NonScaling : BfInsertOption()
}
