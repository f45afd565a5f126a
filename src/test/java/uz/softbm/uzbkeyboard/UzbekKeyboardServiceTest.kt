/*
 * Checks the input method's keyboard view under Robolectric: restoring the layout and
 * sub-language, typing, shift states, backspace repeat, word learning, symbol pages, the language
 * key, key previews, themes, vibration and system subtypes. Each test builds a KeyboardHost, taps
 * keys found by their label text, and reads back the host's editor text or KeyboardPreferences.
 * WordSuggestionProvider keeps its loaded state in static fields that outlive a single test.
 * restartProcess resets those fields before each test and is also called partway through a test to
 * mimic a new process.
 */
package uz.softbm.uzbkeyboard

import android.content.Context
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import uz.softbm.uzbkeyboard.keyboard.CyrillicSubLanguage
import uz.softbm.uzbkeyboard.keyboard.KeyboardLayout
import uz.softbm.uzbkeyboard.keyboard.LatinSubLanguage
import uz.softbm.uzbkeyboard.keyboard.WordSuggestionProvider
import uz.softbm.uzbkeyboard.keyboard.keyboardThemeNamed

@RunWith(RobolectricTestRunner::class)
class UzbekKeyboardServiceTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A new process: the provider loads the stored words again. */
    @Before fun restartProcess() {
        // Reflection is used because the fields are private statics. Clearing isLoaded makes the
        // next suggestion call read the stored words again, and emptying the in-memory set means
        // only stored words can come back.
        ReflectionHelpers.setStaticField(WordSuggestionProvider::class.java, "isLoaded", false)
        ReflectionHelpers.getStaticField<MutableSet<String>>(WordSuggestionProvider::class.java, "userLearnedWords").clear()
    }

    private fun tap(vararg keys: String) = keys.forEach { rule.onNodeWithText(it).performClick() }
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun hides(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    @Test fun inputViewRestoresSavedLayoutAndSubLanguageWithShiftOn() {
        KeyboardPreferences.setDefaultLayout(context, KeyboardLayout.CYRILLIC)
        KeyboardPreferences.setCyrillicSubLanguage(context, CyrillicSubLanguage.RUSSIAN)
        KeyboardHost()
        // A capital label shows that shift is on when the view opens.
        shows("Щ")
        shows("Русский")
    }

    @Test fun typingSalomCapitalisesFirstLetterAndSuggestionReplacesPartialWord() {
        val host = KeyboardHost()
        // Only the first S is a capital, because shift turns off after one letter.
        tap("S", "a", "l", "o", "m")
        assertEquals("Salom", host.text)
        // Tapping the suggestion replaces the typed Salom and adds a space after it.
        tap("Salomat")
        assertEquals("Salomat ", host.text)
    }

    @Test fun suggestionReplacesOnlyTheWordAfterTheLastSeparator() {
        val host = KeyboardHost()
        host.editor.setText("Salom, du")
        host.editor.setSelection(host.editor.length())
        // N is typed after du, making the partial word duN; the suggestion replaces only that part
        // after the comma and space, leaving Salom, untouched.
        tap("N", "dunyo")
        assertEquals("Salom, dunyo ", host.text)
    }

    @Test fun shiftCyclesThroughOnCapsLockAndOffAndSentenceEndTurnsItOn() {
        val host = KeyboardHost()
        // Shift starts on, so one tap moves it to caps lock, shown by the ⇪ label.
        tap("⇧")
        shows("⇪")
        tap("A", ".", "B")
        // Caps lock stays on after a period, and B is still typed as a capital.
        shows("⇪")
        tap("⇪", "c")
        // Tapping ⇪ turns shift fully off, so c is lowercase and there is no capital D label.
        hides("D")
        // A period turns shift back on, so D is a capital and the e after it is not.
        tap(".")
        tap("D", "e")
        assertEquals("A.Bc.De", host.text)
    }

    @Test fun backspaceDeletesAndRepeatsWhileHeld() {
        val host = KeyboardHost()
        host.editor.setText("abcdefghijklmnopqrstuvwxyz")
        host.editor.setSelection(26)
        tap("⌫")
        assertEquals(25, host.text.length)
        // The key is held for one second of test clock. The check only requires at least ten more
        // characters to be gone, which leaves room for the exact repeat delay and rate.
        rule.onNodeWithText("⌫").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("⌫").performTouchInput { up() }
        assertTrue(host.text.length <= 25 - 10)
    }

    @Test fun spaceAndEnterLearnTheWordAndEnterTurnsShiftOn() {
        val host = KeyboardHost()
        // O'zbekcha is the space key's label. Words are learned in lowercase even though Qw was
        // typed with a capital.
        tap("Q", "w", "O'zbekcha", "e", "r")
        tap("⏎")
        // Idling the main looper lets work posted to the main thread run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Qw er\n", host.text)
        assertEquals(setOf("qw", "er"), KeyboardPreferences.getUserWords(context))
        // A capital Q label shows that Enter turned shift on.
        shows("Q")
    }

    @Test fun symbolPagesSwitchAndReturnToPreviousLetterLayout() {
        val host = KeyboardHost()
        // Кир switches to Cyrillic, then 123 opens the first symbol page, labelled 1/2.
        tap("Кир", "123")
        shows("1/2")
        // The page key shows the current page: 1/2 moves to page two, where € is, and 2/2 goes
        // back.
        tap("@", "1/2")
        shows("€")
        tap("2/2")
        shows("@")
        // АБВ leaves the symbols for the Cyrillic letters in use before, and 123 opens page one
        // again; the stored default layout stays Cyrillic throughout.
        tap("1/2", "АБВ")
        shows("й")
        tap("123")
        shows("1/2")
        assertEquals("@", host.text)
        assertEquals(KeyboardLayout.CYRILLIC, KeyboardPreferences.getDefaultLayout(context))
    }

    @Test fun languageKeySwitchesAlphabetAndLongPressOpensPicker() {
        val calls = recordInputMethodManagerCalls()
        KeyboardHost()
        tap("Кир")
        shows("Ў")
        assertEquals(KeyboardLayout.CYRILLIC, KeyboardPreferences.getDefaultLayout(context))
        // After the switch the language key reads Lot; a long press on it calls the system input
        // method picker instead of switching.
        rule.onNodeWithText("Lot").performTouchInput { longClick() }
        assertTrue("showInputMethodPickerFromClient" in calls)
    }

    @Test fun subLanguageControlPicksEnglishAndRussianLetters() {
        KeyboardHost()
        // Ö is on the Uzbek Latin keys but not on the English ones; the control is pressed by its
        // short label, and the full name is then shown.
        shows("Ö")
        tap("EN")
        hides("Ö")
        shows("English")
        assertEquals(LatinSubLanguage.ENGLISH, KeyboardPreferences.getLatinSubLanguage(context))
        // After Кир the same control offers RU, and that choice is stored as the Cyrillic
        // sub-language.
        tap("Кир", "RU")
        shows("Ы")
        hides("Ў")
        assertEquals(CyrillicSubLanguage.RUSSIAN, KeyboardPreferences.getCyrillicSubLanguage(context))
    }

    @Test fun heldKeyShowsPreviewAndLongPressTypesDigitHint() {
        val host = KeyboardHost()
        // S comes first so that shift is off and the q key is lowercase.
        tap("S")
        val key = rule.onNodeWithText("q")
        key.performTouchInput { down(center) }
        // While the key is held, two nodes read q: the key and its preview.
        rule.onAllNodesWithText("q").assertCountEquals(2)
        rule.mainClock.advanceTimeBy(600)
        // After 600 ms, two nodes read 1, so the long press has brought up the key's digit hint;
        // releasing then types 1 instead of q.
        rule.onAllNodesWithText("1").assertCountEquals(2)
        key.performTouchInput { up() }
        assertEquals("S1", host.text)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun keysTakeTheStoredTheme() {
        val host = KeyboardHost()
        fun spaceKeyColor(): Int {
            val bounds = rule.onNodeWithText("O'zbekcha").fetchSemanticsNode().boundsInRoot
            // The pixel is sampled ten pixels left of the space key's text bounds, at their
            // vertical middle, a point that must still fall on the key background.
            return host.inputView.drawToBitmap().getPixel(bounds.left.toInt() - 10, bounds.center.y.toInt())
        }
        // Dark is the theme used when none is stored.
        assertEquals(keyboardThemeNamed("Dark").letterKeyBg.toArgb(), spaceKeyColor())
        KeyboardPreferences.setKeyboardTheme(context, "Light")
        // A key is tapped after the new theme is stored, and the keys are expected to use the
        // Light colors from then on.
        tap("S")
        assertEquals(keyboardThemeNamed("Light").letterKeyBg.toArgb(), spaceKeyColor())
    }

    @Test fun keySoundVibratesUnlessTurnedOff() {
        val vibrator = context.getSystemService(Vibrator::class.java)!!
        KeyboardHost()
        tap("S")
        assertTrue(shadowOf(vibrator).isVibrating)
        // Key feedback is the predefined click effect, read from the shadow vibrator.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)
        // Cancel clears the vibrating state so the next check sees only what the tap on a does.
        vibrator.cancel()
        KeyboardPreferences.setKeySoundEnabled(context, false)
        tap("a")
        assertFalse(shadowOf(vibrator).isVibrating)
    }

    @Test fun offeredWordIsLearnedAndKeptAcrossRestarts() {
        val host = KeyboardHost()
        tap("Q", "z")
        // Shift is off after Q, so z completes Qz. No known word matches, so the + Qz offer
        // appears, and tapping it types the word followed by a space.
        tap("+ Qz")
        assertEquals("Qz ", host.text)
        restartProcess()
        // After the simulated restart, typing q offers qz, so the learned word was stored in
        // lowercase and reloaded.
        tap("q")
        shows("qz")
        // Picking qz, then switching to English and typing sho, checks that a word offered under
        // another sub-language is kept too.
        tap("qz", "EN", "s", "h", "o")
        tap("+ sho")
        restartProcess()
        tap("s", "h")
        shows("sho")
    }

    @Test fun systemSubtypeSwitchesTheLayout() {
        val host = KeyboardHost()
        val info = keyboardInputMethodInfo(context)
        // Subtype index 1 gives Cyrillic keys and index 0 gives Latin ones, as the capital Й and Q
        // labels show.
        host.inputMethod.changeInputMethodSubtype(info.getSubtypeAt(1))
        shows("Й")
        host.inputMethod.changeInputMethodSubtype(info.getSubtypeAt(0))
        shows("Q")
    }
}
