/*
 * Supplies the parts of an outgoing email for the document open in a SimpleDocEditor. These parts
 * are the from and to addresses, subject, HTML body, file name and attachments. Address and body
 * methods start from getDocOfficeData, which takes the office data from the editor's datasource
 * once the office tab is inited and otherwise queries it by document id. An address is a contact
 * person's non-blank email; failing that, getEmail reloads the correspondent and reads its email
 * property. Messages and metadata are looked up once, in the constructor.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.SexEnum;
import com.telsaria.thesis.web.actions.CreateEmlAction;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocEditor;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CreateEmlHandler implements CreateEmlAction.Handler {

    protected SimpleDocEditor editor;
    protected Messages messages;

    protected Metadata metadata;

    public CreateEmlHandler(SimpleDocEditor editor) {
        this.editor = editor;
        messages = AppBeans.get(Messages.class);
        metadata = AppBeans.get(Metadata.class);
    }

    @Override
    public String getFrom() {
        // Without office data there is no sender address at all.
        DocOfficeData dod = getDocOfficeData();
        if (dod == null) {
            return null;
        }
        // The office executor's email wins when it is non-blank; otherwise the sender
        // correspondent's email property is used, and that may still be null.
        ContactPerson cp =  dod.getOfficeExecutor();
        if (cp != null && StringUtils.isNotBlank(cp.getEmail())) {
            return cp.getEmail();
        } else {
            return getEmail(dod.getSender());
        }
    }

    @Override
    public String getSender() {
        return null;
    }

    @Override
    public List<String> getRecipientsTo() {
        // Returns null, not an empty list, when there is no office data or no addressees.
        DocOfficeData dod = getDocOfficeData();
        if (dod == null) {
            return null;
        }
        List<DocOfficeDataAddressee> docOfficeDataAddressees = dod.getDocOfficeDataAddressees();
        if (docOfficeDataAddressees == null || docOfficeDataAddressees.isEmpty()) {
           return null;
        }
        List<String> eMails = new ArrayList<>();
        for (DocOfficeDataAddressee dodAdressee : docOfficeDataAddressees) {
            ContactPerson cp = dodAdressee.getOfficeContactPersonTo();
            if (cp != null && StringUtils.isNotBlank(cp.getEmail())) {
                eMails.add(cp.getEmail());
            } else {
                String email = getEmail(dodAdressee.getAddressee());
                if (email != null) {
                    eMails.add(email);
                } else {
                    // A single addressee with no resolvable address makes the whole result null
                    // and discards addresses already collected; addressee A with a contact email
                    // and B with none give null, not A's address alone.
                    return null;
                }
            }
        }
        return eMails;
    }

    /**
     * Only correspondents whose metadata declares an email property are reloaded, with the _local
     * view through the editor's data supplier, and the value is read from the reloaded copy; null
     * input or a class without the property gives null.
     */
    protected String getEmail(Correspondent sender) {
        if (sender != null && metadata.getClass(sender.getClass()).getProperty("email") != null) {
            Correspondent correspondent = editor.getDsContext().getDataSupplier().reload(sender, "_local");
            return correspondent.getValue("email");
        }
        return null;
    }

    /**
     * Subject and getFileName both return the document description, so the two are always equal.
     */
    @Override
    public String getSubject() {
        Doc doc = editor.getItem();
        return doc.getDescription();
    }

    @Override
    public String getText() {
        Doc doc = editor.getItem();
        DocOfficeData dod = getDocOfficeData();
        List<DocOfficeDataAddressee> addressees = dod == null ? null : dod.getDocOfficeDataAddressees();
        String result = "";
        String addresseeName;
        String key = "emailTitle";
        // With no addressees the neutral greeting is formatted with an empty name; with two or
        // more addressees no greeting line is written at all.
        if (addressees == null || addressees.isEmpty()) {
            result += String.format(messages.getMessage(SimpleDocEditor.class, key), "");
        } else if (addressees.size() == 1) {
            DocOfficeDataAddressee dataAddressee = addressees.iterator().next();
            Correspondent correspondent = dataAddressee.getAddressee();
            if (correspondent instanceof Individual) {
                // Individuals and employees are reloaded with the _local view before their names
                // are read; the name is first plus space plus middle, so first name Anna and no
                // middle name give "Anna ".
                Individual individual = (Individual) reloadEntity(correspondent);
                addresseeName = (StringUtils.isBlank(individual.getFirstName()) ? "" : individual.getFirstName())
                        + " "
                        + (StringUtils.isBlank(individual.getMiddleName()) ? "" : individual.getMiddleName());
            } else if (correspondent instanceof Employee) {
                Employee employee = (Employee) reloadEntity(correspondent);
                addresseeName = (StringUtils.isBlank(employee.getFirstName()) ? "" : employee.getFirstName())
                        + " "
                        + (StringUtils.isBlank(employee.getMiddleName()) ? "" : employee.getMiddleName());
            } else {
                // Other correspondent kinds are greeted by the contact person's instance name. Any
                // sex id other than MALE's picks the female key, and a missing sex or contact
                // person keeps the neutral key.
                ContactPerson contactPerson = dataAddressee.getOfficeContactPersonTo();
                addresseeName = contactPerson != null ? contactPerson.getInstanceName() : "";
                if (contactPerson != null && contactPerson.getSex() != null) {
                    if (contactPerson.getSex().getId().equals(SexEnum.MALE.getId())) {
                        key = "emailTitleMale";
                    } else {
                        key = "emailTitleFemale";
                    }
                }
            }
            result += String.format(messages.getMessage(SimpleDocEditor.class, key), addresseeName == null ? "" : addresseeName) + "<br>";
        }

        String comment = StringUtils.isNotBlank(doc.getComment()) ? doc.getComment() : "";
        // Only line feeds are converted, so a carriage return before each one stays in the text.
        comment = comment.replaceAll("\n", "<br>");

        // After the greeting come the comment, a horizontal rule, a hidden input named tezis and
        // the sendByThesis footer from this class's message pack.
        result += "\n" + comment + "<hr>" +
                "<input type=\"hidden\" id=\"tezis\" name=\"tezis\" value=\"THESIS\"/>\n" +
                messages.getMessage(getClass(), "sendByThesis");
        return result;
    }

    @Override
    public List<Attachment> getAttachmentList() {
        // allAttachments keeps every item, versions included, for the second pass; attachments
        // holds the result.
        List<ThesisCardAttachment> allAttachments = new LinkedList<>();
        List attachments = new LinkedList();
        CollectionDatasource attachmentsDs = (CollectionDatasource) editor.getDsContext().get("attachmentsDs");
        // Without the attachmentsDs datasource an empty list is returned.
        if (attachmentsDs != null && attachmentsDs.getItemIds() != null) {
            for (Object key : attachmentsDs.getItemIds()) {
                ThesisCardAttachment attach = (ThesisCardAttachment) attachmentsDs.getItem(key);
                allAttachments.add(attach);
                // First pass keeps only originals, the items that are not a version of another.
                if (attach != null && attach.getVersionOf() == null) {
                    attachments.add(attach);
                }
            }
            // Second pass swaps each version marked main in for its original. Original A with
            // versions A1 and A2, A2 main, ends as A2 in place of A, moved to the list's end.
            for (ThesisCardAttachment attachment : allAttachments) {
                if (attachment.getVersionOf() != null && attachment.getMain()) {
                    attachments.remove(attachment.getVersionOf());
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    @Override
    public String getFileName() {
        Doc doc = editor.getItem();
        return doc.getDescription();
    }

    @Override
    public AbstractCardEditor getEditor() {
        return editor;
    }

    /**
     * Loads a fresh copy by class and id with the _local view directly through DataService, unlike
     * getEmail, which goes through the editor's data supplier.
     */
    private Entity reloadEntity(Entity entity) {
        LoadContext<? extends Entity> ctx = new LoadContext(entity.getClass())
                .setView("_local")
                .setId(entity.getId());

        return AppBeans.get(DataService.class).load(ctx);

    }

    private DocOfficeData getDocOfficeData() {
        DocOfficeData docOfficeData;
        // Once the office tab is inited, its datasource item is returned. Otherwise the record is
        // loaded with the edit view by a query on the document id, and the result may be null.
        if (editor.isOfficeTabInited()) {
            docOfficeData = (DocOfficeData) editor.getDsContext().get("docOfficeDataDs").getItem();
        } else {
            LoadContext<DocOfficeData> loadContext = new LoadContext<>(DocOfficeData.class)
                    .setView("edit");
            loadContext.setQueryString("select d from df$DocOfficeData d " +
                    "   where d.doc.id = :docId")
                    .setParameter("docId", editor.getItem().getId());
            docOfficeData = editor.getDsContext().getDataSupplier().load(loadContext);
        }
        return docOfficeData;
    }
}
