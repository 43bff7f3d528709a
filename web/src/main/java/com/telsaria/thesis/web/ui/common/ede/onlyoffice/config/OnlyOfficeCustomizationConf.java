/*
 * Holds the editor's customization settings as fields with defaults already filled in, plus a
 * nested Goback holding a url, a text and two flags. The constructor always creates a Goback, so
 * chained calls such as getGoback().setUrl work without a null check. Every other field starts at
 * a fixed default, for example autosave true, zoom 100 and unit CENTIMETERS. The getters and
 * setters only read and write fields, with no validation.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

public class OnlyOfficeCustomizationConf {
    /**
     * Non-null after construction. setGoback(null) would make chained calls such as the builder's
     * getGoback().setText throw NullPointerException.
     */
    protected Goback goback;
    protected boolean toolbarNoTabs = false;
    protected boolean autosave = true;
    protected boolean chat = true;
    protected boolean commentAuthorOnly = false;
    protected boolean comments = true;
    protected boolean compactHeader = false;
    protected boolean compactToolbar = false;
    protected boolean help = true;
    protected boolean hideRightMenu = false;
    protected boolean mentionShare = true;
    /**
     * Starts as ORIGINAL until the builder's setEditorReviewDisplay replaces it.
     */
    protected OnlyOfficeEditorReviewDisplayType reviewDisplay = OnlyOfficeEditorReviewDisplayType.ORIGINAL;
    protected boolean showReviewChanges = false;
    protected boolean spellcheck = true;
    protected OnlyOfficeEditorUnitType unit = OnlyOfficeEditorUnitType.CENTIMETERS;
    /**
     * Starts at 100; setZoom stores any int as given, including 0 or negative values.
     */
    protected int zoom = 100;

    /**
     * Groups the go-back settings: a url, a text and two flags that default to true.
     */
    public static class Goback {
        /**
         * Leaves url and text null while both flags keep their true initializers.
         */
        public Goback() {
        }

        /**
         * Overwrites all four fields, including the two flag defaults.
         */
        public Goback(String url, String text, boolean requestClose, boolean blank) {
            this.url = url;
            this.text = text;
            this.requestClose = requestClose;
            this.blank = blank;
        }

        protected String url;
        protected String text;
        protected boolean requestClose = true;
        protected boolean blank = true;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean getRequestClose() {
            return requestClose;
        }

        public void setRequestClose(boolean requestClose) {
            this.requestClose = requestClose;
        }

        public boolean getBlank() {
            return blank;
        }

        public void setBlank(boolean blank) {
            this.blank = blank;
        }
    }

    public OnlyOfficeCustomizationConf() {
        this.goback = new Goback();
    }

    public Goback getGoback() {
        return goback;
    }

    public void setGoback(Goback goback) {
        this.goback = goback;
    }

    public boolean getToolbarNoTabs() {
        return toolbarNoTabs;
    }

    public void setToolbarNoTabs(boolean toolbarNoTabs) {
        this.toolbarNoTabs = toolbarNoTabs;
    }

    public boolean getAutosave() {
        return autosave;
    }

    public void setAutosave(boolean autosave) {
        this.autosave = autosave;
    }

    public boolean getChat() {
        return chat;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    public boolean getCommentAuthorOnly() {
        return commentAuthorOnly;
    }

    public void setCommentAuthorOnly(boolean commentAuthorOnly) {
        this.commentAuthorOnly = commentAuthorOnly;
    }

    public boolean getComments() {
        return comments;
    }

    public void setComments(boolean comments) {
        this.comments = comments;
    }

    public boolean getCompactHeader() {
        return compactHeader;
    }

    public void setCompactHeader(boolean compactHeader) {
        this.compactHeader = compactHeader;
    }

    public boolean getCompactToolbar() {
        return compactToolbar;
    }

    public void setCompactToolbar(boolean compactToolbar) {
        this.compactToolbar = compactToolbar;
    }

    public boolean getHelp() {
        return help;
    }

    public void setHelp(boolean help) {
        this.help = help;
    }

    public boolean getHideRightMenu() {
        return hideRightMenu;
    }

    public void setHideRightMenu(boolean hideRightMenu) {
        this.hideRightMenu = hideRightMenu;
    }

    public boolean getMentionShare() {
        return mentionShare;
    }

    public void setMentionShare(boolean mentionShare) {
        this.mentionShare = mentionShare;
    }

    public OnlyOfficeEditorReviewDisplayType getReviewDisplay() {
        return reviewDisplay;
    }

    public void setReviewDisplay(OnlyOfficeEditorReviewDisplayType reviewDisplay) {
        this.reviewDisplay = reviewDisplay;
    }

    public boolean getShowReviewChanges() {
        return showReviewChanges;
    }

    public void setShowReviewChanges(boolean showReviewChanges) {
        this.showReviewChanges = showReviewChanges;
    }

    public boolean getSpellcheck() {
        return spellcheck;
    }

    public void setSpellcheck(boolean spellcheck) {
        this.spellcheck = spellcheck;
    }

    public OnlyOfficeEditorUnitType getUnit() {
        return unit;
    }

    public void setUnit(OnlyOfficeEditorUnitType unit) {
        this.unit = unit;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
