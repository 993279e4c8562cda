package com.rentetor.tracker.ui

/** [items] `contentType` 默认 lambda：恒返回 null。 */
internal object AddFriendItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so no item has a distinct content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
