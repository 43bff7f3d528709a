/*
 * Attaches already uploaded files to a card the user picks. accept gathers the file descriptors
 * from the parameters and immediately runs executeAction, which opens a lookup dialog for the
 * entity named in "entityName". Picking a card commits one attachment per file and then opens that
 * card's editor in a new tab. accept sets entityName and fileDescriptors, and the lookup callback
 * reads them later.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.NoSuchScreenException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AddFilesInCardController extends Screen  implements ThesisWebWindowManagerImpl.ScreenRunnable {

    protected String entityName;
    protected List<FileDescriptor> fileDescriptors;

    @Override
    public void accept(Map<String, Object> params) {
        // Also serves as the screen id prefix: .lookup, .browse and .edit are appended to it.
        entityName = (String) params.get("entityName");
        fileDescriptors = (List<FileDescriptor>) params.get("fileDescriptors");
        // Descriptors come from the first source found: a list under fileDescriptors, then a
        // single fileDescriptor, then every entry whose key starts with fileDescriptor (such as
        // fileDescriptor1 and fileDescriptor2), in the map's iteration order.
        if (fileDescriptors == null) {
            fileDescriptors = new LinkedList<>();
            FileDescriptor fileDescriptor = (FileDescriptor) params.get("fileDescriptor");
            if (fileDescriptor == null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getKey().startsWith("fileDescriptor")) {
                        fileDescriptors.add((FileDescriptor) entry.getValue());
                    }
                }
            } else {
                fileDescriptors.add(fileDescriptor);
            }
        }
        executeAction();
    }

    public void executeAction() {
        WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
        WindowInfo windowInfo = null;
        try {
            windowInfo = windowConfig.getWindowInfo(entityName + ".lookup");
        } catch (NoSuchScreenException e) {
            // Falls back to the browse screen when no lookup screen is registered for the entity.
            windowInfo = windowConfig.getWindowInfo(entityName + ".browse");
        }

        Map<String, Object> params = new HashMap<>();
        if ("tm$Task".equals(entityName)) {
            params.put("SelectPrimaryTask", true);
        }

        App.getInstance().getWindowManager().openLookup(windowInfo, items -> {
            // A cancelled or empty selection attaches nothing. With several selected items only
            // the first is used, cast to Card.
            if (items != null && items.size() > 0) {
                Card card = (Card) items.iterator().next();
                addingAttachments(card);
            }
        }, WindowManager.OpenType.DIALOG, params)
                .getDialogOptions()
                .setWidth(800)
                .setHeight(500);
    }

    /**
     * Подключение вложений
     *
     * @param card Заявка для добавления вложений
     */
    protected void addingAttachments(Card card) {
        WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
        DataService dataService = AppBeans.get("cuba_DataService");

        LoadContext<AttachmentType> ctx = new LoadContext<>(AttachmentType.class).setView("_local");
        ctx.setQueryString("select att from wf$AttachmentType att " +
                "   where att.isDefault = true");
        // Takes the first default attachment type. The query must return at least one, otherwise
        // next() throws NoSuchElementException.
        AttachmentType type = dataService.loadList(ctx).iterator().next();

        Set<Entity> toCommit = new HashSet<>();
        for (FileDescriptor fileDescriptor : fileDescriptors) {
            CardAttachment ca = AppBeans.get(Metadata.class).create(CardAttachment.class);
            ca.setCard(card);
            ca.setFile(fileDescriptor);
            ca.setAttachType(type);
            ca.setVersionNum(1);
            // The name is the file name without its last extension: report.final.pdf gives
            // report.final, and a name with no dot stays whole.
            ca.setName(StringUtils.substringBeforeLast(fileDescriptor.getName(), "."));
            toCommit.add(ca);
        }
        CommitContext commitContext = new CommitContext(toCommit);
        // All attachments are committed in one call, before the card's editor is opened.
        dataService.commit(commitContext);
        App.getInstance().getWindowManager().openEditor(
                windowConfig.getWindowInfo(entityName + ".edit"),
                (Entity) card,
                WindowManager.OpenType.NEW_TAB);
    }
}
