/*
 * Turns closing a drawer into a suspend function object that callers invoke with a coroutine
 * scope.
 */
package app.pelritor

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerAction(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
