// Stand-in for the casting SDK (com.connectsdk), which no registry here serves: only the members
// that com.solvolia.casting calls.
package com.connectsdk.service;

import java.util.ArrayList;
import java.util.List;

public class DIALService extends DeviceService {
    private static final List<String> registeredApps = new ArrayList<String>();

    public static void registerApp(String appId) {
        if (!registeredApps.contains(appId)) registeredApps.add(appId);
    }
}
