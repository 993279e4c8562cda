package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.rentetor.tracker.osm.BuiltinResorts
import kotlinx.coroutines.CoroutineScope

/**
 * A list-content builder that stores the resort id, card, scope, context, nav controller, entry
 * and a set of state holders. When a lazy list calls it with its scope, it forwards everything to
 * resortDetailListContent, so the class can be passed anywhere a (LazyListScope) -> Unit is
 * expected.
 */
internal class ResortDetailListContent(
  private val id: Long?,
  private val card: CoverCard,
  private val scope: CoroutineScope,
  private val context: Context,
  private val controller: NavController,
  private val covers: State<Any?>,
  private val q: MutableState<Any?>,
  private val state2: MutableState<Any?>,
  private val busy: MutableState<Any?>,
  private val index: MutableState<Any?>,
  private val entry: BuiltinResorts.Entry,
  private val state5: MutableState<Any?>,
  private val state6: MutableState<Any?>,
  private val state7: MutableState<Any?>,
  private val state8: MutableState<Any?>,
  private val state9: MutableState<Any?>,
  private val state10: MutableState<Any?>,
  private val state11: MutableState<Any?>,
  private val state12: MutableState<Any?>,
) : (LazyListScope) -> Unit {
  override fun invoke(listScope: LazyListScope) {
    // The arguments must stay in the same order as resortDetailListContent's parameters, with
    // listScope last. Most of them are MutableState<Any?>, so the compiler would not catch two
    // that were swapped.
    resortDetailListContent(id, card, scope, context, controller, covers, q, state2, busy,
        index, entry, state5, state6, state7, state8, state9, state10, state11, state12, listScope)
  }
}
