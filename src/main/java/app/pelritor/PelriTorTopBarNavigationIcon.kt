/*
 * Draws the top bar's menu button, which opens the shared drawer from a coroutine.
 */
package app.pelritor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.PelriTorTopBarNavigationIcon(scope: CoroutineScope, drawerState: DrawerState) {
    // DrawerState.open suspends while it animates, so the click handler cannot call it directly
    // and launches it in the passed scope instead.
    IconButton(onClick = { scope.launch { drawerState.open() } }) {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = stringResource(R.string.content_desc_open_menu),
        )
    }
}
