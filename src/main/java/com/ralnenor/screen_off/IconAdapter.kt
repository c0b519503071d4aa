/*
 * Turns an array of drawable resource ids into image cells for a grid, and reuses a recycled
 * ImageView whenever the grid offers one.
 */
package com.ralnenor.screen_off

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows one icon a cell for the icon grids of the shortcut dialog and the widget configuration.
 * The position of a cell is the index of its icon in the given array.
 */
class IconAdapter(private val context: Context, private val icons: IntArray) : BaseAdapter() {

    override fun getCount() = icons.size

    /**
     * Returns the drawable id itself, so a click listener can read the chosen icon straight from
     * the adapter.
     */
    override fun getItem(position: Int) = icons[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * A recycled view that is not an ImageView is dropped and a new AppCompatImageView is made. A
     * reused view only has its image replaced.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        ((convertView as? ImageView) ?: AppCompatImageView(context)).apply {
            setImageResource(icons[position])
        }
}
