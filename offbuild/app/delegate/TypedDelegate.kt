/*
 * Lets one class serve as many unrelated callbacks by pairing an integer `kind` with a `target`
 * object; each method casts `target` to the type it needs and, where it branches, picks behaviour
 * by `kind`. The constructors decide that pairing, so a method only works on an instance built for
 * it; any other target type fails with ClassCastException. The callbacks cover menu events,
 * activity and permission results, Google credential replies, binder requests, scheduler settings,
 * view-model creation and view focus. The companion keeps one lazily built instance tied to the
 * application context, backed by shared storage.
 */
package app.delegate

import activityresult.ActivityOutcome
import activityresult.ResultCallback
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputContentInfo
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.D_2
import androidx.fragment.app.G_2
import androidx.fragment.app.Q_2
import androidx.fragment.app.z_2
import androidx.lifecycle.N_2
import androidx.lifecycle.P_2
import app.tasks.RunnableTask
import authrequests.AuthRequest
import authrequests.CredentialRequest
import backend.BackendSource
import barcode.ScannedBarcode
import binder.AuthApiClient
import binder.AuthApiService
import binder.CredentialApiClient
import binder.CredentialApiService
import binder.ParcelUtils
import binder.RemoteProxy
import binder.TaskCallback
import callbacks.ResultListener
import com.google.android.gms.common.internal.a_2
import com.google.mlkit.common.internal.MlKitComponentDiscoveryService
import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity
import credentialerrors.CredentialCancelledException
import credentialerrors.CredentialException
import credentialerrors.FallbackFactory
import credentialerrors.NoCredentialException
import credentials.CredentialCallback
import credentials.CredentialResponse
import credentials.CustomCredential
import gmscommon.Preconditions
import inject.Provider
import menus.CascadingPopup
import menus.MenuCallback
import menus.MenuEntry
import menus.MenuModel
import menus.PopupLevel
import parcelio.ParcelWriter
import phenotype.ContextSource
import phenotype.PhenotypeConstants
import phenotype.PhenotypeState
import remote.RemoteCall
import scanner.ScanResultDispatcher
import scheduling.ConfigValue
import scheduling.SchedulerConfig
import scheduling.SchedulerFlag
import shared.BarcodeParcel
import shared.GoogleIdTokenReader
import shared.HoverUpdateTask
import shared.ParcelSerializer
import signal.CompletionListener
import signin.SignInCallback
import signin.SignInClient
import signin.SignInRequest
import signin.SignInService
import storage.StorageHandle
import taskapi.PendingTask
import taskapi.TaskSource
import timing.ClockModule
import timing.TimeSource
import toolbar.ToolbarMenuListener
import transport.EventPriority
import viewmodel.InitializerEntry
import viewmodel.ModelExtras
import widget.HoverListener
import widget.WidgetCallback
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNCHECKED_CAST")
class TypedDelegate : RemoteCall, ResultCallback, ContextSource, CompletionListener, P_2, HoverListener,
    WidgetCallback, MenuCallback, Provider, CredentialCallback {
    /**
     * Selects behaviour in the branching methods: 18 in the menu callbacks, 9 in onResult, and 5
     * or 7 in invokeRemote, with any other value taking the fallback branch; the remaining methods
     * ignore it.
     */
    @JvmField
    val kind: Int

    /**
     * Its runtime type is set by the constructor, and every method casts it without checking, so
     * the caller must match the method to the instance.
     */
    @JvmField
    val target: Any?

    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        target = delegate
    }

    /**
     * Only `handle` and `kind` are kept; `source` is not stored.
     */
    constructor(source: BackendSource, handle: StorageHandle, kind: Int) {
        this.kind = kind
        target = handle
    }

    /**
     * Fixes kind 0 and binds the shared storage singleton for `context`, running prepare() and
     * then sync() before the constructor returns, so clearStorage sees storage that has already
     * been set up.
     */
    constructor(context: Context) {
        kind = 0
        target = SharedStorage.getInstance(context)
        (target as SharedStorage).prepare()
        (target as SharedStorage).sync()
    }

    /**
     * Kind 13 is the instance used by c(), which treats `target` as the initializer array.
     */
    constructor(initializers: Array<InitializerEntry>) {
        kind = 13
        target = initializers
    }

    /**
     * Kind 16 gets a new PendingTask and 20 the shared ClockModule instance; any other kind stores
     * the discovery service's Class object rather than an instance.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            16 -> PendingTask()
            20 -> ClockModule.instance
            else -> MlKitComponentDiscoveryService::class.java
        }
    }

    companion object {
        @JvmField
        var instance: TypedDelegate? = null

        /**
         * The first call builds the instance from the application context, and later calls return
         * that same object whatever context they pass; the class-level lock keeps two threads from
         * creating two instances.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TypedDelegate {
            val appContext = context.applicationContext
            synchronized(TypedDelegate::class.java) {
                var current = instance
                if (current == null) {
                    current = TypedDelegate(appContext)
                    instance = current
                }
                return current
            }
        }
    }

    constructor(inputInfo: Any) {
        // The cast throws ClassCastException at construction for any other type, so
        // requestPermission2 can rely on the target.
        kind = 6 // InputContentInfo
        target = inputInfo as InputContentInfo
    }

    /**
     * Kind 18 forwards to the ActionMenuView's `B` callback when it is set; every other kind
     * treats `target` as a Toolbar and calls `s()` on each listed provider, but only while no
     * overflow presenter is showing.
     */
    override fun onMenuModeChange(menu: MenuModel) {
        when (kind) {
            18 -> {
                val callback = (target as ActionMenuView).B
                if (callback != null) {
                    callback.onMenuModeChange(menu)
                }
            }
            else -> {
                val toolbar = target as Toolbar
                val presenter = toolbar.g.z
                if (presenter == null || !presenter.isOverflowShowing()) {
                    for (provider in toolbar.M.i as CopyOnWriteArrayList<z_2>) {
                        provider.a.s()
                    }
                }
            }
        }
    }

    /**
     * Only kind 18 can return true: it walks the toolbar's provider list and stops at the first
     * provider whose `a.o()` returns true; an empty list, a null `G` listener or any other kind
     * gives false.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        when (kind) {
            18 -> {
                val listener = (target as ActionMenuView).G
                if (listener != null) {
                    val iterator =
                        (((listener as ToolbarMenuListener).toolbar as Toolbar).M.i as CopyOnWriteArrayList<*>).iterator()
                    // hasNext() is checked before each next(), so an empty list returns false
                    // without throwing.
                    do {
                        if (!iterator.hasNext()) {
                            return false
                        }
                    } while (!(iterator.next() as z_2).a.o())
                    return true
                }
                return false
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Kind 9 handles the scanner activity's reply, and both branches finish that activity
     * afterwards; every other kind treats the result as a permission map.
     */
    override fun onResult(result: Any) {
        if (kind == 9) {
            val activityResult = result as ActivityOutcome
            val data: Intent? = activityResult.data
            // Success needs RESULT_OK and the barcode extra. Anything else, such as a cancelled
            // result with no Intent, is delivered as a null barcode with code 13, or with the
            // Intent's own error code when it has one.
            if (activityResult.resultCode == -1 && // RESULT_OK
                data != null && data.hasExtra("extra_barcode_result")
            ) {
                val byteArrayExtra = data.getByteArrayExtra("extra_barcode_result")
                Preconditions.checkNotNull(byteArrayExtra)
                val barcode = ParcelSerializer.deserialize(
                    byteArrayExtra,
                    BarcodeParcel.CREATOR
                ) as BarcodeParcel
                // The deserialized parcel is wrapped with kind 6 before dispatch, and code 0 marks
                // success.
                val barcodeResult = ScannedBarcode(TypedWrapper(6, barcode))
                ScanResultDispatcher.deliver(barcodeResult, 0)
            } else {
                // The error code comes from the result Intent when there is one.
                val errorCode: Int = if (data != null) data.getIntExtra("extra_error_code", 13) else 13
                ScanResultDispatcher.deliver(null, errorCode)
            }
            (target as GmsBarcodeScanningDelegateActivity).finish()
        } else {
            val map = result as Map<String, Boolean>
            val permissions = map.keys.toTypedArray()
            // A granted permission maps to 0 and a denied one to -1, so {CAMERA=true, MIC=false}
            // gives [0, -1].
            val grantResults = ArrayList(map.values).map { if (it) 0 else -1 }.toIntArray()
            val delegate = target as G_2

            // Only the oldest pending launch is consumed
            val launchedInfo = delegate.C.pollFirst() as D_2?
            if (launchedInfo != null) {
                // When no launch is pending, nothing is forwarded.
                val who = launchedInfo.g
                delegate.c.h(who)
            }
        }
    }

    override fun notifyCompleted() {
        val delegate = target as Q_2
        delegate.a()
    }

    fun getPhenotypeContext(): Any? {
        val fromDirectBootContext = PhenotypeConstants.flag
        if (PhenotypeState.factory == null) {
            PhenotypeState.factory = FallbackFactory()
        }
        synchronized(PhenotypeState.lock) { }
        throw IllegalStateException("Must call PhenotypeContext.setContext() first")
    }

    /**
     * Holds both this instance's monitor and the storage's own lock, so the clear cannot
     * interleave with other code using that lock; the finally block releases the lock even if
     * editing throws. apply() commits in memory and writes to disk asynchronously.
     */
    @Synchronized
    fun clearStorage() {
        val delegate = target as SharedStorage

        delegate.lock.lock()
        try {
            val editor = delegate.prefs.edit()
            editor.clear().apply()
        } finally {
            delegate.lock.unlock()
        }
    }

    /**
     * Both failures and cancellation reach the listener as a null token with a message. The
     * literal "cancelled" lets the caller tell a user cancel apart from a real error.
     */
    fun onSignInError(e: Any) {
        val exception = e as CredentialException
        exception.message

        val errorMessage = when (exception) {
            is CredentialCancelledException -> "cancelled"
            is NoCredentialException -> "На телефоне нет аккаунта Google" // no Google account
            else -> "Не получилось войти через Google"  // Failed Google sign-in
        }

        val handler = target as ResultListener
        handler.invoke(null, errorMessage)
    }

    /**
     * The listener receives a token with a null error only for a custom credential of the Google
     * ID-token type. Any other credential, or an exception while reading its bundle, reports the
     * unexpected-response message instead.
     */
    fun onCredentialResult(result: Any) {
        val response = result as CredentialResponse
        val credential = response.credential
        val handler = target as ResultListener

        if (credential is CustomCredential &&
            credential.type as String? == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
            try {

                // We have a credential, get the value out
                val googleResponse = GoogleIdTokenReader.fromBundle(credential.data as Bundle)
                val idToken = googleResponse.idToken
                handler.invoke(idToken, null)
            } catch (e: Exception) {
                handler.invoke(null, "Google вернул неожиданный ответ")
            }
        } else {
            handler.invoke(null, "Google вернул неожиданный ответ")
        }

    }

    override fun scheduleItemUpdate(menu: MenuModel, item: MenuEntry) {
        val listener = target as CascadingPopup
        // Clears every pending hover task, not only this menu's, so only the newest hover can
        // fire.
        listener.handler.removeCallbacksAndMessages(null)

        var butInvalidToken = -1
        // The index of the level that owns `menu` is found by identity; if no level owns it,
        // nothing is scheduled.
        for (i in listener.levels.indices) {
            if (menu === (listener.levels.get(i) as PopupLevel).menu) {
                butInvalidToken = i
                break
            }
        }
        if (butInvalidToken == -1) {
            return
        }

        // The next-deeper level is passed on, or null at the deepest level: with three levels and
        // `menu` at index 2, index 3 is out of range, so the task gets null.
        val newBlockingSuspend = butInvalidToken + 1
        val butBlockingSubscriber: PopupLevel?
        butBlockingSubscriber = if (newBlockingSuspend < listener.levels.size)
            listener.levels.get(newBlockingSuspend) as PopupLevel
        else
            null
        val f = HoverUpdateTask(this, butBlockingSubscriber, item, menu)

        // Posting with `menu` as the token lets cancelPendingCallbacks remove just this task; it
        // runs 200 ms of uptime later.
        listener.handler.postAtTime(f, menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun cancelPendingCallbacks(menu: MenuModel, item: MenuEntry) {
        val listener = target as CascadingPopup
        listener.handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Builds the scheduler configuration from the wrapped provider's clock. DEFAULT gets 30000 and
     * 86400000 with no flags, HIGHEST gets 1000 and 86400000, and VERY_LOW gets 86400000 twice
     * with the unmetered-network and device-idle flags.
     */
    override fun get(): Any {
        val clock = (target as Provider).get() as TimeSource?
        val configs = HashMap<EventPriority, ConfigValue>()

        val defaultFlags: Set<SchedulerFlag>? = Collections.emptySet()
        if (defaultFlags == null) {
            throw NullPointerException("Null flags")
        }
        configs[EventPriority.DEFAULT] = ConfigValue(30000L, 86400000L, defaultFlags)

        val highestFlags: Set<SchedulerFlag>? = Collections.emptySet()
        if (highestFlags == null) {
            throw NullPointerException("Null flags")
        }
        configs[EventPriority.HIGHEST] = ConfigValue(1000L, 86400000L, highestFlags)

        if ((Collections.emptySet<SchedulerFlag>() as Set<SchedulerFlag>?) == null) {
            throw NullPointerException("Null flags")
        }
        val lowFlags: Set<SchedulerFlag>? = Collections.unmodifiableSet(
            HashSet(Arrays.asList(SchedulerFlag.NETWORK_UNMETERED, SchedulerFlag.DEVICE_IDLE))
        )
        if (lowFlags == null) {
            throw NullPointerException("Null flags")
        }
        configs[EventPriority.VERY_LOW] = ConfigValue(86400000L, 86400000L, lowFlags)

        if (clock == null) {
            throw NullPointerException("missing required property: clock")
        }
        // Exactly three priorities are put in the map, so this succeeds only while EventPriority
        // has no more than three constants.
        if (configs.keys.size < EventPriority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        HashMap<Any, Any>()
        return SchedulerConfig(clock, configs)
    }

    /**
     * `target` is the request to send. Kind 5 sends a sign-in request with transaction code 1 and
     * kind 7 sends an auth request with code 2; every other kind sends a credential request with
     * code 3. Each writes a callback binder that completes `listener`.
     */
    override fun invokeRemote(lifecycle: Any, listener: Any) {
        val delegate = target

        when (kind) {
            5 -> {
                val apiClient: a_2 = lifecycle as SignInClient
                val taskSource = listener as TaskSource
                val callback = SignInCallback(taskSource, 0)
                val dragListener: RemoteProxy = apiClient.q() as SignInService
                val value1 = Parcel.obtain()
                // The interface token must come first in the parcel, ahead of the callback binder
                // and the request.
                value1.writeInterfaceToken(dragListener.descriptor)
                ParcelWriter.writeBinder(value1, callback)
                ParcelWriter.writeParcelable(value1, delegate as SignInRequest?)
                dragListener.transactRaw(value1, 1)
            }
            7 -> {
                val apiClient: a_2 = lifecycle as AuthApiClient
                val taskSource = listener as TaskSource
                val callback = TaskCallback(taskSource, 0)
                val dragListener: RemoteProxy = apiClient.q() as AuthApiService
                val request = delegate as AuthRequest?
                Preconditions.checkNotNull(request)
                val value1 = dragListener.obtainParcel()
                val flags = ParcelUtils.flags
                value1.writeStrongBinder(callback)
                ParcelUtils.writeParcelable(value1, request)
                dragListener.transact(value1, 2)
            }
            else -> {
                val apiClient: a_2 = lifecycle as CredentialApiClient
                val taskSource = listener as TaskSource
                val callback = TaskCallback(taskSource, 2)
                val dragListener: RemoteProxy = apiClient.q() as CredentialApiService
                val request = delegate as CredentialRequest?
                Preconditions.checkNotNull(request)
                val value1 = dragListener.obtainParcel()
                val flags = ParcelUtils.flags
                value1.writeStrongBinder(callback)
                ParcelUtils.writeParcelable(value1, request)
                dragListener.transact(value1, 3)
            }
        }
    }

    /**
     * Works only on the kind 6 instance, whose target is the InputContentInfo.
     */
    fun requestPermission2() {
       (target as InputContentInfo).requestPermission()
    }

    /**
     * Scans every initializer without stopping, so when several match `klass` the last one decides
     * the result; a match whose factory returns something other than N_2 leaves null, which then
     * throws the same exception as having no match.
     */
    override fun c(klass: Class<*>, extras: ModelExtras): N_2 {
        val initializers = target as Array<InitializerEntry>
        var instance: N_2? = null

        for (initializer in initializers) {
            if (initializer.modelClass == klass) {
                val created = initializer.factory.invoke(extras)
                instance = if (created is N_2) created else null
            }
        }

        if (instance == null) {
            throw IllegalArgumentException(
                "No initializer set for given class " + klass.name
            )
        }
        return instance
    }

    /**
     * A null target does nothing. A text editor, or a view in edit mode, takes focus itself;
     * otherwise the window's currently focused view is used.
     */
    fun requestViewFocus() {
        val delegate: View? = target as View?
        if (delegate == null) return
        val focusedView: View? = if (delegate.isInEditMode || delegate.onCheckIsTextEditor()) {
            delegate.requestFocus()
            delegate
        } else {
            delegate.rootView.findFocus()
        }
        // Fall back to the content view when nothing has focus
        val viewToPost = focusedView ?: delegate.rootView.findViewById<View>(android.R.id.content) ?: return

        // Post the follow-up only once the window has focus
        if (viewToPost.hasWindowFocus()) {
            viewToPost.post(RunnableTask(4, viewToPost))
        }
    }
}
