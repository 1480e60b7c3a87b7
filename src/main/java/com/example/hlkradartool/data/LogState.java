/*
 * Four states a log row can carry; nothing else is attached.
 */
package com.example.hlkradartool.data;

/**
 * 升级日志行的状态
 */
public enum LogState {
    LogStateDoing, LogStateProgress, LogStateSuccess, LogStateFail
}
