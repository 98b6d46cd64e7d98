/*
 * Blocks the calling thread one second, passing interruption to the caller.
 */
package com.hh.frame.common.util;

public class SleepUtil {

    public static void sleep1000() throws InterruptedException {
        Thread.sleep(1000);
    }
}
