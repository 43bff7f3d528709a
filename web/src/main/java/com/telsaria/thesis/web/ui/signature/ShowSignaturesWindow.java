/*
 * Builds a window that lists signatures in a table and fits its caption and columns to the params
 * it is opened with. The init method sets the caption from the "invalidOnly" flag and then calls
 * initColumns, which drops the user or EDM columns according to the "signatures" list in params
 * and adds two generated columns. The certificate-path column shows a link button for each row
 * that has a path. Clicking it opens the "showSignatureCertPath" dialog with that path passed as
 * the "certPath" param. The correctness column shows an icon and a message for each checked
 * signature.
 */
package com.telsaria.thesis.web.ui.signature;

import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.icons.IconResolver;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.vaadin.server.FontAwesome;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class ShowSignaturesWindow extends AbstractWindow {

    @Inject
    protected CollectionDatasource<SignatureEntity, UUID> signaturesDs;

    @Inject
    protected Table<SignatureEntity> signaturesTable;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected IconResolver iconResolver;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // A null or false flag gives the normal caption.
        if (BooleanUtils.isTrue((Boolean) params.get("invalidOnly"))) {
            setCaption(getMessage("showInvalidSignatures.caption"));
        } else {
            setCaption(getMessage("showSignatures.caption"));
        }

        initColumns(params);
    }

    protected void initColumns(Map<String, Object> params) {
        signaturesTable.setColumnReorderingAllowed(false);
        // The cast expects the unwrapped component to be a Vaadin 7 compatibility table; any other
        // type throws ClassCastException here.
        com.vaadin.v7.ui.Table vTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(signaturesTable);
        // Collapsing is switched off on the Vaadin table, since the CUBA table does not expose it.
        vTable.setColumnCollapsingAllowed(false);

        // The user column is kept only when at least one signature is not EDM inbound.
        if (!getUserColumnVisible(params)) {
            signaturesTable.removeColumn(signaturesTable.getColumn("user"));
        }
        // EDM columns are kept only when at least one signature is EDM inbound; with no signatures
        // list both groups are removed.
        if (!getEdmColumnsVisible(params)) {
            signaturesTable.removeColumn(signaturesTable.getColumn("edmInbound"));
            signaturesTable.removeColumn(signaturesTable.getColumn("edmBoxId"));
            signaturesTable.removeColumn(signaturesTable.getColumn("subscriberEdm"));
        }

        // The generated columns are added only after the optional columns have been removed.
        initCertPathColumn();
        initSignatureCorrectColumn();
    }

    private void initCertPathColumn() {
        // The column key is the localized caption of the certPath property, so it changes if that
        // message text changes.
        signaturesTable.addGeneratedColumn(messages.getMessage(SignatureEntity.class, "SignatureEntity.certPath"), new Table.ColumnGenerator<SignatureEntity>() {
            @Nullable
            @Override
            public Component generateCell(@Nonnull SignatureEntity signatureEntity) {
                // Rows without a certificate path get an empty text cell instead of a button.
                if (signatureEntity != null && signatureEntity.getCertPath() != null) {
                    Button button = (Button) uiComponents.create("button");
                    button.setCaption(getMessage("showSignatureCertPath"));
                    // The lambda captures this row's entity, so each button opens the path of its
                    // own signature.
                    button.addClickListener(clickEvent -> openCertPathInfoWindow(signatureEntity));
                    button.setStyleName("link");
                    return button;
                } else {
                    return new Table.PlainTextCell("");
                }
            }
        });
    }

    protected void initSignatureCorrectColumn() {
        signaturesTable.addGeneratedColumn("signatureCorrect", new Table.ColumnGenerator<SignatureEntity>() {
            @Nullable
            @Override
            public Component generateCell(@Nonnull SignatureEntity signatureEntity) {
                // This label is used either as the message next to the icon or, for unchecked
                // rows, as the whole cell.
                Label<String> label = (Label<String>) uiComponents.create("label");

                // A null check result is shown as not checked, distinct from a failed check.
                if (signatureEntity != null && signatureEntity.getSignatureCorrect() != null) {
                    HBoxLayout hBoxLayout = (HBoxLayout) uiComponents.create("hbox");
                    Label<String> iconLabel = (Label<String>) uiComponents.create("label");
                    iconLabel.setHtmlEnabled(true);
                    iconLabel.setValue(FontAwesome.CHECK.getHtml());

                    String message;

                    // The value is unboxed here, which is safe only because the null case was
                    // handled by the branch above.
                    if (signatureEntity.getSignatureCorrect()) {
                        message = getMessage("signatureIsOk");
                        iconLabel.setValue(FontAwesome.CHECK.getHtml());
                    } else {
                        message = getMessage("signatureIsNotOk");
                        iconLabel.setValue(FontAwesome.BAN.getHtml());
                    }

                    hBoxLayout.add(iconLabel);
                    label.setValue(message);
                    hBoxLayout.add(label);
                    hBoxLayout.setSpacing(true);

                    return hBoxLayout;
                } else {
                    // This text is fixed in code and is not taken from the message pack like the
                    // other cell texts.
                    label.setValue("Not checked");
                    return label;
                }
            }
        });
    }

    protected void openCertPathInfoWindow(@Nonnull SignatureEntity signatureEntity) {
        Map<String, Object> params = new HashMap<>();
        // The path object is handed over as it is and is read by the dialog under the "certPath"
        // key.
        params.put("certPath", signatureEntity.getCertPath());
        // The certificate dialog opens without applying saved user settings.
        params.put(WindowParams.DISABLE_APPLY_SETTINGS.name(), true);

        // The width is set on the opened child dialog's options.
        Window certPathWindow = openWindow("showSignatureCertPath", WindowManager.OpenType.DIALOG, params);
        // The width is applied to the window that openWindow returns, so it takes effect only
        // after the dialog has been created.
        certPathWindow.getDialogOptions().setWidth(700);
    }

    protected boolean getEdmColumnsVisible(Map<String, Object> params) {
        // The cast is unchecked, so every element must be a non-null SignatureEntity or the loop
        // below fails.
        List<SignatureEntity> signatures = (List<SignatureEntity>) params.get("signatures");
        if (signatures != null) {
            for (SignatureEntity signatureEntity : signatures) {
                // A null getEdmInbound value is treated as not EDM inbound.
                if (BooleanUtils.isTrue(signatureEntity.getEdmInbound())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example, with two signatures where only one is EDM inbound, this method and
     * getEdmColumnsVisible both return true and every column stays. With only EDM inbound
     * signatures, this method returns false and the user column is removed.
     */
    protected boolean getUserColumnVisible(Map<String, Object> params) {
        List<SignatureEntity> signatures = (List<SignatureEntity>) params.get("signatures");
        if (signatures != null) {
            for (SignatureEntity signatureEntity : signatures) {
                // The method returns on the first signature whose EDM inbound flag is false or
                // null.
                if (!BooleanUtils.isTrue(signatureEntity.getEdmInbound())) {
                    return true;
                }
            }
        }
        return false;
    }
}
