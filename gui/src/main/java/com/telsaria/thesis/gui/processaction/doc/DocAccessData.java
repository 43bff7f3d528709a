package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.config.PortalIntegrationConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.shared.workflow.permission.DocAccessManager;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DocAccessData.NAME)
@Scope("prototype")
public class DocAccessData<T extends Doc> extends DefaultDocAccessData<T> {
    public static final String NAME = "thesis_DocAccessData";

    protected PortalIntegrationConfig portalIntegrationConfig;

    @Inject
    protected PortalIntegrationService portalIntegrationService;

    public DocAccessData(Map<String, Object> params) {
        super(params);
        // The config is read once per bean; since the bean is a prototype, each instance takes its
        // own copy.
        portalIntegrationConfig = configuration.getConfigCached(PortalIntegrationConfig.class);
    }

    @Override
    public DocAccessManager<T> getAccessManager() {
        return (DocAccessManager<T>) cardAccessManager;
    }

    public boolean getIntegrationStateVisible() {
        return appIntegrationService.isEntityTypeToExport((Entity) item);
    }

    public boolean getPortalPublishButtonVisible() {
        // All conditions must hold; the SimpleDoc check comes before getDocKind, and a doc without
        // a kind would throw.
        return portalIntegrationService.getIntegrationEnabled() &&
                userSessionTools.isCurrentUserInRole("doc_publisher") &&
                item instanceof SimpleDoc &&
                item.getDocKind().getPortalPublishAllowed() &&
                !item.getTemplate();
    }

    public boolean getPortalAuthorVisible() {
        // Only SimpleDoc carries the portal flag; other doc types never show the author.
        return item instanceof SimpleDoc && ((SimpleDoc) item).getFromPortal();
    }

    public boolean isEdmDocumentFieldsEditable() {
        return getAccessManager().isEdmDocumentFieldsEditable();
    }
}
