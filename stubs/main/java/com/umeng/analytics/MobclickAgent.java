/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.umsdk:asms), which no Maven
 * registry serves: accepts the page collection mode the app sets; collects nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
