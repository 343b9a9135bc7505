/*
 * Reports once a load has finished, with whether it succeeded.
 */
package com.zaltefen.cyberscript;

public interface LoadCallback {
    void onLoadComplete(boolean success);
}
