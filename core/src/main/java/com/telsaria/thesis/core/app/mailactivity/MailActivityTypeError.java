/*
 * Lists the kinds of mail-activity error, each tied to a fixed string id that getId returns and
 * fromId maps back to the constant.
 */
package com.telsaria.thesis.core.app.mailactivity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum MailActivityTypeError implements EnumClass<String> {
    ILLEGAL_ACTION("illegalActionMsg"),
    NO_COMMENT("noCommentMsg"),
    ATTACHMENTS("attachmentsMsg"),
    ILLEGAL_SUBJECT("illegalSubjectMsg"),
    PARSING_LETTER("parsingLetter"),
    NOT_VALID_EMAIL("notValidEmail"),
    CARD_DELETED("deletedCardMsg"),
    ATTACHMENTS_SIZE_EXCEED("attachmentsSizeExceedMsg"),
    NO_ADD_ATTACHMENTS("noAddAttachmentsMsg"),
    ;

    private String id;

    MailActivityTypeError(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The switch has one case per constant and is case-sensitive. A null or unknown id returns
     * null instead of throwing. Example: "parsingLetter" yields PARSING_LETTER. A new constant
     * needs its own case here, or its id will map to null.
     */
    public static MailActivityTypeError fromId(String id) {
        if (id == null)
            return null;
        switch (id) {
            case "illegalActionMsg" : return ILLEGAL_ACTION;
            case "noCommentMsg" : return NO_COMMENT;
            case "attachmentsMsg" : return ATTACHMENTS;
            case "illegalSubjectMsg" : return ILLEGAL_SUBJECT;
            case "parsingLetter" : return PARSING_LETTER;
            case "notValidEmail" : return NOT_VALID_EMAIL;
            case "deletedCardMsg" : return CARD_DELETED;
            case "attachmentsSizeExceedMsg" : return ATTACHMENTS_SIZE_EXCEED;
            case "noAddAttachmentsMsg" : return NO_ADD_ATTACHMENTS;
            default:
                return null;
        }
    }
}
