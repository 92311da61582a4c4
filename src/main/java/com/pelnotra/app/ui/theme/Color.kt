package com.pelnotra.app.ui.theme

import androidx.compose.ui.graphics.Color

/** The accent colour (res/values/colors.xml apple_music_red) */
val AppleMusicRed = Color(0xFFFC3C44)
