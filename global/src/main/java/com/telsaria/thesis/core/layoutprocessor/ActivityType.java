/*
 * Kinds of layout node; DesignElement centres every kind except BASIC.
 */
package com.telsaria.thesis.core.layoutprocessor;

public enum ActivityType {
    START,
    BASIC,
    FINISH,
    START_STATE,
    FINISH_STATE,
    FORK,
    JOIN
}
