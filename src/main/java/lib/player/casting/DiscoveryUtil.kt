/*
 * Keeps a table of casting device services paired with the discovery provider that finds each, and
 * drives the shared DiscoveryManager from it. Callers first call initialize to set up the manager,
 * then registerDevices to choose which services to scan for, then start. Discovery callbacks feed
 * found devices into ConnectableManager and publish them on OnDevicesChanged, while OnScanning
 * emits each time registration or a scan restart is done.
 */
package lib.player.casting

import android.content.Context

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.discovery.provider.CastDiscoveryProvider
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider
import com.connectsdk.service.AirPlayService
import com.connectsdk.service.CastService
import com.connectsdk.service.DIALService
import com.connectsdk.service.DLNAService
import com.connectsdk.service.DeviceService
import com.connectsdk.service.NetcastTVService
import com.connectsdk.service.RokuService
import com.connectsdk.service.WebOSTVService
import com.connectsdk.service.command.ServiceCommandError

import io.reactivex.processors.PublishProcessor

import lib.utils.CoUtil
import lib.utils.Utils

import rx.subjects.PublishSubject

object DiscoveryUtil {
    var context: Context? = null
    /**
     * Parallel to discoveryProviders: the service at index i is found by the provider at the same
     * index, so both lists must be added to in pairs.
     */
    var deviceServices: MutableList<Class<out DeviceService>> = ArrayList()
    var discoveryProviders: MutableList<Class<out DiscoveryProvider>?> = ArrayList()
    var deviceToScan: List<Class<out DeviceService>> = ArrayList()

    /**
     * Emits a null item as a bare signal, with no payload.
     */
    var OnScanning = PublishSubject.create<Any>()
    var OnDevicesChanged = PublishProcessor.create<ConnectableDevice>()

    init {

        deviceServices.add(CastService::class.java)
        discoveryProviders.add(CastDiscoveryProvider::class.java)

        deviceServices.add(FireTVService::class.java)
        discoveryProviders.add(FireTVDiscoveryProvider::class.java)

        deviceServices.add(RokuService::class.java)
        discoveryProviders.add(SSDPDiscoveryProvider::class.java)

        deviceServices.add(AirPlayService::class.java)
        discoveryProviders.add(ZeroconfDiscoveryProvider::class.java)

        deviceServices.add(DLNAService::class.java)
        discoveryProviders.add(SSDPDiscoveryProvider::class.java)

        deviceServices.add(WebOSTVService::class.java)
        discoveryProviders.add(SSDPDiscoveryProvider::class.java)

        deviceServices.add(NetcastTVService::class.java)
        discoveryProviders.add(SSDPDiscoveryProvider::class.java)
    }

    fun initialize(context: Context?, deviceToScan: List<Class<out DeviceService>>?) {
        DiscoveryUtil.context = context

        // The manager must be set up here before any getInstance call in the other methods.
        DiscoveryManager.init(context)
        DiscoveryManager.getInstance()
            .registerDeviceService(DIALService::class.java, SSDPDiscoveryProvider::class.java)
    }

    fun registerDevices(services: List<Class<out DeviceService>>) {
        CoUtil.io {
            // Clears every pairing in the table first, so services dropped from a later call stop
            // being scanned.
            unregister()

            DiscoveryUtil.deviceToScan = services
            try {
                // Bounded by deviceToScan, which was just set to services, so it walks every
                // requested service.
                for (i in 0 until this.deviceToScan.size) {
                    val service = services[i]
                    // A service missing from the table yields a null provider here.
                    val provider = getProviderByService(service)
                    DiscoveryManager.getInstance()
                        .registerDeviceService(service, provider)
                }
                // Removing before adding keeps the listener attached only once across repeated
                // calls.
                DiscoveryManager.getInstance().removeListener(discoveryManagerListener)
                DiscoveryManager.getInstance().addListener(discoveryManagerListener)
                OnScanning.onNext(null)
            } catch (e: Exception) {
                Utils.toast(context, "discovery error: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    fun start() {
        // Runs before the scan is restarted, so it happens before any callback from the new scan.
        ConnectableManager.createConnectables()
        CoUtil.io {
            // Stopping first turns start into a restart when a scan is already running.
            DiscoveryManager.getInstance().stop()
            DiscoveryManager.getInstance().start()

            OnScanning.onNext(null)
        }
    }

    fun stop() {
        CoUtil.io {
            DiscoveryManager.getInstance().stop()
        }
    }

    var discoveryManagerListener: DiscoveryManagerListener = object : DiscoveryManagerListener {
        override fun onDeviceAdded(manager: DiscoveryManager, device: ConnectableDevice) {
            ConnectableManager.add(device)

            OnDevicesChanged.onNext(device)
        }

        override fun onDeviceUpdated(manager: DiscoveryManager, device: ConnectableDevice) {
            ConnectableManager.add(device)

            OnDevicesChanged.onNext(device)
        }

        // Only publishes the device; unlike add and update, it does not touch ConnectableManager.
        override fun onDeviceRemoved(manager: DiscoveryManager, device: ConnectableDevice) {
            OnDevicesChanged.onNext(device)
        }

        override fun onDiscoveryFailed(manager: DiscoveryManager, error: ServiceCommandError) {

        }
    }

    fun unregister() {
        // The try wraps the whole loop, so the first failing unregister skips the remaining
        // services.
        try {
            for (i in 0 until deviceServices.size) {
                val service = deviceServices[i]
                DiscoveryManager.getInstance()
                    .unregisterDeviceService(service, getProviderByService(service))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the provider at the first index whose service matches, for example DLNAService at
     * index 4 gives SSDPDiscoveryProvider; it returns null when the service is absent.
     */
    fun getProviderByService(service: Class<out DeviceService>): Class<out DiscoveryProvider?>? {
        for (i in deviceServices.indices) {
            if (service == deviceServices[i])
                return discoveryProviders[i]
        }
        return null
    }

    fun checkDeviceRegistered(service: DeviceService?): Boolean {
        return false
    }

    fun isDeviceRegistered(device: ConnectableDevice?): Boolean {
        return false
    }
}
