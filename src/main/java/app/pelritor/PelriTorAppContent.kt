package app.pelritor

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import app.pelritor.ui.AppUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every callback and piece of state the screen needs so the composable call site can be
 * built once and invoked later. Constructor order must match the parameters of PelriTorContent,
 * which receives them positionally.
 */
internal class PelriTorAppContent(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val state: AppUiState,
    private val onCreateClicked: () -> Unit,
    private val onJoinClicked: () -> Unit,
    private val onDisplayNameChanged: (String) -> Unit,
    private val onFamilyCodeChanged: (String) -> Unit,
    private val onCreateFamilySubmit: () -> Unit,
    private val onBackClicked: () -> Unit,
    private val onGenerateNewCode: () -> Unit,
    private val onJoinFamilySubmit: () -> Unit,
    private val onRefreshMembers: () -> Unit,
    private val onInviteAll: () -> Unit,
    private val onInvite: (Int, (String) -> Unit) -> Unit,
    private val context: Context,
    private val onDeleteMember: (Int) -> Unit,
    private val onJoinLockedChanged: (Boolean) -> Unit
) {
    /**
     * Forces left-to-right layout for everything below it, so right-to-left locales still get the
     * same arrangement; text content itself is unaffected.
     */
    @Composable
    operator fun invoke() {
        // Lays the content out left-to-right regardless of the locale's direction.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr
        ) {
            // Arguments are passed by position, so reordering constructor fields or
            // PelriTorContent parameters silently swaps same-typed callbacks.
            PelriTorContent(
                scope,
                drawerState,
                state,
                onCreateClicked,
                onJoinClicked,
                onDisplayNameChanged,
                onFamilyCodeChanged,
                onCreateFamilySubmit,
                onBackClicked,
                onGenerateNewCode,
                onJoinFamilySubmit,
                onRefreshMembers,
                onInviteAll,
                onInvite,
                context,
                onDeleteMember,
                onJoinLockedChanged
            )
        }
    }
}
