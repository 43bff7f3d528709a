/*
 * Decides which receiving process an incoming EDM document should start, returning null when none
 * applies. A package starts the package-receiving process only when it is locked, either by the
 * global property or by its own flag. Any other document starts the single-document process unless
 * it sits in a locked package. When the matching custom flag is on, each code and role can be
 * overridden separately through properties. All properties are read again on every call.
 */
package com.telsaria.thesis.core.legaldocintegration;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.legaldocintegration.common.InboundDocInitProcessInfo;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(InboundDocInitProcessInfoProvider.NAME)
public class InboundDocInitProcessInfoProvider {

    public static final String NAME = "ts_InboundDocInitProcessInfoProvider";

    @Nullable
    public InboundDocInitProcessInfo getInitProcessInfo(Doc doc) {
        // The one-argument form treats the document as having no parent package.
        return getInitProcessInfo(doc, null);
    }

    @Nullable
    public InboundDocInitProcessInfo getInitProcessInfo(Doc doc, @Nullable PackageDoc parentDoc) {
        // Boolean.valueOf yields true only for "true" in any case, so a missing or misspelled
        // property counts as false.
        boolean allIncomingMessagesAsLocked = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.allIncomingMessagesAsLocked"));
        boolean useCustomEdmReceivingProcess = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.customEdmReceivingProcess.use"));
        boolean useCustomEdmPackageReceivingProcess = Boolean.valueOf(AppContext.getProperty("thesis.diadoc.customEdmPackageReceivingProcess.use"));

        if (doc instanceof PackageDoc) {
            PackageDoc packageDoc = (PackageDoc) doc;
            // BooleanUtils.isTrue treats a null locked flag as false.
            if (allIncomingMessagesAsLocked
                    || BooleanUtils.isTrue(packageDoc.getLocked())) {

                String procCode = "EdmPackageReceiving";
                String procRoleCode = "EdmCurator";
                String secRole = "EdmCuratorRole";
                String reserveSecRole = "Administrators";

                if (useCustomEdmPackageReceivingProcess) {
                    // Each property falls back on its own: with only procCode set to "X", the
                    // result is ("X", "EdmCurator", "EdmCuratorRole", "Administrators").
                    procCode = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmPackageReceivingProcess.procCode"),
                            procCode
                    );
                    procRoleCode = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmPackageReceivingProcess.procRoleCode"),
                            procRoleCode
                    );
                    secRole = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmPackageReceivingProcess.secRole"),
                            secRole
                    );
                    reserveSecRole = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmPackageReceivingProcess.reserveSecRole"),
                            reserveSecRole
                    );
                }

                return new InboundDocInitProcessInfo(procCode, procRoleCode, secRole, reserveSecRole);
            } else {
                // An unlocked package gets no process.
                return null;
            }

        } else {
            // The global lock flag matters here only when a parent is given; with parentDoc null
            // the code always goes to the receiving branch.
            if (parentDoc != null
                    && (allIncomingMessagesAsLocked || BooleanUtils.isTrue(parentDoc.getLocked()))) {

                // A document inside a locked package does not start its own process.
                return null;

            } else {
                // Example: a plain document with no parent and the custom flag off yields
                // ("EdmReceiving", "EdmCurator", "EdmCuratorRole", "Administrators").
                String procCode = "EdmReceiving";
                String procRoleCode = "EdmCurator";
                String secRole = "EdmCuratorRole";
                String reserveSecRole = "Administrators";

                if (useCustomEdmReceivingProcess) {
                    // Same rule as the package branch, but read from the single-document property
                    // keys.
                    procCode = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmReceivingProcess.procCode"),
                            procCode
                    );
                    procRoleCode = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmReceivingProcess.procRoleCode"),
                            procRoleCode
                    );
                    secRole = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmReceivingProcess.secRole"),
                            secRole
                    );
                    reserveSecRole = StringUtils.defaultIfBlank(
                            AppContext.getProperty("thesis.diadoc.customEdmReceivingProcess.reserveSecRole"),
                            reserveSecRole
                    );
                }

                return new InboundDocInitProcessInfo(procCode, procRoleCode, secRole, reserveSecRole);
            }
        }
    }
}
