/*
 * Holds a private no-argument callback whose invoke does nothing.
 */
package com.pelnotra.app.ui.screens

private object WebDavScreenNoOp : () -> Unit {
    override fun invoke() {}
}
