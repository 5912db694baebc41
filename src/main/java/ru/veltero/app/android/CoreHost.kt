/*
 * Answers the native core's callbacks by op name. Each call gets a UTF-8 argument and is routed to
 * secret storage, the VPN service, the device ID or a network snapshot. It returns a UTF-8 reply
 * or null. Any exception inside an op is logged with only its class name and becomes null, so the
 * core sees a failure as a missing reply.
 */
package ru.veltero.app.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.Inet4Address

/**
 * Host operations the native core calls back into: secret storage, socket protection,
 * TUN setup and network state.
 */
class CoreHost(private val app: Context) {
    /**
     * Built on the first secret op, so a core that never touches secrets never creates the store.
     */
    private val secrets by lazy { SecretStore(app) }

    /** Callback from the native core: dispatches host ops triggered by the core. */
    fun hostCall(op: String, arg: ByteArray?): ByteArray? = runCatching {
        val text = arg?.toString(Charsets.UTF_8).orEmpty()
        when (op) {
            "secret_get" -> secrets.get(text)
            "secret_set" -> {
                // Key and value share one argument, split at the first newline: "token\nabc"
                // stores abc under token. A missing newline, or an empty key at index 0, gives
                // null.
                val separator = text.indexOf('\n')
                if (separator > 0) {
                    secrets.set(
                        text.substring(0, separator),
                        text.substring(separator + 1),
                    )
                    "1"
                } else {
                    null
                }
            }
            "protect" -> if (VelteroVpnService.protectSocket(app, text.trim().toInt())) "1" else "0"
            "hwid" -> Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            "tun_open" -> VelteroVpnService.openTun(app, text).toString()
            "tun_close" -> { VelteroVpnService.closeTun(); "1" }
            "network" -> networkSnapshot()
            else -> null
        }
    }.getOrElse { error ->
        Log.w("VelteroCore", "host call $op failed: ${error.javaClass.simpleName}")
        null
    }?.toByteArray(Charsets.UTF_8)

    private fun networkSnapshot(): String {
        // Only networks that report capabilities are kept; one with none is left out of
        // candidates.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Only networks with internet capability, leaving out VPN transports.
        val candidates = cm.allNetworks.filter { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@filter false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        val active = cm.activeNetwork
        // Descending order puts true before false, so the active network's DNS servers come first.
        // The sort is stable, so the other networks keep their order.
        val prioritized = candidates.sortedByDescending { it == active }
        val dns = JSONArray()
        // Keeps first-seen order and drops duplicates, so a server shared by several networks
        // appears once; IPv6 servers are filtered out before this.
        val servers = LinkedHashSet<String>()
        for (network in prioritized) {
            cm.getLinkProperties(network)?.dnsServers.orEmpty()
                .filterIsInstance<Inet4Address>()
                .mapNotNullTo(servers) { it.hostAddress }
        }
        servers.forEach { dns.put(it) }
        // The reply looks like {"up":true,"dns":["..."]}. When there is no candidate network, up
        // is false and dns is empty.
        return JSONObject()
            .put("up", candidates.isNotEmpty())
            .put("dns", dns)
            .toString()
    }
}
