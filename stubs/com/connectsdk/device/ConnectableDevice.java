// Stand-in for Connect SDK's com.connectsdk.device.ConnectableDevice (not served): a simulated
// device holding the services discovery found on it. connect() answers on a new thread 200 ms
// after it returns: ready when the device setting (see DiscoveryManager) still names the device, else failed.
package com.connectsdk.device;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    String ipAddress, friendlyName, modelName;
    boolean connected;
    final Map<String, DeviceService> services = new LinkedHashMap<>();
    final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice() { }

    public ConnectableDevice(String ipAddress, String friendlyName, String modelName) {
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    public String getIpAddress() { return ipAddress; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }

    public Collection<DeviceService> getServices() { return services.values(); }

    public void addService(DeviceService service) { services.put(service.getServiceName(), service); }

    public boolean isConnected() { return connected; }

    public void addListener(ConnectableDeviceListener listener) { listeners.add(listener); }

    public void removeListener(ConnectableDeviceListener listener) { listeners.remove(listener); }

    public void connect() {
        new Thread(() -> {
            try {
                Thread.sleep(200); // a device takes a moment to answer
            } catch (InterruptedException ignored) {
            }
            if (DiscoveryManager.getInstance().isListed(this)) {
                connected = true;
                for (DeviceService service : getServices()) service.connect();
                for (ConnectableDeviceListener l : listeners) l.onDeviceReady(this);
            } else {
                for (ConnectableDeviceListener l : listeners)
                    l.onConnectionFailed(this, new ServiceCommandError("no answer from " + ipAddress));
            }
        }, "connectsdk-connect").start();
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        for (DeviceService service : getServices()) service.disconnect();
        for (ConnectableDeviceListener l : listeners) l.onDeviceDisconnected(this);
    }

    public <T> T getCapability(Class<T> capability) {
        for (DeviceService service : getServices()) {
            T api = service.getAPI(capability);
            if (api != null) return api;
        }
        return null;
    }

    /** "MediaPlayer.Any" is met by any service implementing MediaPlayer. */
    public boolean hasCapabilities(List<String> capabilities) {
        for (String capability : capabilities) {
            // Only the part before the first dot is compared with each service's interface names,
            // so for example "MediaPlayer.Play.Video" is met by any MediaPlayer service. Connect
            // SDK checks the full capability name that each service lists.
            String name = capability.substring(0, capability.indexOf('.'));
            boolean found = false;
            for (DeviceService service : getServices())
                for (Class<?> c : service.getClass().getInterfaces()) found |= c.getSimpleName().equals(name);
            if (!found) return false;
        }
        return true;
    }
}
