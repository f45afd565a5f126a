package uz.softbm.uzbkeyboard.keyboard

import androidx.compose.ui.graphics.Color

/**
 * Theme colours; key backgrounds are split into letter, special and accent roles.
 */
data class KeyboardThemeColors(
    val name: String,
    val bg: Color,
    val letterKeyBg: Color,
    val specialKeyBg: Color,
    val accentKeyBg: Color
)
