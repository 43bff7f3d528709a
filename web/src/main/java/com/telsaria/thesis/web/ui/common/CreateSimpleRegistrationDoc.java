/*
 * Starts fast registration of a simple document. It loads the card type with the fixed simple-doc
 * id, creates a new document of the metaclass named by that type, and picks a doc kind for it. The
 * kind is the one saved in the user's df$FastRegistration screen settings when usable, otherwise
 * the first enabled kind of the type, by name, accepted by getVerifiedDocKind. The document then
 * goes to an open fast-registration window, which is refreshed, or to a new editor tab. Services
 * are assigned at the start of run, so the loading methods depend on run having been called.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.ui.arm.FastRegistrationFormController;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.tools.DocKindTools;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class CreateSimpleRegistrationDoc implements Runnable {

    protected SimpleDoc doc;
    /**
     * params is shared by run, the refresh calls and openNewWindow; a second run on the same
     * object overwrites the same keys in this map.
     */
    protected Map<String, Object> params = new HashMap<>();
    protected Metadata metadata;
    protected Messages messages;
    protected UserSettingService settingService;
    protected DataService dataService;

    @Override
    public void run() {
        metadata = AppBeans.get(Metadata.NAME);
        messages = AppBeans.get(Messages.NAME);
        settingService = AppBeans.get(UserSettingService.NAME);
        dataService = AppBeans.get(DataService.NAME);

        CardType docType = getDocType();

        String docTypeName = docType.getName();
        // getClassNN fails rather than returning null when no metaclass has the card type's name.
        MetaClass metaClass = metadata.getSession().getClassNN(docTypeName);
        doc = (SimpleDoc) metadata.create(metaClass);

        DocKind docKind = getDocKind(docType.getId());

        // Without a usable kind the user sees an error notification, and no window is opened or
        // refreshed.
        if (docKind == null) {
            App.getInstance().getWindowManager().
                    showNotification(
                            messages.getMessage(getClass(), "notSpecificKind"),
                            Frame.NotificationType.ERROR
                    );
            return;
        }

        doc.setDocKind(docKind);
        doc.setDate(new Date());

        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);

        boolean isTabOpened = false;
        Window openWindow = null;
        ThesisAppMainWindow docflowAppWindow = DocflowApp.getInstance().getMainWindow();
        Collection<Window> openWindows = App.getInstance().getWindowManager().getOpenWindows();
        params.put("MODE", "fastreg");

        ThesisScreenParameters.DOC_TYPE.set(params, docType);
        ThesisScreenParameters.IN_TEMPLATES.set(params, false);
        ThesisScreenParameters.IS_FIRST_START.set(params, true);
        // Windows whose id contains FastRegistration are reused. In non-tabbed mode the first
        // match is refreshed with params and run ends there; in tabbed mode the loop goes on, so
        // the last match is kept.
        for (Window window : openWindows) {
            if (window.getId().contains("FastRegistration")) {
                openWindow = window;
                isTabOpened = true;
                if (!docflowAppWindow.isTabbedMode()) {
                    Window editor = (Window) openWindow.getFrameOwner();
                    ((FastRegistrationFormController) editor).refreshFrame(params);
                    return;
                }
            }
        }

        // The found tab is brought forward and refreshed only if its owner is a
        // FastRegistrationFormController; a new editor for doc opens only when no window matched.
        if (isTabOpened) {
            App.getInstance().getWindowManager().selectWindowTab(openWindow);
            if (openWindow.getFrameOwner() instanceof FastRegistrationFormController) {
                Window editor = (Window) openWindow.getFrameOwner();
                ((FastRegistrationFormController) editor).refreshFrame(params);
            }
        } else {
            openWindow = openNewWindow(windowConfig);
        }

    }

    /**
     * Opens the df$FastRegistration screen as an editor of the new doc in a new tab, with params.
     */
    private Window openNewWindow(WindowConfig windowConfig) {
        return App.getInstance().getWindowManager().openEditor(
                windowConfig.getWindowInfo("df$FastRegistration"),
                doc,
                WindowManager.OpenType.NEW_TAB,
                params
        );
    }

    private String getMessage(String key) {
        return messages.getMessage(getClass(), key);
    }

    /**
     * Scans component elements under the first components element of the saved settings XML. Each
     * element's id replaces the last, and the scan stops after the element named docKindSetting.
     * The result is that component's id, or the last component's id when none has that name.
     */
    protected DocKind getDocKind(UUID typeId) {
        DocKind result = null;
        String docKindIdString = "";
        String setting = settingService.loadSetting(ClientType.WEB, "df$FastRegistration");
        if (StringUtils.isNotBlank(setting)) {
            // Look up the saved doc kind id in the stored screen settings
            Document document = Dom4j.readDocument(setting);
            Iterator elementIterator = Dom4j.elements(document.getRootElement(), "components").get(0).elementIterator("component");
            boolean exit = false;
            while (elementIterator.hasNext() && !exit) {
                Element e = (Element) elementIterator.next();
                docKindIdString = "";
                for (Iterator iterator = Dom4j.attributes(e).iterator(); iterator.hasNext(); ) {
                    Attribute attribute = (Attribute) iterator.next();

                    if ("id".equals(attribute.getName())) {
                        docKindIdString = attribute.getValue();
                    }
                    if ("name".equals(attribute.getName()) && "docKindSetting".equals(attribute.getValue())) exit = true;
                }
            }
        }
        // A saved id that matches no kind, or a kind rejected by getVerifiedDocKind, falls back to
        // loadDefaultDocKind; the saved kind is not checked against the disabled list here.
        if (StringUtils.isNotBlank(docKindIdString)) {
            LoadContext<DocKind> ctx = new LoadContext(DocKind.class);
            ctx.setQueryString("select dk from df$DocKind dk where dk.id = :docKindId order by dk.name")
                    .setParameter("docKindId", UuidProvider.fromString(docKindIdString));
            ctx.setView("edit");
            List<DocKind> docKindList = dataService.loadList(ctx);
            if (docKindList.isEmpty()) {
                result = loadDefaultDocKind(typeId);
            } else {
                DocKind docKind = docKindList.get(0);
                result = getVerifiedDocKind(docKind);
                if (result == null)
                    result = loadDefaultDocKind(typeId);
            }
        } else {
            result = loadDefaultDocKind(typeId);
        }
        return result;
    }

    /**
     * Loads the type's kinds in name order and returns the first one that is not disabled and
     * passes getVerifiedDocKind, or null. With Alpha disabled, Beta having useAllProcs false and
     * no Registration proc, and Gamma having useAllProcs null, the result is Gamma.
     */
    protected DocKind loadDefaultDocKind(UUID typeId) {
        DocKind result = null;
        LoadContext ctx = new LoadContext(DocKind.class);
        setDefaultDocKindQuery(ctx, typeId);
        ctx.setView("edit");
        List<DocKind> docKindList = dataService.loadList(ctx);
        List<UUID> disabledDocKinds = AppBeans.get(DocKindTools.class).getDisabledDocKinds();
        for (DocKind docKind : docKindList) {
            if (CollectionUtils.isNotEmpty(disabledDocKinds) && disabledDocKinds.contains(docKind.getId())) continue;
            result = getVerifiedDocKind(docKind);
            if (result != null) break;
        }
        return result;
    }

    /**
     * loadDefaultDocKind calls this to choose its candidates, so overriding it changes which kinds
     * a type offers by default.
     */
    protected LoadContext.Query setDefaultDocKindQuery(LoadContext ctx, UUID typeId) {
        return ctx.setQueryString("select dk from df$DocKind dk where dk.docType.id = :typeId order by dk.name")
                .setParameter("typeId", typeId);
    }

    /**
     * Loads the simple-doc card type with the edit view; run takes its name for the metaclass and
     * its id for the kind lookup.
     */
    public CardType getDocType() {
        LoadContext<CardType> ctx = new LoadContext(CardType.class);
        ctx.setId(ThesisConstants.DOC_TYPE_SIMPLE_DOC_ID);
        ctx.setView("edit");
        return dataService.load(ctx);
    }

    /**
     * Accepts a kind when one of its procs has code Registration, or when useAllProcs is null or
     * true whatever its procs; useAllProcs false with only an Approval proc gives null.
     */
    protected DocKind getVerifiedDocKind(DocKind docKind) {
        DocKind result = null;
        if (!CollectionUtils.isEmpty(docKind.getProcs())) {
            for (Proc proc : docKind.getProcs()) {
                if ("Registration".equals(proc.getCode())) {
                    result = docKind;
                    break;
                }
            }
        }
        if (docKind.getUseAllProcs() == null || docKind.getUseAllProcs()) result = docKind;
        return result;
    }


}
