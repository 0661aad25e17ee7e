/*
 * Pairs a discovered device with one of its services and sorts the pair into a platform type.
 * Equality uses the IP address plus the service name, the same pair ConnectableManager joins into
 * its map key. Ordering uses only the friendly name. Most type checks compare the service name,
 * but the Chromecast, Samsung and Apple TV checks look at the device's names or its whole service
 * list.
 */
package lib.player.casting

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.AirPlayService
import com.connectsdk.service.DeviceService
import lib.player.LocalDevice

open class Connectable(var device: ConnectableDevice, var service: DeviceService?) : Comparable<Connectable> {
    override fun compareTo(other: Connectable): Int {
        return try {
            // A null friendly name throws here, and the catch turns that into 0, so an unnamed
            // device sorts as equal to any other.
            device.friendlyName.compareTo(other.device.friendlyName)
        } catch (e: Exception) {
            0
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Connectable) return false

        // Two services of one device are unequal. Separate device objects with the same IP and
        // service name are equal, as are two pairs with the same IP and no service.
        return device.ipAddress == other.device.ipAddress && service?.serviceName == other.service?.serviceName
    }

    fun isChromeCast(): Boolean {
        if (service?.serviceName == "Chromecast") return true

        // Matches either substring in any letter case. Because these checks look at the device,
        // the DLNA pair of a matching device also reports true.
        if (device.modelName?.toLowerCase()?.contains("chrome") == true || device.modelName?.toLowerCase()?.contains("eureka") == true) {
            return true
        }

        if (device.friendlyName?.toLowerCase()?.contains("chrome") == true) {
            return true
        }

        return false
    }

    fun isFireTV(): Boolean {
        return service?.serviceName == "FireTV"
    }

    fun isRoku(): Boolean {
        return service?.serviceName == "Roku"
    }

    fun isWebOs(): Boolean {
        return service?.serviceName == "webOS TV"
    }

    fun isDLNA(): Boolean {
        return service?.serviceName == "DLNA"
    }

    fun isAppleTV(): Boolean {
        if (device.friendlyName?.toLowerCase()?.contains("apple") == true) {
            return true
        }

        // Runs after the "apple" name check, so a Samsung-named device counts as Apple TV only if
        // its name also contains "apple".
        if (isSamsung()) return false

        // Scans every service of the device, not just this pair's service, so each pair of a
        // device that has an AirPlay service counts as Apple TV.
        for (service in device.services) {
            if (service is AirPlayService) {
                return true
            }
        }

        return false
    }

    fun isSamsung(): Boolean {
        if (device.friendlyName?.toLowerCase()?.contains("samsung") == true) {
            return true
        }

        return false
    }

    fun isLocalDevice(): Boolean {
        return this is LocalDevice
    }

    fun isConnected(): Boolean {
        // Returns false when the pair has no service.
        return service != null && service!!.isConnected
    }

    fun disconnect() {
        // The service is disconnected before its device.
        service?.disconnect()
        device.disconnect()
    }
}
