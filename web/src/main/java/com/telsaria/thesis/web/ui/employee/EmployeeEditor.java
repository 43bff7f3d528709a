/*
 * Backs the employee edit screen: it loads an employee, its photo and facsimile frames, its
 * department-position rows and an optional linked user, and saves them back. Launch flags read in
 * init are applied in postInit to lock fields when the screen is opened from a user editor.
 * setItem builds the image frames, which the close listeners from postInit and the checks in
 * commitAndClose then use. needRefreshUserIndicator is set by the user picker listener and read in
 * postCommit to refresh the main window avatar. On save, the linked user is checked against other
 * employees, the image frames are committed, and empty position rows are pruned before the base
 * commit runs.
 */
package com.telsaria.thesis.web.ui.employee;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.app.security.user.NameBuilderListener;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EmployeeDepartmentPositionRelation;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ui.avatarimage.AvatarImageFrame;
import com.telsaria.thesis.web.ui.common.CardTabSheetHelper;
import com.telsaria.thesis.web.ui.correspondencehistory.CorrespondenceHistoryFrame;
import com.telsaria.thesis.web.ui.employee.employeedepartmentposition.EmployeeDepartmentPositionListFrame;
import com.telsaria.thesis.web.ui.entitylogframe.EntityLogFrame;
import com.telsaria.thesis.web.ui.facsimileimage.FacsimileImageFrame;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.util.Assert;

/**
 * Generic in T so that subclasses can edit Employee subtypes while reusing the same lifecycle
 * hooks.
 */
public class EmployeeEditor<T extends Employee> extends AbstractEditor<T> {

    @Inject
    protected CollectionDatasource<Attachment, UUID> attachmentsDs;

    @Inject
    protected CollectionDatasource<TsUser, UUID> usersDs;

    @Inject
    protected CollectionPropertyDatasourceImpl<EmployeeDepartmentPositionRelation, UUID> employeeDepartmentPositionDs;

    @Inject
    protected Datasource<Employee> employeeDs;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected TextField email;

    @Inject
    protected TextField firstName;

    @Inject
    protected TextField lastName;

    @Inject
    protected TextField middleName;

    @Inject
    protected TextField name;

    @Inject
    protected LookupPickerField<User> user;

    @Inject
    protected GridLayout grid;

    @Inject
    protected Label emdCertificateThumbprintLabel;

    @Inject
    protected BoxLayout certificateThumbprintBox;

    @Inject
    protected FileUploadField uploadField;

    @Inject
    protected TextField<String> emdCertificateThumbprint;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    @Inject
    protected Security security;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected CardTabSheetHelper cardTabSheetHelper;

    @Inject
    protected LicensingService licensingService;

    @Inject
    protected FileUploadingAPI fileUploadingAPI;

    protected EmployeeDepartmentPositionListFrame employeeDepartmentFrame;
    protected CorrespondenceHistoryFrame correspondenceHistoryFrame;
    protected AvatarImageFrame embeddedImageFrame;
    protected FacsimileImageFrame facsimileImageFrame;
    /**
     * Compared against in the usersDs listener, so selecting a user equal to it raises no copy
     * dialog.
     */
    protected User savedUser;
    /**
     * True only when the launch params hold Boolean.TRUE under "openFromUser"; a missing or null
     * value counts as false.
     */
    protected boolean openFromUser;
    protected boolean newUser;
    
    /**
     * Once set to true by the user picker listener, it is never reset in this class, so postCommit
     * keeps refreshing the avatar for the rest of this screen's life.
     */
    protected boolean needRefreshUserIndicator = false;

    /**
     * Department passed in by the caller; initNewItem uses it to pre-fill a new employee.
     */
    protected Department employeeDepartment;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Without UPDATE permission on the employee meta class, the user picker is made read-only,
        // although other fields stay editable.
        if (!security.isEntityOpPermitted(employeeDs.getMetaClass(), EntityOp.UPDATE)) {
            user.setEditable(false);
        }
        employeeDepartment = (Department) params.get("employeeDepartment");
        openFromUser = BooleanUtils.isTrue((Boolean) params.get("openFromUser"));
        newUser = BooleanUtils.isTrue((Boolean) params.get("newUser"));
        employeeDs.addItemPropertyChangeListener(new NameBuilderListener(employeeDs));

        // Registers attachmentsDs with the helper against the "attachmentsTab" tab; null is passed
        // for the last argument.
        cardTabSheetHelper.addCounterOnTab(attachmentsDs, tabsheet, "attachmentsTab", null);
        
        // Sets the dialog size and the certificate field handling after the base init and the
        // param flags.
        initLazyTabs();
        initDialogParams();
        initCertificateThumbprintField();
    }

    public void initPhoto(){
        // The result is cast and used without a null check, so the screen layout must contain a
        // frame with this id.
        embeddedImageFrame = (AvatarImageFrame) ThesisWindowsHelper.getFrameById(this, "embeddedImageFrame");
        embeddedImageFrame.setMessagesPack(this.getMessagesPack());
        embeddedImageFrame.setImageProperty("photo");
        embeddedImageFrame.setAvatarProperty("avatar");
        embeddedImageFrame.setMobileAvatarProperty("mobileAvatar");
        embeddedImageFrame.setParentDs((DatasourceImpl) employeeDs);
        embeddedImageFrame.init();
        // Fixes the photo display area at 195 by 195 after init has run on the frame.
        embeddedImageFrame.setImageSize(195, 195);
        embeddedImageFrame.setItem(getItem());

        facsimileImageFrame = (FacsimileImageFrame) ThesisWindowsHelper.getFrameById(this, "facsimileImageFrame");
        facsimileImageFrame.setMessagesPack(this.getMessagesPack());
        facsimileImageFrame.setImageProperty("facsimile");
        facsimileImageFrame.setParentDs((DatasourceImpl) employeeDs);
        facsimileImageFrame.setWindow(this);
        facsimileImageFrame.init();
        facsimileImageFrame.setItem(getItem());

        // Only users in either of the two named roles see the facsimile tab; the frame is still
        // built and committed for everyone else.
        tabsheet.getTab("facsimileTab").setVisible(userSessionTools.isCurrentUserInAnyRole(new String[]{"Administrators", "ReferenceEditor"}));
    }

    protected void initCertificateThumbprintField() {
        // When legal-document integration is off, both the thumbprint box and its label are hidden
        // and no listeners are attached.
        if (!licensingService.getLegalDocIntegrationEnabled()) {
            certificateThumbprintBox.setVisible(false);
            emdCertificateThumbprintLabel.setVisible(false);
        } else {
            // Uploading a certificate is allowed only if the current session may UPDATE
            // df$Employee.
            uploadField.setEnabled(userSessionSource.getUserSession().isEntityOpPermitted(metadata.getClassNN("df$Employee"), EntityOp.UPDATE));
            uploadField.addFileUploadSucceedListener(event -> {
                // Resolves the temporary file stored under the id of the upload that just
                // finished.
                File uploadFile = fileUploadingAPI.getFile(uploadField.getFileId());
                try {
                    // A missing file makes Assert throw IllegalArgumentException, which the catch
                    // below turns into the same failure notification as a bad certificate. The
                    // stored thumbprint is the SHA-1 hex digest, 40 characters, of the
                    // certificate's encoded form.
                    Assert.notNull(uploadFile);
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate cert;
                    try (FileInputStream in = new FileInputStream(uploadFile)) {
                        // try-with-resources closes the stream even when parsing throws.
                        cert = (X509Certificate) cf.generateCertificate(in);
                    }
                    ((Employee) getItem()).setEmdCertificateThumbprint(DigestUtils.shaHex(cert.getEncoded()));
                } catch (Exception ex) {
                    // Any failure, such as a file that is not an X.509 certificate, leaves the
                    // existing thumbprint unchanged.
                    showNotification(getMessage("uploadFailedMsg"), NotificationType.HUMANIZED);
                } finally {
                    // The temporary upload is deleted whether parsing succeeded or not, and a
                    // storage error during deletion is swallowed.
                    try {
                        fileUploadingAPI.deleteFile(uploadField.getFileId());
                    } catch (FileStorageException e) {
                    }
                }
            });

            // Typed or pasted thumbprints have all whitespace stripped, for example "AB CD\t12"
            // becomes "AB CD12" without spaces, i.e. "ABCD12". Null values are skipped.
            emdCertificateThumbprint.addValueChangeListener(e -> {
                if (e.getValue() != null) {
                    ((Employee) getItem()).setEmdCertificateThumbprint(e.getValue().replaceAll("\\s+",""));
                }
            });
        }
    }

    @Override
    protected void initNewItem(T item) {
        super.initNewItem(item);
        // Precondition: when a department is given, the new item must already hold at least one
        // relation, otherwise get(0) throws IndexOutOfBoundsException.
        if (employeeDepartment != null) {
            item.setDepartment(employeeDepartment);
            item.getEmployeeDepartmentPositionRelations().get(0).setDepartment(employeeDepartment);
        }
    }

    protected void initLazyTabs() {
        // Tab frames are initialised on selection rather than at open, and again on every later
        // selection of the same tab.
        tabsheet.addSelectedTabChangeListener(e -> {
            TabSheet.Tab newTab = e.getSelectedTab();
            newTab.getName();
            if ("correspondenceHistoryTab".equals(newTab.getName())) {
                // The correspondence frame is null-checked, while the log frame below is used
                // directly.
                correspondenceHistoryFrame = (CorrespondenceHistoryFrame)ThesisWindowsHelper.getFrameById(this, "correspondenceHistoryFrame");
                if (correspondenceHistoryFrame != null) {
                    correspondenceHistoryFrame.init();
                    correspondenceHistoryFrame.refreshDs();
                }
            } else if ("employeeLogTab".equals(newTab.getName())) {
                EntityLogFrame employeeLogFrame = (EntityLogFrame) ThesisWindowsHelper.getFrameById(this, "employeeLogFrame");
                // The log frame receives the current employee under the standard ITEM window
                // parameter.
                employeeLogFrame.init(Collections.singletonMap(WindowParams.ITEM.toString(), employeeDs.getItem()));
            }
        });
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // Runs after super.setItem so the image frames are bound to the item that was just set.
        initPhoto();

        // When the selected user changes to one that differs from savedUser and from the previous
        // selection, the editor offers to copy that user's names and email into the form. YES
        // overwrites five fields, and NO leaves them unchanged.
        usersDs.addItemChangeListener(e -> {
            final TsUser user = e.getItem();
            if (user != null && !user.equals(savedUser) && !user.equals(e.getPrevItem())) {
                showOptionDialog(getMessage("employeeEditor.dialogHeader"), getMessage("employeeEditor.dialogMessage"), Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        firstName.setValue(user.getFirstName());
                                        lastName.setValue(user.getLastName());
                                        middleName.setValue(user.getMiddleName());
                                        email.setValue(user.getEmail());
                                        name.setValue(user.getName());
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO)
                        });
            }
        });

        // The flag is raised if either the old or the new user needs the main window's indicator
        // refreshed, so unlinking the current user also triggers a refresh.
        user.addValueChangeListener(e -> {
            if (!needRefreshUserIndicator &&
                    (DocflowApp.getInstance().getMainWindow().needRefreshUserIndicator(e.getPrevValue()) ||
                            DocflowApp.getInstance().getMainWindow().needRefreshUserIndicator(e.getValue()))) {
                needRefreshUserIndicator = true;
            }

        });
    }

    @Override
    protected void postInit() {
        super.postInit();
        // Opened from a user editor: the picker is locked and its "open" action removed, which
        // keeps the user and employee editors from opening each other in a loop.
        if (openFromUser) {
            user.setEditable(false);
            user.removeAction(user.getAction("open"));
        } else {
            // Replaces the default open action, passing openFromEmployee=true to the user editor
            // in the same tab. It does nothing while the picker is empty.
            user.addAction(new PickerField.OpenAction(user) {
                @Override
                public void actionPerform(Component component) {
                    if (EmployeeEditor.this.user.getValue() != null) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("openFromEmployee", true);
                        openEditor("tm$User.edit", EmployeeEditor.this.user.getValue(), WindowManager.OpenType.THIS_TAB, params);
                    }
                }
            });
        }
        // For an existing user, the name and email fields are locked because they come from that
        // user. A new user keeps them editable.
        if (openFromUser && !newUser) {
            firstName.setEditable(false);
            middleName.setEditable(false);
            lastName.setEditable(false);
            name.setEditable(false);
            email.setEditable(false);
        }

        List<EmployeeDepartmentPositionRelation> employeeDepartmentPositionRelations = new ArrayList<>();
        for (UUID id : employeeDepartmentPositionDs.getItemIds()) {
            employeeDepartmentPositionRelations.add(employeeDepartmentPositionDs.getItem(id));
        }
        // Main rows sort first, and other rows sort by creation time ascending. Any pair with a
        // null createTs, such as unsaved rows, compares as equal. Example: A(main, ts 5), B(ts 2),
        // C(ts 1) gives A, C, B.
        employeeDepartmentPositionRelations.sort((o1, o2) -> {
            if (o1.getCreateTs() != null && o2.getCreateTs() != null) {
                if (BooleanUtils.isTrue(o1.isMain()) && BooleanUtils.isTrue(o2.isMain())) {
                    return 0;
                } else {
                    return BooleanUtils.isTrue(o1.isMain()) ? -1 : BooleanUtils.isTrue(o2.isMain()) ? 1 : o1.getCreateTs().compareTo(o2.getCreateTs());
                }
            }
            return 0;
        });
        // The frame receives the sorted list. Position lookups are disabled only for an existing
        // user when "position" is among the properties shared with the user.
        employeeDepartmentFrame = (EmployeeDepartmentPositionListFrame )ThesisWindowsHelper.getFrameById(this, "employeeDepartmentFrame");
        if (employeeDepartmentFrame != null) {
            employeeDepartmentFrame.init(employeeDepartmentPositionRelations);
            if (openFromUser && !newUser && Employee.USER_COMMON_PROPERTIES.contains("position")) {
                employeeDepartmentFrame.disableLookupFields();
            }
        }

        // On the "windowClose" action, an avatar added during this session is removed, so
        // discarding the editor does not keep it.
        addListener(
                actionId -> {
                    if ("windowClose".equals(actionId)) {
                        if (embeddedImageFrame.isAvatarNew()) {
                            embeddedImageFrame.removeAvatar();
                        }
                    }
                });

        // Same discard rule as above, applied to a newly added facsimile image.
        addListener(new CloseListener() {
            public void windowClosed(String actionId) {
                if ("windowClose".equals(actionId)) {
                    if (facsimileImageFrame.isAvatarNew()) {
                        facsimileImageFrame.removeAvatar();
                    }
                }
            }
        });

        addListener(new CloseListener() {
            public void windowClosed(String actionId) {
                if ("windowClose".equals(actionId)) {
                    if (facsimileImageFrame.isAvatarNew()) {
                        facsimileImageFrame.removeAvatar();
                    }
                }
            }
        });
    }

    @Override
    protected boolean postCommit(boolean committed, boolean close) {

        // Refreshes the main window avatar if the picker listener raised the flag or the currently
        // linked user needs it, then delegates with the commit result unchanged.
        if (needRefreshUserIndicator ||
                DocflowApp.getInstance().getMainWindow().needRefreshUserIndicator(getItem().getUser())) {
            DocflowApp.getInstance().getMainWindow().refreshUserAvatar();
        }
        return super.postCommit(committed, close);
    }

    protected void initDialogParams() {
        // Sets the size used when the editor opens as a dialog: 520 wide by 560 high.
        getDialogOptions()
                .setWidth(520)
                .setHeight(560);
    }

    @Override
    public void commitAndClose() {
        // A user may be linked to only one employee that is not soft-deleted. A conflict aborts
        // saving with a warning before anything is committed.
        User user = getItem().getUser();
        if (user != null && userIsRelated(user)) {
            showNotification(getMessage("relatedMsg"), NotificationType.WARNING);
            return;
        }
        // The image frames commit before the entity, and a failure in either one stops the save.
        // The null checks cover a save attempted before setItem built the frames.
        if (embeddedImageFrame != null && !embeddedImageFrame.commit()) {
            showNotification(getMessage("avatarMsg"), NotificationType.WARNING);
            return;
        }

        if (facsimileImageFrame != null && !facsimileImageFrame.commit()) {
            showNotification(getMessage("facsimileMsg"), NotificationType.WARNING);
            return;
        }
        // Empty position rows must be pruned before super.commitAndClose, so that they are not
        // persisted.
        commitEmployeeDepartmentPositions();

        super.commitAndClose();
    }

    protected void commitEmployeeDepartmentPositions() {
        // Iterates over a copy of the ids because removeItem changes the datasource during the
        // loop.
        List<UUID> ids = new ArrayList<>(employeeDepartmentPositionDs.getItemIds());
        boolean isMainDeleted = false;
        for (UUID id : ids) {
            EmployeeDepartmentPositionRelation item = employeeDepartmentPositionDs.getItem(id);
            if (item != null) {
                // Rows with neither department nor position are removed while more than one row
                // remains. The size is re-read on each pass, so three empty rows leave the last
                // one in place.
                if (item.getDepartment() == null && item.getPosition() == null && employeeDepartmentPositionDs.size() > 1) {
                    if (item.isMain()) {
                        isMainDeleted = true;
                    }
                    employeeDepartmentPositionDs.removeItem(item);
                }
            }
        }
        // If the removed rows included the main one, the first remaining row in datasource order
        // becomes main, and its department and position are copied onto the employee.
        if (isMainDeleted && employeeDepartmentPositionDs.getItems().iterator().hasNext()) {
            EmployeeDepartmentPositionRelation item = employeeDepartmentPositionDs.getItems().iterator().next();
            item.setMain(true);
            employeeDs.getItem().setDepartment(item.getDepartment());
            employeeDs.getItem().setPosition(item.getPosition());
        }
    }

    protected boolean userIsRelated(User user) {
        // Looks for another employee (different id) that is not soft-deleted and has the same
        // user. One row is enough because only existence matters.
        LoadContext<Employee> ctx = new LoadContext<>(Employee.class);
        LoadContext.Query query = new LoadContext.Query("select e from df$Employee e " +
                "   where e.id <> :employeeId " +
                "   and e.user.id = :userId " +
                "   and e.deleteTs is null")
                .setParameter("employeeId", getItem().getId())
                .setParameter("userId", user.getId()).setMaxResults(1);
        ctx.setQuery(query);
        List<Employee> employees = dataService.loadList(ctx);
        return !employees.isEmpty();
    }

    public void showUploadCertificateFieldDescription() {
        // Dialog options are switched to non-modal and 650 wide before the message dialog with the
        // certificate upload description is shown.
        getDialogOptions()
                .setModal(false)
                .setWidth(650);

        showMessageDialog(getMessage("emdCertificateThumbprint"),
                getMessage("EmployeeEditor.certificateUploadDescription"),
                MessageType.CONFIRMATION_HTML);

    }


}
