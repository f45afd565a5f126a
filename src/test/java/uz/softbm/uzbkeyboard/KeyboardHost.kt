/*
 * Test helpers stand in for the system around the keyboard. KeyboardHost builds an activity
 * holding a focused EditText and creates UzbekKeyboardService. It connects the service to the
 * editor through startInput, places the input view below the editor, and idles the main looper.
 * recordInputMethodManagerCalls puts a recording proxy in place of the input method manager
 * service. keyboardInputMethodInfo builds the InputMethodInfo from the package's one input method
 * service.
 */
package uz.softbm.uzbkeyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.android.internal.view.IInputMethodManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/**
 * Does the system's part for the keyboard: creates UzbekKeyboardService, hands it an editor's
 * InputConnection through its InputMethod interface, and shows its input view under that editor
 * (Robolectric lays out no window of the IME's own).
 */
class KeyboardHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    val editor = EditText(activity)
    val service: UzbekKeyboardService = Robolectric.buildService(UzbekKeyboardService::class.java).create().get()
    private val editorInfo = EditorInfo()
    private val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Property initializers run in declaration order before init, so the input view and the
     * InputMethod interface exist when init connects them.
     */
    val inputView = service.onCreateInputView()
    val inputMethod = service.onCreateInputMethodInterface() as InputMethod

    init {
        layout.addView(editor)
        activity.setContentView(layout)
        editor.requestFocus()
        // The order matters: the editor is focused first, then builds its InputConnection and
        // fills editorInfo, and the service receives that connection before onStartInputView.
        inputMethod.startInput(editor.onCreateInputConnection(editorInfo), editorInfo)
        layout.addView(inputView)
        service.onStartInputView(editorInfo, false)
        // Runs the tasks posted to the main looper so the input view and editor updates settle
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The editor's text, as the keyboard has typed it. */
    val text: String get() = editor.text.toString()
}

/**
 * Stands in for the system's input method manager service and returns the names of the calls
 * that apps make to it, such as showInputMethodPickerFromClient.
 */
fun recordInputMethodManagerCalls(): List<String> {
    val calls = mutableListOf<String>()
    val service = Proxy.newProxyInstance(IInputMethodManager::class.java.classLoader, arrayOf(IInputMethodManager::class.java)) { _, method, _ ->
        calls += method.name
        // Primitive return types get false or 0 because a proxy returning null for them throws
        // NullPointerException on unboxing; object returns get null.
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }
    } as IInputMethodManager
    // Clears a static service cache so the next input method manager call looks the service up
    // again and finds the proxy.
    ReflectionHelpers.setStaticField(Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"), "sServiceCache", null)
    ShadowServiceManager.addBinderService(Context.INPUT_METHOD_SERVICE, IInputMethodManager::class.java, service)
    // The returned list is live: it keeps filling as calls arrive after this returns.
    return calls
}

/** This keyboard as the system reads it from the manifest and res/xml/method.xml. */
fun keyboardInputMethodInfo(context: Context): InputMethodInfo {
    val services = context.packageManager.queryIntentServices(
        Intent("android.view.InputMethod").setPackage(context.packageName), PackageManager.GET_META_DATA
    )
    // single() throws unless exactly one service in the package answers the InputMethod action.
    return InputMethodInfo(context, services.single())
}
