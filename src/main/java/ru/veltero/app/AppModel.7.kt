package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.veltero.app.core.AndroidAppItem
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.ServiceItem
import ru.veltero.app.ui.Ic

// Each change is applied to the local state first, then pushed to the core inside
// a coroutine; failures are reported with a toast (and reverted for sites).
class AppModel(private val core: CoreApi) {

    private val scope: CoroutineScope = MainScope()
    /**
     * An empty string means there is no error.
     */
    var siteError by mutableStateOf("")
        private set

    // -- settings ------------------------------------------------------------

    fun setMode(m: Int) {
        // Selecting the current mode sends nothing to the core.
        if (m == state.mode) return
        setState(state.copy(mode = m))
        scope.launch {
            runCatching { applyState(core.settings(mode = m)) }
                .onFailure { showToast(texts["toasts.failed"], Ic.Info) }
        }
    }

    fun toggleService(id: String) {
        // An id missing from the list counts as off, so the toggle sends on = true. The local map
        // then changes nothing.
        val on = !(state.services.firstOrNull { it.id == id }?.on ?: false)
        setState(state.copy(services = state.services.map { s -> if (s.id == id) s.copy(on = on) else s }))
        scope.launch {
            runCatching { applyState(core.settings(servicesPatch = mapOf(id to on))) }
                .onFailure { showToast(texts["toasts.failed"], Ic.Info) }
        }
    }

    fun toggleAndroidApp(packageName: String) {
        val on = !(state.androidApps.firstOrNull { it.packageName == packageName }?.on ?: false)
        setState(
            state.copy(
                androidApps = state.androidApps.map { a ->
                    if (a.packageName == packageName) a.copy(on = on) else a
                },
            )
        )
        scope.launch {
            runCatching {
                applyState(core.settings(androidAppsPatch = mapOf(packageName to on)))
            }.onFailure { showToast(texts["toasts.failed"], Ic.Info) }
        }
    }

    fun addSite(input: String): Boolean {
        val v = normDomain(input)
        siteError = when {
            !isDomain(v) -> texts["mode.errInvalid"]
            v in state.sites -> texts["mode.errDup"]
            else -> ""
        }
        if (siteError.isNotEmpty()) return false
        val was = state.sites
        // The new site goes to the front of the list.
        val next = listOf(v) + was
        setState(state.copy(sites = next))
        scope.launch {
            runCatching { applyState(core.settings(sites = next)) }
                .onSuccess { showToast(texts["toasts.siteAdded"]) }
                .onFailure {
                    // On failure the site list goes back to the one captured before the add, so
                    // the rejected domain disappears.
                    setState(state.copy(sites = was))
                    // A "bad_site" refusal is shown inline under the input, using the core's
                    // message when it has one. Any other failure only gets a toast.
                    if (it is CoreRefused && it.code == "bad_site") {
                        siteError = it.message ?: texts["mode.errInvalid"]
                    } else {
                        showToast(texts["toasts.failed"], Ic.Info)
                    }
                }
        }
        // True means the input passed the local checks and was added optimistically. The core may
        // still refuse it later.
        return true
    }

    fun removeSite(d: String) {
        // Removing a domain that isn't listed still sends the unchanged list.
        val next = state.sites - d
        setState(state.copy(sites = next))
        scope.launch {
            runCatching { applyState(core.settings(sites = next)) }
                .onFailure { showToast(texts["toasts.failed"], Ic.Info) }
        }
    }

    /** clearSiteError сбрасывает ошибку добавления сайта. */
    fun clearSiteError() {
        siteError = ""
    }

}
