package com.telsaria.thesis.web.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

/**
 * Settings of the web client; values come from the application properties, the defaults apply when a
 * property is unset. Lists are written with "|" between the items.
 */
@Source(type = SourceType.APP)
public interface TezisWebConfig extends Config {

    /** Login of the user the anonymous (not logged-in) requests run as. */
    @Property("thesis.web.anonymousUserLogin")
    @Default("anonymous")
    String getAnonymousUserLogin();

    /** How many suggestions the comment text area shows at once. */
    @Property("thesis.web.countVisibleTextAreaSuggestions")
    @DefaultInt(10)
    int getCountVisibleTextAreaSuggestions();

    /** Card properties the mobile client does not show. */
    @Property("thesis.web.hiddenForMobileClientCardProperties")
    @Factory(factory = StringListTypeFactory.class)
    @Default("")
    List<String> getHiddenForMobileClientCardProperties();

    /** Card properties the mobile client shows read-only. */
    @Property("thesis.web.mobileClientReadonlyProperties")
    @Factory(factory = StringListTypeFactory.class)
    @Default("")
    List<String> getMobileClientReadonlyProperties();

    /** Codes of the reports hidden when the default locale is English. */
    @Property("thesis.web.hiddenReportsForEn")
    @Factory(factory = StringListTypeFactory.class)
    @Default("")
    List<String> getHiddenReportsForEn();

    /** Password the web client presents to the middleware as a trusted client (no default). */
    @Property("thesis.web.trustedClientPassword")
    String getTrustedClientPassword();

    /** The first year the nomenclature year lists offer. */
    @Property("thesis.web.nomenclatureMinYear")
    @DefaultInt(2000)
    int getNomenclatureMinYear();

    /** Process codes whose "forbid restart" flag cannot be edited. */
    @Property("thesis.web.notEditableForbidRestartProcCodes")
    @Factory(factory = StringListTypeFactory.class)
    @Default("")
    List<String> getNotEditableForbidRestartProcCodes();

    /** File extensions the web client previews. */
    @Property("thesis.web.previewFileExtensions")
    @Factory(factory = StringListTypeFactory.class)
    @Default("pdf|doc|docx|xls|xlsx|odt|ods|rtf|txt|jpg|jpeg|png|gif|bmp|tif|tiff")
    List<String> getPreviewFileExtensions();

    /** Seconds a preview may take to build. */
    @Property("thesis.web.previewTimeOut")
    @DefaultInt(60)
    int getPreviewTimeOut();
}
