/*
 * Holds one update log row in public fields filled by the constructor; only the message has a
 * getter.
 */
package com.example.hlkradartool.data;

/**
 * 升级日志的一行：状态、文字、进度（-1 表示无进度）
 */
public class LogModel {
    public LogState state;
    public String message;
    public int iProgress;

    public LogModel(LogState state, String message, int iProgress) {
        this.state = state;
        this.message = message;
        this.iProgress = iProgress;
    }

    public String getMessage() {
        return message;
    }
}
