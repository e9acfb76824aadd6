/*
 * Builds the app's single activity and its Compose UI for family video calls. The activity
 * collects AppUiState from AppViewModel, picks the theme, asks for the notification permission and
 * hands state plus view-model callbacks down to PelriTorApp. PelriTorApp lays the UI out
 * right-to-left inside a navigation drawer and guards the legacy-call-flow switch with a
 * confirmation dialog. PelriTorContent picks the screen from state.screen. Invite callbacks give
 * the view model a function that opens a join URL through openCall and callIntent, which choose
 * between a plain VIEW intent and JitsiCallActivity. Only dialog and menu flags live in local
 * Compose state; every other change goes back through the view-model callbacks.
 */
package app.pelritor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pelritor.data.SessionStore
import app.pelritor.model.MemberDto
import app.pelritor.ui.AppUiState
import app.pelritor.ui.AppViewModel
import app.pelritor.ui.Screen
import app.pelritor.ui.theme.PelriTorTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the AppViewModel through viewModels(), so the same instance outlives configuration
 * changes; onCreate only wires its state and methods into the Compose tree.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // collectAsStateWithLifecycle only collects while the activity is at least STARTED, so
            // the UI recomposes from the newest AppUiState while visible.
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            val systemDark = isSystemInDarkTheme()
            // A non-null darkThemeOverride wins and null follows the system: an override of false
            // on a dark system gives the light theme.
            val darkTheme = state.darkThemeOverride ?: systemDark
            PelriTorTheme(darkTheme = darkTheme) {
                RequestNotificationPermission()
                // onInviteAll reads uiState.value inside the callback, so the call flow is the one
                // current when the view model delivers the URL. The single-member invite in
                // PelriTorContent instead captures state.useLegacyCallFlow at composition time.
                PelriTorApp(
                    state = state,
                    isDarkTheme = darkTheme,
                    onDisplayNameChanged = viewModel::updateDisplayName,
                    onFamilyCodeChanged = viewModel::updateFamilyCode,
                    onCreateClicked = viewModel::openCreateFamily,
                    onJoinClicked = viewModel::openJoinFamily,
                    onBackClicked = viewModel::backToWelcome,
                    onGenerateNewCode = viewModel::generateFamilyCode,
                    onCreateFamilySubmit = viewModel::createFamily,
                    onJoinFamilySubmit = viewModel::joinFamily,
                    onRefreshMembers = viewModel::refreshMembers,
                    onInviteAll = {
                        viewModel.inviteCallAll { openCall(this, it, viewModel.uiState.value.useLegacyCallFlow) }
                    },
                    onInvite = { memberId, openUrl -> viewModel.inviteCall(memberId, openUrl) },
                    onDeleteMember = viewModel::deleteMember,
                    onJoinLockedChanged = viewModel::updateJoinLocked,
                    onLeaveFamily = viewModel::leaveFamily,
                    onDarkThemeChanged = viewModel::updateDarkTheme,
                    onLegacyCallFlowChanged = viewModel::updateLegacyCallFlow,
                    onRefreshUnreadChatMarkers = viewModel::refreshUnreadChatMarkers,
                )
            }
        }
    }
}

/**
 * Asks once for POST_NOTIFICATIONS when it is not granted; the user's answer is not acted on here.
 */
@Composable
private fun RequestNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // skip the prompt entirely.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // The result callback is empty, so a denial changes nothing in the UI.
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { }
    // Keyed on Unit, the check runs when this composable enters composition and not on
    // recomposition; a recreated activity builds a new composition and checks again.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val granted = androidx.core.content.ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Owns the drawer state, the coroutine scope shared by drawer and top bar, and the pending
 * legacy-flow choice. It passes the rest of the state and callbacks through to the drawer and the
 * content.
 */
@Composable
private fun PelriTorApp(
    state: AppUiState,
    isDarkTheme: Boolean,
    onDisplayNameChanged: (String) -> Unit,
    onFamilyCodeChanged: (String) -> Unit,
    onCreateClicked: () -> Unit,
    onJoinClicked: () -> Unit,
    onBackClicked: () -> Unit,
    onGenerateNewCode: () -> Unit,
    onCreateFamilySubmit: () -> Unit,
    onJoinFamilySubmit: () -> Unit,
    onRefreshMembers: () -> Unit,
    onInviteAll: () -> Unit,
    onInvite: (Int, (String) -> Unit) -> Unit,
    onDeleteMember: (Int) -> Unit,
    onJoinLockedChanged: (Boolean) -> Unit,
    onLeaveFamily: () -> Unit,
    onDarkThemeChanged: (Boolean) -> Unit,
    onLegacyCallFlowChanged: (Boolean) -> Unit,
    onRefreshUnreadChatMarkers: () -> Unit
) {
    val context = LocalContext.current
    // The same drawerState goes to the drawer and to the content, so the top-bar action and the
    // drawer's own controls drive one drawer.
    val drawerState = androidx.compose.material3.rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    // Null means no dialog. A non-null value is the flow the user picked in the drawer, still
    // waiting for confirmation before it reaches onLegacyCallFlowChanged.
    var pendingLegacyCallFlow by remember { mutableStateOf<Boolean?>(null) }

    // Refreshes unread chat markers each time the activity resumes, including the first resume
    // after composition, so returning from a chat or call updates the list.
    androidx.compose.runtime.DisposableEffect(Unit) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                onRefreshUnreadChatMarkers()
            }
        }
        // Requires LocalContext to be a ComponentActivity; the cast throws for any other context.
        val lifecycle = (context as ComponentActivity).lifecycle
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a discarded composition from refreshing markers
        // on later resumes.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Every layout below, drawer included, is laid out right-to-left whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        ModalNavigationDrawer(
            drawerContent = {
                PelriTorDrawerContent(
                    scope = coroutineScope,
                    drawerState = drawerState,
                    context = context,
                    onLeaveFamily = onLeaveFamily,
                    state = state,
                    pendingLegacyCallFlow = pendingLegacyCallFlow,
                    onPendingLegacyCallFlowChanged = { pendingLegacyCallFlow = it },
                    isDarkTheme = isDarkTheme,
                    onDarkThemeChanged = onDarkThemeChanged
                )
            },
            drawerState = drawerState
        ) {
            // PelriTorAppContent is called with these arguments, and the trailing () immediately
            // invokes what it returns to emit the content.
            PelriTorAppContent(
                scope = coroutineScope,
                drawerState = drawerState,
                state = state,
                onCreateClicked = onCreateClicked,
                onJoinClicked = onJoinClicked,
                onDisplayNameChanged = onDisplayNameChanged,
                onFamilyCodeChanged = onFamilyCodeChanged,
                onCreateFamilySubmit = onCreateFamilySubmit,
                onBackClicked = onBackClicked,
                onGenerateNewCode = onGenerateNewCode,
                onJoinFamilySubmit = onJoinFamilySubmit,
                onRefreshMembers = onRefreshMembers,
                onInviteAll = onInviteAll,
                onInvite = onInvite,
                context = context,
                onDeleteMember = onDeleteMember,
                onJoinLockedChanged = onJoinLockedChanged
            )()
        }
    }

    // The local copy lets the compiler treat the value as a non-null Boolean inside the dialog's
    // lambdas.
    val dialogLegacyCallFlow = pendingLegacyCallFlow
    if (dialogLegacyCallFlow != null) {
        // Confirm applies the chosen flow and then clears it. Dismiss or a tap outside only clears
        // it, so the setting stays unchanged. The body shows legacy_browser_message when switching
        // to true and legacy_in_app_message when switching to false.
        AlertDialog(
            onDismissRequest = { pendingLegacyCallFlow = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onLegacyCallFlowChanged(dialogLegacyCallFlow)
                        pendingLegacyCallFlow = null
                    }
                ) {
                    LegacyCallConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingLegacyCallFlow = null }) {
                    LegacyCallDismissLabel()
                }
            },
            title = { LegacyCallDialogTitle() },
            text = {
                Text(
                    if (dialogLegacyCallFlow) {
                        stringResource(R.string.legacy_browser_message)
                    } else {
                        stringResource(R.string.legacy_in_app_message)
                    }
                )
            }
        )
    }
}

/**
 * Starts the call activity at once from the given context; only the in-app branch of callIntent
 * uses excludedMemberIds.
 */
fun openCall(context: android.content.Context, joinUrl: String, useLegacyCallFlow: Boolean, excludedMemberIds: Collection<Int> = emptyList()) {
    context.startActivity(callIntent(context, joinUrl, useLegacyCallFlow, excludedMemberIds))
}

/** The intent that openCall starts; the call notification wraps the same one. */
fun callIntent(context: android.content.Context, joinUrl: String, useLegacyCallFlow: Boolean, excludedMemberIds: Collection<Int> = emptyList()): Intent {
    // The join URL first passes through SessionStore.applyJitsiOverride, so both branches open the
    // resolved URL rather than the raw one.
    val resolvedUrl = SessionStore(context.applicationContext).applyJitsiOverride(joinUrl)
    return if (useLegacyCallFlow) {
        // The legacy flow hands the URL to whatever app handles ACTION_VIEW for it, and
        // excludedMemberIds is dropped.
        Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl))
    } else {
        // The in-app flow passes the resolved URL together with the members to leave out.
        JitsiCallActivity.createIntent(context, resolvedUrl, excludedMemberIds)
    }
}

/**
 * The first screen: two full-width buttons that only report which path the user chose; the screen
 * switch happens in the view model.
 */
@Composable
private fun WelcomeScreen(
    onCreateClicked: () -> Unit,
    onJoinClicked: () -> Unit
) {
    // Alignment.Start follows the layout direction, so the text and buttons hug the start edge.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Семейные видеозвонки без регистрации", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = "Создайте семью или войдите по коду, затем звоните одним нажатием.", style = MaterialTheme.typography.bodyLarge)
        Spacer(modifier = Modifier.height(24.dp))
        Button(onClick = onCreateClicked, modifier = Modifier.fillMaxWidth()) { CreateFamilyButtonLabel() }
        Spacer(modifier = Modifier.height(12.dp))
        Button(onClick = onJoinClicked, modifier = Modifier.fillMaxWidth()) { JoinFamilyButtonLabel() }
    }
}

/**
 * Shared by the create and join screens. Only the texts and the two optional parts differ: the
 * generated-code line and the regenerate button.
 */
@Composable
private fun FamilyFormScreen(
    title: String,
    subtitle: String,
    displayName: String,
    familyCode: String,
    generatedCode: String,
    buttonText: String,
    onDisplayNameChanged: (String) -> Unit,
    onFamilyCodeChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onGenerateNewCode: (() -> Unit)?
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = subtitle, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(20.dp))

        // Controlled field: it shows displayName from state and sends each edit to the callback,
        // so typing only appears once the new value comes back through AppUiState.
        OutlinedTextField(
            value = displayName,
            onValueChange = onDisplayNameChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { DisplayNameLabel() },
            singleLine = true
        )

        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = familyCode,
            onValueChange = onFamilyCodeChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { FamilyCodeLabel() },
            singleLine = true
        )

        // A blank generatedCode hides the line; the join screen passes "" so it never shows there.
        if (generatedCode.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "Сгенерированный код: $generatedCode")
        }

        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onSubmit, modifier = Modifier.fillMaxWidth()) { Text(buttonText) }

        // A null callback hides the regenerate button, which is how the join screen omits it.
        if (onGenerateNewCode != null) {
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(onClick = onGenerateNewCode) { GenerateNewCodeLabel() }
        }

        // The back button is always shown and, unlike the others, has no spacer above it.
        TextButton(onClick = onBack) { BackLabel() }
    }
}

/**
 * Lists family members with actions to refresh, invite everyone, copy the family code and toggle
 * join locking. It holds the member awaiting removal so deletion needs a confirm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MembersScreen(
    familyCode: String,
    joinLocked: Boolean,
    currentMemberId: Int?,
    members: List<MemberDto>,
    onRefresh: () -> Unit,
    onInviteAll: () -> Unit,
    onInvite: (Int) -> Unit,
    onOpenChat: (MemberDto) -> Unit,
    unreadChatMemberIds: Set<Int>,
    onDeleteMember: (Int) -> Unit,
    onJoinLockedChanged: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Kept with remember rather than rememberSaveable, so a pending confirmation is lost if the
    // activity is recreated.
    var memberPendingRemoval by remember { mutableStateOf<MemberDto?>(null) }
    // Tracks whether the overflow menu is open; the menu's dismiss and its only item both close
    // it.
    var showMenu by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Код семьи: $familyCode",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.clickable {
                // Tapping the code copies it to the clipboard under the label family_code and
                // confirms with a short toast.
                val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("family_code", familyCode))
                Toast.makeText(context, context.getString(R.string.family_code_copied), Toast.LENGTH_SHORT).show()
            }
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(text = "Участники семьи", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            Box {
                IconButton(onClick = { showMenu = true }) { MenuIcon() }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    // Closes the menu first, then asks for the opposite of the current joinLocked;
                    // the label comes from JoinLockMenuLabel with the same flag.
                    DropdownMenuItem(
                        text = { JoinLockMenuLabel(joinLocked, context) },
                        onClick = {
                            showMenu = false
                            onJoinLockedChanged(!joinLocked)
                        }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = onRefresh) { RefreshLabel() }
            Button(onClick = onInviteAll) { InviteAllLabel() }
        }

        Spacer(modifier = Modifier.height(12.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Items are keyed by member id, so Compose keeps each row's swipe state with its
            // member across list changes. Two members with the same id make LazyColumn throw.
            items(members, key = { it.id }) { member ->
                MemberListItem(
                    member = member,
                    currentMemberId = currentMemberId,
                    onInvite = onInvite,
                    onOpenChat = onOpenChat,
                    unreadChatMemberIds = unreadChatMemberIds,
                    memberPendingRemoval = memberPendingRemoval,
                    onRemoveRequested = { memberPendingRemoval = it }
                )
            }
        }
    }

    // Copied to a local value so the dialog can read a non-null member while its lambdas clear the
    // state.
    val removalCandidate = memberPendingRemoval
    if (removalCandidate != null) {
        // Confirm clears the pending member before calling onDeleteMember with its id, so the
        // dialog closes whatever the deletion does.
        AlertDialog(
            onDismissRequest = { memberPendingRemoval = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        memberPendingRemoval = null
                        onDeleteMember(removalCandidate.id)
                    }
                ) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { memberPendingRemoval = null }) {
                    DeleteDismissLabel()
                }
            },
            title = { DeleteDialogTitle() },
            text = {
                Text("Участник ${removalCandidate.display_name} будет удалён из семьи. Это действие нужно подтвердить.")
            }
        )
    }
}

/**
 * The current user gets a plain card marked as themselves, with no swipe and none of the invite or
 * chat content. Every other member gets a card that swipes to ask for removal.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun MemberCard(
    member: MemberDto,
    isCurrent: Boolean,
    onInvite: (Int) -> Unit,
    onOpenChat: (MemberDto) -> Unit,
    hasUnreadChat: Boolean,
    onDelete: () -> Unit
) {
    if (isCurrent) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(text = member.display_name, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Это вы", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    } else {
        // Either dismiss direction calls onDelete, which in MembersScreen only records the member
        // for the confirmation dialog; no delete happens here.
        val dismissState = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                if (value == SwipeToDismissBoxValue.EndToStart || value == SwipeToDismissBoxValue.StartToEnd) {
                    onDelete()
                }
                // The card never stays dismissed; removal goes through a confirmation step.
                false
            }
        )
        // With end-to-start disabled, only a start-to-end swipe can trigger removal; which
        // physical edge is the start depends on the layout direction.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { SwipeBackgroundContent() },
            enableDismissFromEndToStart = false
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                MemberCardContent(
                    member = member,
                    onInvite = onInvite,
                    onOpenChat = onOpenChat,
                    hasUnreadChat = hasUnreadChat
                )
            }
        }
    }
}

/**
 * The screen that state.screen names, under a top bar whose action opens the drawer; the error
 * and the loading state of the last request show above it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PelriTorContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    state: AppUiState,
    onCreateClicked: () -> Unit,
    onJoinClicked: () -> Unit,
    onDisplayNameChanged: (String) -> Unit,
    onFamilyCodeChanged: (String) -> Unit,
    onCreateFamilySubmit: () -> Unit,
    onBackClicked: () -> Unit,
    onGenerateNewCode: () -> Unit,
    onJoinFamilySubmit: () -> Unit,
    onRefreshMembers: () -> Unit,
    onInviteAll: () -> Unit,
    onInvite: (Int, (String) -> Unit) -> Unit,
    context: android.content.Context,
    onDeleteMember: (Int) -> Unit,
    onJoinLockedChanged: (Boolean) -> Unit
) {
    // The top bar's only action is the drawer button; it gets the scope because opening the drawer
    // is a suspending call.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { PelriTorTopBarNavigationIcon(scope, drawerState) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // The bar shows for as long as isLoading is true, above whichever screen is current.
            if (state.isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // A non-null errorMessage shows until the state clears it, alongside the loading bar
            // if both are set.
            state.errorMessage?.let { message ->
                Text(text = message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
            }
            // Every screen is a function of state.screen; navigation happens only by the view
            // model changing that value.
            when (state.screen) {
                Screen.Welcome -> WelcomeScreen(onCreateClicked = onCreateClicked, onJoinClicked = onJoinClicked)
                // The create form shows the generated code and offers regeneration; its fields
                // share displayNameInput and familyCodeInput with the join form.
                Screen.CreateFamily -> FamilyFormScreen(
                    title = "Новая семья",
                    subtitle = "Введите своё имя; код семьи можно оставить или сгенерировать заново.",
                    displayName = state.displayNameInput,
                    familyCode = state.familyCodeInput,
                    generatedCode = state.generatedFamilyCode,
                    buttonText = "Создать семью",
                    onDisplayNameChanged = onDisplayNameChanged,
                    onFamilyCodeChanged = onFamilyCodeChanged,
                    onSubmit = onCreateFamilySubmit,
                    onBack = onBackClicked,
                    onGenerateNewCode = onGenerateNewCode
                )
                // The join form passes an empty generated code and a null regenerate callback,
                // which hides both parts in FamilyFormScreen.
                Screen.JoinFamily -> FamilyFormScreen(
                    title = "Вход в семью",
                    subtitle = "Введите своё имя и код, который вам прислали.",
                    displayName = state.displayNameInput,
                    familyCode = state.familyCodeInput,
                    generatedCode = "",
                    buttonText = "Войти",
                    onDisplayNameChanged = onDisplayNameChanged,
                    onFamilyCodeChanged = onFamilyCodeChanged,
                    onSubmit = onJoinFamilySubmit,
                    onBack = onBackClicked,
                    onGenerateNewCode = null
                )
                // A single invite gives the view model a callback that opens the returned URL with
                // listOf(memberId) as excluded ids. The flow is the useLegacyCallFlow of this
                // composition. Chat opens ChatActivity with the member's id and display name.
                Screen.Members -> MembersScreen(
                    familyCode = state.familyCode,
                    joinLocked = state.joinLocked,
                    currentMemberId = state.currentMemberId,
                    members = state.members,
                    onRefresh = onRefreshMembers,
                    onInviteAll = onInviteAll,
                    onInvite = { memberId ->
                        onInvite(memberId) { url -> openCall(context, url, state.useLegacyCallFlow, listOf(memberId)) }
                    },
                    onOpenChat = { member -> context.startActivity(ChatActivity.createIntent(context, member.id, member.display_name)) },
                    unreadChatMemberIds = state.unreadChatMemberIds,
                    onDeleteMember = onDeleteMember,
                    onJoinLockedChanged = onJoinLockedChanged
                )
            }
        }
    }
}

/**
 * Adapts one member for MemberCard and reports removal requests with the whole member, so the
 * dialog can show the name.
 */
@Composable
private fun MemberListItem(
    member: MemberDto,
    currentMemberId: Int?,
    onInvite: (Int) -> Unit,
    onOpenChat: (MemberDto) -> Unit,
    unreadChatMemberIds: Set<Int>,
    memberPendingRemoval: MemberDto?,
    onRemoveRequested: (MemberDto) -> Unit
) {
    // A null currentMemberId equals no id, so before it is known no card is marked as the user and
    // every card can be swiped.
    MemberCard(
        member = member,
        isCurrent = member.id == currentMemberId,
        onInvite = onInvite,
        onOpenChat = onOpenChat,
        hasUnreadChat = member.id in unreadChatMemberIds,
        onDelete = { onRemoveRequested(member) }
    )
}
