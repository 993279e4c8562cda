package com.rentetor.tracker.ui

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Two-step delete: [schedule] hides the id at once and deletes it after a
 *  delay unless [undo] lands first. */
object PendingDeletes {
    val ids = MutableStateFlow<Set<String>>(emptySet())

    // Ids undone before their pending delete fired.
    private val undone = Collections.synchronizedSet(mutableSetOf<String>())

    fun schedule(id: String) {
        // Clears an earlier undo so it cannot cancel this new schedule.
        undone -= id
        ids.value += id
        SkiApp.scope.launch {
            delay(4_500)
            // Removing both checks and consumes the undo flag.
            if (!undone.remove(id)) {
                // On success keep the id hidden 10 more seconds.
                val cascade = runCatching { Api.deleteThread(id) }.isSuccess
                // On failure the id reappears at once.
                if (cascade) delay(10_000)
                ids.value -= id
            }
        }
    }
    fun undo(id: String) {
        undone += id
        ids.value -= id
    }
}
