/*
 * Plain field model shaped like the editor's JSON configuration, turned into JSON by Gson from its
 * public field names. Nested objects are created eagerly, so code filling the model can assign
 * into them without null checks. By default Gson leaves out null fields, so unset Strings,
 * Booleans and lists do not appear in the output. Primitive boolean and int fields always appear,
 * as false and 0 when never set. Some fields start with defaults: type "desktop", both mode fields
 * "edit", and lang "en".
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

import com.google.gson.Gson;

import java.util.List;

public class OnlyOfficeConfModel {
    public String type = "desktop";
    public String mode = "edit";
    public String documentType;
    public Document document = new Document();
    public EditorConfig editorConfig = new EditorConfig();
    /**
     * Left null, and so absent from the JSON, unless a signed token is attached before
     * serialization.
     */
    public String token;

    public class Document {
        public String title;
        public String url;
        public String fileType;
        public String key;
        public Permissions permissions = new Permissions();
        public DocInfo info = new DocInfo();
    }

    public class Permissions {
        /**
         * Boxed Booleans, so a permission left unset is dropped from the JSON instead of being
         * sent as false.
         */
        public Boolean comment;
        public Boolean download;
        public Boolean edit;
        public Boolean fillForms;
        public Boolean modifyFilter;
        public Boolean modifyContentControl;
        public Boolean review;
        public Boolean print;
    }

    public class DocInfo {
        public String folder;
        public String owner;
        public String uploaded;
        public List<SharingSettingsItem> sharingSettings;
    }

    /**
     * Static so the item can be built with a plain new expression without an enclosing model
     * instance, as the list mapping in the configuration class does; RecentDocItem is static for
     * the same reason.
     */
    public static class SharingSettingsItem {
        public String permissions;
        public String user;
    }

    public class EditorConfig {
        public String mode = "edit";
        public String callbackUrl;
        public String lang = "en";
        public User user = new User();
        public Customization customization = new Customization();
        public Embedded embedded = new Embedded();
        public String region;

        public List<RecentDocItem> recent;

        public String createUrl;

        public EditorPluginsConfig plugins = new EditorPluginsConfig();

        public class User {
            public String id;
            public String name;
        }

        public class Customization {
            public Goback goback = new Goback();
            /**
             * Primitive flags, unlike the Permissions Booleans, so every customization flag is
             * always written out.
             */
            public boolean toolbarNoTabs;
            public boolean autosave;
            public boolean chat;
            public boolean commentAuthorOnly;
            public boolean comments;
            public boolean compactHeader;
            public boolean compactToolbar;
            public boolean help;
            public boolean hideRightMenu;
            public boolean mentionShare;
            public String reviewDisplay;
            public boolean showReviewChanges;
            public boolean spellcheck;
            public String unit;
            public int zoom;

            public class Goback{
                public String url;
                public String text;
                public Boolean requestClose;
                public Boolean blank;
            }
        }

        public class Embedded {
            public String saveUrl;
            public String embedUrl;
            public String shareUrl;
            public String toolbarDocked;
        }

        public class EditorPluginsConfig {
            public List<String> autostart;
            public List<String> pluginsData;
        }
    }

    public static class RecentDocItem {
        public String folder;
        public String title;
        public String url;
    }

    /**
     * Builds a new Gson with default settings on each call, so nulls are skipped and output is
     * compact.
     */
    public static String serialize(OnlyOfficeConfModel model) {
        Gson gson = new Gson();
        return gson.toJson(model);
    }
}
