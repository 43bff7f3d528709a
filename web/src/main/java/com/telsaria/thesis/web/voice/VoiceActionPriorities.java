/*
 * Integer priority constants for registering voice actions; several levels share 0, while brief,
 * index or fallback variants sit at -5 or -10.
 */
package com.telsaria.thesis.web.voice;

public interface VoiceActionPriorities {
    int DEFAULT = 0;

    /**
     * These bounds equal Integer.MIN_VALUE and Integer.MAX_VALUE.
     */
    int MIN_PRIORITY = -2147483648;
    int MAX_PRIORITY = 2147483647;

    int INPUT = 100;

    int INPUT_COMMANDS = 200;

    int TEST_MODE = 50;

    int TABLE_FOCUS = 0;
    int APP_MENU = 0;
    int COMPLEX_COMMANDS = 0;
    int POPUP_ACTIONS = -10;

    int FOLDERS_FULL = 0;
    int FOLDERS_BRIEF = -10;

    int TAB_SHEET = 10;
    int OPTIONS_GROUP_FULL = 0;
    int OPTIONS_GROUP_BRIEF = -10;
    int OPTIONS_GROUP_IDX = -5;

    int HISTORY_BACK = -10;
}
