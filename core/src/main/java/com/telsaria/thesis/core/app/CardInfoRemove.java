/*
 * Removes old card info records, registered under NAME.
 */
package com.telsaria.thesis.core.app;

public interface CardInfoRemove {
    String NAME = "thesis_CardInfoRemove";

    void removeOldCardInfo();
}
