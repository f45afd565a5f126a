/*
 * Lists three shift modes; KeyboardUiState starts in ON, not OFF, by default.
 */
package uz.softbm.uzbkeyboard.keyboard

enum class ShiftState {
    OFF,
    ON,
    CAPS_LOCK
}
