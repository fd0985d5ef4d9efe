// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
package com.connectsdk.discovery;

public interface DiscoveryProvider {
}
