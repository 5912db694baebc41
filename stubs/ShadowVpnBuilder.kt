/*
 * Android's VpnService.Builder parses numeric addresses with an Android-only InetAddress method that
 * the JVM lacks; this shadow (listed in src/test/resources/robolectric.properties) parses them with
 * the JVM's own and hands on to the Builder's real InetAddress overloads. ParcelFileDescriptor's
 * detachFd likewise needs Android's FileDescriptor: [ShadowTunFd] hands over the open file's fd.
 */
package ru.veltero.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefix)
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefix)
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))
    /** Android asks its package service, which Robolectric lacks; the app's PackageManager knows the installed apps. */
    @Implementation fun verifyApp(packageName: String) { RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0) }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : ShadowParcelFileDescriptor() {
    @Implementation fun detachFd(): Int = fd
}
