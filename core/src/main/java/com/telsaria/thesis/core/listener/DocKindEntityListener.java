/*
 * Before a document kind is inserted, its default reports are assigned through
 * DefaultReportsWorker, passed as a one-element list. Before deletion its reports reference is
 * cleared.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.app.DefaultReportsWorker;
import com.telsaria.thesis.core.entity.DocKind;

import java.util.Collections;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_DocKindEntityListener")
public class DocKindEntityListener implements BeforeDeleteEntityListener<DocKind>, BeforeInsertEntityListener<DocKind> {

    @Inject
    protected DefaultReportsWorker defaultReportsWorker;

    @Inject
    protected Persistence persistence;


    @Override
    public void onBeforeDelete(DocKind entity, EntityManager em) {
        entity.setReports(null);
    }

    @Override
    public void onBeforeInsert(DocKind entity, EntityManager em) {
        defaultReportsWorker.setDefaultReportsToDocKind(Collections.singletonList(entity));
    }
}
