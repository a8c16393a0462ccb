/*
 * Declares only an empty internal abstract class in the design package.
 */
package eu.elderex.launcher.design

internal abstract class ExternalSyntheticApiModelOutline0
