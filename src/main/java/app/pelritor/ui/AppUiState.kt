/*
 * Holds one immutable snapshot of the screen, form inputs, loaded members and flags for the UI.
 */
package app.pelritor.ui

import app.pelritor.model.MemberDto

/**
 * With all defaults it starts on Welcome, not loading, with no member chosen and no error.
 */
data class AppUiState(
    val screen: Screen = Screen.Welcome,
    val isLoading: Boolean = false,
    val displayNameInput: String = "",
    val familyCodeInput: String = "",
    val generatedFamilyCode: String = "",
    val members: List<MemberDto> = emptyList(),
    val currentMemberId: Int? = null,
    val familyCode: String = "",
    val joinLocked: Boolean = false,
    val darkThemeOverride: Boolean? = null,
    val useLegacyCallFlow: Boolean = false,
    val unreadChatMemberIds: Set<Int> = emptySet(),
    val errorMessage: String? = null
)
