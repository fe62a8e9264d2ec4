package eu.mirovan.rethis.shared.request.bf

/**
 * The single value BF.INFO may be asked for; each name is sent as its token.
 */
enum class BfInfoOption { CAPACITY, SIZE, FILTERS, ITEMS, EXPANSION }
