/*
 * Maps each ConnectSDK service class to the playback features it is treated as supporting, and
 * answers feature questions from that table. A static map filled once at class load holds a fixed
 * array of feature strings per service class. hasCapability and devicesCapableOf read that map,
 * and the two supports methods apply hasCapability to every service of a device. get builds a
 * separate instance whose flags depend only on the type of the device's first service.
 */
package lib.player.casting;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.WebOSTVService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastCapability {

    public static  final String PLAY_LOCAL_VIDEO = "Play Local Video";
    public static  final String PLAY_LOCAL_AUDIO = "Play Local Audio";

    public static  final String PLAY_M3U8_Live = "Play Live Stream";
    public static  final String PLAY_M3U8 = "Play M3U8";

    public static final String PLAY_AUDIO = "Play Audio";
    public static final String PLAY_MKV = "Play MKV Files";
    public static final String PLAY_M4V = "Play M4V Files";
    public static final String PLAY_M4A = "Play M4A Files";
    /**
     * Holds only the eight playback features; the photo, subtitle and volume strings are declared
     * after it and left out.
     */
    public static final String[] ALL_CAPABILITIES = new String[] {PLAY_LOCAL_VIDEO, PLAY_LOCAL_AUDIO, PLAY_M3U8_Live, PLAY_M3U8, PLAY_AUDIO, PLAY_MKV, PLAY_M4V, PLAY_M4A};
    public static final String CAST_PHOTO = "Cast Photo";
    public static final String SUBTITLE_SRT = "Set SRT Subtitles";
    public static final String SUBTITLE_VTT = "Set VTT Subtitles";
    public static final String VOLUME_CONTROL = "Control Volume";

    /**
     * Keyed by exact service class, with values compared by equals, so lookups depend on these
     * exact strings.
     */
    static HashMap<Class<? extends DeviceService>, String[]> capablitiesMap = new HashMap<>();

    static {
        // Cast is the only entry listing VTT subtitles and DLNA the only one listing SRT, and
        // these two are the only entries with volume control.
        capablitiesMap.put(CastService.class, new String[]{ SUBTITLE_VTT,  PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live, PLAY_M3U8, PLAY_AUDIO, PLAY_MKV, PLAY_M4V, PLAY_M4A, CAST_PHOTO, VOLUME_CONTROL});
        capablitiesMap.put(FireTVService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live, PLAY_M3U8, PLAY_AUDIO, PLAY_MKV, PLAY_M4V, PLAY_M4A, CAST_PHOTO});
        capablitiesMap.put(RokuService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live, PLAY_M3U8, PLAY_AUDIO, PLAY_MKV, PLAY_M4V, PLAY_M4A, CAST_PHOTO});
        capablitiesMap.put(AirPlayService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_M3U8_Live,PLAY_M3U8, PLAY_AUDIO});
        capablitiesMap.put(DLNAService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live,PLAY_M3U8, PLAY_AUDIO, PLAY_MKV, PLAY_M4V, PLAY_M4A, CAST_PHOTO, VOLUME_CONTROL, SUBTITLE_SRT});
        capablitiesMap.put(WebOSTVService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live,PLAY_M3U8, PLAY_AUDIO});
        capablitiesMap.put(NetcastTVService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live,PLAY_M3U8, PLAY_AUDIO});
        capablitiesMap.put(DIALService.class, new String[]{PLAY_LOCAL_VIDEO,PLAY_LOCAL_AUDIO,PLAY_M3U8_Live,PLAY_M3U8, PLAY_AUDIO, PLAY_MKV, PLAY_M4V, PLAY_M4A, CAST_PHOTO});
    }

    /**
     * Only get sets these flags; a plain new instance has all three false.
     */
    public boolean DailyMotion;
    public boolean M3U8;
    public boolean M3U8_Live;

    /**
     * Only the first element of the services collection decides the flags, so a device whose first
     * service is DLNA gets all false even if a Cast service follows it; Cast sets all three,
     * FireTV sets only M3U8, and any other service sets none.
     */
    public static CastCapability get(ConnectableDevice device){
        CastCapability cc = new CastCapability();
        if (device != null && device.getServices() != null && device.getServices().size() > 0){
            DeviceService deviceService = (DeviceService) device.getServices().toArray()[0];
            if(deviceService instanceof CastService) {
                cc.M3U8 = true;
                cc.M3U8_Live = true;
                cc.DailyMotion = true;
            } else if(deviceService instanceof FireTVService){
                cc.M3U8 = true;
            }
        }
        return cc;
    }

    public static boolean hasCapability(DeviceService deviceService, String theCapability) {
        // Looks up the service's runtime class exactly, not by instanceof as get does, then scans
        // that array with equals.
        String[] capabilities = capablitiesMap.get(deviceService.getClass());
        for(String capability : capabilities) if (capability.equals(theCapability)) return true;
        return false;
    }

    /**
     * Returns every service class whose array holds the string, in HashMap iteration order;
     * VOLUME_CONTROL gives CastService and DLNAService, SUBTITLE_SRT gives only DLNAService, and
     * an unknown string gives an empty list.
     */
    public static List<Class<? extends DeviceService>> devicesCapableOf(String whichCapability) {
        List<Class<? extends DeviceService>> list = new ArrayList<>();

        for (Map.Entry<Class<? extends DeviceService>, String[]> e : capablitiesMap.entrySet()) {
            for(String capability : e.getValue())
                if (capability.equals(whichCapability))
                    list.add(e.getKey());
        }
        return list;
    }

    /**
     * True as soon as any service of the device lists SRT or VTT, for example a device carrying a
     * DLNA service; a null device or null services gives false.
     */
    public static boolean supportsSubtitle(ConnectableDevice device) {
        if (device != null && device.getServices() != null) {
            for (DeviceService service : device.getServices()) {
                if (hasCapability(service, CastCapability.SUBTITLE_SRT) || hasCapability(service, CastCapability.SUBTITLE_VTT)) return true;
            }
        }
        return false;
    }

    /**
     * Same scan as supportsSubtitle but for volume, so only a Cast or DLNA service makes it true.
     */
    public static boolean supportsVolumeControl(ConnectableDevice device) {
        if (device != null && device.getServices() != null) {
            for (DeviceService service : device.getServices()) {
                if (hasCapability(service, CastCapability.VOLUME_CONTROL)|| hasCapability(service, CastCapability.VOLUME_CONTROL)) return true;
            }
        }
        return false;
    }
}
