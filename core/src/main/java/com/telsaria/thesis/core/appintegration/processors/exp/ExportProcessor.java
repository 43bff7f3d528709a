/*
 * Contract for per-entity export handlers: decide whether a change should be exported, queue
 * related entities, and append the entity's XML element to the outgoing document.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import java.util.Collection;

import org.dom4j.Element;

public interface ExportProcessor<T> {
    boolean isExportAvailable(T entity, ChangeType changeType,  Collection<String> dirtyFields, boolean forceExport);
    void enqueueDependentsToExport(T entity, ChangeType changeType);
    Element build(Element rootEl, T entity, AppIntegrationLog log);
}
