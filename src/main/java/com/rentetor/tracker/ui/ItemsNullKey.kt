/*
 * Key function that gives null for every pack it receives.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.PackStore

internal object ItemsNullKey : Function1<PackStore.Local, Nothing?> {
    public override fun invoke(value: PackStore.Local): Nothing? = null
}
