package com.pelnotra.app.ui.theme

/**
 * 主题模式, stored in AppPreferences by ordinal
 */
enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM
}
