/*
 * Shows a centered toast built from a custom layout that holds the given text and an icon chosen
 * by the message style: an info icon for accessibility messages and a warning icon for
 * device-admin ones. The caller's length is used as the toast duration unchanged.
 */
package com.ralnenor.screen_off

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.ralnenor.offlite.R

object ToastHelper {

    fun showToast(
        text: String?,
        toastContentType: NoticeStyles,
        context: Context,
        length: Int
    ) {
        @SuppressLint("InflateParams")
        val layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.layout_toast, null)

        layout.findViewById<AppCompatTextView>(R.id.textToast).text = text

        val img = layout.findViewById<AppCompatImageView>(R.id.imageToast)

        when (toastContentType) {
            is NoticeStyles.AccessibilityMessage -> img.setImageResource(R.drawable.ic_info_white_36dp)
            is NoticeStyles.DeviceAdminMessage -> img.setImageResource(R.drawable.ic_warning_white_36dp)
        }

        // The layout comes from the caller's context, but the Toast is built on the application
        // context and centered with zero offsets.
        Toast(context.applicationContext).let {
            it.view = layout
            it.duration = length
            it.setGravity(Gravity.CENTER, 0, 0)

            it.show()
        }
    }
}
