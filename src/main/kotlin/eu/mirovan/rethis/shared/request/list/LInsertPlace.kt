/*
 * Where LINSERT puts the element: before or after the pivot.
 */
package eu.mirovan.rethis.shared.request.list

public enum class LInsertPlace { BEFORE, AFTER }
