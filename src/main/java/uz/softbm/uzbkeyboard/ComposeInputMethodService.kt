/*
 * Hosts a Jetpack Compose UI as the input view of an input method service by making the service
 * its own lifecycle, view-model store and saved-state owner. onCreate restores the saved-state
 * registry and moves the lifecycle to CREATED. onCreateInputView and onStartInputView raise it to
 * RESUMED, onFinishInputView lowers it back to CREATED, and onDestroy ends it and clears the
 * view-model store. The three owners are attached to the view tree before the subclass's
 * KeyboardContent is composed, and subclasses supply nothing else.
 */
package uz.softbm.uzbkeyboard

import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * A reusable Android InputMethodService base class that integrates Jetpack Compose.
 * Manages required lifecycle (Lifecycle, ViewModelStore, SavedStateRegistry) for Compose UI 
 * inside services and restores the SavedStateRegistry on creation.
 */
abstract class ComposeInputMethodService :
    InputMethodService(),
    LifecycleOwner,
    ViewModelStoreOwner,
    SavedStateRegistryOwner {

    /**
     * The one state machine that every hook drives; each event is sent only after checking
     * currentState, so repeated or overlapping hooks do not resend an event for a state already
     * reached.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    /**
     * The controller is bound to this service; the restore in onCreate runs while the lifecycle is
     * still INITIALIZED, before any event is sent.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val viewModelStore: ViewModelStore
        get() = store

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        // Restore the saved state registry early; failures are logged and ignored
        try {
            // The isRestored guard prevents a second restore; passing null means there is no
            // earlier bundle, so the registry starts empty.
            if (!savedStateRegistry.isRestored) {
                savedStateRegistryController.performRestore(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // ON_CREATE is sent only from INITIALIZED; if the lifecycle has already moved on, this
        // step is skipped.
        if (lifecycleRegistry.currentState == Lifecycle.State.INITIALIZED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }
    }

    override fun onCreateInputView(): View {
        // The lifecycle is raised first, so the owner is already RESUMED when the views below are
        // attached and composed.
        ensureStartedAndResumed()

        // Assign lifecycle and state registries to the window's decorView
        window?.window?.decorView?.let { decorView ->
            decorView.setViewTreeLifecycleOwner(this)
            decorView.setViewTreeViewModelStoreOwner(this)
            decorView.setViewTreeSavedStateRegistryOwner(this)
        }

        // The owners are set again on the container and the ComposeView, so Compose finds them on
        // its own view even when the decor-view step above was skipped because the dialog window
        // was null.
        val container = FrameLayout(this).apply {
            // Full width with wrap-content height, so the keyboard's height follows whatever the
            // Compose content measures.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setViewTreeLifecycleOwner(this@ComposeInputMethodService)
            setViewTreeViewModelStoreOwner(this@ComposeInputMethodService)
            setViewTreeSavedStateRegistryOwner(this@ComposeInputMethodService)
        }

        val composeView = ComposeView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setViewTreeLifecycleOwner(this@ComposeInputMethodService)
            setViewTreeViewModelStoreOwner(this@ComposeInputMethodService)
            setViewTreeSavedStateRegistryOwner(this@ComposeInputMethodService)
            // The composition is disposed when this view leaves the window, for example when a
            // later onCreateInputView call replaces it; the new view then composes afresh.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        }

        composeView.setContent {
            KeyboardContent()
        }

        // The ComposeView is the container's only child, and the container is what the framework
        // shows as the input view.
        container.addView(composeView)
        return container
    }

    /**
     * Defines the Compose keyboard layout content under this InputMethodService.
     */
    @Composable
    abstract fun KeyboardContent()

    /**
     * Returns true in every case, so the input view is shown without any of the framework's own
     * checks.
     */
    override fun onEvaluateInputViewShown(): Boolean = true

    /**
     * Accepts every show request, whatever flags are passed.
     */
    override fun onShowInputRequested(flags: Int, configChange: Boolean): Boolean = true

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Each time an input view starts, the lifecycle returns to RESUMED, undoing the stop done
        // in onFinishInputView.
        ensureStartedAndResumed()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // This drops the lifecycle only to CREATED, so ViewModels in the store survive until
        // onDestroy.
        ensurePausedAndStopped()
    }

    override fun onDestroy() {
        // Pausing and stopping first means observers see ON_PAUSE and ON_STOP before ON_DESTROY.
        ensurePausedAndStopped()
        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
        // Clears the ViewModels only after the lifecycle is DESTROYED and before the service
        // itself is torn down.
        store.clear()
        super.onDestroy()
    }

    /**
     * Each check reads the state the previous step produced, so one call from INITIALIZED goes
     * through CREATED and STARTED to RESUMED, while a call from RESUMED or DESTROYED does nothing.
     */
    private fun ensureStartedAndResumed() {
        if (lifecycleRegistry.currentState == Lifecycle.State.INITIALIZED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }
        if (lifecycleRegistry.currentState == Lifecycle.State.CREATED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        if (lifecycleRegistry.currentState == Lifecycle.State.STARTED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
    }

    /**
     * Moves RESUMED to STARTED and then to CREATED; from CREATED or any lower state it does
     * nothing, and it never sends ON_DESTROY.
     */
    private fun ensurePausedAndStopped() {
        if (lifecycleRegistry.currentState == Lifecycle.State.RESUMED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (lifecycleRegistry.currentState == Lifecycle.State.STARTED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }
}
