/*
 * Lets an entity supply its own caption for screen history entries.
 */
package com.telsaria.thesis.core.entity;

public interface HasCustomScreenHistoryCaption {

    String getCustomScreenHistoryCaption();
}
