/*
 * Lists the four screens that AppUiState.screen can hold.
 */
package app.pelritor.ui

enum class Screen {
    Welcome,
    CreateFamily,
    JoinFamily,
    Members
}
