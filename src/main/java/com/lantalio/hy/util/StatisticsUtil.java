package com.lantalio.hy.util;

/**
 * Page open times go to the log; there is no statistics server.
 */
public class StatisticsUtil {

    public static void openTimeStatistics(String url, long time) {
        LogTool.d("StatisticsUtil", url + " opened in " + time + " ms");
    }
}
