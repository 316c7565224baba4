package com.prinorio.baselibrary.entity

/**
 * One row of a drop-down menu: its title and icon (drawable id).
 */
class SpinnerItem(val title: String, val iconRes: Int)
