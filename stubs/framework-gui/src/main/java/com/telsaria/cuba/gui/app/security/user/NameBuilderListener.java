/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.user;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.global.UserUtils;

import java.text.ParseException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps an item's {@code name} composed from its {@code firstName}, {@code lastName} and {@code middleName} by
 * the pattern ({@code cuba.user.fullNamePattern} by default): when a name part changes and the name is still the
 * generated one (empty, or the one the previous parts gave), the name is composed again.
 */
public class NameBuilderListener<T extends Entity> implements Datasource.ItemPropertyChangeListener<T> {

    protected Window window;
    protected String pattern;
    protected String currentName;

    public NameBuilderListener() {
    }

    public NameBuilderListener(Datasource<T> datasource) {
        this.pattern = AppContext.getProperty("cuba.user.fullNamePattern");
    }

    @Override
    public void itemPropertyChanged(Datasource.ItemPropertyChangeEvent<T> e) {
        String property = e.getProperty();
        if (!"firstName".equals(property) && !"lastName".equals(property) && !"middleName".equals(property)) {
            return;
        }
        T item = e.getItem();
        currentName = item.getValue("name");
        String firstName = item.getValue("firstName");
        String lastName = item.getValue("lastName");
        String middleName = item.getValue("middleName");
        if (!isGeneratingDisplayName(pattern, firstName, lastName, middleName, property, e.getPrevValue())) {
            return;
        }
        String name = format(firstName, lastName, middleName);
        if (name != null) {
            item.setValue("name", name);
        }
    }

    /** Whether the item's name is the generated one: empty, or what the parts gave before this change. */
    protected boolean isGeneratingDisplayName(String pattern, String firstName, String lastName,
                                              String middleName, String property, Object prevValue) {
        if (StringUtils.isEmpty(currentName)) {
            return true;
        }
        String prevFirst = "firstName".equals(property) ? (String) prevValue : firstName;
        String prevLast = "lastName".equals(property) ? (String) prevValue : lastName;
        String prevMiddle = "middleName".equals(property) ? (String) prevValue : middleName;
        return Objects.equals(currentName, format(prevFirst, prevLast, prevMiddle));
    }

    protected String format(String firstName, String lastName, String middleName) {
        String p = StringUtils.isBlank(pattern) ? "{LL| }{F|. }{M|.}" : pattern;
        try {
            return UserUtils.formatName(p, firstName, lastName, middleName);
        } catch (ParseException ex) {
            return null;
        }
    }
}
