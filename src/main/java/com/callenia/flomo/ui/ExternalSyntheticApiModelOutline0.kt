/*
 * Declares an empty internal abstract class with no members or behavior.
 */
package com.callenia.flomo.ui

internal abstract class ExternalSyntheticApiModelOutline0 {}
