/*
 * Builds the companion app's setup screen in Compose: a first-run alphabet prompt, then one
 * scrolling page of setup steps and settings. KeyboardSetupScreen keeps whether an alphabet was
 * chosen and the UI language, reading both from KeyboardPreferences once. It passes the matching
 * SetupTexts and a language-change callback into SetupContent. SetupContent keeps state copies of
 * system status and preferences, and writes each change back to KeyboardPreferences at once. It
 * reads the enabled and selected status and the user words again on every lifecycle resume,
 * through the two system-query helpers and KeyboardPreferences.
 */
package uz.softbm.uzbkeyboard

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import uz.softbm.uzbkeyboard.keyboard.KeyboardLayout
import uz.softbm.uzbkeyboard.keyboard.keyboardThemes

/**
 * Every text of the setup screen, once in Uzbek Latin and once in Uzbek Cyrillic.
 */
private class SetupTexts(
    val title: String,
    val screenLanguage: String,
    val enableStep: String,
    val openSettings: String,
    val enabled: String,
    val notEnabled: String,
    val chooseStep: String,
    val choose: String,
    val selected: String,
    val notSelected: String,
    val keySound: String,
    val theme: String,
    val themeNames: Map<String, String>,
    val userWords: String,
    val noWords: String,
    val remove: String,
    val tryIt: String,
    val tryHint: String
)

/**
 * Theme names are looked up in themeNames by theme.name, so its keys must match the names in
 * keyboardThemes; these Latin texts serve every UI language other than CYRILLIC.
 */
private val latinTexts = SetupTexts(
    title = "O'zbek klaviaturasi",
    screenLanguage = "Ilova tili",
    enableStep = "1. Klaviaturani yoqing",
    openSettings = "Sozlamalarni ochish",
    enabled = "Klaviatura yoqilgan",
    notEnabled = "Klaviatura hali yoqilmagan",
    chooseStep = "2. Klaviaturani tanlang",
    choose = "Klaviaturani tanlash",
    selected = "Klaviatura tanlangan",
    notSelected = "Klaviatura hali tanlanmagan",
    keySound = "Tugma ovozi va tebranish",
    theme = "Mavzu",
    themeNames = mapOf("Dark" to "Qorong'i", "Light" to "Yorug'"),
    userWords = "Shaxsiy so'zlar",
    noWords = "Hali so'zlar yo'q",
    remove = "O'chirish",
    tryIt = "Sinab ko'ring",
    tryHint = "Shu yerda yozing"
)

/**
 * Picked only when uiLanguage is exactly CYRILLIC; the same two theme keys map to Cyrillic names.
 */
private val cyrillicTexts = SetupTexts(
    title = "Ўзбек клавиатураси",
    screenLanguage = "Илова тили",
    enableStep = "1. Клавиатурани ёқинг",
    openSettings = "Созламаларни очиш",
    enabled = "Клавиатура ёқилган",
    notEnabled = "Клавиатура ҳали ёқилмаган",
    chooseStep = "2. Клавиатурани танланг",
    choose = "Клавиатурани танлаш",
    selected = "Клавиатура танланган",
    notSelected = "Клавиатура ҳали танланмаган",
    keySound = "Тугма овози ва тебраниш",
    theme = "Мавзу",
    themeNames = mapOf("Dark" to "Қоронғи", "Light" to "Ёруғ"),
    userWords = "Шахсий сўзлар",
    noWords = "Ҳали сўзлар йўқ",
    remove = "Ўчириш",
    tryIt = "Синаб кўринг",
    tryHint = "Шу ерда ёзинг"
)

/** The two alphabets, each named in its own script. */
private val alphabets = listOf(KeyboardLayout.LATIN to "Lotin", KeyboardLayout.CYRILLIC to "Кирилл")

/** Whether the system lists this keyboard among the enabled input methods. */
private fun isKeyboardEnabled(context: Context): Boolean {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Matching is by package alone, so any input method service in this app's package counts; the
    // result is false when no enabled method belongs to the app.
    return imm.enabledInputMethodList.any { it.packageName == context.packageName }
}

/** Whether this keyboard is the system's current input method. */
private fun isKeyboardSelected(context: Context): Boolean {
    // DEFAULT_INPUT_METHOD holds the current input method as a flattened component name, for
    // example "uz.softbm.uzbkeyboard/.UzbekKeyboardService", and is null when no default is set.
    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    // unflattenFromString returns null for a string without a slash, and the safe call then
    // compares null with the package name, giving false; only the package part is compared, as in
    // isKeyboardEnabled.
    return id != null && ComponentName.unflattenFromString(id)?.packageName == context.packageName
}

/**
 * The setup app: the first run asks for the alphabet, then the steps and settings show.
 */
@Composable
fun KeyboardSetupScreen() {
    val context = LocalContext.current
    // Both values are read once, on first composition; afterwards only the handlers below change
    // them, each writing preferences and then the local state so the screen recomposes at once.
    var hasChosenAlphabet by remember { mutableStateOf(KeyboardPreferences.hasChosenAlphabet(context)) }
    var uiLanguage by remember { mutableStateOf(KeyboardPreferences.getUiLanguage(context)) }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Until an alphabet is chosen the prompt is shown in both scripts, since no UI
            // language is known yet; the screen switches the moment hasChosenAlphabet becomes
            // true.
            if (!hasChosenAlphabet) {
                Column(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Alifboni tanlang", style = MaterialTheme.typography.headlineSmall)
                    Text("Алифбони танланг", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(24.dp))
                    // Choosing an alphabet also sets the UI language to it, so picking Кирилл
                    // opens the setup page with cyrillicTexts.
                    alphabets.forEach { (layout, label) ->
                        Button(
                            onClick = {
                                KeyboardPreferences.setChosenAlphabet(context, layout)
                                uiLanguage = layout
                                hasChosenAlphabet = true
                            },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        ) { Text(label) }
                    }
                }
            } else {
                // Any uiLanguage other than CYRILLIC falls back to latinTexts.
                SetupContent(
                    texts = if (uiLanguage == KeyboardLayout.CYRILLIC) cyrillicTexts else latinTexts,
                    uiLanguage = uiLanguage,
                    onUiLanguageChange = {
                        KeyboardPreferences.setUiLanguage(context, it)
                        uiLanguage = it
                    }
                )
            }
        }
    }
}

/**
 * Draws the setup steps and settings for one UI language; a language change goes back through
 * onUiLanguageChange, which persists it and recomposes this with the other texts.
 */
@Composable
private fun SetupContent(texts: SetupTexts, uiLanguage: KeyboardLayout, onUiLanguageChange: (KeyboardLayout) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Initial values come straight from the system and preferences; remember keeps them across
    // recompositions, so they can go stale until the resume observer below reads them again.
    var isEnabled by remember { mutableStateOf(isKeyboardEnabled(context)) }
    var isSelected by remember { mutableStateOf(isKeyboardSelected(context)) }
    // Sorted so the list keeps alphabetical order after every reload, e.g. stored words salom and
    // kitob show as kitob, salom.
    var userWords by remember { mutableStateOf(KeyboardPreferences.getUserWords(context).sorted()) }
    // Key sound and theme are read once, then updated together with preferences by the switch and
    // the theme rows; the resume observer leaves them alone.
    var keySound by remember { mutableStateOf(KeyboardPreferences.isKeySoundEnabled(context)) }
    var themeName by remember { mutableStateOf(KeyboardPreferences.getKeyboardTheme(context)) }
    var tryText by remember { mutableStateOf("") }
    val scrollState = rememberScrollState()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()

    // The user enables and picks the keyboard in system screens, so both are read again on return.
    DisposableEffect(lifecycleOwner) {
        // User words are reloaded on every resume too, since the stored list can differ from the
        // one loaded when this screen was first composed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isEnabled = isKeyboardEnabled(context)
                isSelected = isKeyboardSelected(context)
                userWords = KeyboardPreferences.getUserWords(context).sorted()
            }
        }
        // The effect is keyed by lifecycleOwner: if the owner changes, this effect is disposed and
        // a new observer is registered on the new lifecycle; LifecycleObserverDisposable receives
        // the owner and observer to form the effect's result.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(texts.title, style = MaterialTheme.typography.headlineSmall)
        // The current UI language shows as a filled button that does nothing; the other is
        // outlined and switches the language through onUiLanguageChange.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(texts.screenLanguage, modifier = Modifier.weight(1f))
            alphabets.forEach { (layout, label) ->
                if (layout == uiLanguage) {
                    Button(onClick = {}) { Text(label) }
                } else {
                    OutlinedButton(onClick = { onUiLanguageChange(layout) }) { Text(label) }
                }
            }
        }

        Text(texts.enableStep, style = MaterialTheme.typography.titleMedium)
        // Opens the system's input method settings list; FLAG_ACTIVITY_NEW_TASK lets startActivity
        // work from any Context, not only an Activity.
        Button(onClick = {
            context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }) { Text(texts.openSettings) }
        // Shows the result of the last check; after the user enables the keyboard in settings and
        // returns, ON_RESUME refreshes it.
        Text(if (isEnabled) texts.enabled else texts.notEnabled)

        Text(texts.chooseStep, style = MaterialTheme.typography.titleMedium)
        // showInputMethodPicker asks the system to show its keyboard chooser; isSelected changes
        // only when the resume observer runs.
        Button(onClick = {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }) { Text(texts.choose) }
        Text(if (isSelected) texts.selected else texts.notSelected)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(texts.keySound, modifier = Modifier.weight(1f))
            // Writes the choice to preferences first, then updates the switch state.
            Switch(checked = keySound, onCheckedChange = {
                KeyboardPreferences.setKeySoundEnabled(context, it)
                keySound = it
            })
        }

        Text(texts.theme, style = MaterialTheme.typography.titleMedium)
        // One row per theme from keyboardThemes; the row whose name equals the stored themeName is
        // the selected one.
        keyboardThemes.forEach { theme ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().selectable(selected = theme.name == themeName, onClick = {
                    KeyboardPreferences.setKeyboardTheme(context, theme.name)
                    themeName = theme.name
                })
            ) {
                // onClick is null so the radio button only displays; the enclosing selectable row
                // takes the click, making the whole row the touch target.
                RadioButton(selected = theme.name == themeName, onClick = null)
                // Translated name from the current texts, e.g. Dark shows as Qorong'i in Latin; a
                // theme missing from themeNames shows its own name.
                Text(texts.themeNames[theme.name] ?: theme.name)
            }
        }

        Text(texts.userWords, style = MaterialTheme.typography.titleMedium)
        // An empty list shows the placeholder, and the forEach below then draws nothing.
        if (userWords.isEmpty()) {
            Text(texts.noWords)
        }
        userWords.forEach { word ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(word, modifier = Modifier.weight(1f))
                // Removes the word from preferences, then reloads and sorts the whole list, so
                // what is shown is what is stored.
                TextButton(onClick = {
                    KeyboardPreferences.removeUserWord(context, word)
                    userWords = KeyboardPreferences.getUserWords(context).sorted()
                }) { Text(texts.remove) }
            }
        }

        Text(texts.tryIt, style = MaterialTheme.typography.titleMedium)
        // A field to type into with the chosen keyboard; its text lives only in tryText and is
        // never saved.
        OutlinedTextField(
            value = tryText,
            onValueChange = { tryText = it },
            placeholder = { Text(texts.tryHint) },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoViewRequester)
                .onFocusEvent { focus ->
                    if (focus.isFocused) {
                        // onFocusEvent runs outside any coroutine, so scrollToEnd is launched in
                        // the composition scope with the field's requester and the column's scroll
                        // state; the job is cancelled if this screen leaves composition.
                        scope.launch { scrollToEnd(bringIntoViewRequester, scrollState) }
                    }
                }
        )
    }
}
