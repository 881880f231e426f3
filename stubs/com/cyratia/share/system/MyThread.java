// Stand-in for the maker's com.cyratia.share.system.MyThread: a Thread with a sleep that throws nothing.
package com.cyratia.share.system;

public class MyThread extends Thread {
    /** Sleeps ms milliseconds; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
