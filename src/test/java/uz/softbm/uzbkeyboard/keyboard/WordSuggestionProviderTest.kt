/*
 * Calls WordSuggestionProvider.getSuggestions directly to check case handling, the learn offer and
 * which word list each layout and sub-language uses; the suggest helper fills in Latin and Uzbek
 * defaults, so each test names only what differs.
 */
package uz.softbm.uzbkeyboard.keyboard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordSuggestionProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun suggest(
        prefix: String,
        layout: KeyboardLayout = KeyboardLayout.LATIN,
        latin: LatinSubLanguage = LatinSubLanguage.UZBEK,
        cyrillic: CyrillicSubLanguage = CyrillicSubLanguage.UZBEK
    ) = WordSuggestionProvider.getSuggestions(context, prefix, layout, latin, cyrillic)

    @Test fun suggestionsFollowTheTypedCase() {
        assertTrue("salom" in suggest("sa"))
        assertTrue("Salom" in suggest("Sa"))
        assertTrue("SALOM" in suggest("SA"))
        // One capital gives title case, with only the first letter capital; two capitals, as in
        // SA, give all caps.
        assertTrue(suggest("S").all { it[0] == 'S' && it.drop(1) == it.drop(1).lowercase() })
    }

    @Test fun learnOfferNeedsTwoLettersWithoutDigitsThatNoWordMatches() {
        // The offer comes first in the list and keeps the typed case.
        assertEquals("+ Xq", suggest("Xq").first())
        assertTrue(suggest("x").none { it.startsWith("+ ") })
        assertTrue(suggest("xq1").none { it.startsWith("+ ") })
        assertTrue(suggest("salom").none { it.startsWith("+ ") })
        // The offer is not always the typed text: Shox is offered as Şox, so the word is converted
        // before it is shown.
        assertEquals("+ Şox", suggest("Shox").first())
    }

    @Test fun listsFollowLayoutAndSubLanguage() {
        // An empty prefix gives a fixed starting list of these five words, in this order.
        assertEquals(listOf("Salom", "Rahmat", "Yaxşi", "Qanday", "Kerak"), suggest(""))
        assertTrue("şahar" in suggest("sha"))
        assertTrue("hello" in suggest("hel", latin = LatinSubLanguage.ENGLISH))
        assertTrue("салом" in suggest("сал", KeyboardLayout.CYRILLIC))
        assertTrue("привет" in suggest("при", KeyboardLayout.CYRILLIC, cyrillic = CyrillicSubLanguage.RUSSIAN))
    }
}
