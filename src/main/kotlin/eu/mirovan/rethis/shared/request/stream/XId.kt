package eu.mirovan.rethis.shared.request.stream

public sealed class XId {
    public data class Id(val id: String) : XId()

    /** `$`: the last entry of the stream. */
    public data object LastEntry : XId()
}
