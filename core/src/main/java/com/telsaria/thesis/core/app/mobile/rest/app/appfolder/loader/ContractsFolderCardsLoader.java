/*
 * Registers a loader for df$Contract. Its base query lists distinct contracts that are not
 * templates, not archived and not versions of another contract, newest dateTime first.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.DependsOn;

@ManagedBean(ContractsFolderCardsLoader.NAME)
@DependsOn("thesis_mobileClientFolderCardsService")
public class ContractsFolderCardsLoader extends AbstractEntityFolderCardsLoader {

    public static final String NAME = "thesis_contractsFolderCardsLoader";

    @Override
    protected String getApplicableEntityName() {
        return "df$Contract";
    }

    @Override
    public String getQuery() {
        return "select distinct d from df$Contract d where d.template = false and d.versionOf is null and d.isArchivedDoc = false order by d.dateTime desc";
    }
}
