package com.pelnotra.app.ui

import androidx.activity.ComponentActivity

/**
 * Temporary: stands for the launcher activity until ui/MainActivity.kt (MainScreen) compiles; then
 * MainActivity moves there and this file goes.
 */
class MainActivity : ComponentActivity()
