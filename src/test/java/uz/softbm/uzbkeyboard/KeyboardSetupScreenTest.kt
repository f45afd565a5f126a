/*
 * Drives MainActivity under Robolectric through its launcher intent and checks the setup screen.
 * It covers the first-run alphabet choice, the interface language control, the enable and choose
 * steps, the key sound switch, the theme choice, the learned-word list and the try-it field. Each
 * test seeds KeyboardPreferences before launch, acts on nodes found by their visible text, and
 * then checks both what is shown and what KeyboardPreferences stores. The enable and choose steps
 * change the shadowed InputMethodManager or the secure default-input-method setting, then resume
 * the activity again, because the screen is expected to recheck that state on resume.
 */
package uz.softbm.uzbkeyboard

import android.app.Application
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.softbm.uzbkeyboard.keyboard.KeyboardLayout

@RunWith(RobolectricTestRunner::class)
class KeyboardSetupScreenTest {
    /**
     * An empty rule sets no content itself, so every test must start an activity through
     * ActivityScenario before it uses any node finder.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The scroll comes first so that a node below the visible part of the screen can still be
     * clicked; onNodeWithText fails when no node or more than one node matches.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /** Starts the app as the launcher does, after the first run chose [alphabet]. */
    private fun launch(alphabet: KeyboardLayout? = KeyboardLayout.LATIN): ActivityScenario<MainActivity> {
        // Null stores nothing, which leaves the app in its first-run state with no alphabet
        // chosen.
        alphabet?.let { KeyboardPreferences.setChosenAlphabet(context, it) }
        // This goes through the package's launch intent rather than naming MainActivity, so the
        // manifest's launcher entry is exercised as well; the !! fails the test if there is no
        // launcher entry.
        return ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /**
     * Going back to CREATED and then forward to RESUMED runs the stop and start callbacks, as
     * happens when the user returns from the settings screen.
     */
    private fun ActivityScenario<MainActivity>.resumeAgain() {
        moveToState(Lifecycle.State.CREATED)
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun firstRunAsksForAlphabetAndCyrillicChoiceShowsCyrillicSetup() {
        launch(alphabet = null)
        shows("Alifboni tanlang")
        rule.onNodeWithText("Кирилл").performClick()
        shows("Ўзбек клавиатураси")
        // A single Cyrillic choice sets three things: the chosen flag, the default keyboard layout
        // and the interface language.
        assertTrue(KeyboardPreferences.hasChosenAlphabet(context))
        assertEquals(KeyboardLayout.CYRILLIC, KeyboardPreferences.getDefaultLayout(context))
        assertEquals(KeyboardLayout.CYRILLIC, KeyboardPreferences.getUiLanguage(context))
    }

    @Test fun languageControlTurnsTextsToLatin() {
        launch(KeyboardLayout.CYRILLIC)
        shows("Клавиатурани танлаш")
        // Once this control is tapped, the header is shown in its Latin spelling, which means the
        // whole screen recomposed in the new language.
        tap("Lotin")
        shows("Klaviaturani tanlash")
        assertEquals(KeyboardLayout.LATIN, KeyboardPreferences.getUiLanguage(context))
    }

    @Test fun enableStepOpensInputMethodSettingsAndSaysEnabledOnResume() {
        val scenario = launch()
        shows("Klaviatura hali yoqilmagan")
        tap("Sozlamalarni ochish")
        // Robolectric records started activities instead of opening them; nextStartedActivity
        // takes the next recorded one.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started.action)
        val imm = context.getSystemService(InputMethodManager::class.java)!!
        // This marks the keyboard as enabled in the shadowed InputMethodManager, the state the
        // user would leave behind in the opened settings.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(keyboardInputMethodInfo(context)))
        scenario.resumeAgain()
        shows("Klaviatura yoqilgan")
    }

    @Test fun chooseStepShowsPickerAndSaysCurrentOnResume() {
        // Recording starts before launch so that calls made while the activity starts are captured
        // too; the test only checks that the picker call's name appears.
        val calls = recordInputMethodManagerCalls()
        val scenario = launch()
        shows("Klaviatura hali tanlanmagan")
        tap("Klaviaturani tanlash")
        assertTrue("showInputMethodPickerFromClient" in calls)
        // Writing this keyboard's id as the secure default input method mimics the user choosing
        // it in the picker.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, keyboardInputMethodInfo(context).id)
        scenario.resumeAgain()
        shows("Klaviatura tanlangan")
    }

    @Test fun soundSwitchTurnsKeySoundOff() {
        launch()
        // The sound switch must be the only toggleable node, because onNode fails on several
        // matches; it starts on, so a single click turns it off.
        rule.onNode(isToggleable()).performClick().assertIsOff()
        assertEquals(false, KeyboardPreferences.isKeySoundEnabled(context))
    }

    @Test fun themeChoiceIsStoredAndMarked() {
        launch()
        // Dark is marked before any choice, so it is the theme used when none is stored; the value
        // stored after the tap is the name Light, not the shown label.
        rule.onNodeWithText("Qorong'i").assertIsSelected()
        tap("Yorug'")
        rule.onNodeWithText("Yorug'").assertIsSelected()
        assertEquals("Light", KeyboardPreferences.getKeyboardTheme(context))
    }

    @Test fun learnedWordsCanBeRemovedUntilListSaysNone() {
        KeyboardPreferences.addUserWord(context, "salomlar")
        KeyboardPreferences.addUserWord(context, "kitobcha")
        launch()
        // Both rows carry a remove button with the same text, so the first one is taken from the
        // list. That first row holds kitobcha, so the rows are not in insertion order. Once
        // salomlar alone is left, its single button can be found by tap.
        rule.onAllNodesWithText("O'chirish")[0].performScrollTo().performClick()
        assertEquals(setOf("salomlar"), KeyboardPreferences.getUserWords(context))
        tap("O'chirish")
        shows("Hali so'zlar yo'q")
    }

    @Test fun focusingTryItFieldScrollsToTheEnd() {
        launch()
        rule.onNode(hasSetTextAction()).requestFocus()
        // Advancing the test clock lets the scroll started by focusing run to completion.
        rule.mainClock.advanceTimeBy(1000)
        val range = rule.onNode(hasScrollAction()).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        // A maxValue above zero proves the screen can scroll at all; value equal to maxValue means
        // it sits at the very end.
        assertTrue(range.maxValue() > 0f)
        assertEquals(range.maxValue(), range.value())
    }
}
