/*
 * Turns an item-based contentType function into an index-based one by first reading items[index].
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.account.User

/** 按下标取 [items] 中元素，交给 [contentType] 求列表项类型。 */
internal class AddFriendItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<User>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
