/*
 * Loads and saves the reminder's settings as UTF-8 XML through JAXB: a list of Config profiles in
 * USERS_CONF_PATH and a single ReminderConfig in ASSISTANT_CONF_PATH. When the list file is
 * missing or cannot be parsed, reading yields an empty list instead of failing. Otherwise each
 * loaded profile is normalized: minimum read timeout, Windows identity and password decoding.
 * Saving encodes passwords only for the write and then restores the caller's values.
 * renameOldConfigFolder moves settings from an older folder to the current one.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.telsaria.thesis.reminder.ws.utils.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigWorker {

     private static Logger log = Logger.getLogger(ConfigWorker.class);

    /**
     * Both paths are fixed once, at class load, from LogWriter.getFilePath().
     */
    public static String ASSISTANT_CONF_PATH = LogWriter.getFilePath() + "assistantConf.xml";
    public static String USERS_CONF_PATH = LogWriter.getFilePath() + "userConfList.xml";

    public static String UTF8 = "UTF-8";

    /**
     * Writes the wrapper formatted and in UTF-8. An encoding error is only logged, while JAXB
     * errors and a file that cannot be opened propagate; the writer is closed in every case.
     */
    protected static void saveToXml(String path, Configs configs) throws JAXBException, FileNotFoundException {
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(path), UTF8);

            JAXBContext context = JAXBContext.newInstance(Configs.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, UTF8);

            // The wrapper is wrapped explicitly with the QName "configs", which sets the root
            // element name.
            JAXBElement<Configs> jaxbElement = new JAXBElement<Configs>(new QName("configs"), Configs.class, configs);
            marshaller.marshal(jaxbElement, out);
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        } finally {
            if(out!=null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * Returns an empty list when the file is missing or cannot be unmarshalled. Otherwise it
     * returns the loaded list itself, after adjusting each Config in place.
     */
    protected static List<Config> readFromXml(String path) {
        Configs configs = null;
        InputStreamReader in = null;

        try {
            JAXBContext context = JAXBContext.newInstance(Configs.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();

            in = new InputStreamReader(new FileInputStream(path), UTF8);
            configs = (Configs) unmarshaller.unmarshal(in);
        }  catch (JAXBException e) {
            log.debug(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            // A missing file returns at once without logging; the finally block still runs, but in
            // is null because the stream was never opened.
            return new ArrayList<Config>();
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
        if (configs != null) {
            for (Config config : configs.getConfigList()) {
                // Enforces a 60000 ms floor: a stored 30000 becomes 60000, and a stored 120000 is
                // kept.
                if(config.getReadTimeout() < 60000) {
                    config.setReadTimeout(60000);
                }
                // With Windows login on, the stored login and domain are replaced by the current
                // OS user name and the USERDNSDOMAIN environment variable, which is null when
                // unset.
                if(config.isUseWindowsLogin()) {
                    config.setLogin(System.getProperty("user.name"));
                    config.setDomain(System.getenv("USERDNSDOMAIN"));
                }
                //decrypt passwords:
                try {
                    // Tries SecurityUtils.decrypt first and falls back to
                    // RegistryHelper.getStringBase64FromString. If both throw, the stored text is
                    // kept and the error is logged.
                    config.setProxyPassword(SecurityUtils.decrypt(config.getProxyPassword()));
                } catch (Exception e) {
                    try {
                        config.setProxyPassword(RegistryHelper.getStringBase64FromString(config.getProxyPassword(), UTF8));
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
                try {
                    // A non-empty result passed to setPassword also clears useWindowsLogin; the
                    // login and domain were already replaced above.
                    config.setPassword(SecurityUtils.decrypt(config.getPassword()));
                } catch (Exception e) {
                    try {
                        config.setPassword(RegistryHelper.getStringBase64FromString(config.getPassword(), UTF8));
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
        }

        return configs == null ? new ArrayList<Config>() : configs.getConfigList();
    }

    /**
     * Same write pattern as saveToXml, but for a single ReminderConfig under a config root.
     */
    protected static void saveReminderConfigToXml(String path, ReminderConfig reminderConfig) throws JAXBException, FileNotFoundException {
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(path), UTF8);

            JAXBContext context = JAXBContext.newInstance(ReminderConfig.class);

            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, UTF8);

            JAXBElement<ReminderConfig> jaxbElement = new JAXBElement<ReminderConfig>(new QName("config"), ReminderConfig.class, reminderConfig);
            marshaller.marshal(jaxbElement, out);
           
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns null, not a default object, when the file is missing or cannot be parsed, so callers
     * must handle null.
     */
    protected static ReminderConfig readReminderConfigFromXml(String path) {
        ReminderConfig reminderConfig = null;
        InputStreamReader in = null;
        try {
            JAXBContext context = JAXBContext.newInstance(ReminderConfig.class);

            Unmarshaller unmarshaller = context.createUnmarshaller();
            in = new InputStreamReader(new FileInputStream(path), UTF8);
            reminderConfig = (ReminderConfig) unmarshaller.unmarshal(in);
        } catch (JAXBException e) {
            log.debug(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            log.debug("Missed file with ReminderConfig.");
        } catch (UnsupportedEncodingException e) {
            log.debug(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
        return reminderConfig;
    }

    /**
     * Reads the fixed user profile file.
     */
    public static List<Config> readFromXml() throws JAXBException, FileNotFoundException { 
        return readFromXml(USERS_CONF_PATH);
    }

    /**
     * Each non-empty password and proxy password is replaced with the output of
     * RegistryHelper.getBase64StringFromString before marshalling. The originals are kept by index
     * so they can be put back afterwards.
     */
    public static void saveToXml(List<Config> configList) throws JAXBException, FileNotFoundException  {
        Configs configs = new Configs();
        // Runs parallel to configList: entry i holds the plain values of config i.
        List<String> passwords = new ArrayList<String>();
        List<String> proxyPasswords = new ArrayList<String>();

        for(Config config:configList) {
            passwords.add(config.getPassword());
            proxyPasswords.add(config.getProxyPassword());
            // Encode passwords
            if(StringUtils.isNotEmpty(config.getPassword())) {
                try {
                    config.setPassword(RegistryHelper.getBase64StringFromString(config.getPassword(), UTF8));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if(StringUtils.isNotEmpty(config.getProxyPassword())) {
                try {
                    config.setProxyPassword(RegistryHelper.getBase64StringFromString(config.getProxyPassword(), UTF8));
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // The wrapper holds the caller's list itself, so the encoded values are what gets written.
        configs.setConfigList(configList);

        try {
            saveToXml(USERS_CONF_PATH, configs);
        } finally {
            for (int i = 0; i < configList.size(); i++) {
                configList.get(i).setPassword(passwords.get(i));
                configList.get(i).setProxyPassword(proxyPasswords.get(i));
            }
        }
    }

    public static ReminderConfig readReminderConfigFromXml() throws JAXBException, FileNotFoundException {
        return readReminderConfigFromXml(ASSISTANT_CONF_PATH);
    }

    public static void saveReminderConfigToXml(ReminderConfig reminderConfig) throws JAXBException, FileNotFoundException  {
        saveReminderConfigToXml(ASSISTANT_CONF_PATH, reminderConfig);
    }

    /**
     * Migrates settings. An existing but empty new folder is deleted first so it cannot block the
     * rename. Then, if only the old folder exists, it is renamed to the new path, and a
     * reminderConf.xml inside is renamed to ASSISTANT_CONF_PATH.
     */
    public static void renameOldConfigFolder() {
        File oldConfigFolder = new File(LogWriter.getOldFilesPath());
        File configFolder = new File(LogWriter.getNewFilesPath());

        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is handled like an empty folder here.
        if(configFolder.exists() && (configFolder.listFiles()==null||configFolder.listFiles().length == 0)) {
            configFolder.delete();
        }

        if (!configFolder.exists() && oldConfigFolder.exists()) {
            oldConfigFolder.renameTo(configFolder);
            File reminderConf = new File(LogWriter.getNewFilesPath()+"reminderConf.xml");
            File assistantConf = new File(ASSISTANT_CONF_PATH);
            if (reminderConf.exists()) {
                reminderConf.renameTo(assistantConf);
            }
        }
    }
}
