/*
 * Draws the inside of the test-connection button: a small spinner while a test runs, or else a
 * network-check icon, followed by a gap and the label. The isTesting flag is a plain Boolean taken
 * when the object is built, so the caller must build a new instance with the new flag for the view
 * to change.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TestConnectionButtonContent(private val isTesting: Boolean) {

    @Composable
    operator fun invoke(scope: RowScope) {

        if (isTesting) {

            // The spinner is 16dp with a 2dp stroke, a little smaller than the 18dp icon it
            // replaces.
            CircularProgressIndicator(

                modifier = Modifier.size(16.dp),

                strokeWidth = 2.dp

            )

        } else {

            Icon(Icons.Default.NetworkCheck, null, Modifier.size(18.dp))

        }

        // The 8dp gap is drawn in both states, so the label keeps the same spacing from the icon
        // or spinner.
        Spacer(Modifier.width(8.dp))

        Text("测试连接")

    }

}
