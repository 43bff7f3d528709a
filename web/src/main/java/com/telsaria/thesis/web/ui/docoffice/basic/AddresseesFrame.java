/*
 * Builds and maintains an editable list of a document's addressees as a two-column grid. Each row
 * holds a correspondent picker in column 0 and an add or remove link button in column 1, and a
 * company addressee gets an extra contact-person row directly below it. The call to init stores
 * the host frame and its access data, prepares the picker maps and commit listener in
 * initDocOfficeDataAddressees, then builds the grid in repaintAddressees from
 * docOfficeDataAddresseesDs. Picker value changes are written back into the datasource items and
 * add, reuse or drop the contact rows, with insertedRows keeping grid positions in step. Just
 * before a commit, new or updated addressees that have neither a correspondent nor a contact
 * person are kept out of the save.
 */
package com.telsaria.thesis.web.ui.docoffice.basic;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.SearchField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebGridLayout;
import com.telsaria.cuba.web.gui.components.WebHBoxLayout;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.cuba.web.gui.components.WebLinkButton;
import com.telsaria.cuba.web.widgets.CubaComboBoxPickerField;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.gui.ThesisWebComponentsFactory;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;
import com.telsaria.thesis.gui.processaction.doc.DefaultDocAccessData;
import com.telsaria.thesis.web.ui.arm.FastRegistrationFormController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

/**
 * T is the office-data type of the OfficeDataFrameImpl passed to init, so officeDataFrame and
 * officeDataFrameImplementation share the same type.
 */
public class AddresseesFrame<T extends DocOfficeData> extends AbstractFrame {

    @Inject
    protected Datasource<Doc> cardDs;

    @Inject
    protected GroupBoxLayout addresseesGroupBox;

    @Inject
    protected ThesisWebComponentsFactory componentsFactory;

    @Inject
    protected CollectionDatasource<DocOfficeDataAddressee, UUID> docOfficeDataAddresseesDs;

    @Inject
    protected Metadata metadata;

    /**Кол-во вставленных строк. Необходимо для корректного позиционирования элементов в таблице.**/
    protected int insertedRows;
    /**
     * Recreated on every repaintAddressees call and null before the first one, which setAddressees
     * Editable checks for.
     */
    protected WebGridLayout addresseesGrid;
    /**
     * Keys are the addressee pickers currently in the grid; the value is the contact-person picker
     * shown below that addressee, or null when the addressee is not a company. The key set is what
     * isResponseSenderEqualsValue and isUniqAddressee scan.
     */
    protected Map<PickerField, PickerField> addresseesMap;
    /**
     * Holds the contact-person options datasource built for each contact picker by
     * initContactPersonOptionsDs; entries are removed when their contact row goes away.
     */
    protected Map<PickerField, CollectionDatasource<ContactPerson, UUID>> optionsDsMap;
    /**
     * Filled only by getUserList during initDocOfficeDataAddressees, with the users linked to
     * employee addressees.
     */
    protected List<User> usersList = new ArrayList<>();
    protected DefaultDocAccessData accessData;
    protected OfficeDataFrame<T> officeDataFrame;
    protected OfficeDataFrameImpl<T> officeDataFrameImplementation;
    /**
     * Kept so that each repaint reapplies the last value passed to setEditable, except on the fast
     * registration form, which is always editable.
     */
    protected boolean editable = false;

    /**
     * The host frame and access data must be stored first, since both initDocOfficeDataAddressees
     * and repaintAddressees read them; the maps created in initDocOfficeDataAddressees must also
     * exist before repaint inserts rows into them.
     */
    public void init(OfficeDataFrameImpl<T> officeDataFrameImplementation) {
        this.officeDataFrameImplementation = officeDataFrameImplementation;
        this.officeDataFrame = officeDataFrameImplementation.getOfficeDataFrame();
        this.accessData = officeDataFrameImplementation.getAccessData();
        initDocOfficeDataAddressees();
        repaintAddressees();
    }

    /**
     * Clears both picker maps and every component of the group box, including the grid, and resets
     * insertedRows so the next inserted row goes to index 0 and gets the add button.
     */
    public void removeAddressees() {
        addresseesMap.clear();
        optionsDsMap.clear();
        for (Component component : addresseesGroupBox.getComponents()) {
            addresseesGroupBox.remove(component);
        }
        insertedRows = 0;
    }

    /**
     * Unlike removeAddressees, also removes every addressee item from the datasource, so the
     * addressees themselves are discarded, not just their UI.
     */
    public void cleanAddressees() {
        removeAddressees();
        for (UUID id : docOfficeDataAddresseesDs.getItemIds()) {
            docOfficeDataAddresseesDs.removeItem(docOfficeDataAddresseesDs.getItem(id));
        }
    }

    public void repaintAddressees() {
        // Добавляем адресата по умолчанию
        if (docOfficeDataAddresseesDs.size() == 0) {
            addDefaultAddressee();
        }

        // Field-level access rules for the card's addressees property decide below whether the
        // whole frame is shown.
        FieldInfo addresseeFieldInfo = accessData.getFieldInfo(cardDs.getMetaClass().getProperty("addressees"));

        // A hidden addressees field hides the frame and skips building the grid; a null field info
        // means no rule applies and the grid is built.
        if (addresseeFieldInfo != null && !addresseeFieldInfo.getVisible()) {
            setVisible(false);
            return;
        }

        // The previous grid is dropped and a new empty one built, and insertedRows reset to 0, so
        // rows are always laid out from the top.
        if (addresseesGrid != null) {
            addresseesGroupBox.remove(addresseesGrid);
        }
        insertedRows = 0;
        addresseesGrid = createAddresseesGrid();
        addresseesGroupBox.add(addresseesGrid);

        if (docOfficeDataAddresseesDs.getItemIds().size() == 0) {
            // Inserting a blank row creates a new datasource item, which marks both datasources
            // modified; their prior flags are saved here and restored below so an empty
            // placeholder row does not make the card look changed.
            boolean addresseeDsModifyState = docOfficeDataAddresseesDs.isModified();
            boolean officeDsModifyState = getDsContext().get("docOfficeDataDs").isModified();

            insertDocOfficeDataAddresseeRow(null);

            ((CollectionPropertyDatasourceImpl) docOfficeDataAddresseesDs).setModified(addresseeDsModifyState);
            ((DatasourceImpl) getDsContext().get("docOfficeDataDs")).setModified(officeDsModifyState);

        } else {
            // Sorted on a copy so the datasource's own item order is untouched. The first row
            // inserted lands at index 0 and gets the add button, so the newest addressee carries
            // it and every other row gets a remove button.
            List<DocOfficeDataAddressee> addressees = new ArrayList<>(docOfficeDataAddresseesDs.getItems());
            sortAddressees(addressees);
            for (DocOfficeDataAddressee addressee : addressees) {
                //Контактное лицо отрисовывается внутри insertDocOfficeDataAddresseeRow(addressee)
                insertDocOfficeDataAddresseeRow(addressee);
            }
        }

        // The fast registration form always gets editable pickers; any other host frame gets the
        // value last set through setEditable, false by default.
        if (officeDataFrame instanceof FastRegistrationFormController) {
            setAddresseesEditable(true);
        } else {
            setAddresseesEditable(editable);
        }
    }

    /**
     * Orders addressees newest first: a later createTs sorts before an earlier one. Any pair in
     * which either item has no createTs compares as equal.
     */
    protected void sortAddressees(List<DocOfficeDataAddressee> addressees) {
        Collections.sort(addressees, new Comparator<DocOfficeDataAddressee>() {
            @Override
            public int compare(DocOfficeDataAddressee o1, DocOfficeDataAddressee o2) {
                if (o1.getCreateTs() == null || o2.getCreateTs() == null) {
                    return 0;
                } else {
                    return o2.getCreateTs().compareTo(o1.getCreateTs());
                }
            }
        });
    }

    /**
     * A null argument means a brand-new row: a blank item is created and added to the datasource
     * first, so every row is backed by an item.
     */
    public void insertDocOfficeDataAddresseeRow(DocOfficeDataAddressee docOfficeDataAddressee) {
        if (docOfficeDataAddressee == null) {
            docOfficeDataAddressee = createDocOfficeDataAddressee(null, null);
        }
        PickerField<?> picker = createAddresseePickerField(docOfficeDataAddressee, "addressee");

        // Only outgoing documents watch addressee changes for the reply link.
        if (officeDataFrame.getDoc().getDocOfficeDocKind() != null && DocOfficeDocKind.OUTCOME.equals(officeDataFrame.getDoc().getDocOfficeDocKind())) {
            picker.addValueChangeListener(e -> {
                // Если адресат перестал совпадать с отправителем документа, на который дается ответ,
                // и других адресатов с прежним значением нет, то сбрасываем ссылку на этот документ.
                if (isResponseSenderEqualsValue(e.getPrevValue(), e.getValue()) && isUniqAddressee(picker, e.getPrevValue())) {
                    // Clears the link to the document being answered once its sender is no longer
                    // an addressee in any picker.
                    officeDataFrame.getDocOfficeData().setResponseToDoc(null);
                }
            });
        }
        // The contact picker is filled in by createContactPersonField below, and only for company
        // addressees.
        addresseesMap.put(picker, null); //Пока ставим null, контактное лицо отрисуем только если адресат - Компания

        // Only the grid's first row, when insertedRows is still 0, gets the add action; every
        // later row gets a remove action bound to its own item and picker.
        AbstractAction buttonAction = insertedRows == 0 ? getAddAddresseeAction() : getRemoveAddresseeAction(docOfficeDataAddressee, picker);
        // The row goes at index insertedRows, that is after all existing rows. insertAddresseeRow
        // increments the counter, so the contact row is placed at the new value, directly below.
        // For example, the first row goes to 0 and the counter becomes 1, the contact row goes to
        // 1 and the counter becomes 2.
        insertAddresseeRow(picker, createAddresseeButton(buttonAction), insertedRows);
        if (isAddresseeContactPersonFieldVisible(docOfficeDataAddressee)) {
            createContactPersonField(docOfficeDataAddressee, picker, insertedRows);
        }
        // Extension point called last, after the row and any contact row are in the grid.
        initOtherAddresseeFields(docOfficeDataAddressee, picker);
    }

    /**
     * When the office data answers a document that is not deleted and has a sender, returns true
     * only if no addressee picker currently shows that sender, the old value was null or the
     * sender, and the new value is not the sender. For example, with sender S, changing a picker
     * from S to X while no other picker holds S gives true. Without such a document or sender, it
     * always returns true.
     */
    protected boolean isResponseSenderEqualsValue(Object value, Object newValue) {
        if (officeDataFrame.getDocOfficeData().getResponseToDoc() != null && !officeDataFrame.getDocOfficeData().getResponseToDoc().isDeleted()
                && officeDataFrame.getDocOfficeData().getResponseToDoc().getDocOfficeData().getSender() != null) {
            boolean isExists = false;
            for (PickerField pickerField : addresseesMap.keySet()) {
                if (officeDataFrame.getDocOfficeData().getResponseToDoc().getDocOfficeData().getSender().equals(pickerField.getValue())) {
                    isExists = true;
                    break;
                }
            }
            return !isExists && (value == null || officeDataFrame.getDocOfficeData().getResponseToDoc().getDocOfficeData().getSender().equals(value))
                    && !officeDataFrame.getDocOfficeData().getResponseToDoc().getDocOfficeData().getSender().equals(newValue);
        }
        return true;
    }

    /**
     * The new item is linked to the current office data and added to the addressees datasource at
     * once, which marks that datasource modified.
     */
    public DocOfficeDataAddressee createDocOfficeDataAddressee(Correspondent addressee, ContactPerson officeContactPersonTo) {
        DocOfficeDataAddressee docOfficeDataAddressee = metadata.create(DocOfficeDataAddressee.class);
        docOfficeDataAddressee.setDocOfficeData(officeDataFrame.getDocOfficeData());
        docOfficeDataAddressee.setAddressee(addressee);
        docOfficeDataAddressee.setOfficeContactPersonTo(officeContactPersonTo);
        docOfficeDataAddresseesDs.addItem(docOfficeDataAddressee);
        return docOfficeDataAddressee;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        setAddresseesEditable(editable);
    }

    public void setAddresseesEditable(boolean editable) {
        // Before the first repaint there is no grid, so there is nothing to change yet.
        if (addresseesGrid == null)
            return;

        // Buttons and pickers directly in the grid are changed here. Contact pickers sit inside a
        // horizontal box, so this loop does not reach them; they are changed through the map below.
        for (Component c : addresseesGrid.getComponents()) {
            if (c instanceof Button) {
                c.setEnabled(editable);
            } else if (c instanceof PickerField) {
                ((PickerField) c).setEditable(editable);
            }
        }
        for (PickerField contactPicker : addresseesMap.values()) {
            if (contactPicker != null) {
                contactPicker.setEditable(editable);
            }
        }
    }

    /**
     * Registering the contact picker under its addressee picker lets value changes, editability
     * and row removal reach it later. The row index must be the one directly below the addressee
     * row.
     */
    public void createContactPersonField(DocOfficeDataAddressee addressee, PickerField picker, int row) {
        PickerField contactPicker = createAddresseePickerField(addressee, "officeContactPersonTo");

        addresseesMap.put(picker, contactPicker);
        insertContactPersonRow(createAddresseesLabel(getMessage("officeContactPersonTo")), contactPicker, row);
    }

    /**
     * A contact-person row is shown only when the addressee is a Company.
     */
    protected boolean isAddresseeContactPersonFieldVisible(DocOfficeDataAddressee addressee) {
        return addressee.getAddressee() instanceof Company;
    }

    /**
     * Empty extension point for subclasses that add more fields per addressee row.
     */
    protected void initOtherAddresseeFields(DocOfficeDataAddressee addressee, PickerField picker) {
    }

    /**
     * Builds the picker for either the addressee or the contact-person property of the item. The
     * addressee picker gets correspondent options, a lookup action and required-field rules; the
     * contact picker gets options filtered by the addressee's company and a lookup action. Both
     * then get an open action, their starting value, the value listener and a width.
     */
    public PickerField createAddresseePickerField(DocOfficeDataAddressee item, String prop) {
        LookupPickerField pickerField = createAddresseePickerFieldComponent(prop, item);
        if (pickerField instanceof SearchPickerFieldAdapter) {
            pickerField.addClearAction();
        }

        if ("addressee".equals(prop)) {
            officeDataFrameImplementation.initCorrespondentOptionDatasource(pickerField, item.getAddressee(), officeDataFrame.getDoc().getDocOfficeDocKind(), new HashMap<>());

            // A picker created as a SearchField gets its own copy of the options datasource that
            // initCorrespondentOptionDatasource assigned to it.
            boolean useSeparateOptionsDataSource = pickerField instanceof SearchField;
            if (useSeparateOptionsDataSource) {
                setClonedOptionsDataSource(pickerField);
            }

            OfficeDataFrameImpl.CorrespondentLookupAction lookupAction = officeDataFrameImplementation.getCorrespondentLookupAction(pickerField);
            lookupAction.setLookupScreenParams(officeDataFrameImplementation.getCorrespondentLookupParams(pickerField, "addressee", "addresseeSelect"));

            pickerField.addAction(lookupAction);

            applyAccessDataForAddresseeField(pickerField);
        } else if ("officeContactPersonTo".equals(prop)) {
            initContactPersonOptionsDs(pickerField, item.getAddressee());
            pickerField.addAction(getContactPersonToLookupAction(pickerField, item));
        }
        pickerField.addAction(getAddresseePickerFieldOpenAction(pickerField));
        // The starting value is set before the value listener is added, so loading an existing
        // item does not write back into it or add contact rows.
        pickerField.setValue("addressee".equals(prop) ? item.getAddressee() : item.getOfficeContactPersonTo());
        pickerField.addValueChangeListener(getPickerFieldValueListener(item, prop, pickerField));
        pickerField.setWidth(getAddresseePickerFieldWidth(prop));
        return pickerField;
    }

    /**
     * The addressee picker comes from the factory method that may return a search field in place
     * of a lookup picker; the contact picker is always a plain LookupPickerField. The frame is set
     * so the picker's actions can open screens from it.
     */
    protected LookupPickerField createAddresseePickerFieldComponent(String prop, DocOfficeDataAddressee item) {
        LookupPickerField pickerField;

        if ("officeContactPersonTo".equals(prop)) {
            pickerField = componentsFactory.createComponent(LookupPickerField.NAME);
            pickerField.setId("officeContactPersonTo");
        } else {
            pickerField = (LookupPickerField) componentsFactory.createLookupFieldOverriddenBySearchField(metadata.getClass(Correspondent.class), LookupPickerField.NAME);
            pickerField.setId("addressee");
        }
        pickerField.setFrame(frame);

        return pickerField;
    }

    /**
     * Applies the required flag of the addressees field info. Without access data or field info,
     * the picker's required state is left as it is.
     */
    protected void applyAccessDataForAddresseeField(Field addresseeField) {
        if (accessData != null) {
            FieldInfo addresseeFieldInfo = accessData.getFieldInfo(cardDs.getMetaClass().getProperty("addressees"));

            if (addresseeFieldInfo != null) {
                if (isRequired(addresseeFieldInfo)) {
                    addresseeField.setRequired(true);
                    addresseeField.setRequiredMessage(getAddresseeRequiredMessage());
                    ((CubaComboBoxPickerField) WebComponentsHelper.unwrap(addresseeField)).setRequiredError(getAddresseeRequiredMessage());
                } else {
                    addresseeField.setRequired(false);
                }
            }
        }
    }

    /**
     * Template documents never mark addressees as required.
     */
    protected boolean isRequired(FieldInfo fieldInfo) {
        return accessData != null && !accessData.getTemplate() && fieldInfo.getRequired();
    }

    protected String getAddresseeRequiredMessage() {
        return messages.formatMessage(messages.getMainMessagePack(), "error.requiredValue", getMessage("addressees"));
    }

    /**
     * Both pickers get the same fixed width; subclasses can override this per property.
     */
    protected String getAddresseePickerFieldWidth(String prop) {
        return "360px";
    }

    /**
     * Builds a new collection datasource with the same meta class, query, view, data supplier and
     * context as the picker's current options, and swaps it in. The picker's current value is
     * added to it so the selected entity is among the new datasource's items.
     */
    protected void setClonedOptionsDataSource(LookupPickerField<?> pickerField) {
        CollectionDatasource optionsDataSource = pickerField.getOptionsDatasource();

        CollectionDatasourceImpl ds = new CollectionDatasourceImpl();
        ds.setMetaClass(optionsDataSource.getMetaClass());
        ds.setQuery(optionsDataSource.getQuery());
        ds.setView(optionsDataSource.getView());
        ds.setDataSupplier(optionsDataSource.getDataSupplier());
        ds.setDsContext(optionsDataSource.getDsContext());
        ds.initialized();

        pickerField.setOptionsDatasource(ds);
        if (pickerField.getValue() != null) {
            ds.includeItem((Entity) pickerField.getValue());
        }
    }

    /**
     * Column 0 holds the pickers and column 1 the buttons; contact rows span both columns.
     */
    public WebGridLayout createAddresseesGrid() {
        WebGridLayout gridLayout = (WebGridLayout) componentsFactory.createComponent(GridLayout.class);
        gridLayout.setColumns(2);
        gridLayout.setSpacing(true);

        return gridLayout;
    }

    public Button createAddresseeButton(AbstractAction action) {
        WebLinkButton linkButton = (WebLinkButton) componentsFactory.createComponent(LinkButton.class);
        linkButton.setAction(action);

        return linkButton;
    }

    protected Label createAddresseesLabel(String caption) {
        WebLabel label = (WebLabel) componentsFactory.createComponent(Label.class);
        label.setValue(caption);
        return label;
    }

    public void insertAddresseeRow(PickerField pickerField, Button button, int row) {
        ((com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(addresseesGrid)).insertRow(row);
        // The Vaadin insertRow call above shifts the row at this index and every row below it down
        // by one before the cells are filled.
        addresseesGrid.add(pickerField, 0, row);
        addresseesGrid.add(button, 1, row);
        // Lets the picker column take the free width while the button column keeps its natural
        // size.
        addresseesGrid.setColumnExpandRatio(0, 1.0F);
        insertedRows++;
    }

    protected void insertContactPersonRow(Label lbl, PickerField pickerField, int row) {
        ((com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(addresseesGrid)).insertRow(row);
        // The label and contact picker share one cell spanning both columns, so this row has no
        // button.
        WebHBoxLayout hBox = (WebHBoxLayout) componentsFactory.createComponent(HBoxLayout.class);
        hBox.setSpacing(true);
        hBox.add(lbl);
        hBox.add(pickerField);
        addresseesGrid.add(hBox, 0, row, 1, row);
        insertedRows++;
    }

    protected int getRowIndexFromComponent(Component component) {
        // Pickers are located in the Vaadin grid through their composition, other components
        // through unwrap. The area's top row is returned, which gives the row of a clicked button
        // or of an addressee picker.
        com.vaadin.ui.Component vaadinComponent = component instanceof PickerField
                ? (com.vaadin.ui.Component) ((Component.Wrapper) component).getComposition()
                : WebComponentsHelper.unwrap(component);
        com.vaadin.ui.GridLayout.Area area = ((com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(addresseesGrid)).getComponentArea(vaadinComponent);
        return area.getRow1();
    }

    /**
     * Adds the default addressee passed in the window params, creates both picker maps and loads
     * the user list once. Unless the isReInit param is true, it then registers the commit listener
     * that filters out empty addressees.
     */
    protected void initDocOfficeDataAddressees() {
        addDefaultAddressee();
        addresseesMap = new HashMap<>();
        optionsDsMap = new HashMap<>();
        if (usersList.isEmpty()) {
            CollectionDatasource<DocOfficeDataAddressee, UUID> addressees = getDsContext().get("docOfficeDataAddresseesDs");
            getUserList(addressees);
        }
        if (BooleanUtils.isTrue((Boolean)getContext().getParams().get("isReInit")))
            return;

        // ждем коммит для удаления пустых адресатов
        docOfficeDataAddresseesDs.getDsContext().addListener(new DsContext.CommitListener() {
            @Override
            public void beforeCommit(CommitContext entityCommitContext) {
                // Merges the items the datasource will create or update with the instances already
                // queued for commit, so each addressee is checked once.
                DatasourceImplementation<DocOfficeDataAddressee> addresseesDsImpl = (DatasourceImplementation) docOfficeDataAddresseesDs;

                Collection<DocOfficeDataAddressee> itemsToCreate = addresseesDsImpl.getItemsToCreate();
                Set<Entity> modifiedEntities = new HashSet<>(itemsToCreate);

                Collection<DocOfficeDataAddressee> itemsToUpdate = addresseesDsImpl.getItemsToUpdate();
                modifiedEntities.addAll(itemsToUpdate);

                Collection<Entity> commitInstances = entityCommitContext.getCommitInstances();
                modifiedEntities.addAll(commitInstances);

                Collection<Entity> removeInstances = entityCommitContext.getRemoveInstances();

                List<DocOfficeDataAddressee> addressees = officeDataFrame.getDocOfficeData().getDocOfficeDataAddressees();
                // New empty items are dropped from both the commit and the office data's addressee
                // list. Existing items that became empty are turned into removals. Non-empty ones
                // are added to the list if missing, and items deleted from the datasource are
                // queued for removal. For example, the blank row inserted by repaint and never
                // filled has neither field set, so it is never saved.
                for (Entity entity : modifiedEntities) {
                    if (entity instanceof DocOfficeDataAddressee) {
                        boolean isAddresseeEmpty = isAddresseeEmpty((DocOfficeDataAddressee) entity);

                        if (itemsToCreate.contains(entity)) {
                            if (isAddresseeEmpty) {
                                commitInstances.remove(entity);
                                addressees.remove(entity);
                            } else if (!addressees.contains(entity)) {
                                addressees.add((DocOfficeDataAddressee) entity);
                            }
                        } else if (itemsToUpdate.contains(entity)) {
                            if (isAddresseeEmpty) {
                                commitInstances.remove(entity);
                                removeInstances.add(entity);
                                addressees.remove(entity);
                            } else if (!addressees.contains(entity)) {
                                addressees.add((DocOfficeDataAddressee) entity);
                            }
                        } else if (addresseesDsImpl.getItemsToDelete().contains(entity)) {
                            // Items removed from the datasource are added to the removals here so
                            // they are deleted with this commit.
                            removeInstances.add(entity);
                        }
                    }
                }
            }

            @Override
            public void afterCommit(CommitContext entityCommitContext, Set<Entity> result) {
                // Puts the committed instance of the office data back into the host frame, found
                // by equality with the current one.
                for (Entity e : result) {
                    if (officeDataFrame.getDocOfficeData().equals(e)) {
                        ((OfficeDataFrame) officeDataFrame).setDocOfficeData((DocOfficeData) e);
                    }
                }
            }
        });
    }

    /**
     * Reads the defaultAddressee window param; when present, a new item for it is added to the
     * datasource with no contact person.
     */
    protected void addDefaultAddressee() {
        Correspondent defaultAddressee = (Correspondent) getContext().getParams().get("defaultAddressee");
        if (defaultAddressee != null) {
            createDocOfficeDataAddressee(defaultAddressee, null);
        }
    }

    /**
     * An addressee counts as empty only when both the correspondent and the contact person are
     * null.
     */
    protected boolean isAddresseeEmpty(DocOfficeDataAddressee docOfficeDataAddressee) {
        return docOfficeDataAddressee.getAddressee() == null && docOfficeDataAddressee.getOfficeContactPersonTo() == null;
    }

    /**
     * Loads each employee addressee with the browse view and with soft deletion off, so deleted
     * employees are loaded too. The employee's user is collected when one is linked.
     */
    private void getUserList(CollectionDatasource<DocOfficeDataAddressee, UUID> addressees) {
        usersList.clear();
        for (UUID uuid : addressees.getItemIds()) {
            DocOfficeDataAddressee addressee = addressees.getItemNN(uuid);
            Correspondent value = addressee.getAddressee();
            if (value instanceof Employee) {
                LoadContext<Employee> ctx = new LoadContext<>(Employee.class);
                ctx.setId(value.getId());
                ctx.setView("browse");
                ctx.setSoftDeletion(false);
                Employee employee = getDsContext().getDataSupplier().load(ctx);
                if (employee != null) {
                    User owner = employee.getUser();
                    if (owner != null) {
                        usersList.add(owner);
                    }
                }
            }
        }
    }

    /**
     * Factory methods for the row actions, listener and picker actions, so subclasses can supply
     * their own variants.
     */
    protected AddAddresseeAction getAddAddresseeAction() {
        return new AddAddresseeAction();
    }

    protected RemoveAddresseeAction getRemoveAddresseeAction(DocOfficeDataAddressee item, PickerField picker) {
        return new RemoveAddresseeAction(item, picker);
    }

    protected PickerFieldValueListener getPickerFieldValueListener(DocOfficeDataAddressee item, String prop, LookupPickerField pickerField) {
        return new PickerFieldValueListener(item, prop, pickerField);
    }

    public ContactPersonToLookupAction getContactPersonToLookupAction(PickerField field, DocOfficeDataAddressee addressee) {
        return new ContactPersonToLookupAction(field, addressee);
    }

    protected AddresseePickerFieldOpenAction getAddresseePickerFieldOpenAction(LookupPickerField field) {
        return new AddresseePickerFieldOpenAction(field);
    }

    /**
     * Appends a blank addressee row; its caption is the message found under the NAME key.
     */
    protected class AddAddresseeAction extends AbstractAction {

        public static final String NAME = "addAddressee";

        public AddAddresseeAction() {
            super(NAME);
            setCaption(NAME);
        }

        @Override
        public void actionPerform(Component component) {
            insertDocOfficeDataAddresseeRow(null);
        }

        @Override
        public String getCaption() {
            return getMessage(super.getCaption());
        }
    }

    /**
     * Removes one addressee row and its item, and the contact row below it when the addressee is a
     * company.
     */
    protected class RemoveAddresseeAction extends AbstractAction {

        public static final String NAME = "removeAddressee";

        protected DocOfficeDataAddressee item;

        protected PickerField picker;

        public RemoveAddresseeAction(DocOfficeDataAddressee item, PickerField picker) {
            super(NAME);
            setCaption(NAME);

            this.item = item;
            this.picker = picker;
        }

        @Override
        public void actionPerform(Component component) {
            // Looks up the item again by id, since the datasource may hold a different instance or
            // none at all for this row.
            DocOfficeDataAddressee actualItem = docOfficeDataAddresseesDs.getItem(item.getId());
            if (actualItem != null) {
                // An addressee that is not among the picker's current options is cleared from the
                // item before the item is removed.
                if (actualItem.getAddressee() != null && !((LookupPickerField) picker).getOptionsDatasource().containsItem(actualItem.getAddressee().getId())) {
                    actualItem.setAddressee(null);
                }
                docOfficeDataAddresseesDs.removeItem(actualItem);
            }
            // The clicked button's row is the addressee row. For a company, removing that row
            // first moves the contact row up into the same index, so the second removeRow below
            // deletes it. For example, with the addressee at row 2 and its contact at 3, both go
            // and insertedRows drops by 2.
            int removingRow = getRowIndexFromComponent(component);
            insertedRows--;

            //Если удаляется адресат - компания, удаляем также строку контактного лица
            if (item.getAddressee() instanceof Company || picker.getValue() instanceof Company) {
                ((com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(addresseesGrid)).removeRow(removingRow);
                optionsDsMap.remove(addresseesMap.get(picker));
                insertedRows--;
            }
            addresseesMap.remove(picker);
            // The picker is also hidden so it stops showing even if a reference to it remains.
            picker.setVisible(false);
            ((com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(addresseesGrid)).removeRow(removingRow);

            // If the removed picker held the sender of the document being answered and no other
            // picker holds it, the reply link is cleared.
            if (officeDataFrame.getDocOfficeData().getResponseToDoc() != null
                    && officeDataFrame.getDocOfficeData().getResponseToDoc().getDocOfficeData().getSender() != null
                    && officeDataFrame.getDocOfficeData().getResponseToDoc().getDocOfficeData().getSender().equals(picker.getValue())
                    && isUniqAddressee(picker, picker.getValue())) {
                officeDataFrame.getDocOfficeData().setResponseToDoc(null);
            }
        }

        @Override
        public String getCaption() {
            return getMessage(super.getCaption());
        }
    }

    /**
     * Returns true when the value is null or no other picker in the map shows an equal value. For
     * example, two pickers both showing company C make the result false for either of them.
     */
    protected boolean isUniqAddressee(PickerField picker, Object pickerValue) {
        if (pickerValue == null) return true;
        boolean isUniqOrNone = true;
        Collection<PickerField> collection = addresseesMap.keySet();
        for (PickerField pickerField : collection) {
            if (!pickerField.equals(picker)      // не текущий сравниваемый элемент
            && pickerValue.equals(pickerField.getValue()))        // найден элемент с таким же значением, "уникального не получилось"
                isUniqOrNone = false;
        }
        return isUniqOrNone;
    }

    /**
     * Iterates over a copy so removing items does not disturb the loop. Items with a contact
     * person but no addressee are removed too.
     */
    protected void removeNullAddresseesFromDs() {
        for (DocOfficeDataAddressee item : Lists.newArrayList(docOfficeDataAddresseesDs.getItems())) {
            if (item.getAddressee() == null) {
                docOfficeDataAddresseesDs.removeItem(item);
            }
        }
    }

    /**
     * Keeps one row's item in step with its picker and, for the addressee property, adds, reuses
     * or removes the contact row below it.
     */
    protected class PickerFieldValueListener implements Consumer<HasValue.ValueChangeEvent> {
        protected DocOfficeDataAddressee item;

        protected String prop;

        protected LookupPickerField pickerField;

        public PickerFieldValueListener(DocOfficeDataAddressee item, String prop, LookupPickerField pickerField) {
            this.item = item;
            this.prop = prop;
            this.pickerField = pickerField;
        }

        @Override
        public void accept(HasValue.ValueChangeEvent e) {
            //Если элемента уже нет в источнике данных, создаем новый
            DocOfficeDataAddressee actualItem = docOfficeDataAddresseesDs.getItem(item.getId());
            // When this row's item has left the datasource, for example through
            // removeNullAddresseesFromDs after the picker was cleared, a new item is created. The
            // row's remove action and this listener are then pointed at the new item.
            if (actualItem == null) {
                actualItem = createDocOfficeDataAddressee(null, null);
                for (Component c : addresseesGrid.getComponents()) {
                    if (c instanceof Button && ((Button) c).getAction() instanceof AddresseesFrame.RemoveAddresseeAction
                            && ((AddresseesFrame.RemoveAddresseeAction) ((Button) c).getAction()).item == item) {
                        ((AddresseesFrame.RemoveAddresseeAction) ((Button) c).getAction()).item = actualItem;
                    }
                }
                item = actualItem;
            }
            // Writes the new picker value into whichever property this listener was created for.
            actualItem.setValue(prop, e.getValue());
            if ("addressee".equals(prop)) {
                // Switching away from a company always clears the contact person. From one company
                // to another the same contact row is reused with options for the new company; from
                // a company to anything else the contact row is removed.
                if (e.getPrevValue() instanceof Company) {
                    actualItem.setOfficeContactPersonTo(null);
                    PickerField picker = addresseesMap.get(pickerField);
                    // Without a contact picker there is no contact row to update, and the listener
                    // stops here.
                    if (picker == null)
                        return;
                    picker.setValue(null);
                    if (e.getValue() instanceof Company) {
                        initContactPersonOptionsDs(picker, e.getValue());
                    } else {
                        // The contact row sits directly below the addressee row, hence the index
                        // plus one when it is removed.
                        addresseesMap.put(pickerField, null);
                        optionsDsMap.remove(picker);

                        ((com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(addresseesGrid)).removeRow(getRowIndexFromComponent(pickerField) + 1);
                        insertedRows--;
                    }
                } else if (e.getValue() instanceof Company) {
                    PickerField contactPicker = createAddresseePickerField(actualItem, "officeContactPersonTo");
                    addresseesMap.put(pickerField, contactPicker);
                    initContactPersonOptionsDs(contactPicker, e.getValue());

                    // A new company addressee gets a contact row inserted directly below its
                    // picker's current row.
                    insertContactPersonRow(createAddresseesLabel(getMessage("officeContactPersonTo")), contactPicker, getRowIndexFromComponent(pickerField) + 1);
                }
                // Clearing an addressee purges every item without an addressee, including this
                // row's item; the next change on this picker creates a new one through the branch
                // above.
                if (e.getValue() == null && e.getPrevValue() != null) {
                    removeNullAddresseesFromDs();
                }
            }
        }
    }

    // Открывает выбор контактного лица с фильтром по компании адресата
    public class ContactPersonToLookupAction extends PickerField.LookupAction {
        /**
         * Opens the contact-person lookup screen filtered by the item's addressee company and
         * applies the result only when exactly one entity is picked.
         */
        private DocOfficeDataAddressee item;

        protected ContactPersonToLookupAction(PickerField pickerField, DocOfficeDataAddressee item) {
            super(pickerField);
            this.item = item;
        }

        @Override
        public void actionPerform(Component component) {
            // If the picked contact is not in the picker's options, the options are rebuilt for
            // the addressee's company before the value is set, so the selection can be shown.
            officeDataFrame.openLookup("df$ContactPerson.lookup", items -> {
                if (items.size() == 1) {
                    Entity selectItem = (Entity) items.iterator().next();
                    if (pickerField instanceof LookupField) {
                        CollectionDatasource ds = ((LookupPickerField) pickerField).getOptionsDatasource();
                        if (ds != null && !ds.containsItem(selectItem)) {
                            initContactPersonOptionsDs(pickerField, item.getAddressee());
                        }
                    }
                    pickerField.setValue(selectItem);
                }
            }, WindowManager.OpenType.THIS_TAB, Collections.singletonMap("company", item.getValueEx("addressee")));
        }

        @Override
        public String getCaption() {
            return null;
        }
    }

    /**
     * Keeps the contact-person row unchanged when the addressee entity is opened, edited and
     * committed.
     */
    protected class AddresseePickerFieldOpenAction extends PickerField.OpenAction {

        public AddresseePickerFieldOpenAction(PickerField pickerField) {
            super(pickerField);
        }

        @Override
        protected void afterCommitOpenedEntity(Entity item) {
            // The editable flag and contact value are read before calling the superclass, and the
            // map is read again afterward, because the listener can replace the contact picker
            // when the addressee value changes. The saved value and flag are then applied to
            // whichever contact picker is current.
            boolean editable = pickerField.isEditable();

            LookupField correspondentPicker = (LookupField) addresseesMap.get(pickerField);

            ContactPerson oldCorrespondent = correspondentPicker != null ? (ContactPerson) correspondentPicker.getValue() : null;

            super.afterCommitOpenedEntity(item);

            correspondentPicker = (LookupField) addresseesMap.get(pickerField);
            if (correspondentPicker != null) {
                correspondentPicker.setValue(oldCorrespondent);
                correspondentPicker.setEditable(editable);
            }
        }
    }

    /**
     * Only LookupField pickers get options. Each call builds a new datasource with the minimal
     * view, loads the company's contact persons ordered by name through the addressee query param,
     * and replaces any datasource stored for this picker.
     */
    public void initContactPersonOptionsDs(PickerField picker, Object company) {
        if (picker instanceof LookupField) {
            LookupField lookupField = (LookupField) picker;
            CollectionDatasource<ContactPerson, UUID> ds = new DsBuilder()
                    .setViewName("_minimal")
                    .setMetaClass(metadata.getSession().getClass(ContactPerson.class)).buildCollectionDatasource();
            ds.setQuery("select cp from df$ContactPerson cp where cp.company.id = :custom$addressee order by cp.name");
            ds.refresh(Collections.singletonMap("addressee", company));

            optionsDsMap.put(picker, ds);
            lookupField.setOptionsDatasource(ds);
        }
    }
}
