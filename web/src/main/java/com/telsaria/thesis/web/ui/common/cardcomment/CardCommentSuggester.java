/*
 * Offers user mentions as autocomplete suggestions in a comment text area. When the text ends with
 * a fragment after '@' or '+' that begins at the cursor, it asks CardCommentService for matching
 * users. The returned list holds the holders of the card roles first, then one entry that inserts
 * all of them, then the other matches, each with an orderId. Every suggested user is stored in a
 * display-name-to-user map, where equal names get numbered suffixes, so the mention text can later
 * be turned back into a User through getAllUserForMessage and getIndexForRepeatedUsers.
 */
package com.telsaria.thesis.web.ui.common.cardcomment;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.gui.components.autocomplete.AutoCompleteSupport;
import com.telsaria.cuba.gui.components.autocomplete.Suggester;
import com.telsaria.cuba.gui.components.autocomplete.Suggestion;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.global.cardcommentcreator.CardCommentUserName;
import com.telsaria.thesis.gui.components.suggestiontextarea.OrderedSuggestion;
import com.telsaria.thesis.gui.components.suggestiontextarea.SuggestionTextArea;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.server.WebBrowser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CardCommentSuggester implements Suggester {

    /**
     * Matches a space or comma, then '@' or '+', then a run with no space or comma that reaches
     * the end of the text; group 1 is that run.
     */
    public static final Pattern SEARCH_USER_STR_PATTERN = Pattern.compile("^.*[ ,][@+]([^ ,]*)$");
    protected static final int DEFAULT_EQUALS_KEY_CODE = 187;
    protected static final int FIREFOX_EQUALS_KEY_CODE = 61;

    protected CardCommentTextAreaFrame cardCommentTextAreaFrame;
    protected SuggestionTextArea suggesterTextArea;
    protected List<CardRole> roles;
    protected int countSuggestions;

    protected CardCommentService cardCommentService = AppBeans.get("thesis_CardCommentService");
    protected CardCommentUserName cardCommentUserName = AppBeans.getPrototype(CardCommentUserName.NAME);
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);
    protected Messages messages = AppBeans.get(Messages.NAME);

    protected Map<String, User> usersForMessage = new HashMap<>();
    protected Map<String, Map<User, Integer>> indexForRepeatedUsers = new HashMap<>();

    public CardCommentSuggester(CardCommentTextAreaFrame cardCommentTextAreaFrame,
                                SuggestionTextArea suggesterTextArea,
                                List<CardRole> roles,
                                int countSuggestions) {
        this.cardCommentTextAreaFrame = cardCommentTextAreaFrame;
        this.suggesterTextArea = suggesterTextArea;
        this.roles = roles;
        this.countSuggestions = countSuggestions;
    }

    public void bindSuggestionKeyCombinations() {
        WebBrowser webBrowser = AppUI.getCurrent().getPage().getWebBrowser();
        // Firefox reports a different key code for the equals key, so the code bound with Shift
        // depends on the browser.
        int equalsKeyCode = webBrowser.isFirefox() ? FIREFOX_EQUALS_KEY_CODE : DEFAULT_EQUALS_KEY_CODE;
        // Needs a current AppUI to read the browser; binds Shift+2, the plus key with no modifier
        // and Shift with the equals key.
        suggesterTextArea.bindSuggestionKeyCombination(KeyCombination.Key.KEY2.getCode(), KeyCombination.Modifier.SHIFT.getCode())
                .bindSuggestionKeyCombination(KeyCombination.Key.PLUS.getCode(), 0)
                .bindSuggestionKeyCombination(equalsKeyCode, KeyCombination.Modifier.SHIFT.getCode());
    }

    @Override
    public List<Suggestion> getSuggestions(AutoCompleteSupport source, String text, int cursorPosition) {
        // Line breaks become spaces, so a mention typed after a newline is still preceded by a
        // space and the pattern matches.
        text = text.replaceAll("\\n", " ").replaceAll("\\r", " ");
        // leading space lets a mention at the very start of the text match the pattern
        Matcher userMatcher = SEARCH_USER_STR_PATTERN.matcher(" " + text);
        // The added space shifts every index by one, so this requires the fragment to start
        // exactly at cursorPosition; for "hi @jo" group 1 starts at 5 in the padded text, which
        // matches cursorPosition 4.
        if (userMatcher.find() && userMatcher.start(1) == cursorPosition + 1) {
            return getUsersSuggestions(userMatcher.group(1), cursorPosition);
        } else {
            return new ArrayList<>();
        }
    }

    protected List<Suggestion> getUsersSuggestions(String startText, int cursorPosition) {
        List<User> users = getUsersForSuggestion(startText);
        if (users == null) {
            users = new ArrayList<>();
        }
        // The current or substituted user is never offered.
        users.remove(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        for (User user : users) {
            addUserForMessage(cardCommentUserName.getUserName(user), user);
        }

        // getUsersFromRoles also removes role holders from users, so the loop below does not list
        // them a second time.
        List<Suggestion> suggestions = new ArrayList<>(getUsersFromRoles(users, cursorPosition));

        for (final User user : users) {
            String userDisplay = getUserName(user);
            suggestions.add(createSuggestion(userDisplay, userDisplay + ",", cursorPosition, getUserPriority(user)));
        }
        return suggestions;
    }

    protected List<User> getUsersForSuggestion(String startText) {
        return cardCommentService.getUsersForSuggestion(startText, countSuggestions);
    }

    /**
     * Lower numbers mark users with more name fields set: a user with no first name but a last
     * name gets 3, and one with none of the three gets 5; role entries use 1 and the all-users
     * entry 0.
     */
    protected int getUserPriority(User user) {
        if (StringUtils.isEmpty(user.getFirstName())) {
            if (StringUtils.isEmpty(user.getLastName())) {
                if (StringUtils.isEmpty(user.getName())) {
                    return 5;
                } else {
                    return 4;
                }
            } else {
                return 3;
            }
        } else {
            return 2;
        }
    }

    protected List<Suggestion> getUsersFromRoles(List<User> usersForSuggestions, int cursorPosition) {
        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        List<Suggestion> suggestions = new ArrayList<>();
        List<User> processedUsers = new ArrayList<>();
        StringBuilder allProcUsersNames = new StringBuilder();

        for (final CardRole cardRole : roles) {
            final User user = cardRole.getUser();
            // Skips roles with no user, the current user and users already listed under another
            // role.
            if (user != null && !currentUser.equals(user) && !processedUsers.contains(user)) {
                if (allProcUsersNames.length() > 0) {
                    allProcUsersNames.append("@");
                }
                addUserForMessage(cardCommentUserName.getUserName(user), user);
                String userName = getUserName(user);
                // Names are joined as "A, @B, " so that the all-users value inserts one mention
                // per holder.
                allProcUsersNames.append(userName).append(", ");
                String userDisplay = userName + " (" + cardRole.getProcRole().getName() + ")";
                processedUsers.add(user);
                usersForSuggestions.remove(user);

                String suggestionValue = userName + ",";
                suggestions.add(createSuggestion(userDisplay, suggestionValue, cursorPosition, 1));
            }
        }
        if (allProcUsersNames.length() != 0) {
            suggestions.add(createSuggestion(
                    messages.getMessage(this.getClass(), "allProcUsers"),
                    allProcUsersNames.toString(),
                    cursorPosition,
                    0));
        }
        return suggestions;
    }

    /**
     * A space is appended to every value so that typing continues after the inserted name.
     */
    protected OrderedSuggestion createSuggestion(String caption, String value, int cursorPosition, int orderId) {
        return new OrderedSuggestion(suggesterTextArea.getAutoCompleteSupport(),
                caption,
                value + " ",
                "",
                cursorPosition,
                cursorPosition + 10,
                orderId);
    }


    public Map<String, User> getAllUserForMessage() {
        return usersForMessage;
    }

    public Map<String, Map<User, Integer>> getIndexForRepeatedUsers() {
        return indexForRepeatedUsers;
    }

    /**
     * Two different users with the same name X are stored as "X (1)" and "X (2)": the first user
     * is moved to "X (1)", both get indexes in indexForRepeatedUsers, and the new one is stored
     * under its index.
     */
    public void addUserForMessage(String userName, User user) {
        if (usersForMessage.containsKey(userName) && !usersForMessage.containsValue(user)) {
            User firstRepeatedUser = usersForMessage.get(userName);
            HashMap<User, Integer> users = new HashMap<>();
            users.put(firstRepeatedUser, 1);
            users.put(user, 2);
            indexForRepeatedUsers.put(userName, users);
            usersForMessage.remove(userName);
            usersForMessage.put(userName + " (1)", firstRepeatedUser);
        }
        // Once a name is in the index map, each later user gets the next number, a third user
        // becomes "X (3)", and a user already indexed keeps its number.
        if (indexForRepeatedUsers.containsKey(userName)) {
            userName = addIndexForRepeatedUsers(userName, user);
        }
        usersForMessage.put(userName, user);
    }

    protected String addIndexForRepeatedUsers(String userName, User user) {
        Map<User, Integer> repeatedUsersForUserName = indexForRepeatedUsers.get(userName);
        Integer index = repeatedUsersForUserName.get(user);
        if (index == null) {
            index = repeatedUsersForUserName.size() + 1;
            repeatedUsersForUserName.put(user, index);
        }
        return userName + " (" + index + ")";
    }

    /**
     * Searches the map by value and returns the stored key, suffix included; an unregistered user
     * gives an empty string.
     */
    public String getUserName(User user) {
        for (String userName : usersForMessage.keySet()) {
            if (usersForMessage.get(userName).equals(user)) {
                return userName;
            }
        }
        return "";
    }

    /**
     * Both maps are cleared together, because the index map holds entries for names whose users
     * are stored in usersForMessage.
     */
    public void clearUsersForMessage() {
        usersForMessage.clear();
        indexForRepeatedUsers.clear();
    }
}
