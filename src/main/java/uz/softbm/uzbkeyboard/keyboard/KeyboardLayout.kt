/*
 * Lists the three keyboard layouts; KeyboardUiState starts on LATIN by default.
 */
package uz.softbm.uzbkeyboard.keyboard

enum class KeyboardLayout {
    LATIN,
    CYRILLIC,
    NUMBERS_SYMBOLS
}
