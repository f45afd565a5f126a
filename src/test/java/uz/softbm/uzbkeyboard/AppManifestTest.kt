/*
 * Robolectric tests check the app's resources and manifest. Generated R ids must resolve to the
 * expected string, color, theme and icon, and the launcher must open MainActivity. The input
 * method service must be declared under BIND_INPUT_METHOD, with two subtypes whose labels name the
 * Latin and Cyrillic alphabets.
 */
package uz.softbm.uzbkeyboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppManifestTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun resourcesResolveByTheIdsOfRJava() {
        assertEquals("O'zbek klaviaturasi", context.getString(R.string.app_name))
        // Compared with a fixed ARGB value, so any change to this color resource fails the test.
        assertEquals(0xFF018786.toInt(), context.getColor(R.color.teal_700))
        assertEquals("Theme.UzbKeyboard", context.resources.getResourceEntryName(R.style.Theme_UzbKeyboard))
        assertEquals(R.style.Theme_UzbKeyboard, context.applicationInfo.theme)
        assertEquals(R.mipmap.ic_launcher, context.applicationInfo.icon)
    }

    @Test fun manifestDeclaresLauncherAndKeyboardWithTwoSubtypes() {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val service = context.packageManager.resolveService(
            Intent("android.view.InputMethod").setPackage(context.packageName), PackageManager.GET_META_DATA
        )!!.serviceInfo
        assertEquals(UzbekKeyboardService::class.java.name, service.name)
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, service.permission)
        val info = keyboardInputMethodInfo(context)
        // Subtype labels come from keyboardInputMethodInfo, which parses the method's metadata;
        // the test requires Lotin at index 0 and Кирилл at index 1.
        val labels = (0 until info.subtypeCount).map {
            info.getSubtypeAt(it).getDisplayName(context, context.packageName, context.applicationInfo).toString()
        }
        assertEquals(2, labels.size)
        assertTrue(labels[0].contains("Lotin") && labels[1].contains("Кирилл"))
    }
}
