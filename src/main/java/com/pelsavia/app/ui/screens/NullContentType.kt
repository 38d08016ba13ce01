/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.pelsavia.app.ui.screens

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
