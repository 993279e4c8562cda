/*
 * Channel list sort options, each carrying Chinese and English labels.
 */
package com.rentetor.tracker.ui

/** 频道列表的排序方式（带中/英文标签）。 */
enum class ChannelSort(val labelZh: String, val labelEn: String) {
    NAME("按频道名", "By name"),
    OWNER("按频道主", "By owner"),
    ONLINE("按在线人数", "By online"),
}
