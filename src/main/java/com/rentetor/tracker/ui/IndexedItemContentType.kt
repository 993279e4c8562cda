package com.rentetor.tracker.ui

// Items carry no content type; the lookup still touches the list index.
private fun indexedItemContentType(items: List<Any?>): ((Int) -> Any?)? =
    { i: Int ->
        items[i]
        null
    }
