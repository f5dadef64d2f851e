/*
 * Chooses one of two fixed colour sets from the current configuration's night-mode bits; the
 * chosen Palette is what the built views are coloured from.
 */
package com.qualerix.livetranslate.remote

import android.content.Context
import android.content.res.Configuration

/** The screen's colours, as ARGB ints. */
class Palette(
    val bg: Int,
    val surface: Int,
    val text: Int,
    val muted: Int,
    val faint: Int,
    val accent: Int,
    val onAccent: Int,
    val danger: Int,
) {
    companion object {
        /** The dark set when the configuration is in night mode, the light set otherwise. */
        fun of(context: Context): Palette {
            // Masking keeps only the night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
            // both give the light set.
            val night = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            return if (night) Palette(
                bg = 0xFF0F1115.toInt(), surface = 0xFF1B1E25.toInt(), text = 0xFFECEEF2.toInt(),
                muted = 0xFFA9AFBC.toInt(), faint = 0xFF6E7583.toInt(), accent = 0xFF6C95FF.toInt(),
                onAccent = 0xFF0B1020.toInt(), danger = 0xFFFF6B6B.toInt(),
            ) else Palette(
                bg = 0xFFF3F4F7.toInt(), surface = 0xFFFFFFFF.toInt(), text = 0xFF15171C.toInt(),
                muted = 0xFF565D6B.toInt(), faint = 0xFF8E95A3.toInt(), accent = 0xFF2F62E6.toInt(),
                onAccent = 0xFFFFFFFF.toInt(), danger = 0xFFD23B3B.toInt(),
            )
        }
    }
}
