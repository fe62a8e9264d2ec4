/*
 * Which end a sorted-set pop takes: the lowest or the highest scores.
 */
package eu.mirovan.rethis.shared.request.sortedset

public enum class ZPopCommonOption { MIN, MAX }
