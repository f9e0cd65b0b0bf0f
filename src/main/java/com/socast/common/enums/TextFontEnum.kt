package com.socast.common.enums

import android.content.Context
import android.graphics.Typeface

/** The fonts that ship in assets/fonts, by the name that the app settings give. */
enum class TextFontEnum(private val fontName: String, private val assetPath: String) {
    /**
     * Add one constant per font file. Names match ignoring case, so "dejavusans-bold" also finds
     * this one.
     */
    DEJAVU_SANS_BOLD("DejaVuSans-Bold", "fonts/DejaVuSans-Bold.ttf");

    companion object {
        /** The typeface of the named font, or the default one when the app ships no such font. */
        fun create(name: String, context: Context): Typeface =
            values().firstOrNull { it.fontName.equals(name, ignoreCase = true) }
                ?.let { Typeface.createFromAsset(context.assets, it.assetPath) } ?: Typeface.DEFAULT
    }
}
