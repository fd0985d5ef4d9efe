// Stand-in for the casting SDK (com.connectsdk): a device service type that CastingController registers.
package com.connectsdk.service;

public class RokuService extends DeviceService {
}
