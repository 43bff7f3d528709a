/*
 * Holds fixed settings for the online document server integration. These are relative endpoint
 * paths with matching format templates, and the interface and spell-check locales the server
 * supports. They also cover the file extensions accepted for editing and for preview, and the
 * process variable names that control online editing. The combined extension lists are built from
 * the per-kind lists during static initialization.
 */
package com.telsaria.thesis.core.app;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OnlyOfficeConstants {
    public static final String DEFAULT_API_RELATIVE_URL_PATH = "/web-apps/apps/api/documents/api.js";
    /**
     * The %s is filled, e.g. by String.format, with the server's base address. Since the path
     * starts with a slash, that address should end without one, otherwise the result holds a
     * double slash.
     */
    public static final String DEFAULT_API_RELATIVE_URL_PATH_TEMPLATE = "%s" + DEFAULT_API_RELATIVE_URL_PATH;

    public static final String DEFAULT_COMMAND_SERVICE_RELATIVE_URL_PATH = "/coauthoring/CommandService.ashx";
    public static final String DEFAULT_COMMAND_SERVICE_RELATIVE_URL_PATH_TEMPLATE = "%s" + DEFAULT_COMMAND_SERVICE_RELATIVE_URL_PATH;

    public static final String DEFAULT_CONVERT_SERVICE_RELATIVE_URL_PATH = "/ConvertService.ashx";
    public static final String DEFAULT_CONVERT_SERVICE_RELATIVE_URL_PATH_TEMPLATE = "%s" + DEFAULT_CONVERT_SERVICE_RELATIVE_URL_PATH;

    /**
     * Two-letter language codes accepted for the editor interface language.
     */
    public static final List<String> SUPPORTED_LANG_LOCALES = Arrays.asList(
            "bg", "cs", "da", "de", "en", "es", "fi", "fr", "hu", "id", "it", "ja", "ko",
            "lv", "nb", "nl", "pl", "pt", "ru", "sk", "sl", "sv", "tr", "uk", "vi", "zh"
    );
    /**
     * Full language-region tags, some with a script subtag, accepted for the spell checker; they
     * are not plain language codes like the list above.
     */
    public static final List<String> SUPPORTED_SPELLCHECKER_LOCALES = Arrays.asList(
            "az-Latn-AZ", "bg-BG", "ca-ES", "ca-ES-valencia", "cs-CZ", "da-DK", "de-AT",
            "de-CH", "de-DE", "el-GR", "en-AU", "en-CA", "en-GB", "en-US", "en-ZA",
            "es-ES", "eu-ES", "fr-FR", "gl-ES", "hr-HR", "hu-HU", "id-ID", "it-IT",
            "kk-KZ", "ko-KR", "lb-LU", "lt-LT", "lv-LV", "mn-MN", "nb-NO", "nl-NL",
            "nn-NO", "pl-PL", "pt-BR", "pt-PT", "ro-RO", "ru-RU", "sk-SK", "sl-SI",
            "sr-Cyrl-RS", "sr-Latn-RS", "sv-SE", "tr-TR", "uk-UA", "vi-VN"
    );

    /**
     * Seven text document extensions accepted for editing.
     */
    public static final List<String> SUPPORTED_DOCUMENT_FILE_EXTENSIONS = Arrays.asList(
            "doc", "docx", "dotx", "odt", "ott", "rtf", "txt"
    );
    /**
     * This is the same List object as SUPPORTED_DOCUMENT_FILE_EXTENSIONS, not a copy. The preview
     * and edit sets therefore always match, and a set() on either list shows up in both. The same
     * holds for the other two PREVIEW lists.
     */
    public static final List<String> PREVIEW_SUPPORTED_DOCUMENT_FILE_EXTENSIONS = SUPPORTED_DOCUMENT_FILE_EXTENSIONS;

    public static final List<String> SUPPORTED_PRESENTATION_FILE_EXTENSIONS = Arrays.asList(
            "odp", "otp", "potx", "ppt", "pptx"
    );
    public static final List<String> PREVIEW_SUPPORTED_PRESENTATION_FILE_EXTENSIONS = SUPPORTED_PRESENTATION_FILE_EXTENSIONS;

    public static final List<String> SUPPORTED_SPREADSHEET_FILE_EXTENSIONS = Arrays.asList(
            "csv", "ods", "ots", "xls", "xlsx", "xltx"
    );
    public static final List<String> PREVIEW_SUPPORTED_SPREADSHEET_FILE_EXTENSIONS = SUPPORTED_SPREADSHEET_FILE_EXTENSIONS;

    /**
     * Static fields initialize in declaration order, so this must stay below the three per-kind
     * lists; moved above them it would stream null references. The result holds 18 entries: 7
     * document, 5 presentation and 6 spreadsheet extensions, in that order.
     */
    public static final List<String> SUPPORTED_FILE_EXTENSIONS = Stream.of(
            SUPPORTED_DOCUMENT_FILE_EXTENSIONS,
            SUPPORTED_PRESENTATION_FILE_EXTENSIONS,
            SUPPORTED_SPREADSHEET_FILE_EXTENSIONS
    ).flatMap(Collection::stream).collect(Collectors.toList());

    /**
     * Holds the same 18 entries as SUPPORTED_FILE_EXTENSIONS, because each PREVIEW list is the
     * same object as its edit list. It is still a separate list instance.
     */
    public static final List<String> PREVIEW_SUPPORTED_FILE_EXTENSIONS = Stream.of(
            PREVIEW_SUPPORTED_DOCUMENT_FILE_EXTENSIONS,
            PREVIEW_SUPPORTED_PRESENTATION_FILE_EXTENSIONS,
            PREVIEW_SUPPORTED_SPREADSHEET_FILE_EXTENSIONS
    ).flatMap(Collection::stream).collect(Collectors.toList());

    /**
     * Names of process variables that switch online editing on and restrict which edit session
     * types and initiator roles are allowed.
     */
    public static final String PROC_VAR_OE_ENABLED = "onlineEditing_enabled";
    public static final String PROC_VAR_OE_AVAILABLE_EDE_SESSION_TYPES = "onlineEditing_availableEdeSessionTypes";
    public static final String PROC_VAR_OE_INITIATOR_AUTHORITIES_ROLES = "onlineEditing_initiatorAuthoritiesRoles";
}
