package lib.player.casting;

import com.connectsdk.discovery.DiscoveryProvider;

/**
 * The discovery kind registered with FireTVService in DiscoveryUtil.
 */
public class FireTVDiscoveryProvider implements DiscoveryProvider {
}
