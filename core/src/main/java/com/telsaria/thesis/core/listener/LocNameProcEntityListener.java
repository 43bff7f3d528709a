/*
 * Before a process is inserted, fills its localized name from its plain name, using the default
 * locale, when no localized name was given.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import org.springframework.stereotype.Component;

@Component(LocNameProcEntityListener.NAME)
public class LocNameProcEntityListener implements BeforeInsertEntityListener<TsProc> {

    public static final String NAME = "ts_LocNameProcEntityListener";

    @Override
    public void onBeforeInsert(TsProc entity, EntityManager em) {
        // An existing localized name is kept, so an explicitly set value is not overwritten.
        if (entity.getLocName() == null) {
            entity.setLocName(MultiLanguageString.createForDefaultLocale(entity.getName()));
        }
    }
}
