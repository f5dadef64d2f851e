package com.qualerix.livetranslate.remote

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/** System bar styling for the screen. */
object Bars {

    /** Colours the status and navigation bars; light icons when [dark], dark icons otherwise. */
    @Suppress("DEPRECATION")
    fun style(window: Window, color: Int, dark: Boolean) {
        window.statusBarColor = color
        window.navigationBarColor = color
        if (Build.VERSION.SDK_INT >= 30) {
            val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            window.decorView.windowInsetsController?.setSystemBarsAppearance(if (dark) 0 else light, light)
        } else {
            val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            val flags = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = if (dark) flags and light.inv() else flags or light
        }
    }

    /** Pads [view] by the system bars' insets, so nothing is drawn under them. */
    fun fit(view: View) {
        view.fitsSystemWindows = true
    }
}
