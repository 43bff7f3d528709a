/*
 * Defines fifteen distinct int codes, numbered 1 through 15, that name roles and access kinds; the
 * class holds no state or logic, so callers compare against these values directly.
 */
package com.telsaria.thesis.core.entity;

public class CardAclCodes {
    public static final int CHAIRMAN = 1;
    public static final int SECRETARY = 2;
    public static final int INITIATOR = 3;
    public static final int SECURITY_ACCESS = 4;
    public static final int PARENT_CARD_ACCESS = 5;
    public static final int OWNER = 6;

    /**
     * Codes must stay unique, so a new one takes an unused value, 16 being the next free.
     */
    public static final int ADDRESSEE = 7;
    public static final int SENDER = 8;
    public static final int EXECUTOR = 9;

    public static final int MEETING_PARTICIPANT = 10;

    public static final int DOC_SENDER = 11;
    public static final int DOC_RECEIVER = 12;
    public static final int DOC_COPY_RECEIVER = 13;

    public static final int EDM_CURATOR = 14;

    public static final int PACKAGE_DOC_ACCESS = 15;
}
