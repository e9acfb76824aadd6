/*
 * Renders the navigation drawer's sheet and hands every input unchanged to the sheet body, forcing
 * a left-to-right layout inside it.
 */
package app.pelritor

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import app.pelritor.ui.AppUiState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PelriTorDrawerContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: Context,
    onLeaveFamily: () -> Unit,
    state: AppUiState,
    pendingLegacyCallFlow: Boolean?,
    onPendingLegacyCallFlowChanged: (Boolean) -> Unit,
    isDarkTheme: Boolean,
    onDarkThemeChanged: (Boolean) -> Unit
) {
    ModalDrawerSheet {
        // Overrides the inherited layout direction so the body lays out left-to-right even under a
        // right-to-left locale, while ModalDrawerSheet itself still follows the surrounding
        // direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // All nine parameters pass through as named arguments, so this composable keeps no
            // state of its own.
            PelriTorDrawerSheetBody(
                scope = scope,
                drawerState = drawerState,
                context = context,
                onLeaveFamily = onLeaveFamily,
                state = state,
                pendingLegacyCallFlow = pendingLegacyCallFlow,
                onPendingLegacyCallFlowChanged = onPendingLegacyCallFlowChanged,
                isDarkTheme = isDarkTheme,
                onDarkThemeChanged = onDarkThemeChanged,
            )
        }
    }
}
