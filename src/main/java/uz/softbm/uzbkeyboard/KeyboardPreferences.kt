/*
 * Stores the keyboard's settings in one private SharedPreferences file, with a getter and setter
 * per setting. Getters read the file on every call and fall back to a fixed default when a key is
 * missing or a stored enum name no longer parses. Enums are stored by their name, writes go
 * through apply(), and the personal word list is kept as a string set that is rewritten whole on
 * every change. setChosenAlphabet writes the default layout, the UI language and the first-run
 * flag together in one edit.
 */
package uz.softbm.uzbkeyboard

import android.content.Context
import uz.softbm.uzbkeyboard.keyboard.CyrillicSubLanguage
import uz.softbm.uzbkeyboard.keyboard.KeyboardLayout
import uz.softbm.uzbkeyboard.keyboard.LatinSubLanguage

/**
 * Holds no state of its own; each call fetches the preferences through the given context.
 */
object KeyboardPreferences {
    /**
     * The file name and the key strings below locate already-saved values, so changing any of them
     * makes the stored setting fall back to its default.
     */
    private const val PREF_NAME = "uzb_keyboard_prefs"
    private const val KEY_DEFAULT_LAYOUT = "key_default_layout"
    private const val KEY_UI_LANGUAGE = "key_ui_language"
    private const val KEY_HAS_CHOSEN_ALPHABET = "has_chosen_alphabet"
    private const val KEY_SOUND_ENABLED = "key_sound_enabled"
    private const val KEY_LATIN_SUB_LANG = "key_latin_sub_lang"
    private const val KEY_CYRILLIC_SUB_LANG = "key_cyrillic_sub_lang"
    private const val KEY_USER_WORDS = "key_user_words"
    private const val KEY_KEYBOARD_THEME = "key_keyboard_theme"

    /**
     * Retrieves the user's chosen default Alphabet layout.
     */
    fun getDefaultLayout(context: Context): KeyboardLayout {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The elvis operator covers a null from getString, so valueOf always receives a name.
        val name = prefs.getString(KEY_DEFAULT_LAYOUT, KeyboardLayout.LATIN.name) ?: KeyboardLayout.LATIN.name
        return try {
            // A stored "LATIN" returns LATIN, while a name not in the enum makes valueOf throw,
            // and LATIN is returned instead.
            KeyboardLayout.valueOf(name)
        } catch (e: Exception) {
            KeyboardLayout.LATIN
        }
    }

    /**
     * Persists the user's chosen default Alphabet layout.
     */
    fun setDefaultLayout(context: Context, layout: KeyboardLayout) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory values at once, so the next getter sees the change even
        // before the write to disk completes.
        prefs.edit().putString(KEY_DEFAULT_LAYOUT, layout.name).apply()
    }

    /**
     * Retrieves the UI language setting of the keyboard.
     */
    fun getUiLanguage(context: Context): KeyboardLayout {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // This default is CYRILLIC while the layout default is LATIN, so the two can differ until
        // setChosenAlphabet has run.
        val name = prefs.getString(KEY_UI_LANGUAGE, KeyboardLayout.CYRILLIC.name) ?: KeyboardLayout.CYRILLIC.name
        return try {
            KeyboardLayout.valueOf(name)
        } catch (e: Exception) {
            KeyboardLayout.CYRILLIC
        }
    }

    /**
     * Persists the UI language preference.
     */
    fun setUiLanguage(context: Context, layout: KeyboardLayout) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_UI_LANGUAGE, layout.name).apply()
    }

    /**
     * Checks if the user has explicitly completed the first-run alphabet chooser selection.
     */
    fun hasChosenAlphabet(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Stays false until setChosenAlphabet runs; nothing in this object sets it back.
        return prefs.getBoolean(KEY_HAS_CHOSEN_ALPHABET, false)
    }

    /**
     * Persists the first-run alphabet choice, setting both default layout and UI language.
     */
    fun setChosenAlphabet(context: Context, layout: KeyboardLayout) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // One editor carries all three values, so choosing CYRILLIC sets both the layout and the
        // UI language to CYRILLIC and sets the flag to true in a single apply.
        prefs.edit()
            .putString(KEY_DEFAULT_LAYOUT, layout.name)
            .putString(KEY_UI_LANGUAGE, layout.name)
            .putBoolean(KEY_HAS_CHOSEN_ALPHABET, true)
            .apply()
    }

    /**
     * Checks if key-press sound is enabled in preferences.
     */
    fun isKeySoundEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Sound is on by default and stays on until it is explicitly disabled.
        return prefs.getBoolean(KEY_SOUND_ENABLED, true)
    }

    /**
     * Enables or disables key-press sound.
     */
    fun setKeySoundEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
    }

    /**
     * Retrieves user's Latin sub-language selection.
     */
    fun getLatinSubLanguage(context: Context): LatinSubLanguage {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Uses the same parse-or-default pattern, falling back to UZBEK.
        val name = prefs.getString(KEY_LATIN_SUB_LANG, LatinSubLanguage.UZBEK.name) ?: LatinSubLanguage.UZBEK.name
        return try {
            LatinSubLanguage.valueOf(name)
        } catch (e: Exception) {
            LatinSubLanguage.UZBEK
        }
    }

    /**
     * Persists Latin sub-language settings.
     */
    fun setLatinSubLanguage(context: Context, subLang: LatinSubLanguage) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LATIN_SUB_LANG, subLang.name).apply()
    }

    /**
     * Retrieves user's Cyrillic sub-language selection.
     */
    fun getCyrillicSubLanguage(context: Context): CyrillicSubLanguage {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Uses the same parse-or-default pattern, falling back to UZBEK.
        val name = prefs.getString(KEY_CYRILLIC_SUB_LANG, CyrillicSubLanguage.UZBEK.name) ?: CyrillicSubLanguage.UZBEK.name
        return try {
            CyrillicSubLanguage.valueOf(name)
        } catch (e: Exception) {
            CyrillicSubLanguage.UZBEK
        }
    }

    /**
     * Persists Cyrillic sub-language settings.
     */
    fun setCyrillicSubLanguage(context: Context, subLang: CyrillicSubLanguage) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CYRILLIC_SUB_LANG, subLang.name).apply()
    }

    /**
     * Retrieves the set of user defined personal words.
     */
    fun getUserWords(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns an empty set when no words have been saved.
        return prefs.getStringSet(KEY_USER_WORDS, emptySet()) ?: emptySet()
    }

    /**
     * Adds a custom personal word; words shorter than two characters are ignored.
     */
    fun addUserWord(context: Context, word: String) {
        val cleaned = word.trim()
        // The word is trimmed before the length check, so " a " becomes "a" and is ignored, while
        // " ok " is stored as "ok".
        if (cleaned.length < 2) return
        // The stored set is copied before it is changed, and the whole set is written back; adding
        // a word that is already there leaves the set as it was but still writes it.
        val current = getUserWords(context).toMutableSet()
        current.add(cleaned)
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_USER_WORDS, current).apply()
    }

    /**
     * Removes a personal word.
     */
    fun removeUserWord(context: Context, word: String) {
        val current = getUserWords(context).toMutableSet()
        // The argument is trimmed to match how words were stored, so " ok " removes "ok"; removing
        // a word that is absent writes back the unchanged set.
        current.remove(word.trim())
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_USER_WORDS, current).apply()
    }

    /**
     * Retrieves the active keyboard theme selection.
     */
    fun getKeyboardTheme(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The theme is a free string with no validation, and "Dark" is returned when nothing is
        // stored.
        return prefs.getString(KEY_KEYBOARD_THEME, "Dark") ?: "Dark"
    }

    /**
     * Persists the active keyboard theme selection.
     */
    fun setKeyboardTheme(context: Context, themeName: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_KEYBOARD_THEME, themeName).apply()
    }
}
