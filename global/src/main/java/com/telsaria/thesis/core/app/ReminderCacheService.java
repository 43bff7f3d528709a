/*
 * Declares a key-value cache in which push stores a value under a key and pop retrieves it by that
 * key.
 */
package com.telsaria.thesis.core.app;

public interface ReminderCacheService {
    String NAME = "docflow_ReminderCacheService";

    void push(Object key, Object value);

    Object pop(Object key);

}
