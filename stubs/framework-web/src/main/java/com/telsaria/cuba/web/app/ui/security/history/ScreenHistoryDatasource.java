/* Stand-in for the framework's web client, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.security.history;

import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;

import java.util.UUID;

/** The datasource of the screen history: rows loaded by the datasource's query with the given parameters. */
public class ScreenHistoryDatasource extends CollectionDatasourceImpl<ScreenHistoryEntity, UUID> {
}
