/*
 * Returns the first IPv4 address that is not loopback, from an interface that is up, scanning in
 * enumeration order. Any exception during the scan falls back to the loopback string.
 */
package app.ui

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {
    /** This device's IPv4 LAN address, or "127.0.0.1" when it has none. */
    @JvmStatic
    fun getLocalIpAddress(): String {
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (nif.isLoopback || !nif.isUp) continue
                for (addr in nif.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) return addr.hostAddress ?: continue
                }
            }
        } catch (_: Exception) {
        }
        return "127.0.0.1"
    }
}
