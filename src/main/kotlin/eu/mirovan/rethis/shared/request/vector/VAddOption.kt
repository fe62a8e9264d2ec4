package eu.mirovan.rethis.shared.request.vector

/**
 * VADD options. [Reduce] (random projection to fewer dimensions) goes before the vector; the others
 * follow the element. [NoQuant], [Q8] and [Bin] choose the quantization and exclude each other.
 */
sealed class VAddOption {
    data class Reduce(val dim: Long) : VAddOption()
    data object Cas : VAddOption()
    data object NoQuant : VAddOption()
    data object Q8 : VAddOption()
    data object Bin : VAddOption()
    data class Ef(val buildExplorationFactor: Long) : VAddOption()
    data class SetAttr(val attributes: String) : VAddOption()
    data class M(val numLinks: Long) : VAddOption()
}
