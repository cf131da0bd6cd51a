/*
 * Returns null for any argument and never looks at it.
 */
package com.callenia.flomo.ui.screens

private object ArtifactGrid9NullType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
