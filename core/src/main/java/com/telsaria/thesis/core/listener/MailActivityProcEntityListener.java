/*
 * Keeps a process's mail-activity settings current through MailActivityWorker. On insert, the
 * worker's default infos replace whatever the entity held. On update, the infos are refreshed and
 * then the process state info is initialised.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.mailactivity.MailActivityWorker;
import com.telsaria.thesis.core.entity.TsProc;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(MailActivityProcEntityListener.NAME)
public class MailActivityProcEntityListener implements BeforeInsertEntityListener<TsProc>, BeforeUpdateEntityListener<TsProc> {

    public static final String NAME = "ts_MailActivityProcEntityListener";

    @Inject
    protected MailActivityWorker mailActivityWorker;

    @Override
    public void onBeforeInsert(TsProc entity, EntityManager em) {
        // This assignment replaces any infos the entity carried in.
        entity.setMailActivityInfos(mailActivityWorker.initDefaultMailActivityInfos(entity));
    }

    @Override
    public void onBeforeUpdate(TsProc entity, EntityManager em) {
        // Infos are updated before the state info is initialised.
        mailActivityWorker.updateMailActivityInfos(entity);
        mailActivityWorker.initProcessStateInfo(entity);
    }

}
