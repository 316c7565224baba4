package com.prinorio.baselibrary.entity

/**
 * One tile of a home grid: its title, icon (drawable id, shown iconSize px square), the type a
 * tap is dispatched on, and the unread count shown as a badge.
 */
class SimpleItem {
    var title: String? = null
    var iconRes: Int = 0
    var iconSize: Int = 0
    var type: String? = null
    var unRead: Int = 0
}
