/*
 * Builds the whole settings list inside a LazyColumn by adding section headers from
 * SettingsSectionHeaders and one item per setting, always in the same fixed order. It keeps no
 * state of its own. Plain values are snapshots taken when the object is built. The MutableState
 * fields are handed to rows, so the rows and the screen share dialog flags, quota numbers and link
 * data. Callbacks are passed through unchanged. Two groups depend on the captured values: the
 * online-only rows appear only when the user is logged in with online features on, and the backup
 * message row appears only while a message is present.
 */
package com.pelnotra.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.pelnotra.app.data.api.AppLink
import com.pelnotra.app.ui.theme.ThemeMode

/** LazyColumn 内容。 */
internal class SettingsLazyListContent(
    private val isLoggedIn: Boolean,
    private val onlineEnabled: Boolean,
    private val exportImportMessage: String?,
    private val username: String,
    private val onAccountClick: () -> Unit,
    private val songCount: Int,
    private val isScanning: Boolean,
    private val onScanMusic: () -> Unit,
    private val scanFolders: Set<String>,
    private val showFolderDialog: MutableState<Boolean>,
    private val themeMode: ThemeMode,
    private val showThemeDialog: MutableState<Boolean>,
    private val navigationMode: String,
    private val showNavigationModeDialog: MutableState<Boolean>,
    private val showBottomNavOrderDialog: MutableState<Boolean>,
    private val searchTabEnabled: Boolean,
    private val onSearchTabEnabledChange: (Boolean) -> Unit,
    private val onOnlineEnabledChange: (Boolean) -> Unit,
    private val pendingOnlineEnable: MutableState<Boolean>,
    private val showSupportDialog: MutableState<Boolean>,
    private val webDavEnabled: Boolean,
    private val onWebDavEnabledChange: (Boolean) -> Unit,
    private val apiBaseUrl: String,
    private val showApiDialog: MutableState<Boolean>,
    private val playbackQuality: String,
    private val showQualityDialog: MutableState<Boolean>,
    private val showImportDialog: MutableState<Boolean>,
    private val isImporting: Boolean,
    private val onDownloadManagerClick: () -> Unit,
    private val downloadDir: String,
    private val showDownloadDirDialog: MutableState<Boolean>,
    private val quotaDailyFree: MutableState<Int?>,
    private val quotaExtra: MutableState<Int?>,
    private val quotaUsedToday: MutableState<Int?>,
    private val quotaRemaining: MutableState<Int?>,
    private val showRedeemDialog: MutableState<Boolean>,
    private val onExportPlaylists: () -> Unit,
    private val isExportingPlaylists: Boolean,
    private val onImportPlaylists: () -> Unit,
    private val isImportingPlaylists: Boolean,
    private val onClearExportImportMessage: () -> Unit,
    private val onFloatingLyricsSettingsClick: () -> Unit,
    private val onLoadAnnouncements: () -> Unit,
    private val unreadMessageCount: Int,
    private val onMessagesClick: () -> Unit,
    private val showAnnouncementHistory: MutableState<Boolean>,
    private val isLoadingLinks: MutableState<Boolean>,
    private val context: Context,
    private val dynamicLinks: MutableState<List<AppLink>>,
    private val currentVersion: String,
    private val onCheckUpdate: () -> Unit
) : (LazyListScope) -> Unit {
    // Each call to item adds one entry, and the order of the calls is the order on screen, so
    // moving a call moves the row. Each row object is built inside its item lambda from the values
    // this object captured, so a change to a plain value needs a new SettingsLazyListContent.
    override fun invoke(lazyColumn: LazyListScope) {
        // Headers are ready-made item content taken from SettingsSectionHeaders and passed
        // directly, without being wrapped in a new lambda.
        lazyColumn.item(content = SettingsSectionHeaders.accountHeader)
        lazyColumn.item {
            // The row is created inside the item lambda so it can be invoked with this item's
            // LazyItemScope as its scope.
            AccountSettingsItem(
                isLoggedIn = isLoggedIn,
                username = username,
                onAccountClick = onAccountClick
            ).invoke(scope = this)
        }
        // The library section is always shown: song count, scanning and scan folders, whatever the
        // login or online state.
        lazyColumn.item(content = SettingsSectionHeaders.libraryHeader)
        lazyColumn.item {
            SongCountItem(songCount = songCount).invoke(scope = this)
        }
        lazyColumn.item {
            ScanMusicItem(isScanning = isScanning, onScanMusic = onScanMusic).invoke(scope = this)
        }
        lazyColumn.item {
            ScanFoldersItem(scanFolders = scanFolders, showFolderDialog = showFolderDialog).invoke(scope = this)
        }
        lazyColumn.item(content = SettingsSectionHeaders.appearanceHeader)
        lazyColumn.item {
            ThemeItem(themeMode = themeMode, showThemeDialog = showThemeDialog).invoke(scope = this)
        }
        lazyColumn.item {
            NavigationModeItem(
                navigationMode = navigationMode,
                showNavigationModeDialog = showNavigationModeDialog
            ).invoke(scope = this)
        }
        lazyColumn.item {
            BottomNavOrderItem(showBottomNavOrderDialog = showBottomNavOrderDialog).invoke(scope = this)
        }
        lazyColumn.item {
            SearchTabItem(
                searchTabEnabled = searchTabEnabled,
                onSearchTabEnabledChange = onSearchTabEnabledChange
            ).invoke(scope = this)
        }
        lazyColumn.item(content = SettingsSectionHeaders.onlineHeader)
        lazyColumn.item {
            // This row gets both the pending flag and the support dialog flag, because turning the
            // switch on is deferred behind the support dialog instead of being applied directly.
            SettingsOnlineItem(
                isLoggedIn = isLoggedIn,
                onlineEnabled = onlineEnabled,
                onOnlineEnabledChange = onOnlineEnabledChange,
                pendingOnlineEnable = pendingOnlineEnable,
                showSupportDialog = showSupportDialog
            ).invoke(scope = this)
        }
        lazyColumn.item {
            WebDavItem(
                webDavEnabled = webDavEnabled,
                onWebDavEnabledChange = onWebDavEnabledChange
            ).invoke(scope = this)
        }
        // Six rows are added only when both flags are true. For example, a user who is logged in
        // but has online features off sees none of the API URL, quality, import, download manager,
        // download folder and quota rows. The four quota values are passed as state objects
        // instead of plain numbers, and each of them may hold null.
        if (isLoggedIn && onlineEnabled) {
            lazyColumn.item {
                ApiBaseUrlItem(
                    apiBaseUrl = apiBaseUrl,
                    showApiDialog = showApiDialog
                ).invoke(scope = this)
            }
            lazyColumn.item {
                PlaybackQualityItem(
                    playbackQuality = playbackQuality,
                    showQualityDialog = showQualityDialog
                ).invoke(scope = this)
            }
            lazyColumn.item {
                ImportItem(
                    showImportDialog = showImportDialog,
                    isImporting = isImporting
                ).invoke(scope = this)
            }
            lazyColumn.item {
                DownloadManagerItem(onDownloadManagerClick = onDownloadManagerClick).invoke(scope = this)
            }
            lazyColumn.item {
                DownloadDirItem(
                    downloadDir = downloadDir,
                    showDownloadDirDialog = showDownloadDirDialog
                ).invoke(scope = this)
            }
            lazyColumn.item {
                // The row gets the redeem dialog flag together with the quota numbers, so it can
                // open that dialog.
                RedeemQuotaItem(
                    quotaDailyFree = quotaDailyFree,
                    quotaExtra = quotaExtra,
                    quotaUsedToday = quotaUsedToday,
                    quotaRemaining = quotaRemaining,
                    showRedeemDialog = showRedeemDialog
                ).invoke(scope = this)
            }
        }
        // The backup section is always present, whatever the login or online state; only its
        // message row depends on a value.
        lazyColumn.item(content = SettingsSectionHeaders.backupHeader)
        lazyColumn.item {
            ExportPlaylistsItem(
                onExportPlaylists = onExportPlaylists,
                isExportingPlaylists = isExportingPlaylists
            ).invoke(scope = this)
        }
        lazyColumn.item {
            ImportPlaylistsItem(
                onImportPlaylists = onImportPlaylists,
                isImportingPlaylists = isImportingPlaylists
            ).invoke(scope = this)
        }
        // exportImportMessage is a val, so after this null check it is passed on as non-null. The
        // row exists only while a message is set, and it also receives the callback that clears
        // the message.
        if (exportImportMessage != null) {
            lazyColumn.item {
                ExportImportMessageItem(
                    exportImportMessage = exportImportMessage,
                    onClearExportImportMessage = onClearExportImportMessage
                ).invoke(scope = this)
            }
        }
        lazyColumn.item(content = SettingsSectionHeaders.lyricsHeader)
        lazyColumn.item {
            FloatingLyricsItem(onFloatingLyricsSettingsClick = onFloatingLyricsSettingsClick).invoke(scope = this)
        }
        lazyColumn.item(content = SettingsSectionHeaders.messagesHeader)
        lazyColumn.item {
            // The announcements row gets the unread count, the load and click callbacks and the
            // shared history dialog flag.
            AnnouncementsItem(
                onLoadAnnouncements = onLoadAnnouncements,
                unreadMessageCount = unreadMessageCount,
                onMessagesClick = onMessagesClick,
                showAnnouncementHistory = showAnnouncementHistory
            ).invoke(scope = this)
        }
        lazyColumn.item(content = SettingsSectionHeaders.communityHeader)
        lazyColumn.item {
            // The links row gets the Context along with the shared loading flag and link list.
            // Unlike most rows, it is called without the item scope.
            SettingsScreenLinksItem(
                isLoadingLinks = isLoadingLinks,
                context = context,
                dynamicLinks = dynamicLinks
            )
        }
        lazyColumn.item(content = SettingsSectionHeaders.aboutHeader)
        lazyColumn.item {
            // The about section gets the version string and the update-check callback. Like the
            // links row, it is called without the item scope.
            SettingsScreenVersionItem(currentVersion = currentVersion, onCheckUpdate = onCheckUpdate)
        }
        // The bottom spacer is always the last entry, after the about section.
        lazyColumn.item(content = SettingsSectionHeaders.bottomSpacer)
    }
}
