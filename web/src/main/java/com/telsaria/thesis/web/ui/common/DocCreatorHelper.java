/*
 * Builds a new, unsaved Doc for DocCreator. When a template is given it is copied through
 * DocumentCopySupport, and the copy is numbered if the template itself has no number and its kind
 * numbers on creation. Otherwise the kind is checked against the create-only-by-template rule, and
 * an entity of the kind's document type is instantiated. That entity is then filled from the
 * current or substituted user's employee record (organization, department, owner) according to the
 * kind's visible fields. Outside template mode it also gets a date and a number. The method
 * returns null when both arguments are null or when creation is refused.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.gui.app.DocumentCopySupport;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(DocCreatorHelper.NAME)
public class DocCreatorHelper {

    public static final String NAME = "thesis_DocCreatorHelper";

    @Inject
    protected DocumentCopySupport documentCopySupport;

    @Inject
    protected NumerationService numerationService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Messages messages;

    /**
     * Returns the kind's create-only-by-template flag. DocCreator uses it to mark the template
     * lookup as required.
     */
    public Boolean isTemplateRequiredForDocKind(DocKind docKind) {
        return docKind.getCreateOnlyByTemplate();
    }

    public Doc createDocument(DocKind docKind, Doc template, boolean inTemplates) {
        Doc document = null;
        // A template takes precedence, and docKind is not used on this path.
        if (template != null) {
            document = documentCopySupport.createDocumentFromTemplate(template);
            // The template is reloaded with a view holding only "number", so the check reads its
            // stored number. A null result from the numeration service leaves the copy unnumbered.
            template = (Doc) dataManager.reload((Entity) template, new View(Doc.class).addProperty("number"));
            if (StringUtils.isBlank(template.getNumber())
                    && document.getDocKind() != null
                    && NumeratorType.ON_CREATE.equals(document.getDocKind().getNumeratorType())) {
                String num = numerationService.getNextNumber(document);
                if (num != null) {
                    document.setNumber(num);
                }
            }
        } else if (docKind != null) {
            // Shows an error through the application window manager and returns null, which keeps
            // DocCreator open.
            if(isTemplateCreationForbidden(docKind)) {
                App.getInstance().getWindowManager().showNotification(
                        messages.getMessage(DocCreator.class,
                                "templateDocKindCreationViolation"),
                        Frame.NotificationType.ERROR);
                return null;
            }
            String docTypeName = docKind.getDocType().getName();
            // The entity class comes from the kind's document type name, so subclasses such as
            // MeetingDoc are created with their own class.
            MetaClass metaClass = metadata.getSession().getClass(docTypeName);
            document = (Doc) metadata.create(metaClass);
            // Reloaded with the "edit" view so the kind's fields and numerator type are available
            // for the checks below.
            document.setDocKind((DocKind) dataManager.reload((Entity) docKind, "edit"));
            document.setTemplate(inTemplates);

            // Uses the substituted user when a substitution is active. getEmployeeByUser returns
            // null for a null user.
            Employee employee = getEmployeeByUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            if (employee != null) {
                // The organization is copied only when the employee has a department. The
                // department itself is copied only when needToFillDepartment allows it.
                if (employee.getDepartment() != null) {
                    document.setOrganization(employee.getOrganization());
                    if (needToFillDepartment(document)) {
                        document.setDepartment(employee.getDepartment());
                    }
                }
                if (isDocKindContainsAndVisibleField(document.getDocKind(), "owner")) {
                    document.setOwner(employee);
                }
            }
            // Templates get neither a date nor a number.
            if (!inTemplates) {
                setDocDateTime(document);
                if (NumeratorType.ON_CREATE.equals(document.getDocKind().getNumeratorType())) {
                    String num = numerationService.getNextNumber(document);
                    if (num != null) {
                        document.setNumber(num);
                    }
                }
            }
        }
        return document;
    }

    /**
     * True only when the flag is TRUE (null counts as false) and the user lacks the update
     * permission on the DocKind entity. Users who may edit kinds can still create such documents
     * without a template.
     */
    protected boolean isTemplateCreationForbidden(DocKind docKind) {
        return BooleanUtils.isTrue(docKind.getCreateOnlyByTemplate())
        && !userSessionSource.getUserSession().isPermitted(
                PermissionType.ENTITY_OP, "df$DocKind:update");
    }

    protected Employee getEmployeeByUser(User user) {
        if (user == null) return null;
        LoadContext ctx = new LoadContext(Employee.class);
        // Matches employees linked to this user that are not marked deleted. With several matches
        // the first in list order is used.
        ctx.setQueryString("select e from df$Employee e where e.user.id = :u and e.deleteTs is null").setParameter("u", user);
        ctx.setView("withorganization");
        List<Employee> employees = dataManager.loadList(ctx);
        return !employees.isEmpty() ? employees.get(0) : null;
    }

    protected boolean needToFillDepartment(Doc document) {
        return !(document instanceof MeetingDoc) && isDocKindContainsAndVisibleField(document.getDocKind(), "department");
    }

    /**
     * The first FieldInfo with this name decides. For example, an "owner" entry marked not visible
     * leaves the owner unset, and a missing entry returns false.
     */
    protected boolean isDocKindContainsAndVisibleField(DocKind docKind, String fieldName) {
        for (FieldInfo fieldInfo : docKind.getFields()) {
            if (fieldName.equals(fieldInfo.getName())) {
                return fieldInfo.getVisible();
            }
        }
        return false;
    }

    /**
     * MeetingDoc documents are left without a creation timestamp.
     */
    protected void setDocDateTime(Doc document) {
        if (!(document instanceof MeetingDoc)) {
            document.setDateTime(timeSource.currentTimestamp());
        }
    }

}
