/*
 * Turns a typed comment into stored text plus a set of addressed users. The constructor sorts the
 * name-to-user map and scans the text for each name written after "@" or "+". Every match adds
 * that user to addressees and rewrites the mention to carry the base name and the user id.
 * createCardComment then stores the rewritten text and one CardCommentUser per addressee, or the
 * subclass default list when nobody was mentioned.
 */
package com.telsaria.thesis.core.global.cardcommentcreator;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CardCommentUser;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * UserCardCommentCreator is a ready callable component to create a user card comment.
 * Call the method {@link #createCardComment()} to create user card comment, and the method
 * {@link #getAddressees()} to get list of all addressees of the comment.
 */
public class UserCardCommentCreator extends CardCommentCreator {

    public static String NAME = "thesis_UserCardCommentCreator";
    public static String USER_COMMENT_PARAM = "userComment";
    public static String USERS_FOR_MESSAGE_PARAM = "usersForMessage";
    public static String INDEX_FOR_REPEATED_USERS = "indexForRepeatedUsers";

    protected String userComment;
    /**
     * Filled as a side effect of updateCardComment; a HashSet lists a user mentioned several times
     * only once.
     */
    protected Collection<User> addressees = new HashSet<>();
    protected Map<String, User> usersForMessage;
    protected Map<String, Map<User, Integer>> indexForRepeatedUsers;

    public UserCardCommentCreator(Map<String, Object> params) {
        super(params);
        this.userComment = (String)params.get(USER_COMMENT_PARAM);
        // Both maps are assigned before updateCardComment runs, because parsing the text reads
        // them.
        this.indexForRepeatedUsers = (Map<String, Map<User, Integer>>)params.get(INDEX_FOR_REPEATED_USERS);
        initUsersForMessage((Map<String, User>)params.get(USERS_FOR_MESSAGE_PARAM));
        updateCardComment();
    }

    protected void initUsersForMessage(Map<String, User> usersForMessage) {
        // Orders names with more spaces first, and names with equal space counts in reverse
        // alphabetical order. So "Ann Lee" is tried before "Ann", and "Anna" before "Ann".
        this.usersForMessage = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int countSpaces1 = StringUtils.countMatches(o1, " ");
                int countSpaces2 = StringUtils.countMatches(o2, " ");
                if (countSpaces1 == countSpaces2)
                    return -1 * ObjectUtils.compare(o1, o2);
                return countSpaces1 > countSpaces2 ? -1 : 1;
            }
        });
        this.usersForMessage.putAll(usersForMessage);
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
        // Mentions are collected afresh from the new text, so users mentioned only in the previous
        // text are dropped.
        this.addressees = new HashSet<>();
        updateCardComment();
    }

    protected void updateCardComment() {
        if (userComment == null) {
            setComment(null);
            return;
        }
        // The padding gives a mention at the very start a preceding character and one at the very
        // end a following character, as the patterns in findUserNameAndUpdateComment require; trim
        // removes the padding afterwards.
        String comment = " " + userComment + " ";

        for (String userName : usersForMessage.keySet()) {
            comment = findUserNameAndUpdateComment(comment, userName, "@");
            // The "+" sign is escaped because it is a regex quantifier and is spliced into
            // patterns unquoted.
            comment = findUserNameAndUpdateComment(comment, userName, "\\+");
        }

        setComment(comment.trim());
    }

    public Collection<User> getAddressees() {
        return addressees;
    }

    public void setAddressees(Collection<User> addressees) {
        this.addressees = addressees;
    }

    @Override
    public TsCardComment createCardComment() {

        TsCardComment cardComment = super.createCardComment();

        cardComment.setComment(getComment());

        Collection<User> addressees = getAddressees();
        List<CardCommentUser> cardCommentUsers;
        // Explicit mentions take precedence; only when none were found does the subclass hook
        // decide the recipients, and its default sets the list to null.
        if (CollectionUtils.isNotEmpty(addressees)) {
            cardCommentUsers = new ArrayList<>();
            for (User user : addressees) {
                cardCommentUsers.add(createCardCommentUser(cardComment, user));
            }
        } else {
            cardCommentUsers = getDefaultCardCommentUsers(card, cardComment);
        }
        cardComment.setCardCommentUsers(cardCommentUsers);

        return cardComment;
    }

    protected CardCommentUser createCardCommentUser(TsCardComment cardComment, User user) {
        CardCommentUser cardCommentUser = metadata.create(CardCommentUser.class);
        cardCommentUser.setCardComment(cardComment);
        cardCommentUser.setUser(user);

        return cardCommentUser;
    }

    /**
     * A mention is the sign preceded by any character other than that sign and followed by the
     * exact name and then a space or comma. The text comes back unchanged when the name has no
     * user or no mention.
     */
    protected String findUserNameAndUpdateComment(String comment, String userName, String sign) {
        User user = usersForMessage.get(userName);
        if (user != null) {
            Pattern p = Pattern.compile("[^" + sign + "]" + sign + Pattern.quote(userName) + "[ \\,].*");
            Matcher m = p.matcher(comment);
            if (m.find()) {
                addressees.add(user);

                // When the user appears in a group of repeated names, that group's key replaces
                // the indexed name; if several groups contain the user, the last one iterated is
                // used.
                String userNameWithoutIndex = userName;
                for (Map.Entry<String, Map<User, Integer>> stringMapEntry : indexForRepeatedUsers.entrySet()) {
                    if (stringMapEntry.getValue().containsKey(user)) {
                        userNameWithoutIndex = stringMapEntry.getKey();
                    }
                }
                // Every occurrence of the mention is rewritten: the name becomes the base name
                // followed by the user id in parentheses, and the space or comma after it is kept.
                comment = comment.replaceAll("([^" + sign + "]" + sign + ")" + Pattern.quote(userName)+ "([ \\,])", "$1" + sign + userNameWithoutIndex + "(" + user.getId() + ")$2");
            }
        }

        return comment;
    }

    // Method is for the future inheritors
    @Nullable
    protected List<CardCommentUser> getDefaultCardCommentUsers(Card card, TsCardComment cardComment) {
        return null;
    }
}
