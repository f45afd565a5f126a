/*
 * Draws the keyboard's input view in Compose and turns touches into calls on handlers that the
 * service passes in. UzbekKeyboardView picks its rows from KeyboardUiState: one of four letter
 * sets by layout and sub-language, or one of two symbol pages. It adds a shift or page key and
 * backspace to the last row, and a bottom row of layout, language, comma, space, period and enter
 * keys. Each KeyButton runs keyButtonGestures for tap, long press and backspace repeat. Presses
 * report to a single preview state that draws the pressed character in a bubble over the keys.
 * Colors come from the theme name stored in KeyboardPreferences.
 */
package uz.softbm.uzbkeyboard.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import uz.softbm.uzbkeyboard.KeyboardPreferences

/**
 * Reading through State picks up the latest callbacks and text without restarting this loop.
 */
private suspend fun AwaitPointerEventScope.keyButtonGestures(
    scope: CoroutineScope,
    currentOnPressChanged: State<((Boolean, String) -> Unit)?>,
    currentText: State<String>,
    currentOnClick: State<() -> Unit>,
    hint: String?,
    currentOnLongClick: State<(() -> Unit)?>
) {
    // Handles one press per pass and never returns by itself; the loop ends only when the
    // pointerInput coroutine is cancelled, which happens when the key leaves composition or its
    // hint changes.
    while (true) {
        // Also accepts a down that another handler already consumed.
        awaitFirstDown(requireUnconsumed = false)
        // Reports the press with the key's current text; keys given no onPressChanged, such as
        // shift, backspace and the language key, hold null here and show no preview.
        currentOnPressChanged.value?.invoke(true, currentText.value)
        // Backspace repeats while held; other keys fire a long press after the delay.
        if (currentText.value == "⌫") {
            // The first deletion is immediate, then repeats every 50 ms after 400 ms, so a 1 s
            // hold deletes about 14 times.
            currentOnClick.value.invoke()
            // Launched in the key's composition scope, not the pointer scope, so the repeats run
            // while waitForUpOrCancellation suspends this loop.
            val repeatJob = scope.launch {
                delay(400)
                while (isActive) {
                    currentOnClick.value.invoke()
                    delay(50)
                }
            }
            // Returns on release and on cancellation alike; either way the repeat job is cancelled
            // and the press is reported as ended.
            waitForUpOrCancellation()
            repeatJob.cancel()
            currentOnPressChanged.value?.invoke(false, currentText.value)
        } else {
            // Set by the job only after its 400 ms delay completes; a release before then cancels
            // the job and leaves it false.
            var isLongPress = false
            val longPressJob = scope.launch {
                delay(400)
                isLongPress = true
                // For a top-row letter the preview switches to the digit hint, e.g. holding q
                // shows 1, and onLongClick then types it; the release that follows clears the
                // preview and types nothing.
                if (hint != null) currentOnPressChanged.value?.invoke(true, hint)
                currentOnLongClick.value?.invoke()
            }
            val up = waitForUpOrCancellation()
            // Cancelling a finished job does nothing; a release at 300 ms cancels it during the
            // delay, so no long press happens.
            longPressJob.cancel()
            currentOnPressChanged.value?.invoke(false, currentText.value)
            // up is null on cancellation, so a click needs a real release before the long press
            // has fired.
            if (up != null && !isLongPress) {
                // A short tap invokes the latest onClick, which types the key's current text.
                currentOnClick.value.invoke()
            }
        }
    }
}

/**
 * Eleven, ten and nine keys; only the first ten of the top row get digit hints, so ö has none.
 */
private val uzbekLatinRows = listOf(
    listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "ö"),
    listOf("a", "s", "d", "f", "g", "h", "j", "k", "l", "ğ"),
    listOf("z", "x", "c", "v", "b", "n", "m", "ş", "ç")
)

/**
 * Plain QWERTY for the English Latin sub-language.
 */
private val englishRows = listOf(
    listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"),
    listOf("a", "s", "d", "f", "g", "h", "j", "k", "l"),
    listOf("z", "x", "c", "v", "b", "n", "m")
)

/**
 * Twelve, twelve and eleven keys; the last two top-row keys, х and ъ, get no digit hint.
 */
private val uzbekCyrillicRows = listOf(
    listOf("й", "ц", "у", "к", "е", "н", "г", "ш", "ў", "з", "х", "ъ"),
    listOf("ф", "қ", "в", "а", "п", "р", "о", "л", "д", "ж", "э", "ҳ"),
    listOf("ё", "я", "ч", "с", "м", "и", "т", "ь", "б", "ю", "ғ")
)

/**
 * Used when the Cyrillic layout is set to Russian.
 */
private val russianRows = listOf(
    listOf("й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х", "ъ"),
    listOf("ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э", "ё"),
    listOf("я", "ч", "с", "м", "и", "т", "ь", "б", "ю")
)

/**
 * Keys 1 and 2 are symbol page numbers; UzbekKeyboardView maps any symbolsPage other than 2 to
 * page 1, so getValue always finds its key.
 */
private val symbolRows = mapOf(
    1 to listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("@", "#", "$", "%", "&", "-", "+", "(", ")", "/"),
        listOf("*", "\"", "'", ":", ";", "!", "?")
    ),
    2 to listOf(
        listOf("~", "`", "|", "•", "√", "π", "÷", "×", "¶", "∆"),
        listOf("£", "€", "¥", "^", "°", "=", "{", "}", "[", "]"),
        listOf("_", "<", ">", "\\", "©", "®", "№")
    )
)

/** The digits that the top letter row carries as long-press hints. */
private val digitHints = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")

/** The letter rows that the layout and its sub-language pick. */
private fun letterRows(state: KeyboardUiState): List<List<String>> = when {
    // Russian is tested before the general Cyrillic case, or it would never match; any
    // non-Cyrillic layout falls through to the Latin sub-language, and only ENGLISH leaves the
    // Uzbek Latin rows.
    state.layout == KeyboardLayout.CYRILLIC && state.cyrillicSubLanguage == CyrillicSubLanguage.RUSSIAN -> russianRows
    state.layout == KeyboardLayout.CYRILLIC -> uzbekCyrillicRows
    state.latinSubLanguage == LatinSubLanguage.ENGLISH -> englishRows
    else -> uzbekLatinRows
}

/** Text that stays readable on [background]. */
private fun textColorOn(background: Color): Color = if (background.luminance() > 0.5f) Color.Black else Color.White

/**
 * The keyboard: suggestions bar with the sub-language control, then the letter or symbol rows.
 * Every key reports to the service through the given handlers.
 */
@Composable
fun UzbekKeyboardView(
    state: KeyboardUiState,
    onLatinSubLanguageSelected: (LatinSubLanguage) -> Unit,
    onBackspace: () -> Unit,
    onSpace: () -> Unit,
    onEnter: () -> Unit,
    onShiftClick: () -> Unit,
    onCyrillicSubLanguageSelected: (CyrillicSubLanguage) -> Unit,
    onToggleLanguage: () -> Unit,
    onToggleSymbolsPage: () -> Unit,
    onSuggestionClick: (String) -> Unit,
    onKeyPress: (String) -> Unit,
    onToggleLayout: (KeyboardLayout) -> Unit,
    onOpenInputMethodPicker: () -> Unit
) {
    val context = LocalContext.current
    // Read on every recomposition, so a theme chosen in the setup app shows on the next change.
    val theme = keyboardThemeNamed(KeyboardPreferences.getKeyboardTheme(context))
    // One preview shared by all keys: the last key to report a press sets it, and any release
    // clears it to null, which removes the bubble.
    var preview by remember { mutableStateOf<String?>(null) }
    val onPressChanged: (Boolean, String) -> Unit = { pressed, text -> preview = if (pressed) text else null }
    // True for any shift state other than OFF, CAPS_LOCK included, so letters show and type as
    // capitals.
    val upperCase = state.shiftState != ShiftState.OFF

    // A Box, so that the preview bubble can be drawn over the key rows.
    Box(modifier = Modifier.fillMaxWidth().background(theme.bg)) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 4.dp)) {
            // The 40 dp bar holds the sub-language chips and then the suggestions; the symbol
            // layout shows no chips.
            Row(
                modifier = Modifier.fillMaxWidth().height(40.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (state.layout == KeyboardLayout.LATIN) {
                    SubLanguageChip("UZ", state.latinSubLanguage == LatinSubLanguage.UZBEK, theme) {
                        onLatinSubLanguageSelected(LatinSubLanguage.UZBEK)
                    }
                    SubLanguageChip("EN", state.latinSubLanguage == LatinSubLanguage.ENGLISH, theme) {
                        onLatinSubLanguageSelected(LatinSubLanguage.ENGLISH)
                    }
                } else if (state.layout == KeyboardLayout.CYRILLIC) {
                    SubLanguageChip("UZ", state.cyrillicSubLanguage == CyrillicSubLanguage.UZBEK, theme) {
                        onCyrillicSubLanguageSelected(CyrillicSubLanguage.UZBEK)
                    }
                    SubLanguageChip("RU", state.cyrillicSubLanguage == CyrillicSubLanguage.RUSSIAN, theme) {
                        onCyrillicSubLanguageSelected(CyrillicSubLanguage.RUSSIAN)
                    }
                }
                // weight(1f) gives the suggestions all the width left after the chips, and
                // horizontalScroll lets a long list slide instead of squeezing.
                Row(
                    modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Tapping a suggestion passes the word as shown to onSuggestionClick.
                    state.suggestions.forEach { word ->
                        Text(
                            text = word,
                            color = textColorOn(theme.bg),
                            fontSize = 16.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onSuggestionClick(word) }
                                .padding(horizontal = 10.dp, vertical = 8.dp)
                        )
                    }
                }
            }

            // Symbol page 2 only when symbolsPage is exactly 2; any other value shows page 1.
            val rows = if (state.layout == KeyboardLayout.NUMBERS_SYMBOLS) {
                symbolRows.getValue(if (state.symbolsPage == 2) 2 else 1)
            } else {
                letterRows(state)
            }
            rows.forEachIndexed { rowIndex, row ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The last row gets a 1.5-weight special key before its keys and a 1.5
                    // backspace after; e.g. Uzbek Latin's last row splits its width into 1.5 + 9 +
                    // 1.5 = 12 units, so its letters are narrower than the top row's eleven equal
                    // keys.
                    if (rowIndex == rows.lastIndex) {
                        if (state.layout == KeyboardLayout.NUMBERS_SYMBOLS) {
                            // The page key shows the page now displayed, 1/2 or 2/2, and
                            // onToggleSymbolsPage is called on tap.
                            KeyButton(if (state.symbolsPage == 2) "2/2" else "1/2", theme.specialKeyBg, weight = 1.5f, onClick = onToggleSymbolsPage)
                        } else {
                            // Shift uses the accent color whenever it is not OFF, and shows ⇪ only
                            // in CAPS_LOCK.
                            val shiftBg = if (state.shiftState == ShiftState.OFF) theme.specialKeyBg else theme.accentKeyBg
                            KeyButton(if (state.shiftState == ShiftState.CAPS_LOCK) "⇪" else "⇧", shiftBg, weight = 1.5f, onClick = onShiftClick)
                        }
                    }
                    row.forEachIndexed { keyIndex, key ->
                        val text = if (upperCase && state.layout != KeyboardLayout.NUMBERS_SYMBOLS) key.uppercase() else key
                        // Top letter row only: indexes 0 to 9 map to digits 1 to 0 through
                        // digitHints, and getOrNull gives null past the tenth key.
                        val hint = if (rowIndex == 0 && state.layout != KeyboardLayout.NUMBERS_SYMBOLS) digitHints.getOrNull(keyIndex) else null
                        // The key types its displayed text, so a shifted a types A; a long-press
                        // handler exists only when there is a hint, and it types that digit.
                        KeyButton(
                            text = text,
                            background = theme.letterKeyBg,
                            hint = hint,
                            onPressChanged = onPressChanged,
                            onLongClick = hint?.let { { onKeyPress(it) } },
                            onClick = { onKeyPress(text) }
                        )
                    }
                    if (rowIndex == rows.lastIndex) {
                        // Backspace gets no onPressChanged, so it shows no preview;
                        // keyButtonGestures gives it the hold-to-repeat behavior because its text
                        // is ⌫.
                        KeyButton("⌫", theme.specialKeyBg, weight = 1.5f, onClick = onBackspace)
                    }
                }
            }

            // Bottom row weights are 1.5 + 1.2 + 1 + 4 + 1 + 1.5 = 10.2 units, so space takes
            // about 39% of the width.
            Row(modifier = Modifier.fillMaxWidth()) {
                if (state.layout == KeyboardLayout.NUMBERS_SYMBOLS) {
                    // In the symbol layout the first key returns to previousLayout and is labelled
                    // in that script: АБВ for Cyrillic, ABC otherwise.
                    val back = if (state.previousLayout == KeyboardLayout.CYRILLIC) "АБВ" else "ABC"
                    KeyButton(back, theme.specialKeyBg, weight = 1.5f) { onToggleLayout(state.previousLayout) }
                } else {
                    KeyButton("123", theme.specialKeyBg, weight = 1.5f) { onToggleLayout(KeyboardLayout.NUMBERS_SYMBOLS) }
                }
                // The letter layout now shown or, in symbols, the one to return to; the language
                // key and the space label both follow it.
                val letters = if (state.layout == KeyboardLayout.NUMBERS_SYMBOLS) state.previousLayout else state.layout
                // Labelled with the other script, Lot while Cyrillic letters are active; a tap
                // calls onToggleLanguage and a long press opens the input method picker.
                KeyButton(
                    text = if (letters == KeyboardLayout.CYRILLIC) "Lot" else "Кир",
                    background = theme.specialKeyBg,
                    weight = 1.2f,
                    onLongClick = onOpenInputMethodPicker,
                    onClick = onToggleLanguage
                )
                // Comma and period take onPressChanged, so they show the preview bubble like
                // letters.
                KeyButton(",", theme.letterKeyBg, onPressChanged = onPressChanged) { onKeyPress(",") }
                KeyButton(spaceLabel(letters, state), theme.letterKeyBg, weight = 4f, onClick = onSpace)
                KeyButton(".", theme.letterKeyBg, onPressChanged = onPressChanged) { onKeyPress(".") }
                KeyButton("⏎", theme.accentKeyBg, weight = 1.5f, onClick = onEnter)
            }
        }

        // Drawn after the key column inside the Box, so the bubble sits over the suggestions bar
        // at the top center, with a text color chosen for the letter-key background it uses.
        preview?.let { text ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(theme.letterKeyBg)
                    .padding(horizontal = 18.dp, vertical = 2.dp)
            ) {
                Text(text = text, color = textColorOn(theme.letterKeyBg), fontSize = 28.sp)
            }
        }
    }
}

/** The space bar names the language that the letters type. */
private fun spaceLabel(letters: KeyboardLayout, state: KeyboardUiState): String = when {
    // Checks Russian before the general Cyrillic case, then the Latin sub-language; e.g. Latin
    // letters with ENGLISH show English.
    letters == KeyboardLayout.CYRILLIC && state.cyrillicSubLanguage == CyrillicSubLanguage.RUSSIAN -> "Русский"
    letters == KeyboardLayout.CYRILLIC -> "Ўзбекча"
    state.latinSubLanguage == LatinSubLanguage.ENGLISH -> "English"
    else -> "O'zbekcha"
}

/**
 * A rounded label in the suggestions bar; the selected chip uses the accent color and the other
 * the special-key color, and the text color follows the background.
 */
@Composable
private fun SubLanguageChip(label: String, selected: Boolean, theme: KeyboardThemeColors, onClick: () -> Unit) {
    val background = if (selected) theme.accentKeyBg else theme.specialKeyBg
    Text(
        text = label,
        color = textColorOn(background),
        fontSize = 13.sp,
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/**
 * One key. Its gestures run [keyButtonGestures], which reads the latest text and callbacks.
 */
@Composable
private fun RowScope.KeyButton(
    text: String,
    background: Color,
    weight: Float = 1f,
    hint: String? = null,
    onPressChanged: ((Boolean, String) -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // This scope outlives each gesture pass, so the backspace repeat and long-press jobs launched
    // in keyButtonGestures run until they are cancelled or this key leaves composition.
    val scope = rememberCoroutineScope()
    // rememberUpdatedState yields State objects that each recomposition refreshes, so the running
    // pointer loop calls the newest handlers and text without restarting.
    val currentOnPressChanged = rememberUpdatedState(onPressChanged)
    val currentText = rememberUpdatedState(text)
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnLongClick = rememberUpdatedState(onLongClick)
    Box(
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 2.dp, vertical = 3.dp)
            .height(46.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .pointerInput(hint) {
                // pointerInput is keyed by hint alone because hint is passed to keyButtonGestures
                // by value; a new hint restarts the loop, while text and handlers arrive through
                // State.
                awaitPointerEventScope {
                    keyButtonGestures(scope, currentOnPressChanged, currentText, currentOnClick, hint, currentOnLongClick)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Labels longer than two characters, such as 123, ABC or O'zbekcha, drop to 15 sp; single
        // characters use 20 sp.
        Text(
            text = text,
            color = textColorOn(background),
            fontSize = if (text.length > 2) 15.sp else 20.sp,
            maxLines = 1,
            softWrap = false
        )
        // The hint digit sits in the top end corner at 60% opacity of the label color.
        if (hint != null) {
            Text(
                text = hint,
                color = textColorOn(background).copy(alpha = 0.6f),
                fontSize = 10.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(end = 3.dp)
            )
        }
    }
}
