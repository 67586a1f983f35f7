/*
 * Collects the device's usable IP addresses for both public calls through addresses(). That helper
 * keeps interfaces that are up and not loopback, and drops loopback and link-local addresses.
 * orEmpty covers a null interface enumeration. localIp picks the first site-local IPv4 address
 * from the list, and localIps returns all of them as text.
 */
package app.core

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * The device's local IP addresses for the fingerprint; both probes fall back to empty values
 * rather than throwing.
 */
internal object LocalAddresses {
    /** The first site-local IPv4 address, or "". */
    fun localIp(): String = try {
        addresses().firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress ?: ""
    } catch (_: Exception) {
        ""
    }

    /** Every address of an up, non-loopback interface, link-local ones left out and IPv6 scopes stripped. */
    fun localIps(): List<String> = try {
        // The scope is cut before distinct runs, so two entries that differ only in their scope
        // suffix collapse into one.
        addresses().mapNotNull { it.hostAddress?.substringBefore('%') }.distinct()
    } catch (_: Exception) {
        emptyList()
    }

    private fun addresses(): List<InetAddress> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
}
