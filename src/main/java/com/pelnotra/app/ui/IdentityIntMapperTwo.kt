package com.pelnotra.app.ui

/**
 * Second identity mapper: Int -> Int.
 */
internal object IdentityIntMapperTwo : (Int) -> Int {
    /**
     * Returns the index unchanged, including negative values.
     */
    override fun invoke(realIndex: Int) = realIndex
}
