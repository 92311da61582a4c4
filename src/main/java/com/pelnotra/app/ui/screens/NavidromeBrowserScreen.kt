/*
 * Browses one Navidrome server in four tabs: random songs, artists, albums and playlists, all read
 * from view model flows. The configId route argument picks which saved config to connect, unless
 * it is already the current one. Playlists load only when their tab is shown. Picking an artist
 * sets a local name filter and switches to the albums tab, which lists only albums by that exact
 * artist until the filter header is tapped. NavidromeSongItem and AlbumCardContent each render a
 * single row, with a cover from the given URL lambda or a music-note icon when that lambda returns
 * null.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.pelnotra.app.data.entity.NavidromeSong
import com.pelnotra.app.data.navidrome.Album
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 浏览已连接的 Navidrome 服务器：随机歌曲、艺术家、专辑与播放列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavidromeBrowserScreen(viewModel: MusicViewModel, navController: NavHostController) {
    // When the argument is missing, configId is -1, and the connect effect below then acts only if
    // a saved config has that id.
    val configId = navController.currentBackStackEntry?.arguments?.getLong("configId") ?: -1L
    // The empty initial value covers the frames before the saved configs arrive; the connect
    // effect is keyed on that arrival.
    val configs by viewModel.navidromeConfigs.collectAsState(initial = emptyList())
    val currentConfig by viewModel.currentNavidromeConfig.collectAsState()
    val isLoading by viewModel.navidromeLoading.collectAsState()
    val error by viewModel.navidromeError.collectAsState()
    val randomSongs by viewModel.navidromeRandomSongs.collectAsState()
    val artists by viewModel.navidromeArtists.collectAsState()
    val albums by viewModel.navidromeAlbums.collectAsState()
    val playlists by viewModel.navidromePlaylists.collectAsState()
    val currentSong by viewModel.currentNavidromeSong.collectAsState()
    // Which tab is shown. Its ordinal is passed to TabRow as the selected index.
    val selectedTab = remember { mutableStateOf(NavidromeBrowseTab.RANDOM) }
    // An artist picked on the artists tab narrows the albums tab to that artist.
    val artistFilter = remember { mutableStateOf<String?>(null) }
    // Both cover lambdas return null when the item has no cover art id, and the row composables
    // then draw a music-note icon instead.
    val getSongCover = { song: NavidromeSong -> song.coverArtId?.let { viewModel.getNavidromeCoverUrl(it) } }
    val getAlbumCover = { album: Album -> album.coverArt?.let { viewModel.getNavidromeCoverUrl(it) } }

    // Entered straight from a route (not through NavidromeScreen's connect), the config is connected here.
    LaunchedEffect(configId, configs.isNotEmpty()) {
        // Keyed on configId and on whether configs has loaded, so the effect runs again once the
        // list becomes non-empty. A config that is already current is not reconnected, and an id
        // with no match does nothing.
        if (currentConfig?.id != configId) configs.find { it.id == configId }?.let { viewModel.connectNavidrome(it) }
    }
    // Runs again on every change of config or tab. Only the playlists tab triggers a load, so each
    // return to that tab reloads the playlists.
    LaunchedEffect(currentConfig?.id, selectedTab.value) {
        if (selectedTab.value == NavidromeBrowseTab.PLAYLISTS) viewModel.loadNavidromePlaylists()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(currentConfig?.name?.ifEmpty { null } ?: "Navidrome") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    IconButton(onClick = { viewModel.refreshNavidromeData() }) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
                }
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // contentColor tints the tab row in the app's red.
            TabRow(selectedTabIndex = selectedTab.value.ordinal, contentColor = appleMusicRed) {
                NavidromeTabsContent(selectedTab)
            }
            // The error text and the spinner sit above the list without hiding it, so any
            // already-loaded items stay visible.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            if (isLoading) CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each branch emits only its own tab's items into the same LazyColumn.
                when (selectedTab.value) {
                    NavidromeBrowseTab.RANDOM -> {
                        val onSongClick = RandomSongClickHandler(viewModel::playNavidromeSong, randomSongs)
                        // Random songs use the count-based items overload, with a key and a
                        // content type given per index.
                        items(
                            count = randomSongs.size,
                            key = SongKeyAt(NavidromeSongIdKey, randomSongs),
                            contentType = SongContentTypeAt(NullContentType, randomSongs)
                        ) { index ->
                            NavidromeSongRow(randomSongs, index, currentSong, onSongClick, getSongCover)
                        }
                    }
                    // Tapping an artist sets the filter to the artist's name and jumps to the
                    // albums tab. Albums are later matched by this name, not by an id.
                    NavidromeBrowseTab.ARTISTS -> items(artists, key = ArtistIdKey) { artist ->
                        ListItem(
                            headlineContent = { Text(artist.name) },
                            leadingContent = { Icon(Icons.Default.Person, contentDescription = null) },
                            modifier = Modifier.clickable(onClick = ArtistClickAction({
                                artistFilter.value = it.name
                                selectedTab.value = NavidromeBrowseTab.ALBUMS
                            }, artist))
                        )
                    }
                    NavidromeBrowseTab.ALBUMS -> {
                        // The filter compares Album.artist with the name exactly. For example,
                        // with filter "X" only albums whose artist is "X" remain, and albums with
                        // a null artist are dropped. With no filter every album shows.
                        val shown = artistFilter.value?.let { name -> albums.filter { it.artist == name } } ?: albums
                        // Tapping an album navigates to the detail route with its id and name,
                        // which the detail screen reads back from its arguments.
                        val albumItem = AlbumItemContent(shown, { album ->
                            navController.navigate(Screen.NavidromeAlbumDetail.createRoute(album.id, album.name))
                        }, getAlbumCover)
                        // While a filter is set, a bold header with the artist's name leads the
                        // list. Tapping it clears the filter, which brings back all albums.
                        artistFilter.value?.let { name ->
                            item { Text(name, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { artistFilter.value = null }.padding(8.dp)) }
                        }
                        items(
                            count = shown.size,
                            key = AlbumItemKey(AlbumIdKey, shown),
                            contentType = AlbumItemContentType(AlbumItemDefaultContentType, shown)
                        ) { index -> with(albumItem) { invoke(index) } }
                    }
                    // Tapping a playlist row plays that playlist by id instead of opening it.
                    NavidromeBrowseTab.PLAYLISTS -> items(playlists, key = { it.id }) { playlist ->
                        ListItem(
                            headlineContent = { Text(playlist.name) },
                            leadingContent = { Icon(Icons.Default.QueueMusic, contentDescription = null) },
                            modifier = Modifier.clickable { viewModel.playNavidromePlaylist(playlist.id) }
                        )
                    }
                }
            }
        }
    }
}

/** Navidrome 歌曲行：封面、标题、艺术家与时长；正在播放的一行标红。 */
@Composable
internal fun NavidromeSongItem(
    song: NavidromeSong,
    isPlaying: Boolean,
    onClick: () -> Unit,
    getCoverUrl: (NavidromeSong) -> String?
) {
    // The playing row's title is drawn in red; other titles use the theme's onSurface color. The
    // title and the subtitle are each cut to one line with an ellipsis.
    ListItem(
        headlineContent = {
            Text(song.title, color = if (isPlaying) appleMusicRed else MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = { Text("${song.artist} · ${song.album}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = {
            val cover = getCoverUrl(song)
            if (cover != null) {
                // The cover is a 48 dp square, cropped to fill.
                AsyncImage(model = cover, contentDescription = song.album, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.MusicNote, contentDescription = null)
            }
        },
        trailingContent = { Text(song.formatDuration()) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/** 专辑卡片内容：封面、名称与艺术家。 */
@Composable
internal fun AlbumCardContent(album: Album, getCoverUrl: (Album) -> String?) {
    // The artist line is left out when album.artist is null.
    ListItem(
        headlineContent = { Text(album.name, fontWeight = FontWeight.Bold) },
        supportingContent = { album.artist?.let { Text(it) } },
        leadingContent = {
            val cover = getCoverUrl(album)
            if (cover != null) {
                // The album cover is 56 dp, larger than the 48 dp song cover.
                AsyncImage(model = cover, contentDescription = album.name, modifier = Modifier.size(56.dp), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.MusicNote, contentDescription = null)
            }
        }
    )
}
