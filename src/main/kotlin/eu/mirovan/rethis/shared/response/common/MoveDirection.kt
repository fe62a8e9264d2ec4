/*
 * Which end of a list an element moves from or to.
 */
package eu.mirovan.rethis.shared.response.common

public enum class MoveDirection { LEFT, RIGHT }
