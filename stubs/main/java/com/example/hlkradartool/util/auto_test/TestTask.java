// Stand-in for the OTA SDK demo's auto-test task; the upgrade screens only check whether one is running.
package com.example.hlkradartool.util.auto_test;

public abstract class TestTask {
}
