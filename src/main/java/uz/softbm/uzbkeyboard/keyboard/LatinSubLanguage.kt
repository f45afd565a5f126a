/*
 * Lists the two Latin sub-languages, Uzbek and English; KeyboardUiState defaults to Uzbek.
 */
package uz.softbm.uzbkeyboard.keyboard

enum class LatinSubLanguage { UZBEK, ENGLISH }
