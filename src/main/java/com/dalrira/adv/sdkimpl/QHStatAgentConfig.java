/*
 * Holds three mutable static string keys named after request, show and click events.
 */
package com.dalrira.adv.sdkimpl;

public class QHStatAgentConfig {
    public static String beginRequest = "beginRequest";
    public static String reportAdvShow = "reportAdvShow";
    public static String reportAdvClick= "reportAdvClick";
}
