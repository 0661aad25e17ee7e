// Stand-in for Connect SDK's CapabilityFilter (not served).
package com.connectsdk.discovery;

import java.util.Arrays;
import java.util.List;

public class CapabilityFilter {
    final List<String> capabilities;

    public CapabilityFilter(String... capabilities) { this.capabilities = Arrays.asList(capabilities); }

    public List<String> getCapabilities() { return capabilities; }
}
