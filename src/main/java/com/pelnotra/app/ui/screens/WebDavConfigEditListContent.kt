/*
 * Builds the WebDAV configuration edit form as lazy list items: a header, name, server URL,
 * username, password and music path fields, a test-connection row, then two footer items. The
 * caller's MutableState holders are handed to the field builders and to the test action. The
 * caller-supplied testResult and isTesting values set the button state and whether a result row
 * shows.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotra.app.data.entity.WebDavConfig

/**
 * WebDAV 配置编辑表单内容区。
 */
internal class WebDavConfigEditListContent(
    private val name: MutableState<String>,
    private val serverUrl: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val showPassword: MutableState<Boolean>,
    private val musicPath: MutableState<String>,
    private val testResult: Boolean?,
    private val config: WebDavConfig?,
    private val onTest: (WebDavConfig) -> Unit,
    private val isTesting: Boolean
) : (LazyListScope) -> Unit {

    /**
     * Each scope.item call adds one list entry, so the call order here is the on-screen order.
     */
    override fun invoke(scope: LazyListScope) {
        scope.item { WebDavConfigHeader() }

        // Each field builder is constructed, then invoked with the item scope as this.
        scope.item { WebDavNameField(name, { Text("名称") }, { Text("我的网盘") }, { Icon(Icons.Filled.Label, null) })(this) }

        scope.item { WebDavServerUrlField(serverUrl, { Text("服务器地址") }, { Text("https://example.com/dav") }, { Icon(Icons.Filled.Cloud, null) })(this) }

        scope.item { WebDavUsernameField(username, { Text("用户名") }, { Icon(Icons.Filled.Person, null) })(this) }

        scope.item { PasswordField(password, showPassword)(this) }

        scope.item { MusicPathField(musicPath)(this) }

        // The button and the result row share one item, so the result always appears directly
        // under the button.
        scope.item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The button is enabled only when the server URL and username are non-blank and no
                // test is running. For example, a username of "  " disables it. Name, password and
                // path are not checked.
                OutlinedButton(
                    onClick = remember(config, onTest) {
                        // The remember keys are config and onTest, so the action is rebuilt only
                        // when one of those changes.
                        TestConnectionAction(config, onTest, name, serverUrl, username, password, musicPath)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = serverUrl.value.isNotBlank() && username.value.isNotBlank() && !isTesting
                ) {
                    // The button content is invoked in the button's row scope and receives
                    // isTesting.
                    TestConnectionButtonContent(isTesting)(this)
                }
            }

            // A null testResult shows nothing. True shows a check icon and success text, and false
            // shows a cancel icon and failure text.
            testResult?.let { success ->
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Success uses the fixed green 0xFF4CAF50, and failure uses the theme error
                    // color. Text at 88 uses the same pair.
                    Icon(
                        imageVector = if (success) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (success) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (success) "连接成功！" else "连接失败，请检查配置",
                        color = if (success) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                        fontSize = 14.sp
                    )
                }
            }
        }

        // The footer items come after the test row.
        scope.item { WebDavFooterItem() }

        scope.item { WebDavFooterHintItem() }
    }
}
