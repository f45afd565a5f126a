/*
 * Lists the two Cyrillic sub-languages, Uzbek and Russian; KeyboardUiState defaults to Uzbek.
 */
package uz.softbm.uzbkeyboard.keyboard

enum class CyrillicSubLanguage { UZBEK, RUSSIAN }
