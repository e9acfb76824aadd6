package app.pelritor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pelritor.ui.AppViewModel
import app.pelritor.ui.theme.PelriTorTheme

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity through viewModels(), so the same instance and its state survive
     * configuration changes such as rotation.
     */
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Collection stops while the activity is below STARTED, so state updates are not
            // processed in the background; the latest value is read again on resume.
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // A non-null override from the view model wins; null means follow the system setting,
            // so the theme tracks system changes only while no override is set.
            val darkTheme = state.darkThemeOverride ?: systemDark
            PelriTorTheme(darkTheme = darkTheme) {
                // Placed inside the theme so any permission UI it shows uses the chosen colours.
                RequestNotificationPermission()
                PelriTorApp(
                    state = state,
                    darkTheme = darkTheme,
                    onNameChange = viewModel::updateDisplayName,
                    onFamilyCodeChange = viewModel::updateFamilyCode,
                    onStartCreate = viewModel::openCreateFamily,
                    onStartJoin = viewModel::openJoinFamily,
                    onBackHome = viewModel::backToWelcome,
                    onGenerateCode = viewModel::generateFamilyCode,
                    onCreateFamily = viewModel::createFamily,
                    onJoinFamily = viewModel::joinFamily,
                    onRefreshMembers = viewModel::refreshMembers,
                    onInviteCall = {
                        viewModel.inviteCallAll { openCall(this, it, viewModel.uiState.value.useLegacyCallFlow) }
                    },
                    onInviteMember = { memberId, openUrl -> viewModel.inviteCall(memberId, openUrl) },
                    onDeleteMember = viewModel::deleteMember,
                    onToggleJoinLocked = viewModel::updateJoinLocked,
                    onLeaveFamily = viewModel::leaveFamily,
                    onDarkThemeChange = viewModel::updateDarkTheme,
                    onLegacyCallFlowChange = viewModel::updateLegacyCallFlow,
                    onSnoozeUnreadChat = viewModel::refreshUnreadChatMarkers,
                )
            }
        }
    }
}
