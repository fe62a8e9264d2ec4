package eu.mirovan.rethis.shared.request.scripting

/** What FUNCTION RESTORE does with the libraries already loaded; each name is sent as its token. */
public enum class FunctionRestoreOption { FLUSH, APPEND, REPLACE }
