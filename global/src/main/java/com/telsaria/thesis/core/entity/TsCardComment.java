/*
 * Derives display forms of a card comment and adds persisted comment fields on top of the base
 * comment entity. The plain form cuts each mention ("@@" or "++", a name, then a UUID in
 * parentheses) down to the bare name. The HTML form is built in a fixed order: escape the raw
 * comment, bold mentions, turn newlines into <br>, park URLs behind placeholders, wrap e-mail
 * addresses in mailto anchors, then restore the URLs as anchors. Each setter fires a property
 * change only when the value really changes.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardComment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Shares storage with the base comment entity and is told apart from it by discriminator value 10.
 */
@Listeners("thesis_TsCardCommentEntityListener")
@Extends(CardComment.class)
@Entity(name = "ts$CardComment")
@DiscriminatorValue("10")
public class TsCardComment extends CardComment {

    static final long serialVersionUID = -5318404882814354914L;

    public static final Pattern AT_COMMERCIAL_USER_NAME_IN_COMMENT_PATTERN =
            Pattern.compile("@@(.*?)\\([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Same shape as the "@@" pattern, but the mention starts with "++".
     */
    public static final Pattern PLUS_USER_NAME_IN_COMMENT_PATTERN =
            Pattern.compile("\\+\\+(.*?)\\([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\)", Pattern.CASE_INSENSITIVE);

    protected static String EMAIL_NAME = "([a-zA-Z[0-9]][a-zA-Z[0-9]\\u005F\\u002E\\u002D]*[a-z||A-Z||0-9]|[a-zA-Z[0-9]])";
    protected static String EMAIL_DOMAIN = "([a-zA-Z[0-9]][a-zA-Z[0-9]\\u005F\\u002E\\u002D]*[a-z||A-Z||0-9])";
    /**
     * The zone after the last dot takes 2 to 8 letters or digits.
     */
    protected static String EMAIL_DOMAIN_ZONE = "([a-zA-Z[0-9]]{2,8})";
    public static final String EMAIL_PATTERN = EMAIL_NAME + "@" + EMAIL_DOMAIN + "\\." + EMAIL_DOMAIN_ZONE;
    public static final String MULTI_EMAIL_PATTERN = EMAIL_PATTERN + "([;,]+[\\s]*" + EMAIL_PATTERN + ")*";
    public static final Pattern MAIL_PATTERN = Pattern.compile(MULTI_EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);

    /**
     * Matches a trailing run of dots, commas, semicolons, colons, numero signs or backslashes at
     * the end of a string.
     */
    public static final String NOT_URL_SYMBOLS_IN_THE_END = "[\\.,;:№\\\\]+$";

    public static final String URL_REGEX = "\\(?" +
            "(http://|https://|ftp://|ftps://|www[.])" +
            "[-A-Za-z0-9А-Яа-я+&@#*/%?=~_()|!:,.;]*" +
            "[-A-Za-z0-9А-Яа-я+&@#*/%=~_()|]";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String FTP = "ftp://";
    public static final String FTPS = "ftps://";

    /**
     * Holds the id of a CardCommentType; the accessors convert between the id and the enum.
     */
    @Column(name = "COMMENT_TYPE")
    protected String commentType;

    @Column(name = "STATE")
    protected String state;

    @Column(name = "OUTCOME")
    protected String outcome;

    @Column(name = "ATTACHMENT_NAME")
    protected String attachmentName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ATTACHMENT_ID")
    protected CardAttachment cardAttachment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ASSIGNMENT_ID")
    protected Assignment assignment;

    /**
     * Child comment-user rows, loaded lazily and sorted by creation time; as a composition they
     * belong to this comment.
     */
    @OrderBy("createTs")
    @OneToMany(mappedBy = "cardComment", fetch = FetchType.LAZY)
    @Composition
    protected List<CardCommentUser> cardCommentUsers;

    /**
     * Not persisted; starts as FALSE on each new instance and is exposed as a system-level
     * meta-property.
     */
    @Transient
    @MetaProperty
    @SystemLevel
    protected Boolean notified = Boolean.FALSE;

    public List<CardCommentUser> getCardCommentUsers() {
        return cardCommentUsers;
    }

    /**
     * Every setter here follows the same steps: read the old value through the getter, assign,
     * read it again, and call propertyChanged only if InstanceUtils.propertyValueEquals says the
     * two differ. A same-value write therefore raises no event.
     */
    public void setCardCommentUsers(List<CardCommentUser> cardCommentUsers) {
        List<CardCommentUser> old = getCardCommentUsers();
        this.cardCommentUsers = cardCommentUsers;
        List<CardCommentUser> newValue = getCardCommentUsers();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("cardCommentUsers", old, newValue);
        }
    }

    public Assignment getAssignment() {
        return assignment;
    }

    public void setAssignment(Assignment assignment) {
        Assignment old = getAssignment();
        this.assignment = assignment;
        Assignment newValue = getAssignment();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("assignment", old, newValue);
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        String old = getState();
        this.state = state;
        String newValue = getState();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("state", old, newValue);
        }
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        String old = getAttachmentName();
        this.attachmentName = attachmentName;
        String newValue = getAttachmentName();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("attachmentName", old, newValue);
        }
    }

    public CardAttachment getCardAttachment() {
        return cardAttachment;
    }

    public void setCardAttachment(CardAttachment cardAttachment) {
        CardAttachment old = getCardAttachment();
        this.cardAttachment = cardAttachment;
        CardAttachment newValue = getCardAttachment();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("cardAttachment", old, newValue);
        }
    }

    public CardCommentType getCommentType() {
        return CardCommentType.fromId(commentType);
    }

    /**
     * Old and new values are compared as enum constants from fromId, not as raw ids; passing null
     * clears the stored id.
     */
    public void setCommentType(CardCommentType type) {
        CardCommentType old = getCommentType();
        commentType = type == null ? null : type.getId();
        CardCommentType newValue = getCommentType();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("commentType", old, newValue);
        }
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        String old = getOutcome();
        this.outcome = outcome;
        String newValue = getOutcome();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("outcome", old, newValue);
        }
    }

    public Boolean getNotified() {
        return notified;
    }

    public void setNotified(Boolean notified) {
        Boolean old = getNotified();
        this.notified = notified;
        Boolean newValue = getNotified();
        if (!InstanceUtils.propertyValueEquals(old, newValue)) {
            propertyChanged("notified", old, newValue);
        }
    }

    /**
     * Computed on each call, not stored.
     */
    @MetaProperty
    public String getSimpleFormatComment() {
        // Null, empty or whitespace-only text comes back unchanged.
        if (StringUtils.isBlank(comment)) return comment;

        String outComment = comment;
        // Example: "ask @@Jo(uuid) and ++Al(uuid)" becomes "ask Jo and Al" after both passes.
        outComment = updateOutCommentIfMatchesPattern(outComment, AT_COMMERCIAL_USER_NAME_IN_COMMENT_PATTERN);
        outComment = updateOutCommentIfMatchesPattern(outComment, PLUS_USER_NAME_IN_COMMENT_PATTERN);
        return outComment;
    }

    @MetaProperty
    public String getHtmlFormatComment() {
        if (StringUtils.isBlank(comment)) return comment;

        // Escaping comes first, so every later step looks for the escaped form of what it found in
        // the raw comment.
        String htmlComment = StringEscapeUtils.escapeHtml(comment);
        htmlComment = updateHtmlCommentIfMatchesPattern(htmlComment, AT_COMMERCIAL_USER_NAME_IN_COMMENT_PATTERN);
        htmlComment = updateHtmlCommentIfMatchesPattern(htmlComment, PLUS_USER_NAME_IN_COMMENT_PATTERN);
        // Runs before URL handling; URLs are split on whitespace, so none spans a newline.
        htmlComment = htmlComment.replaceAll("\n", "<br>");

        List<String> links = new ArrayList<>();
        List<String> formattedLinks = new ArrayList<>();

        // Fills links with each URL's escaped text and formattedLinks with its anchor, both in the
        // order the URLs appear in the comment.
        findUrlsInComment(links, formattedLinks);

        if (CollectionUtils.isNotEmpty(links)) {
            sortByLength(links);
            //заменяем урлы, на $(tezisInnerLink)
            for (String link : links) {
                // replace swaps every occurrence, so a URL written twice yields two placeholders,
                // which its two entries in formattedLinks fill.
                htmlComment = htmlComment.replace(link, "$(tezisInnerLink)");
            }
        }

        // Addresses are found in the raw comment and then located in the HTML by their escaped
        // form.
        Matcher mailMatcher = MAIL_PATTERN.matcher(comment);
        List<String> mails = new ArrayList<>();
        while (mailMatcher.find()) {
            mails.add(mailMatcher.group(0));
        }

        if (CollectionUtils.isNotEmpty(mails)) {
            List<String> escapedEmails = new ArrayList<>();
            List<String> mailToList = new ArrayList<>();
            for (String mail : mails) {
                String escapedEmail = StringEscapeUtils.escapeHtml(mail);
                escapedEmails.add(escapedEmail);
                mailToList.add(String.format("<a href=\"mailto:%s\">%s</a>", escapedEmail, mail));
            }
            // replaceEach makes all replacements in one pass, so text inside an inserted anchor is
            // not searched again.
            htmlComment = StringUtils.replaceEach(htmlComment, escapedEmails.toArray(new String[0]), mailToList.toArray(new String[0]));
        }

        // Addresses are handled while links are still placeholders, so text inside links is untouched.
        if (CollectionUtils.isNotEmpty(links)) {
            //заменяем $(tezisInnerLink) на урлы
            for (String link : formattedLinks) {
                // A literal "$" in a link would be read as a group reference by replaceFirst, so
                // it is escaped as the HTML entity &#36; first. This works only while links and
                // formattedLinks keep the same length.
                htmlComment = htmlComment.replaceFirst("\\$\\(tezisInnerLink\\)", link.replaceAll("\\$", "&#36;"));
            }
        }

        return htmlComment;
    }

    /**
     * Sorts in place by descending length; negating Integer.compare reverses the natural order.
     */
    protected void sortByLength(List<String> formattedLinks) {
        formattedLinks.sort((o1, o2) -> -Integer.compare(o1.length(), o2.length()));
    }

    protected void findUrlsInComment(List<String> links, List<String> formattedLinks) {
        // Splits on whitespace, backslash, double quote, < and >, so any of these characters ends
        // a URL.
        for (String part : comment.split("[\\s\\\\\"<>]")) {
            if (part != null && isContainsUrl(part)) {
                List<String> listURLs = pullLinks(part);
                for (String url : listURLs) {
                    // The escaped form is what the HTML holds after escapeHtml, so it serves as
                    // both the search key and the href; the raw URL is the anchor text.
                    String escapedUrl = StringEscapeUtils.escapeHtml(url);
                    links.add(escapedUrl);
                    url = String.format("<a href=\"%s\"target=\"_blank\">%s</a>", escapedUrl, url);
                    formattedLinks.add(url);
                }
            }
        }
    }

    /**
     * Returns each URL_REGEX match in the text, in order, after trimming surrounding parentheses.
     */
    protected List<String> pullLinks(String text) {
        List<String> links = new ArrayList<>();

        // Compiled anew on each call.
        Pattern p = Pattern.compile(URL_REGEX);
        Matcher m = p.matcher(text);
        while (m.find()) {
            //Избавляемся от внешних скобок
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.contains(")")) {
                urlStr = urlStr.substring(1, urlStr.indexOf(")"));
            }
            links.add(urlStr);
        }
        return links;
    }

    protected boolean isContainsUrl(String text) {
        return text.contains(HTTP) || text.contains(HTTPS) || text.contains(FTP) || text.contains(FTPS);
    }

    /**
     * Runs the pattern on the raw comment rather than on htmlComment, because escaping may change
     * the match text. Each match is escaped to find it in htmlComment and is replaced by the
     * escaped name in <b> tags. replace swaps all copies, so a repeated mention is handled on its
     * first find.
     */
    protected String updateHtmlCommentIfMatchesPattern(String htmlComment, Pattern pattern) {
        Matcher matcher = pattern.matcher(comment);
        while (matcher.find()) {
            if ((matcher.group(0) != null) && (matcher.group(1) != null)) {
                htmlComment = htmlComment.replace(StringEscapeUtils.escapeHtml(matcher.group(0)),
                        "<b>" + StringEscapeUtils.escapeHtml(matcher.group(1)) + "</b>");
            }
        }
        return htmlComment;
    }

    /**
     * Unlike the HTML variant, this matches on the string it edits. The matcher keeps the input it
     * was created with, so rewriting outComment does not disturb the ongoing search, and each copy
     * of a match is swapped at once.
     */
    protected String updateOutCommentIfMatchesPattern(String outComment, Pattern pattern) {
        Matcher matcher = pattern.matcher(outComment);
        while (matcher.find()) {
            if ((matcher.group(0) != null) && (matcher.group(1) != null)) {
                outComment = outComment.replace(matcher.group(0), matcher.group(1));
            }
        }
        return outComment;
    }

    /**
     * Returns each start position of search in text, overlapping ones included, since the next
     * search begins one past the last hit: "aaa" and "aa" give [0, 1].
     */
    protected List<Integer> getIndexes(String text, String search) {
        List<Integer> indexes = new ArrayList<>();
        for (int index = text.indexOf(search); index >= 0; index = text.indexOf(search, index + 1)) {
            indexes.add(index);
        }
        return indexes;
    }
}
