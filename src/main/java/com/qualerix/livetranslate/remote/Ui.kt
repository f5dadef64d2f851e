package com.qualerix.livetranslate.remote

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Builds the screen's views in code, in the colours of [p]. */
class Ui(private val context: Context, private val p: Palette) {

    private val density = context.resources.displayMetrics.density

    fun dpi(dp: Float): Int = (dp * density + 0.5f).toInt()

    /** Full width, height to fit. */
    fun lp() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    )

    fun pad(view: View, l: Float, t: Float, r: Float, b: Float) =
        view.setPadding(dpi(l), dpi(t), dpi(r), dpi(b))

    fun round(color: Int, radiusDp: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dpi(radiusDp).toFloat()
    }

    /** A vertical stack with [gapDp] between its children. */
    fun col(gapDp: Float) = stack(LinearLayout.VERTICAL, gapDp)

    /** A horizontal line, vertically centred, with [gapDp] between its children. */
    fun row(gapDp: Float = 0f) = stack(LinearLayout.HORIZONTAL, gapDp).apply {
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun stack(orientation: Int, gapDp: Float) = LinearLayout(context).apply {
        this.orientation = orientation
        if (gapDp > 0f) {
            // a transparent divider of the gap's size spaces the children
            dividerDrawable = GradientDrawable().apply { setSize(dpi(gapDp), dpi(gapDp)) }
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        }
    }

    /** A rounded surface column. */
    fun card() = col(0f).apply { background = round(p.surface, 18f) }

    /** A section title. */
    fun label(title: String) = text(title, 13f, p.muted, 600)

    /** [weight] picks the font: 600 semibold, 500 medium, anything else regular. */
    fun text(
        s: String,
        size: Float,
        color: Int,
        weight: Int = 400,
        maxLines: Int = 0,
        line: Float = 1f,
    ) = TextView(context).apply {
        text = s
        textSize = size
        setTextColor(color)
        setLineSpacing(0f, line)
        if (maxLines > 0) {
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
        }
        typeface = context.resources.getFont(
            when (weight) {
                600 -> R.font.ibm_plex_sans_kr_semibold
                500 -> R.font.ibm_plex_sans_kr_medium
                else -> R.font.ibm_plex_sans_kr_regular
            },
        )
    }

    /** A primary button is filled with the accent; a secondary one sits on the surface. */
    fun button(label: String, primary: Boolean, height: Float = 52f, onClick: () -> Unit) =
        text(label, 16f, if (primary) p.onAccent else p.text, 600).apply {
            gravity = Gravity.CENTER
            minHeight = dpi(height)
            background = round(if (primary) p.accent else p.surface, 14f)
            setOnClickListener { onClick() }
        }

    /** A square button of [size] dp showing [label], read out as [description]. */
    fun iconButton(
        label: String,
        size: Float,
        bg: Int,
        fg: Int,
        description: String,
        onClick: () -> Unit,
    ) = text(label, size * 0.4f, fg, 600).apply {
        contentDescription = description
        minWidth = dpi(size)
        minHeight = dpi(size)
        background = round(bg, size / 4f)
        setOnClickListener { onClick() }
    }

    /** One cell per label; [selected] is marked (-1 marks none) and a tap calls [onSelect] with its index. */
    fun segmented(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) = row(4f).apply {
        pad(this, 4f, 4f, 4f, 4f)
        labels.forEachIndexed { i, label ->
            val on = i == selected
            addView(text(label, 14f, if (on) p.onAccent else p.text, if (on) 600 else 400).apply {
                gravity = Gravity.CENTER
                minHeight = dpi(40f)
                if (on) background = round(p.accent, 11f)
                setOnClickListener { onSelect(i) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** A hairline in the background colour. */
    fun divider() = View(context).apply { setBackgroundColor(p.bg) }
}
