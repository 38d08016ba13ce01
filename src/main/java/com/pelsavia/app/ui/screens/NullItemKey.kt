/*
 * Item key function that gives null for every item, whatever it is passed.
 */
package com.pelsavia.app.ui.screens

private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
