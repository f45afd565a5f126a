/*
 * Holds a snapshot of keyboard state; defaults start on the Latin layout in Uzbek, with shift on,
 * symbols page 1 and no suggestions.
 */
package uz.softbm.uzbkeyboard.keyboard

data class KeyboardUiState(
    val layout: KeyboardLayout = KeyboardLayout.LATIN,
    val previousLayout: KeyboardLayout = KeyboardLayout.LATIN,
    val shiftState: ShiftState = ShiftState.ON,
    val symbolsPage: Int = 1,
    val latinSubLanguage: LatinSubLanguage = LatinSubLanguage.UZBEK,
    val cyrillicSubLanguage: CyrillicSubLanguage = CyrillicSubLanguage.UZBEK,
    val suggestions: List<String> = emptyList()
)
