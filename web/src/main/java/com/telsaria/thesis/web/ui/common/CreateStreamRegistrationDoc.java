/*
 * Opens a stream-registration editor for a new SimpleDoc, or reuses one already open. accept picks
 * a DocKind in one of two ways. If the cached StreamRegistrationConfig has a default kind, it
 * reloads that kind. Otherwise it takes the kind saved in the user's fast-registration setting, or
 * falls back to the first enabled, verified kind of the simple-doc type. It then creates the
 * document through Metadata and stamps it with the kind and the current date. Finally it refreshes
 * an open streamRegistrationWindow or opens the editor in a new tab; openNewWindow reads the doc
 * field that accept has just set.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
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
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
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
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class CreateStreamRegistrationDoc implements Consumer<Map<String, Object>> {

    protected DataService dataService;
    SimpleDoc doc;
    Window window;

    @Override
    public void accept(Map<String, Object> params) {
        // The map is copied so the puts below never change the caller's map.
        params = new HashMap<>(params);
        dataService = AppBeans.get(DataService.NAME);
        ThesisScreenParameters.IN_TEMPLATES.set(params, false);

        // A MODE supplied by the caller is kept; only a missing one becomes "stream".
        if (!params.containsKey("MODE")) {
            params.put("MODE", "stream");
        }

        ClientConfiguration configuration = AppBeans.get(ClientConfiguration.class);
        StreamRegistrationConfig streamRegistrationConfig = configuration.getConfigCached(StreamRegistrationConfig.class);
        DocKind docKind = streamRegistrationConfig.getDocKindDefault();
        // With no configured default, the document type is always the fixed simple-doc card type.
        if (docKind == null) {
            CardType docType = getDocType();
            doc = getDoc(docType);
            docKind = getDocKind(docType.getId());

        // Neither the user setting nor the type's own kinds gave a verified kind, so an error is
        // shown and nothing is opened.
        if (docKind == null) {
            App.getInstance().getWindowManager().showNotification(getMessage("notSpecificKind"),
                    Frame.NotificationType.ERROR);
            return;
        }
        } else {
            // The configured kind is read again with the browse view; a kind that no longer exists
            // comes back as null and is reported.
            LoadContext<DocKind> ctx = new LoadContext<>(DocKind.class).setView("browse");
            ctx.setQueryString("select dk from df$DocKind dk where dk.id =:id")
                    .setParameter("id", docKind.getId());
            docKind = dataService.load(ctx);
            if (docKind == null) {
                App.getInstance().getWindowManager().showNotification(getMessage("notSpecificKind"),
                        Frame.NotificationType.ERROR);
                return;
            }
            // The document's entity class follows the configured kind's document type.
            doc = getDoc(docKind.getDocType());
        }



        doc.setDocKind(docKind);
        doc.setDate(new Date());

        ThesisScreenParameters.DOC_TYPE.set(params, docKind.getDocType());
        ThesisScreenParameters.IS_FIRST_START.set(params, true);

        WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
        Boolean isTabOpened = false;

        window = null;
        ThesisAppMainWindow docflowAppWindow = DocflowApp.getInstance().getMainWindow();

        Collection<Window> openWindows = App.getInstance().getWindowManager().getOpenWindows();
        // In non-tabbed mode, the first matching window is refreshed in place and accept returns.
        // In tabbed mode the loop runs to the end, so window holds the last match.
        for (Window win : openWindows) {
            if (win.getId().contains("streamRegistrationWindow")) {
                isTabOpened = true;
                window = win;
                if (docflowAppWindow.isTabbedMode() == false) {
                    Window editor = ((Window) win.getFrameOwner());
                    ((FastRegistrationFormController) editor).refreshFrame(params);
                    return;
                }
            }
        }

        // In tabbed mode an existing tab is selected and refreshed with the new params; a new tab
        // is opened only when none matched.
        if (isTabOpened) {
            App.getInstance().getWindowManager().selectWindowTab(window);
            if (window.getFrameOwner() instanceof FastRegistrationFormController) {
                Window editor = ((Window) window.getFrameOwner());
                ((FastRegistrationFormController) editor).refreshFrame(params);
                // From here on, window refers to the editor that owns the tab rather than the tab
                // itself.
                window = editor;
            }

        } else {
            openNewWindow(windowConfig, params);
        }
    }

    private void openNewWindow(WindowConfig windowConfig, Map<String, Object> params) {
        window = App.getInstance().getWindowManager().openEditor(
                windowConfig.getWindowInfo("streamRegistrationWindow"),
                doc,
                WindowManager.OpenType.NEW_TAB,
                params);
    }

    private String getMessage(String key) {
        return (AppBeans.get(Messages.class)).getMessage(getClass(), key);
    }

    /**
     * Reads the user's WEB setting df$FastRegistration as XML and walks the component elements
     * under the first components element, recording each one's id. The walk stops after the
     * component whose name attribute is docKindSetting. For components A(id=x), B(id=y,
     * name=docKindSetting), C(id=z), the result is "y". If no component has that name, the last
     * component's id is used.
     */
    protected DocKind getDocKind(UUID typeId) {
        DocKind result = null;
        String docKindIdString = "";

        UserSettingService service = AppBeans.get(UserSettingService.NAME);
        String setting = service.loadSetting(ClientType.WEB, "df$FastRegistration");

        if (StringUtils.isNotBlank(setting)) {
            Document document = Dom4j.readDocument(setting);
            Iterator elementIterator = Dom4j.elements(document.getRootElement(), "components").get(0)
                    .elementIterator("component");
            Boolean exit = false;

            while (elementIterator.hasNext() && !exit) {
                Element e = ((Element) elementIterator.next());
                // Resetting per component stops a component without an id attribute from
                // inheriting the previous component's id.
                docKindIdString ="";
                for (Attribute attribute : Dom4j.attributes(e)) {
                    if ("id".equals(attribute.getName())) {
                        docKindIdString = attribute.getValue();
                    }
                    if ("name".equals(attribute.getName()) && "docKindSetting".equals(attribute.getValue())) {
                        exit =true;
                    }
                }

            }

        }

        // A saved id is used only if it loads a kind and that kind passes getVerifiedDocKind.
        // Otherwise, as with no saved id at all, the type's defaults are used.
        if (StringUtils.isNotBlank(docKindIdString)) {
                LoadContext<DocKind> ctx = new LoadContext<>(DocKind.class).setView("edit");
                ctx.setQueryString("select dk from df$DocKind dk where dk.id = :docKindId order by dk.name")
                        .setParameter("docKindId", UuidProvider.fromString(docKindIdString));
                List<DocKind> docKindList = dataService.loadList(ctx);


            if (docKindList.isEmpty())
                result = loadDefaultDocKind(typeId);
            else {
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

    /*
    * Процесс не назначен или назначенных видов документа нет
    * или документ пытались зарегистрировать без вида документа из шаблона
    * */
    protected DocKind loadDefaultDocKind(UUID typeId) {
        DocKind result = null;
        // Candidates are all kinds of the type, sorted by name. The first one that is not disabled
        // and passes verification wins; the result is null if none qualify.
        LoadContext ctx = new LoadContext<>(DocKind.class);
        setDefaultDocKindQuery(ctx, typeId);
        ctx.setView("edit");
        List<DocKind> docKindList = dataService.loadList(ctx);
        List<UUID> disabledDocKinds = AppBeans.get(DocKindTools.class).getDisabledDocKinds();
        for (DocKind docKind : docKindList) {
            // A null or empty disabled list skips nothing.
            if (CollectionUtils.isNotEmpty(disabledDocKinds) && disabledDocKinds.contains(docKind.getId())) {
                continue;
            }
            result = getVerifiedDocKind(docKind);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * The query is set on the given context in a protected method, so a subclass can change how
     * default kinds are chosen; callers ignore the returned query.
     */
    protected LoadContext.Query setDefaultDocKindQuery(LoadContext ctx, UUID typeId) {
        return ctx.setQueryString("select dk from df$DocKind dk where dk.docType.id = :typeId order by dk.name")
                .setParameter("typeId", typeId);
    }

    public CardType getDocType() {
        // Always loads the same card type, identified by ThesisConstants.DOC_TYPE_SIMPLE_DOC_ID,
        // with the edit view.
        LoadContext<CardType> ctx = new LoadContext<>(CardType.class).setId(ThesisConstants.DOC_TYPE_SIMPLE_DOC_ID).setView("edit");
        return dataService.load(ctx);
    }

    public SimpleDoc getDoc(CardType docType) {
        // The card type's name is used as the metadata class name, and the new instance is cast to
        // SimpleDoc.
        String docTypeName = docType.getName();

        Metadata metadata = AppBeans.get(Metadata.class);
        MetaClass metaClass = metadata.getSession().getClass(docTypeName);
        return (SimpleDoc) metadata.create(metaClass);
    }

    /**
     * Accepts a kind if one of its procs has the code "Registration", or if useAllProcs is null or
     * true. For example, useAllProcs=false with procs [Approval] gives null, while
     * useAllProcs=false with [Registration] returns the kind.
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
        if (docKind.getUseAllProcs() == null || docKind.getUseAllProcs()) {
            result = docKind;
        }
        return result;
    }

}
