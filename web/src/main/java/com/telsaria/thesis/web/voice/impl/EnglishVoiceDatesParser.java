/*
 * Parses no dates: doParseDate ignores the spoken text and returns the current value unchanged,
 * null included.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.thesis.web.voice.VoiceDatesParser;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component("ts_VoiceDatesParser_en")
public class EnglishVoiceDatesParser implements VoiceDatesParser {

    @Override
    public Date doParseDate(Date currentValue, String inputText) {
        return currentValue;
    }

}
