/*
 * Adapts the shared office-data frame to two registration modes chosen by the mode string: fast
 * registration and, for any other value, stream registration. Each data-source and listener setup
 * hook runs the inherited logic only when the frame context's params carry
 * needToInitDsAndListeners set to true. Outside fast mode, the office file comes from the current
 * reservation number and is locked; without one, the default organization is applied. A change of
 * document kind moves the outcome-number row between the sender and registration grids and
 * recomputes the window caption. mode should be set before the methods that call mode.equals run,
 * since those calls fail on a null mode.
 */
package com.telsaria.thesis.web.ui.arm;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.FrameContext;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.web.ui.docoffice.basic.OfficeDataFrameImpl;
import com.telsaria.thesis.web.ui.docoffice.basic.StreamRegistrationOfficeDataFrame;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Generic over the office-data entity type; the wrapped StreamRegistrationOfficeDataFrame supplies
 * the context and the current reservation number.
 */
public class FastRegistrationOfficeDataFrameImpl<T extends DocOfficeData>
        extends OfficeDataFrameImpl<T>
{
    /**
     * Any mode other than this value takes the stream-registration branches below.
     */
    public static final String MODE_FAST_REGISTRATION = "fastreg";

    @Inject
    protected BoxLayout outcomeNumberBox;

    @Inject
    protected GridLayout senderInfoLayout;

    @Inject
    protected GridLayout registrationInfoLayout;

    @Inject
    protected StreamRegistrationConfig streamRegistrationConfig;

    protected String mode;

    /**
     * Grid that currently holds the outcome-number row; it is found on the first move and updated
     * after each swap.
     */
    protected GridLayout currentOutcomeNumberLayout;

    /**
     * Taken from the wrapped frame at construction; its params gate the setup hooks below.
     */
    protected FrameContext context;

    public FastRegistrationOfficeDataFrameImpl(StreamRegistrationOfficeDataFrame<T> officeDataFrame) {
        super(officeDataFrame);
        this.context = officeDataFrame.getContext();
    }

    @Override
    public void initOfficeFrameComponents() {
        super.initOfficeFrameComponents();
        setWindowCaption();
    }

    @Override
    protected void initCardDsListener() {
        // BooleanUtils.isTrue treats an absent or null flag as false, so the inherited setup is
        // skipped unless the caller passes true; a non-Boolean value makes the cast throw.
        if (BooleanUtils.isTrue((Boolean) context.getParams().get("needToInitDsAndListeners"))) {
            super.initCardDsListener();
        }
    }

    @Override
    public void initOfficeFilesDs() {
        if (BooleanUtils.isTrue((Boolean) context.getParams().get("needToInitDsAndListeners"))) {
            super.initOfficeFilesDs();
        }
    }

    @Override
    protected void addDocOfficeDocKindListener() {
        if (BooleanUtils.isTrue((Boolean) context.getParams().get("needToInitDsAndListeners"))) {
            super.addDocOfficeDocKindListener();
        }
    }

    @Override
    protected void initDocOfficeDataDsListener() {
        if (BooleanUtils.isTrue((Boolean) context.getParams().get("needToInitDsAndListeners"))) {
            super.initDocOfficeDataDsListener();
        }
    }

    @Override
    protected void addChangingDoubleRegistrationDsListener() {
        if (BooleanUtils.isTrue((Boolean) context.getParams().get("needToInitDsAndListeners"))) {
            super.addChangingDoubleRegistrationDsListener();
        }
    }

    @Override
    protected void addSenderFieldListener() {
        if (BooleanUtils.isTrue((Boolean) context.getParams().get("needToInitDsAndListeners"))) {
            super.addSenderFieldListener();
        }
    }

    @Override
    protected void cardPropertyChanged(String property, Object prevValue, Object value) {
        super.cardPropertyChanged(property, prevValue, value);

        // Beyond the inherited handling, an organization change also resets department, office
        // file and numerator.
        if ("organization".equals(property)) {
            onOrganizationChanged((Organization) prevValue, (Organization) value);
        }
    }

    @Override
    public void updateOfficeFileDs(Map<String, Object> updateParams) {
        super.updateOfficeFileDs(updateParams);
        // Only stream registration ties the office file to a reserved number.
        if (! mode.equals(MODE_FAST_REGISTRATION)) {
            ReservationNumber currentReservationNumber
                    = ((StreamRegistrationOfficeDataFrame) officeDataFrame).getCurrentReservationNumber();
            // The reserved number's file is added to the datasource when missing so the field can
            // hold it, then the field is made read-only and loses its lookup action.
            if (currentReservationNumber != null && currentReservationNumber.getOfficeFile() != null) {
                OfficeFile reservationNumberOfficeFile = currentReservationNumber.getOfficeFile();
                if (! officeFilesDs.containsItem(reservationNumberOfficeFile.getId())) {
                    officeFilesDs.addItem(reservationNumberOfficeFile);
                }

                officeFile.setValue(currentReservationNumber.getOfficeFile());
                officeFile.setEditable(false);
                officeFile.removeAction(officeFile.getAction("lookup"));
            } else if (! Arrays.asList("organization", "department")
                    .contains(updateParams.get("property"))
            ) {
                // The default organization is skipped when the update came from an organization or
                // department change, so such an update does not reset the organization.
                doc.setOrganization(streamRegistrationConfig.getOrganizationDefault());
            }
        }
    }

    protected void onOrganizationChanged(Organization prevValue, Organization value) {
        // Objects.equals also covers two nulls, so reselecting the same organization keeps the
        // department and office file.
        if (Objects.equals(prevValue, value)) {
            return;
        }

        cardDs.getItem().setDepartment(null);
        docOfficeData.setOfficeFile(null);
        updateNumeratorValue();
    }

    @Override
    protected OfficeDataService.DocRegistrationNumberState getDocumentNumberRegistrationState(String docNum,
                                                                            DocOfficeDocKind docKind,
                                                                            OfficeFile officeFile,
                                                                            Date regDate)
    {
        OfficeDataService.DocRegistrationNumberState state = super.getDocumentNumberRegistrationState(docNum, docKind,
                                                                                    officeFile, regDate);

        // RESERVED becomes NEW when there is no registration date or the mode is not fast; mode
        // sits on the argument side, so a null mode counts as not fast. Example: RESERVED in fast
        // mode with a date stays RESERVED, RESERVED in stream mode with a date becomes NEW.
        if (OfficeDataService.DocRegistrationNumberState.RESERVED.equals(state)
                && (regDate == null || !MODE_FAST_REGISTRATION.equals(mode))) {
            return OfficeDataService.DocRegistrationNumberState.NEW;
        }
        return state;
    }

    @Override
    protected void docOfficeKindChanged(Object prevValue, DocOfficeDocKind doDocKind) {
        // The grid move and caption update run before the inherited kind handling.
        initOutcomeNumberInfoPosition();
        setWindowCaption();
        super.docOfficeKindChanged(prevValue, doDocKind);
    }

    protected void setWindowCaption() {
        Window window = ComponentsHelper.getWindow(officeDataFrame);
        // Before the frame is attached to a window there is nothing to caption.
        if (window == null) {
            return;
        }

        String captionKey;
        // Example keys: fast mode with kind OUTCOME gives registrationForm.OUTCOME, fast mode with
        // no kind gives registrationForm.caption, any other mode gives
        // streamRegistrationForm.caption.
        if (mode.equals(MODE_FAST_REGISTRATION)) {
            DocOfficeDocKind docOfficeDocKind = doc.getDocOfficeDocKind();
            if (docOfficeDocKind == null) {
                captionKey = "registrationForm.caption";
            } else {
                captionKey = "registrationForm." + docOfficeDocKind.name();
            }
        } else {
            captionKey = "streamRegistrationForm.caption";
        }

        window.setCaption(getMessage(captionKey));
    }

    @Override
    protected void setDefaultDate(String field, boolean officeDocKindChanged, boolean force) {
        // признак смены вида документа всегда передаётся как установленный
        super.setDefaultDate(field, true, force);
    }

    protected void initOutcomeNumberInfoPosition() {
        DocOfficeDocKind officeDocKind = doc.getDocOfficeDocKind();
        // With no kind chosen yet the row stays where it is.
        if (officeDocKind == null) {
            return;
        }

        if (currentOutcomeNumberLayout == null) {
            // The starting grid is found by looking up outcomeNo's id in the sender grid; if it is
            // not there, the registration grid is assumed.
            currentOutcomeNumberLayout = senderInfoLayout.getComponent(outcomeNo.getId()) != null ?
                    senderInfoLayout : registrationInfoLayout;
        }

        // OUTCOME places the row in the registration grid, every other kind in the sender grid.
        GridLayout destLayout = (officeDocKind.equals(DocOfficeDocKind.OUTCOME) ?
                                    registrationInfoLayout : senderInfoLayout);
        swapOutcomeNumberComponentBetweenGrids(currentOutcomeNumberLayout, destLayout);
    }

    protected void swapOutcomeNumberComponentBetweenGrids(GridLayout source, GridLayout dest) {
        if (source.equals(dest)) {
            return;
        }
        // Row insertion is only available on the underlying Vaadin grid, hence the unwrap.
        final com.vaadin.ui.GridLayout vDest = (com.vaadin.ui.GridLayout) WebComponentsHelper.unwrap(dest);

        // The row is located through outcomeNumberBox, which must be in source or getComponentArea
        // has no area to give.
        GridLayout.Area componentArea = source.getComponentArea(outcomeNumberBox);
        int outcomeNumberRow = componentArea.getRow1();
        int outcomeErrorsRow = outcomeNumberRow + 1;

        List<com.telsaria.cuba.gui.components.Component> outcomeNumberComponents = Lists.newArrayList();
        // Components are collected left to right and re-added from column 0, so gaps close up:
        // items in columns 0 and 2 land in columns 0 and 1.
        for (int i = 0; i < source.getColumns(); i++) {
            com.telsaria.cuba.gui.components.Component component = source.getComponent(i, outcomeNumberRow);
            if (component != null) {
                outcomeNumberComponents.add(component);
                source.remove(component);
            }
        }
        // Only column 0 of the row just below is treated as the error component.
        com.telsaria.cuba.gui.components.Component outcomeErrorComponent = source.getComponent(0, outcomeErrorsRow);
        if (outcomeErrorComponent != null) {
            source.remove(outcomeErrorComponent);
            // The error row is inserted first at the target index; the later insertRow pushes it
            // down by one. Example: from row 3, numbers end at row 3 and the error at row 4 of
            // dest.
            vDest.insertRow(outcomeNumberRow);

            dest.add(outcomeErrorComponent, 0, outcomeNumberRow);
        }

        vDest.insertRow(outcomeNumberRow);
        for (int i = 0; i < outcomeNumberComponents.size(); i++) {
            dest.add(outcomeNumberComponents.get(i), i, outcomeNumberRow);
        }

        currentOutcomeNumberLayout = dest;
    }

    /**
     * Returns the wrapper in layout whose unwrapped Vaadin component equals the given one; it
     * returns null for an empty layout, a null component or no match.
     */
    @Deprecated
    protected com.telsaria.cuba.gui.components.Component getWrappedComponent(GridLayout layout,
                                                                             com.vaadin.ui.Component component) {
        Collection<com.telsaria.cuba.gui.components.Component> components = layout.getComponents();
        if (CollectionUtils.isEmpty(components) || component == null) {
            return null;
        } else {
            return Iterables.tryFind(components, candidate ->
                    component.equals(WebComponentsHelper.unwrap(candidate))).orNull();
        }
    }

    @Override
    protected void setOutcomeBoxVisible(boolean visible) {
        outcomeNo.setVisible(visible);
        outcomeNoLabel.setVisible(visible);
        outcomeDate.setVisible(visible);
        outcomeAtLabel.setVisible(visible);
        // Hiding also hides the error label, but showing leaves the error label's visibility as it
        // was.
        if (! visible) outcomeNoError.setVisible(false);
    }

    @Override
    protected void setIncomeBoxVisible(boolean visible) {
        incomeNo.setVisible(visible);
        incomeNoLabel.setVisible(visible);
        incomeDate.setVisible(visible);
        incomeAtLabel.setVisible(visible);
        // Same rule as the outcome box: the error label is only ever hidden here.
        if (! visible) incomeNoError.setVisible(false);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
