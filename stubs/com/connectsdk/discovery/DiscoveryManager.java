// Stand-in for Connect SDK's com.connectsdk.discovery.DiscoveryManager (not served). No network
// search: the devices are simulated ones named by a setting, the system property
// "connectsdk.devices" (entries separated by ';') or else the string-array resource
// "connectsdk_devices", each entry "friendly name|model|ip|ServiceClass,ServiceClass".
// start() reports to the listeners, on the calling thread, each listed device with a registered
// service kind; all devices are keyed by IP address.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    static DiscoveryManager instance;
    final Context context;
    final Map<Class<? extends DeviceService>, Class<? extends DiscoveryProvider>> kinds =
            Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, ConnectableDevice> devices = new ConcurrentHashMap<>();
    final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();

    DiscoveryManager(Context context) { this.context = context; }

    public static synchronized void init(Context context) {
        if (instance == null) instance = new DiscoveryManager(context);
    }

    public static DiscoveryManager getInstance() {
        if (instance == null) throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    public void registerDeviceService(Class<? extends DeviceService> service, Class<? extends DiscoveryProvider> provider) {
        kinds.put(service, provider);
    }

    /**
     * The provider argument is ignored here. Connect SDK uses it to find that discovery provider,
     * and stops and drops it once no service kind is left on it.
     */
    public void unregisterDeviceService(Class<? extends DeviceService> service, Class<? extends DiscoveryProvider> provider) {
        kinds.remove(service);
    }

    public void addListener(DiscoveryManagerListener listener) { listeners.add(listener); }

    public void removeListener(DiscoveryManagerListener listener) { listeners.remove(listener); }

    public Map<String, ConnectableDevice> getAllDevices() { return devices; }

    /**
     * Does nothing here, while Connect SDK's stop halts every running discovery provider.
     */
    public void stop() { }

    public void start() {
        List<String> found = new ArrayList<>();
        for (String[] entry : listed()) {
            ConnectableDevice device = devices.get(entry[2]);
            boolean added = device == null;
            if (added) device = new ConnectableDevice(entry[2], entry[0], entry[1]);
            device.getServices().removeIf(s -> !kinds.containsKey(s.getClass()));
            try {
                for (Class<? extends DeviceService> kind : new ArrayList<>(kinds.keySet()))
                    for (String name : entry[3].split(","))
                        if (kind.getSimpleName().equals(name.trim()) && device.getCapability(kind) == null)
                            device.addService(kind.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                for (DiscoveryManagerListener l : listeners) l.onDiscoveryFailed(this, new ServiceCommandError(e.toString()));
            }
            if (device.getServices().isEmpty()) continue;
            found.add(entry[2]);
            devices.put(entry[2], device);
            for (DiscoveryManagerListener l : listeners) {
                if (added) l.onDeviceAdded(this, device);
                else l.onDeviceUpdated(this, device);
            }
        }
        for (ConnectableDevice device : devices.values()) {
            if (found.contains(device.getIpAddress())) continue;
            devices.remove(device.getIpAddress());
            for (DiscoveryManagerListener l : listeners) l.onDeviceRemoved(this, device);
        }
    }

    /** The device setting still names a device at this address. */
    public boolean isListed(ConnectableDevice device) {
        for (String[] entry : listed()) if (entry[2].equals(device.getIpAddress())) return true;
        return false;
    }

    List<String[]> listed() {
        String setting = System.getProperty("connectsdk.devices");
        if (setting == null && context != null) {
            int id = context.getResources().getIdentifier("connectsdk_devices", "array", context.getPackageName());
            if (id != 0) setting = String.join(";", context.getResources().getStringArray(id));
        }
        List<String[]> entries = new ArrayList<>();
        if (setting != null)
            for (String entry : setting.split(";")) {
                String[] fields = entry.split("\\|");
                if (fields.length == 4) entries.add(fields);
            }
        return entries;
    }
}
