package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.Tunnel
import ru.veltero.app.core.UpdateState
import ru.veltero.app.core.str
import ru.veltero.app.ui.Ic
import java.util.concurrent.CancellationException

// This file is one excerpt of the AppModel class: it holds the update install and
// quit flows, the tunnel and connect state checks, and the helpers that back them.
// Members of the class used here but declared in other parts:
//   var state: CoreState
//   var dialog: Dialog?
//   val update: UpdateState
//   val texts: Texts
//   var updateRequested: Boolean
//   var updateQuitting: Boolean
//   fun showToast(text: String, icon: ImageVector)
class AppModel(private val core: CoreApi, val platform: Platform) {
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    // POST to the core and return its JSON reply, or null if the call failed.
    private suspend fun corePost(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject? =
        try { core.post(path, body) as? JsonObject } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    private var installing = false

    fun openUpdate() { if (update.available) dialog = Dialog.Update }

    val tunnelLive: Boolean get() = connectPending || state.tunnel == Tunnel.On || state.tunnel == Tunnel.Connecting
    /**
     * An explicit wantOn decides; when it is null, any tunnel state other than Off asks before
     * quitting.
     */
    val quitAsks: Boolean get() = tunnelLive || (state.wantOn ?: (state.tunnel != Tunnel.Off))

    fun requestQuit() {
        if (quitAsks) dialog = Dialog.Quit else platform.quit()
    }

    // Confirmed quit: mark the connect as cancelled, wait (bounded) for the core to quit,
    // then quit the platform.
    fun confirmQuit() {
        dialog = null
        // This makes startingVpn false while the quit is pending.
        connectCancelled = true
        scope.launch {
            // runCatching and the 8 s timeout guarantee platform.quit runs even if the core call
            // throws or never returns.
            runCatching { withTimeoutOrNull(8_000) { awaitCoreQuit(core, "/v1/quit") } }
            platform.quit()
        }
    }

    fun startUpdate() {
        dialog = null
        val u = update
        if (!u.available) return
        if (!u.auto) {
            if (!platform.openUrl(u.url)) showToast(texts.get("update.noLink"), Ic.info)
            return
        }
        // updateQuitting also blocks new requests during the 1.5 s delay before the app quits.
        if (u.state == "downloading" || u.state == "installing" || updateQuitting) return
        updateRequested = true
        scope.launch {
            // An already downloaded update is installed without downloading again.
            if (update.state == "ready") { installUpdate(); return@launch }
            val r = corePost("/v1/update/download")
            if (r == null) { updateRequested = false; showToast(texts.get("update.errNetwork"), Ic.info); return@launch }
            // Only an explicit "false" counts as failure; a reply without "ok" is treated as
            // success, and any "update" object is still applied.
            if ((r["ok"] as? JsonPrimitive)?.content == "false") {
                updateRequested = false
                showToast(r.str("message").ifEmpty { texts.get("update.errGeneric") }, Ic.info)
            }
            (r["update"] as? JsonObject)?.let { applyUpdate(UpdateState.parse(it)) }
        }
    }

    private fun applyUpdate(u: UpdateState) {
        val was = state.update.state
        state = state.copy(update = u)
        // Install fires once, on the transition into "ready", and only after the user asked for
        // it.
        if (updateRequested && u.state == "ready" && was != "ready") {
            scope.launch { installUpdate() }
        }
    }

    private suspend fun installUpdate() {
        // Guards against a second install launched from applyUpdate and startUpdate; both run on
        // the Main dispatcher.
        if (installing) return
        installing = true
        try {
            // Cleared first so a later "ready" state cannot launch another install.
            updateRequested = false
            val r = corePost("/v1/update/install")
            if (r == null || (r["ok"] as? JsonPrimitive)?.content == "false") {
                showToast(r?.str("message")?.ifEmpty { null } ?: texts.get("update.errGeneric"), Ic.info)
                return
            }
            // Falls back to the current update state when the reply has no "update" object.
            val installed = (r["update"] as? JsonObject)?.let { UpdateState.parse(it) } ?: update
            if (platform.coreInstallsUpdates) {
                updateQuitting = true
                delay(1500)
                platform.quit()
                return
            }
            when (platform.installPackage(installed.file)) {
                "ok" -> Unit
                "permission" -> dialog = Dialog.InstallPermission
                else -> showToast(texts.get("update.errInstall"), Ic.info)
            }
        } finally {
            // Reset on every exit, including early returns, so a failed install can be retried.
            installing = false
        }
    }

    fun openInstallPermission() {
        dialog = null
        installAfterPermission = true
        if (!platform.openInstallPermission()) showToast(texts.get("update.errInstall"), Ic.info)
    }

    private var installAfterPermission = false

    // True while a VPN connect is in flight.
    var connectPending by mutableStateOf(false)
        private set
    private var connectCancelled by mutableStateOf(false)
    // A connect is pending and was not cancelled.
    val startingVpn: Boolean get() = connectPending && !connectCancelled
}
