/*
 * Provides a function object that gives null as the key for any item.
 */
package com.pelnotra.app.ui.screens

private object DefaultItemKey : (Any) -> Any? {

    override fun invoke(item: Any) = null
}
