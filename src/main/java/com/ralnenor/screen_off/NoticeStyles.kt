/*
 * A closed set of notice kinds, so a when over them needs no else branch.
 */
package com.ralnenor.screen_off

/**
 * The kinds of notice ToastHelper shows, each with its own icon.
 */
sealed class NoticeStyles {
    object AccessibilityMessage : NoticeStyles()
    object DeviceAdminMessage : NoticeStyles()
}
