// Stand-in for the OTA SDK demo's AutoTestTaskManager: holds the shared presenter and the running test task (none here).
package com.example.hlkradartool.util.auto_test;

import com.example.hlkradartool.tool.IOtaContract;

public class AutoTestTaskManager {
    private static final AutoTestTaskManager INSTANCE = new AutoTestTaskManager();
    public IOtaContract.IOtaPresenter otaPresenter;
    public TestTask currentTestTask;

    public static AutoTestTaskManager getInstance() {
        return INSTANCE;
    }
}
