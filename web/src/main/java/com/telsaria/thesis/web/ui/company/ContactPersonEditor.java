/*
 * Edits a contact person and keeps the displayed name in step with the name parts through a
 * name-builder listener on the datasource. The listener's pattern follows the initialsFirst flag:
 * new items take it from TmConfig, loaded items from their stored value, and a toggle of the
 * checkbox swaps in a fresh listener and reformats the name at once.
 */
package com.telsaria.thesis.web.ui.company;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.app.security.user.NameBuilderListener;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.ContactPerson;

import java.text.ParseException;
import java.util.Map;

import javax.inject.Inject;

public class ContactPersonEditor extends AbstractEditor<ContactPerson> {

    @Inject
    protected CheckBox initialsFirst;

    @Inject
    protected TextField name;

    @Inject
    protected Datasource<ContactPerson> contactPersonDs;

    @Inject
    protected Security security;

    /**
     * Name pattern in use; set only by addNameBuildListener and read when building the listener
     * and formatting the name.
     */
    protected String pattern_;

    protected NameBuilderListener<ContactPerson> nameBuilderListener;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initialsFirst.addValueChangeListener(e -> {
            // Only a change from a non-null previous value rebuilds the listener and rewrites the
            // name field.
            if (e.getPrevValue() != null) {
                if (nameBuilderListener != null) {
                    contactPersonDs.removeItemPropertyChangeListener(nameBuilderListener);
                }
                addNameBuildListener(e.getValue());
                ContactPerson contactPerson = getItem();
                // Recomputes the name at once with the new pattern rather than waiting for a name
                // part to change.
                name.setValue(getFormattedName(contactPerson));
            }
        });
    }

    @Override
    protected void initNewItem(ContactPerson item) {
        // New contact persons start with the system-wide initials-first setting.
        boolean isInitialsFirstConfigValue = AppBeans.get(Configuration.class).getConfig(TmConfig.class).getIsPersonInitialsFirst();
        item.setInitialsFirst(isInitialsFirstConfigValue);
        addNameBuildListener(item.getInitialsFirst());
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        ContactPerson contactPerson = getItem();
        // The checkbox is editable only if the user may update this entity type.
        initialsFirst.setEditable(security.isEntityOpPermitted(contactPerson.getMetaClass(), EntityOp.UPDATE));
        // Items with no stored initialsFirst get no listener here.
        if (contactPerson.getInitialsFirst() != null) {
            addNameBuildListener(contactPerson.getInitialsFirst());
        }
    }

    protected NameBuilderListener<ContactPerson> getNameBuilderListener() {
        return new ContactPersonNameBuilderListener(pattern_);
    }

    protected void addNameBuildListener(Boolean initialsFirst) {
        // The pattern must be set first, because getNameBuilderListener passes pattern_ into the
        // new listener.
        pattern_ = getPattern_(initialsFirst);
        // Detaching the old listener before adding the new one keeps at most one builder attached
        // to the datasource.
        if (nameBuilderListener != null) {
            contactPersonDs.removeItemPropertyChangeListener(nameBuilderListener);
        }
        nameBuilderListener = getNameBuilderListener();
        contactPersonDs.addItemPropertyChangeListener(nameBuilderListener);
    }

    protected String getPattern_(Boolean initialsFirst) {
        // true picks a fixed initials-first pattern; false takes cuba.user.fullNamePattern from
        // the application properties.
        return initialsFirst ? "{F|. }{M|. }{LL|}" : AppContext.getProperty("cuba.user.fullNamePattern");
    }

    protected String getFormattedName(ContactPerson contactPerson) {
        // A pattern that fails to parse yields an empty name instead of an error.
        try {
            return UserUtils.formatName(pattern_, contactPerson.getFirstName(), contactPerson.getLastName(), contactPerson.getMiddleName());
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Binds the generic builder to this editor's window and the chosen pattern.
     */
    protected class ContactPersonNameBuilderListener extends NameBuilderListener {

        public ContactPersonNameBuilderListener(String pattern) {
            window = (Window) ContactPersonEditor.this.frame;
            this.pattern = pattern;
        }

        protected boolean isGeneratingDisplayName(String pattern, String firstName, String lastName,
                                                  String middleName, String property, Object prevValue) {
            return false;
        }
    }
}
