/*
 * Compose pieces of the main screen: fixed Russian labels and icons, the swipe-to-remove backdrop,
 * another member's card and the drawer body. None of them keeps state. The card and the drawer
 * only show values passed in and report taps through callbacks. The caller therefore owns the
 * member list, the unread set, the theme and the pending call-flow choice, and decides what each
 * tap changes. The drawer reads AppUiState for the stored call flow and for the current screen.
 */
package app.pelritor

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.pelritor.model.MemberDto
import app.pelritor.ui.AppUiState
import app.pelritor.ui.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The UI tests match these label texts word for word, for example "Создать семью", "Войти по
 * коду", "Ваше имя", "Код семьи" and "Назад". Changing a text means changing every test that looks
 * it up.
 */
@Composable
internal fun CreateFamilyButtonLabel() = Text("Создать семью")

@Composable
internal fun JoinFamilyButtonLabel() = Text("Войти по коду")

@Composable
internal fun DisplayNameLabel() = Text("Ваше имя")

@Composable
internal fun FamilyCodeLabel() = Text("Код семьи")

@Composable
internal fun GenerateNewCodeLabel() = Text("Сгенерировать новый код")

@Composable
internal fun BackLabel() = Text("Назад")

/**
 * MembersTest finds and opens the family menu by this content description, so it has to match
 * exactly one node on the screen.
 */
@Composable
internal fun MenuIcon() = Icon(Icons.Default.MoreVert, contentDescription = "Меню семьи")

/** The join-lock menu item, saying whether new members may join now. */
@Composable
internal fun JoinLockMenuLabel(joinLocked: Boolean, context: Context) =
    Text(context.getString(R.string.family_lock_new_members, if (joinLocked) "закрыт" else "открыт"))

@Composable
internal fun RefreshLabel() = Text("Обновить")

@Composable
internal fun InviteAllLabel() = Text("Позвонить всем")

/**
 * This has the same text as the swipe backdrop's "Удалить". MembersTest tells the two apart by
 * also requiring a click action, which only this dialog button has.
 */
@Composable
internal fun DeleteConfirmLabel() = Text("Удалить")

@Composable
internal fun DeleteDismissLabel() = Text("Отмена")

@Composable
internal fun DeleteDialogTitle() = Text("Удалить участника?")

/**
 * These are the confirm and dismiss buttons of the dialog for the call-flow choice made in the
 * drawer. DrawerTest checks that dismiss leaves the stored flow unchanged and that confirm stores
 * it.
 */
@Composable
internal fun LegacyCallConfirmLabel() = Text("Подтвердить")

@Composable
internal fun LegacyCallDismissLabel() = Text("Отмена")

@Composable
internal fun LegacyCallDialogTitle() = Text("Способ звонка")

/** Shown under a member card while it is swiped towards removal. */
@Composable
internal fun SwipeBackgroundContent() {
    // The backdrop fills the whole slot behind the card in the error colours. Its text sits at the
    // start edge, which is the part a rightward swipe uncovers in a left-to-right layout.
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text("Удалить", color = MaterialTheme.colorScheme.onErrorContainer)
    }
}

/** Another member's card: name, last-seen line, call and chat; the chat is marked while unread. */
@Composable
internal fun MemberCardContent(
    member: MemberDto,
    onInvite: (Int) -> Unit,
    onOpenChat: (MemberDto) -> Unit,
    hasUnreadChat: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the name column all the width the two buttons leave, so the buttons keep
        // their size at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = member.display_name, style = MaterialTheme.typography.titleMedium)
            // There is no label when last_seen_at is null, and none when the formatter returns an
            // empty string. orEmpty and the emptiness check treat both cases the same.
            val lastSeenLabel = member.last_seen_at?.let(::formatLastSeenLabel).orEmpty()
            if (lastSeenLabel.isNotEmpty()) {
                Text(text = lastSeenLabel, style = MaterialTheme.typography.bodySmall)
            }
        }
        // onInvite receives only the member id, while onOpenChat receives the whole MemberDto.
        TextButton(onClick = { onInvite(member.id) }) { Text("Позвонить") }
        TextButton(onClick = { onOpenChat(member) }) {
            // Unread is shown twice, by a trailing dot and by bold weight. The tests look for the
            // exact text "Чат •" while unread and plain "Чат" once the chat has been read.
            Text(
                text = if (hasUnreadChat) "Чат •" else "Чат",
                fontWeight = if (hasUnreadChat) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * The drawer's items. The call-flow switch only sets the pending choice, which PelriTorApp's
 * dialog confirms; leaving is offered while the user is in a family. Each item closes the drawer.
 */
@Composable
internal fun PelriTorDrawerSheetBody(
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: Context,
    onLeaveFamily: () -> Unit,
    state: AppUiState,
    pendingLegacyCallFlow: Boolean?,
    onPendingLegacyCallFlowChanged: (Boolean) -> Unit,
    isDarkTheme: Boolean,
    onDarkThemeChanged: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(text = context.getString(R.string.app_name), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
        // The row and its switch reach the same callback by different paths. A row tap sends the
        // inverse of isDarkTheme, and a switch tap sends the switch's new value; with isDarkTheme
        // false, either path sends true.
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.menu_theme)) },
            selected = false,
            onClick = {
                onDarkThemeChanged(!isDarkTheme)
                scope.launch(block = CloseDrawerAction(drawerState))
            },
            badge = {
                Switch(checked = isDarkTheme, onCheckedChange = {
                    onDarkThemeChanged(it)
                    scope.launch(block = CloseDrawerAction(drawerState))
                })
            }
        )
        // Nothing is saved here; both paths only report a proposed value. A row tap proposes the
        // inverse of the stored flow in state. The switch shows the pending choice when there is
        // one and the stored flow otherwise: stored false with pending null shows off, and a tap
        // proposes true.
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.menu_legacy)) },
            selected = false,
            onClick = {
                onPendingLegacyCallFlowChanged(!state.useLegacyCallFlow)
                scope.launch(block = CloseDrawerAction(drawerState))
            },
            badge = {
                Switch(checked = pendingLegacyCallFlow ?: state.useLegacyCallFlow, onCheckedChange = {
                    onPendingLegacyCallFlowChanged(it)
                    scope.launch(block = CloseDrawerAction(drawerState))
                })
            }
        )
        // The leave item appears only on the members screen, so the welcome screen shown without a
        // session has none, as DrawerTest checks.
        if (state.screen == Screen.Members) {
            NavigationDrawerItem(
                label = { Text(stringResource(R.string.menu_leave_room)) },
                selected = false,
                onClick = {
                    onLeaveFamily()
                    scope.launch(block = CloseDrawerAction(drawerState))
                }
            )
        }
    }
}
