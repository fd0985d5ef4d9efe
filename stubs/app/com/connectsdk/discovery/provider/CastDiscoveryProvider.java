// Stand-in for the casting SDK (com.connectsdk): a discovery provider type that CastingController registers.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class CastDiscoveryProvider implements DiscoveryProvider {
}
