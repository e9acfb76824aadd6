/*
 * Keeps the app's single UI state for family membership, calls and settings, and drives screen
 * changes from user actions and server replies. It seeds the state from the saved session, so a
 * stored auth token opens the members screen and starts a refresh right away. Each network action
 * runs in a view-model coroutine: it raises the loading flag, calls the repository, then either
 * folds the reply into the state or routes the failure through showError. Settings write to the
 * session store first and then mirror the value into the state, so a new instance rebuilds the
 * same state.
 */
package app.pelritor.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.pelritor.data.PelriTorRepository
import app.pelritor.data.SessionStore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PelriTorRepository(application.applicationContext)
    private val sessionStore: SessionStore = repository.sessionStore()

    /**
     * The first screen is picked only from whether a non-blank auth token is stored; a stored
     * member id of zero or less counts as no current member.
     */
    private val _uiState = MutableStateFlow(
        AppUiState(
            screen = if (sessionStore.authToken.isNullOrBlank()) Screen.Welcome else Screen.Members,
            displayNameInput = sessionStore.displayName.orEmpty(),
            familyCode = sessionStore.familyCode.orEmpty(),
            currentMemberId = sessionStore.memberId.takeIf { it > 0 },
            darkThemeOverride = sessionStore.darkThemeOverride,
            useLegacyCallFlow = sessionStore.useLegacyCallFlow,
            unreadChatMemberIds = sessionStore.unreadChatMemberIds
        )
    )
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * The push token is synced before members are loaded, and members are only requested when a
     * session token exists, so a first launch makes no member request.
     */
    init {
        syncFirebaseToken()
        if (!sessionStore.authToken.isNullOrBlank()) {
            refreshMembers()
        }
    }

    fun updateDisplayName(value: String) {
        _uiState.update { it.copy(displayNameInput = value, errorMessage = null) }
    }

    fun updateFamilyCode(value: String) {
        // This edits only the typed input; the confirmed familyCode changes only from server
        // replies or the saved session.
        _uiState.update { it.copy(familyCodeInput = value, errorMessage = null) }
    }

    fun openCreateFamily() {
        _uiState.update { it.copy(screen = Screen.CreateFamily, errorMessage = null) }
        // The code request runs right after the screen switch, and on success it overwrites
        // whatever the user had typed into familyCodeInput.
        generateFamilyCode()
    }

    fun openJoinFamily() {
        _uiState.update { it.copy(screen = Screen.JoinFamily, errorMessage = null) }
    }

    fun backToWelcome() {
        _uiState.update { it.copy(screen = Screen.Welcome, errorMessage = null) }
    }

    fun updateLegacyCallFlow(enabled: Boolean) {
        sessionStore.useLegacyCallFlow = enabled
        _uiState.update { it.copy(useLegacyCallFlow = enabled) }
    }

    fun updateDarkTheme(enabled: Boolean) {
        sessionStore.darkThemeOverride = enabled
        _uiState.update { it.copy(darkThemeOverride = enabled) }
    }

    /** Перечитать сохранённые отметки непрочитанных чатов. */
    fun refreshUnreadChatMarkers() {
        _uiState.update { it.copy(unreadChatMemberIds = sessionStore.unreadChatMemberIds) }
    }

    fun leaveFamily() {
        viewModelScope.launch {
            // A failed server-side leave is ignored, so the local session is always cleared and
            // the user always lands on Welcome.
            runCatching { repository.leaveFamily() }
            sessionStore.clearSession()
            _uiState.update {
                // The state is built fresh, not copied, so every field not listed here falls back
                // to its default. Theme and call-flow values are read back from the store after
                // clearing, so they match whatever the store still holds.
                AppUiState(
                    screen = Screen.Welcome,
                    displayNameInput = "",
                    familyCodeInput = "",
                    generatedFamilyCode = "",
                    members = emptyList(),
                    currentMemberId = null,
                    familyCode = "",
                    joinLocked = false,
                    darkThemeOverride = sessionStore.darkThemeOverride,
                    useLegacyCallFlow = sessionStore.useLegacyCallFlow,
                    unreadChatMemberIds = sessionStore.unreadChatMemberIds,
                    errorMessage = null
                )
            }
        }
    }

    fun generateFamilyCode() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.generateFamilyCode() }
                .onSuccess { code ->
                    _uiState.update {
                        // The generated code goes into both the shown value and the editable
                        // input, so creating a family right after uses it unless the user edits
                        // it.
                        it.copy(
                            isLoading = false,
                            generatedFamilyCode = code,
                            familyCodeInput = code
                        )
                    }
                }
                .onFailure(::showError)
        }
    }

    fun createFamily() {
        // Inputs are read from a snapshot and checked before any coroutine starts, so blank input
        // never reaches the server and never sets the loading flag.
        val current = _uiState.value
        val displayName = current.displayNameInput.trim()
        val familyCode = current.familyCodeInput.trim()
        if (displayName.isBlank() || familyCode.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Заполните имя и код семьи") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                repository.createFamily(displayName = displayName, familyCode = familyCode)
            }
                .onSuccess { response ->
                    _uiState.update {
                        // The state takes the family code and member id from the server reply, not
                        // from the typed input. The follow-up refresh runs as its own coroutine.
                        it.copy(
                            isLoading = false,
                            screen = Screen.Members,
                            familyCode = response.family_code,
                            currentMemberId = response.member_id
                        )
                    }
                    refreshMembers()
                }
                .onFailure(::showError)
        }
    }

    fun joinFamily() {
        val current = _uiState.value
        val displayName = current.displayNameInput.trim()
        val familyCode = current.familyCodeInput.trim()
        if (displayName.isBlank() || familyCode.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Заполните имя и код семьи") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                repository.joinFamily(displayName = displayName, familyCode = familyCode)
            }
                .onSuccess { response ->
                    _uiState.update {
                        // This mirrors createFamily's success path; only the repository call
                        // differs.
                        it.copy(
                            isLoading = false,
                            screen = Screen.Members,
                            familyCode = response.family_code,
                            currentMemberId = response.member_id
                        )
                    }
                    refreshMembers()
                }
                .onFailure(::showError)
        }
    }

    fun refreshMembers() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.loadMembers() }
                .onSuccess { response ->
                    val firstMember = response.members.firstOrNull()
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            screen = Screen.Members,
                            members = response.members,
                            familyCode = firstMember?.family_code ?: sessionStore.familyCode.orEmpty(),
                            currentMemberId = sessionStore.memberId.takeIf { id -> id > 0 },
                            joinLocked = response.join_locked,
                            unreadChatMemberIds = sessionStore.unreadChatMemberIds
                        )
                    }
                }
                .onFailure { throwable ->
                    // Only the server's refusal of the session signs out; offline or server errors keep it.
                    if (throwable !is HttpException || throwable.code() !in setOf(401, 403, 404)) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = userFriendlyMessage(throwable, "Не удалось загрузить участников")
                            )
                        }
                        return@onFailure
                    }
                    // The session is cleared before the state update, so the settings read just
                    // below reflect the store after clearing.
                    sessionStore.clearSession()
                    // The error text still comes from userFriendlyMessage, so a 403 here shows the
                    // join-locked text and a 401 shows the fallback.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            screen = Screen.Welcome,
                            members = emptyList(),
                            familyCode = "",
                            currentMemberId = null,
                            joinLocked = false,
                            darkThemeOverride = sessionStore.darkThemeOverride,
                            useLegacyCallFlow = sessionStore.useLegacyCallFlow,
                            unreadChatMemberIds = sessionStore.unreadChatMemberIds,
                            errorMessage = userFriendlyMessage(throwable, "Не удалось загрузить участников")
                        )
                    }
                }
        }
    }

    fun inviteCall(memberId: Int, onJoinUrlReady: (String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.inviteCall(memberId) }
                .onSuccess { response ->
                    _uiState.update { it.copy(isLoading = false) }
                    // The join URL is handed to the caller only on success; on failure the
                    // callback is never invoked.
                    onJoinUrlReady(response.join_url)
                }
                .onFailure(::showError)
        }
    }

    fun inviteCallAll(onJoinUrlReady: (String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.inviteCallAll() }
                .onSuccess { response ->
                    _uiState.update { it.copy(isLoading = false) }
                    onJoinUrlReady(response.join_url)
                }
                .onFailure(::showError)
        }
    }

    /**
     * joinLocked changes only after the server accepts the update, so a failed request leaves the
     * switch showing its old value.
     */
    fun updateJoinLocked(enabled: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.updateFamilyJoinLock(enabled) }
                .onSuccess {
                    _uiState.update { it.copy(isLoading = false, joinLocked = enabled) }
                }
                .onFailure(::showError)
        }
    }

    fun deleteMember(memberId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching { repository.deleteMember(memberId) }
                .onSuccess {
                    // The loading flag stays raised until refreshMembers replaces the list and
                    // lowers it.
                    refreshMembers()
                }
                .onFailure(::showError)
        }
    }

    /**
     * If the messaging instance cannot be obtained, the sync is skipped silently. A failed token
     * fetch never reaches the listener, and a failed save is swallowed, so none of this affects
     * the UI state.
     */
    private fun syncFirebaseToken() {
        runCatching { FirebaseMessaging.getInstance() }
            .onSuccess { messaging ->
                messaging.token.addOnSuccessListener { token ->
                    viewModelScope.launch {
                        runCatching { repository.savePushToken(token) }
                    }
                }
            }
    }

    /**
     * Every failure sent here is logged with its stack trace, and the loading flag is cleared so
     * the UI does not stay busy.
     */
    private fun showError(error: Throwable) {
        Log.e(TAG, "Request failed", error)
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = userFriendlyMessage(error)
            )
        }
    }

    /**
     * HTTP errors map by status: 403, 409 and 404 get fixed texts and any other code gets the
     * fallback, so a 500 shows the fallback. Other errors show their own message when it is
     * non-null, or the fallback otherwise.
     */
    private fun userFriendlyMessage(error: Throwable, fallback: String = "Что-то пошло не так"): String {
        if (error is HttpException) {
            return when (error.code()) {
                403 -> "Вход в комнату сейчас заблокирован"
                409 -> "Комната уже существует"
                404 -> "Комната не найдена"
                else -> fallback
            }
        }
        return error.message ?: fallback
    }

    companion object {
        private const val TAG = "AppViewModel"
    }
}
