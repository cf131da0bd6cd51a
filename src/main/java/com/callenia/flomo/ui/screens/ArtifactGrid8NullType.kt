/*
 * A function object that ignores its argument and always returns null.
 */
package com.callenia.flomo.ui.screens

internal object ArtifactGrid8NullType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
