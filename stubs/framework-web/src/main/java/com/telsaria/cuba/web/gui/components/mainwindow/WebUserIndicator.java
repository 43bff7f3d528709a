/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.mainwindow.UserIndicator;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * The user indicator over a Vaadin CSS layout: a label with the session user, or, when the user substitutes
 * others, a combo box of the user and the users substituted (choosing one substitutes it).
 */
public class WebUserIndicator extends WebAbstractComponent<CssLayout> implements UserIndicator {

    protected Label userNameLabel;
    protected ComboBox<User> userComboBox;

    public WebUserIndicator() {
        component = new CssLayout();
        component.setPrimaryStyleName("c-userindicator");
    }

    @Override
    public void refreshUserSubstitutions() {
        component.removeAllComponents();
        userNameLabel = null;
        userComboBox = null;

        UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
        UserSession session = uss.getUserSession();
        if (session == null) {
            return;
        }
        List<User> users = new ArrayList<>();
        for (UserSubstitution substitution : getUserSubstitutions()) {
            if (substitution.getSubstitutedUser() != null) {
                users.add(substitution.getSubstitutedUser());
            }
        }
        if (users.isEmpty()) {
            userNameLabel = new Label(getSubstitutedUserCaption(session.getUser()));
            userNameLabel.setStyleName("c-user-select-label");
            component.addComponent(userNameLabel);
        } else {
            users.add(0, session.getUser());
            userComboBox = new ComboBox<>();
            userComboBox.setEmptySelectionAllowed(false);
            userComboBox.setItems(users);
            userComboBox.setItemCaptionGenerator(this::getSubstitutedUserCaption);
            userComboBox.setValue(session.getCurrentOrSubstitutedUser());
            userComboBox.setStyleName("c-user-select-combobox");
            // choosing a user works on as that user
            userComboBox.addValueChangeListener(e -> {
                if (e.isUserOriginated() && e.getValue() != null
                        && !e.getValue().equals(session.getCurrentOrSubstitutedUser())) {
                    new com.telsaria.cuba.web.actions.ChangeSubstUserAction(e.getValue()).actionPerform(this);
                }
            });
            component.addComponent(userComboBox);
        }
    }

    protected String getSubstitutedUserCaption(User user) {
        return user.getName() != null ? user.getName() + " [" + user.getLogin() + "]" : user.getLogin();
    }

    /** The substitutions of the session user that are in force now. */
    protected List<UserSubstitution> getUserSubstitutions() {
        UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
        TimeSource timeSource = AppBeans.get(TimeSource.NAME);
        DataService dataService = AppBeans.get(DataService.NAME);
        LoadContext<UserSubstitution> ctx = new LoadContext<>(UserSubstitution.class);
        ctx.setQueryString("select us from sec$UserSubstitution us where us.user.id = :userId"
                + " and (us.endDate is null or us.endDate >= :currentDate)"
                + " and (us.startDate is null or us.startDate <= :currentDate)")
                .setParameter("userId", uss.getUserSession().getUser().getId())
                .setParameter("currentDate", timeSource.currentTimestamp());
        return dataService.loadList(ctx);
    }
}
