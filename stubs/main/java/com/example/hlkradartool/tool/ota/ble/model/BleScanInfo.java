// Stand-in for the OTA SDK demo's BleScanInfo (scan details passed with onDiscoveryBle; the app reads none).
package com.example.hlkradartool.tool.ota.ble.model;

public class BleScanInfo {
}
