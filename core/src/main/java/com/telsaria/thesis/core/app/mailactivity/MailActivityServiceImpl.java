/*
 * Exposes mail-activity setup for a process as a service, passing both calls straight to
 * MailActivityWorker without adding logic.
 */
package com.telsaria.thesis.core.app.mailactivity;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.MailActivityService;
import com.telsaria.thesis.core.entity.MailActivityInfo;
import com.telsaria.thesis.core.entity.TsProc;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_MailActivityService")
public class MailActivityServiceImpl implements MailActivityService {
    @Inject
    protected Metadata metadata;
    @Inject
    protected MailActivityWorker mailActivityWorker;

    @Override
    public List<MailActivityInfo> initDefaultMailActivityInfos(TsProc proc) {
        return mailActivityWorker.initDefaultMailActivityInfos(proc);
    }

    @Override
    public Set<String> getDisabledMailActivityStates(TsProc proc) {
        // The lookup is keyed by the process code, so proc must be non-null. The worker's "always
        // disabled" states are what get reported as disabled.
        return mailActivityWorker.getAlwaysDisabledMailActivityStates(proc.getCode());
    }
}
