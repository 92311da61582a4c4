package com.pelnotra.app.ui

/**
 * Identity mapper: Int -> Int.
 */
internal object IdentityIntMapper : (Int) -> Int {
    /**
     * Returns the index unchanged, including negative values.
     */
    override fun invoke(realIndex: Int) = realIndex
}
