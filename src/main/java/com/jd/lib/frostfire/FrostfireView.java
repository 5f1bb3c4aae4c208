/*
 * Loads only the frostfire library, and only when loadLibrary is called.
 */
package com.jd.lib.frostfire;

public class FrostfireView {
	
    static public void loadLibrary() {
        System.loadLibrary("frostfire");
    }

}
