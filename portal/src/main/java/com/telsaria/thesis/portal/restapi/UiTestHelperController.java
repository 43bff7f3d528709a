/*
 * Exposes a POST endpoint at /testing/user that, inside the REST session given by the "s"
 * parameter, creates a platform user from a JSON body. Optional email, name and password fields
 * are copied onto a new User. The group is looked up by name, with a fixed default, and each
 * comma-separated role name becomes a UserRole link. The user and its role links are gathered in
 * one CommitContext and saved with a single commit, so a missing group or role throws before
 * anything is stored.
 */
package com.telsaria.thesis.portal.restapi;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.portal.restapi.Authentication;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Its fields are injected by the container and shared by every request to this controller.
 */
@Controller
public class UiTestHelperController {
    @Inject
    protected Authentication authentication;
    @Inject
    protected DataService dataService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected PasswordEncryption passwordEncryption;

    @RequestMapping(value = "/testing/user", method = RequestMethod.POST)
    public void createTask(HttpServletResponse response,
                           @RequestParam(value = "s") String sessionId,
                           @RequestBody String requestContent) throws IOException, JSONException {
        // When begin returns false the request gets 403 and its body is never parsed.
        if (authentication.begin(sessionId)) {
            try {
                // At first we get data from request
                JSONObject requestJSON = new JSONObject(requestContent);
                // Collects every entity to save: the user goes in first, and the loop below
                // appends the role links.
                CommitContext commitContext = new CommitContext(new Entity[0]);

                User user = metadata.create(User.class);
                commitContext.getCommitInstances().add(user);

                // optString yields an empty string for an absent key, so missing fields are simply
                // left unset on the user.
                String email = requestJSON.optString("email");
                if (!StringUtils.isEmpty(email)) {
                    user.setEmail(email);
                }

                String name = requestJSON.optString("name");
                // The same value serves as both display name and login.
                if (!StringUtils.isEmpty(name)) {
                    user.setName(name);
                    user.setLogin(name);
                }

                String password = requestJSON.optString("password");
                if (!StringUtils.isEmpty(password)) {
                    // The hash is computed from the new user's id together with the plain
                    // password, so it is taken after the user is created.
                    String passwordHash = passwordEncryption.getPasswordHash(user.getId(), password);
                    user.setPassword(passwordHash);
                }

                String stringGroup = requestJSON.optString("group");
                // An absent or empty group field falls back to a fixed default group name.
                if (StringUtils.isEmpty(stringGroup)) {
                    // default group name
                    stringGroup = "Ограниченный доступ";
                }

                // we use the data service of CUBA platform to load entities from DB
                LoadContext loadContext = new LoadContext(Group.class);
                LoadContext.Query query = new LoadContext.Query(
                        "select g from sec$Group g where g.name = :name");
                loadContext.setQuery(query);
                query.setParameter("name", stringGroup);
                Group group = (Group) dataService.load(loadContext);

                // A null result, meaning no group has that name, throws here. Nothing has been
                // committed yet, and the finally block still ends the session.
                Preconditions.checkNotNullArgument(group, "There is no group with the name: " + stringGroup);

                user.setGroup(group);

                String roles = requestJSON.optString("roles");
                if (!StringUtils.isEmpty(roles)) {
                    // load each role with specified name and attach to the user

                    String[] rolesNames = roles.split(",");
                    for (String stringRole : rolesNames) {
                        loadContext = new LoadContext(Role.class);
                        // A role matches on either name or locName.
                        query = new LoadContext.Query(
                                "select r from sec$Role r where r.name = :name or r.locName = :name");

                        query.setParameter("name", stringRole);
                        loadContext.setQuery(query);
                        Role role = (Role) dataService.load(loadContext);
                        Preconditions.checkNotNullArgument(role, "There is no role with the name: " + stringRole);

                        UserRole userRole = metadata.create(UserRole.class);
                        userRole.setUser(user);
                        userRole.setRole(role);
                        commitContext.getCommitInstances().add(userRole);
                    }
                }

                // Saves the user and all its role links together, and any earlier exception skips
                // this call.
                dataService.commit(commitContext);
            } finally {
                // Runs on success and on any exception, so the session begun above is always
                // ended.
                authentication.end();
            }
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
