package eu.mirovan.rethis.shared.request.common

/** The NX/XX and GT/LT conditions of an expiry or score update. */
public sealed class UpdateStrategyOption {
    public sealed class ExistenceRule : UpdateStrategyOption()
    public sealed class ComparisonRule : UpdateStrategyOption()

    public data object NX : ExistenceRule()
    public data object XX : ExistenceRule()
    public data object GT : ComparisonRule()
    public data object LT : ComparisonRule()
}
