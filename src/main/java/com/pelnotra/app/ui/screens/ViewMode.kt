package com.pelnotra.app.ui.screens

/** Enum para los modos de vista disponibles */
private enum class ViewMode {
    /**
     * Declaration order fixes ordinals: LIST is 0, MUSIC is 1.
     */
    LIST, MUSIC
}
