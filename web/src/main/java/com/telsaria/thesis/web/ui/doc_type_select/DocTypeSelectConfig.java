/*
 * Application-scoped selector settings: buttons per row, meta-classes to leave out, and a list of
 * document meta-classes. The two lists are built by StringListTypeFactory, and their defaults are
 * written as pipe-separated names.
 */
package com.telsaria.thesis.web.ui.doc_type_select;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

@Source(type = SourceType.APP)
public interface DocTypeSelectConfig extends Config {

    /**
     * Row width used by DocTypeSelect.addLinkButtons; defaults to 4.
     */
    @Property("thesis.docTypeSelector.columnsCount")
    @DefaultInt(4)
    int getColumnsCount();

    @Property("thesis.docTypeSelector.excludedMetaClasses")
    @Factory(factory = StringListTypeFactory.class)
    @Default("tm$Task|df$Contract|df$MeetingDoc|df$AccountDoc|df$PackageDoc")
    List<String> getExcludedMetaClasses();

    @Property("thesis.docTypeSelector.docMetaClasses")
    @Factory(factory = StringListTypeFactory.class)
    @Default("df$SimpleDoc|df$Contract|df$AccountDoc")
    List<String> getDocMetaClasses();
}
