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

/**
 * The one list of themes: the keyboard draws with one of them and the setup screen offers them all.
 */
val keyboardThemes = listOf(
    KeyboardThemeColors(
        name = "Dark",
        bg = Color(0xFF1C1C1E),
        letterKeyBg = Color(0xFF48484A),
        specialKeyBg = Color(0xFF2C2C2E),
        accentKeyBg = Color(0xFF0A84FF)
    ),
    KeyboardThemeColors(
        name = "Light",
        bg = Color(0xFFD1D5DB),
        letterKeyBg = Color(0xFFFFFFFF),
        specialKeyBg = Color(0xFFA9B0BC),
        accentKeyBg = Color(0xFF1A73E8)
    )
)

/**
 * The theme stored under [name]; an unknown name gives "Dark".
 */
fun keyboardThemeNamed(name: String): KeyboardThemeColors =
    keyboardThemes.firstOrNull { it.name == name } ?: keyboardThemes.first()
