package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.shared.workflow.permission.PackageDocAccessManager;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@ManagedBean(PackageDocAccessData.NAME)
@Scope("prototype")
public class PackageDocAccessData<T extends PackageDoc> extends DocAccessData<T> {

    public static final String NAME = "thesis_packageDocAccessData";

    public PackageDocAccessData(Map<String, Object> params) {
        super(params);
    }

    @Override
    public PackageDocAccessManager<T> getAccessManager() {
        return (PackageDocAccessManager<T>) cardAccessManager;
    }

    /**
     * Read directly from the package manager, without the read-only-by-security check.
     */
    public boolean isLockedFieldEditable() {
        return getAccessManager().isLockedFieldEditable();
    }

    /**
     * Package docs never show the registration button, whatever role or archive state.
     */
    @Override
    public boolean getRegistrationButtonVisible() {
        return false;
    }
}
