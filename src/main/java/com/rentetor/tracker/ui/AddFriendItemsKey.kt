package com.rentetor.tracker.ui

import com.rentetor.tracker.account.User

/** 按下标取 [items] 中元素，交给 [key] 求列表项 key。 */
internal class AddFriendItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<User>,
) : (Int) -> Any? {
    /**
     * index must be below items.size, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
