/*
 * Holds the reminder's settings as a JAXB-mapped bean that is written as a root <config> element.
 * Because the access type is NONE, only the annotated fields are bound, and JAXB reads and writes
 * those fields directly, so the checks in the setters do not run when a file is loaded. The field
 * initializers supply the defaults for any element missing from the XML. getInstallMode is not
 * backed by a field and is never serialized: it looks the value up through RegisterUtils on every
 * call.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import com.telsaria.thesis.reminder.ui.utils.MessageUtils;
import com.telsaria.thesis.reminder.ws.utils.RegisterUtils;
import com.telsaria.thesis.reminder.ws.utils.WinRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * конфигурация напоминалки
 */

@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.NONE)
public class ReminderConfig {

    /**
     * Scope names; CURRENT_USER is the scope getInstallMode passes to RegisterUtils.
     */
    public static String ALL_USERS = "ALL_USERS";
    public static String CURRENT_USER = "CURRENT_USER";

    /**
     * Empty string means no browser is configured; setBrowser only accepts a non-empty value if
     * that path exists.
     */
    @XmlElement(name = "browser")
    private String browser = "";

    @XmlElement(name = "wsWsdlName")
    private String wsWsdlName = "reminder.wsdl";

    @XmlElement(name = "autoConnectToTezis")
    private boolean autoConnectToTezis;

    @XmlElement(name = "alwaysOnTop")
    private boolean alwaysOnTop;

    /**
     * The XML element keeps the "is" prefix, while the accessors are
     * isUseSynchronization/setUseSynchronization.
     */
    @XmlElement(name = "isUseSynchronization")
    private boolean isUseSynchronization;

    @XmlElement(name = "useSoundScheme")
    private boolean useSoundScheme;

    @XmlElement(name = "pathToSoundScheme")
    private String pathToSoundScheme = "";

    @XmlElement(name = "locale")
    private String locale = "ru";

    /**
     * Kept as text with default "10"; nothing here checks that it is numeric.
     */
    @XmlElement(name = "periodisitySynch")
    private String periodisitySynch = "10";

    /**
     * Boxed Boolean, unlike the primitive flags above, so the setter can store null and callers
     * unboxing it must allow for that.
     */
    @XmlElement(name = "showJavaVersion")
    private Boolean showJavaVersion = false;

    @XmlElement(name = "silentMod")
    private Boolean silentMod = false;

    /**
     * Default ports are used until the XML or a setter supplies others; no range check is made.
     */
    @XmlElement(name = "officeActionsHttpServerPort")
    private Integer officeActionsHttpServerPort = 27951 ;

    @XmlElement(name = "officeActionsHttpsServerPort")
    private Integer officeActionsHttpsServerPort = 27961;

    @XmlElement(name = "defaultNameScanner")
    private String defaultNameScanner = "";

    @XmlElement(name = "defaultPrinterName")
    private String defaultPrinterName = "";

    @XmlElement(name = "uniqNumber")
    private String uniqNumber = "";

    /**
     * Items are nested as <ScannerConfig> inside a <scannerConfigList> wrapper. There is no
     * initializer, so the list stays null until it is set or loaded.
     */
    @XmlElementWrapper(name = "scannerConfigList")
    @XmlElement(name = "ScannerConfig")
    private List<ScannerSettingsConfig> scannerConfigList;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isAutoConnectToTezis() {
        return autoConnectToTezis;
    }

    public void setAutoConnectToTezis(boolean autoConnectToTezis) {
        this.autoConnectToTezis = autoConnectToTezis;
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public boolean isUseSynchronization() {
        return isUseSynchronization;
    }

    public void setUseSynchronization(boolean useSynchronization) {
        isUseSynchronization = useSynchronization;
    }

    public String getBrowser() {
        return browser;
    }

    /**
     * An empty string is always accepted. A non-empty path that File.exists rejects throws a
     * RuntimeException wrapping FileNotFoundException with the localized "fileNotFound" text plus
     * the path. In that case the previous browser value is kept.
     */
    public void setBrowser(String browser) {
        if(!"".equals(browser) && !new File(browser).exists()){
            throw new RuntimeException(new FileNotFoundException(MessageUtils.getMessage("fileNotFound") + " "+browser));
        } else {
            this.browser = browser;
        }
    }

    public String getPeriodisitySynch() {
        return periodisitySynch;
    }

    public void setPeriodisitySynch(String periodisitySynch) {
        this.periodisitySynch = periodisitySynch;
    }

    public String getWsWsdlName() {
        return wsWsdlName;
    }

    public void setWsWsdlName(String wsWsdlName) {
        this.wsWsdlName = wsWsdlName;
    }

    public String getPathToSoundScheme() {
        return pathToSoundScheme;
    }

    public void setPathToSoundScheme(String pathToSoundScheme) {
        // Unlike setBrowser, a missing path first clears the stored value to "" and then throws. A
        // caller that catches the exception is left with no sound scheme rather than the old one.
        if(!"".equals(pathToSoundScheme) && !new File(pathToSoundScheme).exists()) {
            this.pathToSoundScheme = "";
            throw new RuntimeException(new FileNotFoundException(MessageUtils.getMessage("fileNotFound") + " "+pathToSoundScheme));
        } else {
            this.pathToSoundScheme = pathToSoundScheme;
        }
    }

    public boolean isUseSoundScheme() {
        return useSoundScheme;
    }

    public void setUseSoundScheme(boolean useSoundScheme) {
        this.useSoundScheme = useSoundScheme;
    }

    public Boolean getShowJavaVersion() {
        return showJavaVersion;
    }

    public void setShowJavaVersion(Boolean showJavaVersion) {
        this.showJavaVersion = showJavaVersion;
    }

    public Integer getOfficeActionsHttpServerPort() {
        return officeActionsHttpServerPort;
    }

    public void setOfficeActionsHttpServerPort(Integer officeActionsHttpServerPort) {
        this.officeActionsHttpServerPort = officeActionsHttpServerPort;
    }

    public Integer getOfficeActionsHttpsServerPort() {
        return officeActionsHttpsServerPort;
    }

    public void setOfficeActionsHttpsServerPort(Integer officeActionsHttpsServerPort) {
        this.officeActionsHttpsServerPort = officeActionsHttpsServerPort;
    }

    public Boolean getSilentMod() {
        return silentMod;
    }

    public void setSilentMod(Boolean silentMod) {
        this.silentMod = silentMod;
    }

    public String getDefaultNameScanner() {
        return defaultNameScanner;
    }

    public void setDefaultNameScanner(String defaultNameScanner) {
        this.defaultNameScanner = defaultNameScanner;
    }

    public List<ScannerSettingsConfig> getScannerConfigList() {
        return scannerConfigList;
    }

    public void setScannerConfigList(List<ScannerSettingsConfig> scannerConfigList) {
        this.scannerConfigList = scannerConfigList;
    }

    public String getDefaultPrinterName() {
        return defaultPrinterName;
    }

    public void setDefaultPrinterName(String defaultPrinterName) {
        this.defaultPrinterName = defaultPrinterName;
    }

    /**
     * The value is fetched on each call using WinRegistry.INSTALL_MODE and WinRegistry.PATH under
     * the CURRENT_USER scope; it is not cached or stored in the XML.
     */
    public String getInstallMode(){
        return RegisterUtils.getStringKey(WinRegistry.INSTALL_MODE, WinRegistry.PATH, CURRENT_USER);
    }

    public String getUniqNumber() {
        return uniqNumber;
    }

    public void setUniqNumber(String uniqNumber) {
        this.uniqNumber = uniqNumber;
    }
}
