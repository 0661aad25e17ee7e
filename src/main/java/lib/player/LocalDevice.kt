/*
 * Connectable that stands for playback on this phone.
 */
package lib.player

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService

import lib.player.casting.Connectable

class LocalDevice @JvmOverloads constructor(device: ConnectableDevice = localDevice, service: DeviceService? = null) : Connectable(device, service) {
    companion object {
        /**
         * Built once on first use, so every LocalDevice made with the default constructor wraps
         * the same ConnectableDevice instance.
         */
        val localDevice by lazy {
            ConnectableDevice().also {
                it.friendlyName = "LocalDevice"
                it.modelName = "LocalDevice"
            }
        }
    }
}
