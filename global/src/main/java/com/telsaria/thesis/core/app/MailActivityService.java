/*
 * Declares building the default mail activity infos for a TsProc procedure and getting the set of
 * states in which mail activity is disabled.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.MailActivityInfo;
import com.telsaria.thesis.core.entity.TsProc;

import java.util.List;
import java.util.Set;

public interface MailActivityService {
    String NAME = "ts_MailActivityService";

    List<MailActivityInfo> initDefaultMailActivityInfos(TsProc procedure);

    Set<String> getDisabledMailActivityStates(TsProc proc);
}
