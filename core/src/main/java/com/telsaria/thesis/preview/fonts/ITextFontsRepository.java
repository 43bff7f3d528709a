/*
 * Registers PDF fonts with iText's global FontFactory and hands out fonts by name with Identity-H
 * encoding. The constructor subscribes the bean to application lifecycle events, so registration
 * runs on applicationStarted rather than at construction. Fonts come first from the cuba/fonts
 * folder under the configuration directory, then from the reporting fonts directory when one is
 * configured.
 */
package com.telsaria.thesis.preview.fonts;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.reports.ReportingConfig;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.pdf.BaseFont;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(ITextFontsRepository.NAME)
public class ITextFontsRepository implements AppContext.Listener {

    public static final String NAME = "thesis_ITextFontsRepository";

    private static final String CUBA_FONTS_DIR = "cuba/fonts";

    public ITextFontsRepository() {
        AppContext.addListener(this);
    }

    @Override
    public void applicationStarted() {
        registerDefaultFonts();
    }

    @Override
    public void applicationStopped() {
    }

    /**
     * The configuration-directory folder is always registered; the reporting directory is
     * registered only when its setting is non-blank, so an empty or whitespace setting adds
     * nothing.
     */
    protected void registerDefaultFonts() {
        Configuration configuration = AppBeans.get(Configuration.class);
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);

        registerFontsFromDirectory(FilenameUtils.concat(config.getConfDir(), CUBA_FONTS_DIR));

        ReportingConfig serverConfig = configuration.getConfig(ReportingConfig.class);
        if (StringUtils.isNotBlank(serverConfig.getPdfFontsDirectory())) {
            registerFontsFromDirectory(serverConfig.getPdfFontsDirectory());
        }
    }

    public void registerFontsFromDirectory(String fontsDir) {
        // The true flag makes FontFactory scan subdirectories as well; registrations go into
        // iText's static factory, so repeated calls add to one JVM-wide set.
        FontFactory.registerDirectory(fontsDir, true);
    }

    public Font getFont(String name) {
        // IDENTITY_H selects Unicode horizontal encoding, and false asks for the font not to be
        // embedded.
        return FontFactory.getFont(name, BaseFont.IDENTITY_H, false);
    }
}
