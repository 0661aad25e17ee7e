/*
 * Keeps the discovered, filtered connectables and tracks the one currently connected.
 * createConnectables rebuilds the map from every device DiscoveryManager knows. add merges one
 * device and replaces entries that have the same key. connect hands off to ConnectSdkPlayer and
 * records the current connectable only when the connect succeeds. All the isOn queries read that
 * field and return false when it is null. The two processors are exposed for other code to use.
 */
package lib.player.casting

import bolts.Task
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.CapabilityFilter
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.service.AirPlayService
import com.connectsdk.service.DIALService
import com.connectsdk.service.capability.MediaPlayer
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.ConcurrentHashMap

object ConnectableManager {
    val connectableMap = ConcurrentHashMap<String, Connectable>()
    var currentConnectable: Connectable? = null

    val onConnection = PublishProcessor.create<Connectable>()
    val onDisconnect = PublishProcessor.create<Int>()

    fun createConnectables() {
        // The map is cleared first, so devices no longer listed by discovery drop out.
        connectableMap.clear()

        for (device in DiscoveryManager.getInstance().allDevices.values) {
            for (service in device.services) {
                val connectable = Connectable(device, service)
                if (shouldInclude(connectable)) {
                    // Same key as add, so a service that is found again overwrites its entry
                    // instead of adding a second one.
                    connectableMap[device.ipAddress + service.serviceName] = connectable
                }
            }
        }
    }

    fun getConnectables(): MutableList<Connectable> {
        // Returns a copy, so changes to the list do not touch the map.
        return connectableMap.values.toMutableList()
    }

    fun add(device : ConnectableDevice) {
        for (service in device.services) {
            val connectable = Connectable(device, service)
            if (shouldInclude(connectable)) {
                connectableMap[device.ipAddress + service.serviceName] = connectable
            }
        }
    }

    fun connect(connectable : Connectable): Task<Boolean> {
        // continueWith runs whatever the outcome; only a connect that succeeded makes the
        // connectable current.
        return ConnectSdkPlayer.connect(connectable).continueWith {
            if (it.result == true) currentConnectable = connectable
            // The connect result is passed on unchanged to the caller.
            it.result
        }
    }

    fun disconnect() {
        // Cleared before the loop, so isConnected is false at once.
        currentConnectable = null

        // Loops over the entries of the discovery device map. Each value is a ConnectableDevice,
        // so every known device is disconnected, not just the current one.
        for (connectable in DiscoveryManager.getInstance().allDevices) {
            connectable.value.disconnect()
        }
    }

    fun isCurrent(connectable: Connectable) : Boolean {
        // Uses Connectable.equals, so a pair rebuilt by createConnectables still matches the
        // stored one. A null current gives false.
        return connectable == currentConnectable
    }

    fun getCurrentConnectableDevice(): ConnectableDevice? {
        return currentConnectable?.device
    }

    fun isConnected() : Boolean {
        // A local device counts as not connected.
        return currentConnectable != null && !isOnLocal()
    }

    fun isOnChromecast() : Boolean {
        return currentConnectable?.isChromeCast() == true
    }

    fun isOnRoku() : Boolean {
        return currentConnectable?.isRoku() == true
    }

    fun isOnAppleTV() : Boolean {
        return currentConnectable?.isAppleTV() == true
    }

    fun isOnFireTV() : Boolean {
        return currentConnectable?.isFireTV() == true
    }

    fun isOnSamsung() : Boolean {
        return currentConnectable?.isSamsung() == true
    }

    fun isOnDLNA() : Boolean {
        return currentConnectable?.isDLNA() == true
    }

    fun isOnWebOs() : Boolean {
        return currentConnectable?.isWebOs() == true
    }

    fun isOnLocal() : Boolean {
        return currentConnectable?.isLocalDevice() == true
    }

    internal fun shouldInclude(connectable: Connectable): Boolean {

        val filter = CapabilityFilter(MediaPlayer.Any)
        // DIAL services are never listed.
        if (connectable.service is DIALService) {
            return false
        }

        // A Samsung device's AirPlay service is dropped, which matches isAppleTV treating Samsung
        // devices as not Apple TV.
        if (connectable.isSamsung() && connectable.service is AirPlayService) {
            return false
        }

        // The device needs some media player capability, and the two placeholder names are
        // excluded only on an exact match.
        return connectable.device.hasCapabilities(filter.capabilities) &&
                connectable.device.friendlyName != "Nearby device" &&
                connectable.device.friendlyName != "Nearby device*"
    }
}
