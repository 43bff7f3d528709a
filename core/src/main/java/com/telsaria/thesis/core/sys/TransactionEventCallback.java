/*
 * Single-method callback that TransactionCallbacks runs after a matching transaction completion.
 */
package com.telsaria.thesis.core.sys;

public interface TransactionEventCallback {

    void run();
}
