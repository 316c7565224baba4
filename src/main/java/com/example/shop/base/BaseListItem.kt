/*
 * Declares the contract for a list item that sets up its layout and binds data.
 */
package com.example.shop.base

interface BaseListItem<T> {
    fun initLayout(position: Int, data: T)
    fun bind(data: T)
}
