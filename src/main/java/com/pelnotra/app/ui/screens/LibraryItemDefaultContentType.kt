/*
 * A content-type function that ignores its item and always returns null.
 */
package com.pelnotra.app.ui.screens

internal object LibraryItemDefaultContentType : (Any) -> Any? {
    override fun invoke(_item: Any): Any? = null
}
