package uz.softbm.uzbkeyboard

import android.content.Context
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import uz.softbm.uzbkeyboard.keyboard.CyrillicSubLanguage
import uz.softbm.uzbkeyboard.keyboard.KeyboardLayout
import uz.softbm.uzbkeyboard.keyboard.KeyboardUiState
import uz.softbm.uzbkeyboard.keyboard.LatinSubLanguage
import uz.softbm.uzbkeyboard.keyboard.ShiftState
import uz.softbm.uzbkeyboard.keyboard.UzbekKeyboardView
import uz.softbm.uzbkeyboard.keyboard.WordSuggestionProvider

/**
 * Uzbek Input Method IME Service integrated with Jetpack Compose.
 */
class UzbekKeyboardService : ComposeInputMethodService() {

    private var audioManager: AudioManager? = null

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Pre-load sound effects
        try {
            // A load failure only means key sounds may stay silent, so typing continues.
            audioManager?.loadSoundEffects()
        } catch (e: Exception) {
            // Ignore load errors
        }
    }

    private fun playKeySound(soundType: KeySoundType) {
        // This one preference gates both the click sound and the vibration.
        if (!KeyboardPreferences.isKeySoundEnabled(this)) return
        
        try {
            val fx = when (soundType) {
                KeySoundType.STANDARD -> AudioManager.FX_KEYPRESS_STANDARD
                KeySoundType.SPACEBAR -> AudioManager.FX_KEYPRESS_SPACEBAR
                KeySoundType.DELETE -> AudioManager.FX_KEYPRESS_DELETE
                KeySoundType.RETURN -> AudioManager.FX_KEYPRESS_RETURN
            }

            // 1. Play click sound effect via AudioManager
            audioManager?.playSoundEffect(fx, 1.0f)

            // 2. Vibrate the device slightly
            val vibrator = getSystemService(Vibrator::class.java)
            // Predefined effects need API 29. Older devices get a plain 20 ms vibration instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            } else {
                vibrator?.vibrate(20) // Fallback for older devices
            }
        } catch (e: Exception) {
            // Fail silently
        }
    }

    private var uiState by mutableStateOf(KeyboardUiState(shiftState = ShiftState.ON))

    @Composable
    override fun KeyboardContent() {
        // Reading uiState here makes the view recompose whenever it is replaced.
        UzbekKeyboardView(
            state = uiState,
            onLatinSubLanguageSelected = this::handleSelectLatinSubLanguage,
            onBackspace = this::handleBackspace,
            onSpace = this::handleSpace,
            onEnter = this::handleEnter,
            onShiftClick = this::handleShiftClick,
            onCyrillicSubLanguageSelected = this::handleSelectCyrillicSubLanguage,
            onToggleLanguage = this::handleToggleLanguage,
            onToggleSymbolsPage = this::handleToggleSymbolsPage,
            onSuggestionClick = this::handleSuggestionClick,
            onKeyPress = this::handleKeyPress,
            onToggleLayout = this::handleToggleLayout,
            onOpenInputMethodPicker = {
                try {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showInputMethodPicker()
                } catch (e: Exception) {
                    // Ignore failures
                }
            }
        )
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val defaultLayout = KeyboardPreferences.getDefaultLayout(this)
        val savedLatinSubLang = KeyboardPreferences.getLatinSubLanguage(this)
        val savedCyrillicSubLang = KeyboardPreferences.getCyrillicSubLanguage(this)

        // Each new input view restores the saved layout and sub-languages and turns Shift ON, so
        // the first letter is capitalised.
        uiState = uiState.copy(
            layout = defaultLayout,
            previousLayout = defaultLayout,
            shiftState = ShiftState.ON,
            latinSubLanguage = savedLatinSubLang,
            cyrillicSubLanguage = savedCyrillicSubLang
        )
        updateSuggestions()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Cursor moves and selection changes also land here, so suggestions follow the word at the
        // new cursor position.
        updateSuggestions()
    }

    override fun onCurrentInputMethodSubtypeChanged(newSubtype: InputMethodSubtype?) {
        super.onCurrentInputMethodSubtypeChanged(newSubtype)
        if (newSubtype != null) {
            val displayName = newSubtype.getDisplayName(this, packageName, applicationInfo).toString()
            // The layout is picked by a substring of the subtype display name. Other names keep
            // the current layout, but suggestions are still refreshed.
            if (displayName.contains("Кирилл")) {
                uiState = uiState.copy(layout = KeyboardLayout.CYRILLIC, previousLayout = KeyboardLayout.CYRILLIC)
            } else if (displayName.contains("Lotin")) {
                uiState = uiState.copy(layout = KeyboardLayout.LATIN, previousLayout = KeyboardLayout.LATIN)
            }
            updateSuggestions()
        }
    }

    private fun handleSelectLatinSubLanguage(subLang: LatinSubLanguage) {
        playKeySound(KeySoundType.STANDARD)
        KeyboardPreferences.setLatinSubLanguage(this, subLang)
        uiState = uiState.copy(latinSubLanguage = subLang)
        updateSuggestions()
    }

    private fun handleSelectCyrillicSubLanguage(subLang: CyrillicSubLanguage) {
        playKeySound(KeySoundType.STANDARD)
        KeyboardPreferences.setCyrillicSubLanguage(this, subLang)
        uiState = uiState.copy(cyrillicSubLanguage = subLang)
        updateSuggestions()
    }

    /**
     * Helper function to extract the current word being typed before the cursor.
     */
    private fun getCurrentWordBeforeCursor(): String {
        val ic = currentInputConnection ?: return ""
        // Only the last 100 characters are read, so a longer word comes back truncated to its
        // final 100 characters.
        val textBefore = ic.getTextBeforeCursor(100, 0)?.toString() ?: return ""
        if (textBefore.isEmpty()) return ""
        val lastChar = textBefore.last()
        // Returns early when the cursor follows a separator. For "salom " the result is "", and
        // for "salom dunyo" the result is "dunyo".
        if (lastChar.isWhitespace() || lastChar == '.' || lastChar == ',' || lastChar == '!' || lastChar == '?' || lastChar == '\n' || lastChar == ':' || lastChar == ';') return ""
        
        var start = textBefore.length - 1
        while (start >= 0) {
            val c = textBefore[start]
            if (c.isWhitespace() || c == '.' || c == ',' || c == '!' || c == '?' || c == '\n' || c == ':' || c == ';') break
            start--
        }
        // If no separator is found, start ends at -1 and the whole fetched text is the word.
        return textBefore.substring(start + 1)
    }

    /**
     * Queries our custom suggestion provider and updates the suggestions bar state.
     */
    private fun updateSuggestions() {
        val currentWord = getCurrentWordBeforeCursor()
        val suggestions = WordSuggestionProvider.getSuggestions(
            this,
            currentWord,
            uiState.layout,
            uiState.latinSubLanguage,
            uiState.cyrillicSubLanguage
        )
        uiState = uiState.copy(suggestions = suggestions)
    }

    /**
     * Commits the clicked suggestion word to the input editor, replacing the current partial word.
     */
    private fun handleSuggestionClick(word: String) {
        playKeySound(KeySoundType.STANDARD)
        val ic = currentInputConnection ?: return
        val currentWord = getCurrentWordBeforeCursor()
        // Strips a leading "+ " marker and surrounding whitespace, so only the bare word is
        // committed and learned.
        val cleanWord = word.removePrefix("+ ").trim()
        
        if (currentWord.isNotEmpty()) {
            // Removes the partial word first, so the committed suggestion replaces it rather than
            // being appended to it.
            ic.deleteSurroundingText(currentWord.length, 0)
        }
        ic.commitText("$cleanWord ", 1)
        WordSuggestionProvider.learnWord(this, cleanWord, uiState.latinSubLanguage)
        updateSuggestions()
    }

    /**
     * Sends the given character to the current Input Connection. A one-shot Shift is turned off,
     * otherwise Shift is turned on after sentence-ending punctuation unless Caps Lock is on.
     */
    private fun handleKeyPress(s: String) {
        playKeySound(KeySoundType.STANDARD)
        currentInputConnection?.commitText(s, 1)
        // ON is one-shot and drops to OFF after one key. In OFF, typing '.', '!' or '?' switches
        // the state to ON; CAPS_LOCK stays.
        if (uiState.shiftState == ShiftState.ON) {
            uiState = uiState.copy(shiftState = ShiftState.OFF)
        } else if (uiState.shiftState == ShiftState.OFF && (s == "." || s == "!" || s == "?")) {
            uiState = uiState.copy(shiftState = ShiftState.ON)
        }
        updateSuggestions()
    }

    /**
     * Deletes the selected text or a single character before the cursor.
     */
    private fun handleBackspace() {
        playKeySound(KeySoundType.DELETE)
        val ic = currentInputConnection ?: return
        
        // If there is a selection, simply commit an empty string to replace it
        val selected = ic.getSelectedText(0)
        if (selected != null && selected.isNotEmpty()) {
            ic.commitText("", 1)
        } else {
            // Delete one character before cursor. Try standard deletion first,
            // but fallback to sending the hardware backspace key code if needed.
            val deleted = ic.deleteSurroundingText(1, 0)
            // When the editor rejects the deletion, a DEL key down/up pair is sent for the editor
            // to handle.
            if (!deleted) {
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
        }
        updateSuggestions()
    }

    /**
     * Commits a space character to the input editor.
     */
    private fun handleSpace() {
        playKeySound(KeySoundType.SPACEBAR)
        val ic = currentInputConnection ?: return
        
        // Extract the typed word before committing the space to learn it.
        val wordToLearn = getCurrentWordBeforeCursor()
        // The word is learned before the space is committed. After the space, the last character
        // is whitespace and getCurrentWordBeforeCursor would return "".
        if (wordToLearn.isNotEmpty()) {
            WordSuggestionProvider.learnWord(this, wordToLearn, uiState.latinSubLanguage)
        }

        ic.commitText(" ", 1)
        updateSuggestions()
    }

    /**
     * Handles the Enter key by sending an Enter key event to the editor.
     */
    private fun handleEnter() {
        playKeySound(KeySoundType.RETURN)
        val ic = currentInputConnection ?: return

        // Extract the typed word before Enter is pressed to learn it.
        val wordToLearn = getCurrentWordBeforeCursor()
        // The word is learned before Enter for the same reason: once the line break lands, no word
        // remains before the cursor.
        if (wordToLearn.isNotEmpty()) {
            WordSuggestionProvider.learnWord(this, wordToLearn, uiState.latinSubLanguage)
        }

        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        
        // Reset Shift to ON after Enter.
        uiState = uiState.copy(shiftState = ShiftState.ON)
        updateSuggestions()
    }

    private var lastShiftClickTime: Long = 0L

    /**
     * Toggles the shift state between OFF -> ON -> CAPS_LOCK -> OFF.
     * A double tap while OFF goes straight to CAPS_LOCK.
     */
    private fun handleShiftClick() {
        playKeySound(KeySoundType.STANDARD)
        val currentTime = System.currentTimeMillis()
        // A tap counts as a double tap when it comes within 400 ms of the previous Shift tap. The
        // first tap after start compares against 0, so it is never a double tap.
        val isDoubleTap = (currentTime - lastShiftClickTime) < 400
        lastShiftClickTime = currentTime

        val nextState = when (uiState.shiftState) {
            // ON always moves to CAPS_LOCK, so two quick taps from OFF reach CAPS_LOCK either way.
            // The double-tap branch only matters when OFF was just entered, as in CAPS_LOCK, then
            // OFF, then a quick tap back to CAPS_LOCK.
            ShiftState.OFF -> if (isDoubleTap) ShiftState.CAPS_LOCK else ShiftState.ON
            ShiftState.ON -> ShiftState.CAPS_LOCK
            ShiftState.CAPS_LOCK -> ShiftState.OFF
        }
        uiState = uiState.copy(shiftState = nextState)
    }

    /**
     * Switches to targetLayout, remembering the last non-symbols layout as the previous one.
     */
    private fun handleToggleLayout(targetLayout: KeyboardLayout) {
        playKeySound(KeySoundType.STANDARD)
        val oldLayout = uiState.layout
        
        // The symbols layout is never saved as the default, so a new input view always opens on a
        // letter layout.
        if (targetLayout != KeyboardLayout.NUMBERS_SYMBOLS) {
            KeyboardPreferences.setDefaultLayout(this, targetLayout)
        }
        
        uiState = uiState.copy(
            layout = targetLayout,
            previousLayout = if (oldLayout != KeyboardLayout.NUMBERS_SYMBOLS) oldLayout else uiState.previousLayout,
            symbolsPage = 1
        )
        updateSuggestions()
    }

    /**
     * Toggles between Latin and Cyrillic layouts.
     */
    private fun handleToggleLanguage() {
        playKeySound(KeySoundType.STANDARD)
        val newLayout = when (uiState.layout) {
            KeyboardLayout.LATIN -> KeyboardLayout.CYRILLIC
            KeyboardLayout.CYRILLIC -> KeyboardLayout.LATIN
            KeyboardLayout.NUMBERS_SYMBOLS -> {
                // From symbols, the language is flipped relative to the letter layout that was
                // shown before.
                if (uiState.previousLayout == KeyboardLayout.LATIN) KeyboardLayout.CYRILLIC else KeyboardLayout.LATIN
            }
        }
        KeyboardPreferences.setDefaultLayout(this, newLayout)
        uiState = uiState.copy(
            layout = newLayout,
            previousLayout = newLayout
        )
        updateSuggestions()
    }

    /**
     * Toggles between symbols page 1 and page 2.
     */
    private fun handleToggleSymbolsPage() {
        playKeySound(KeySoundType.STANDARD)
        // Any page other than 1 goes back to 1.
        val newPage = if (uiState.symbolsPage == 1) 2 else 1
        uiState = uiState.copy(symbolsPage = newPage)
    }
}
