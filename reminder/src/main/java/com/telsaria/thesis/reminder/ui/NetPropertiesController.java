/*
 * Backs a network-settings form. The constructor takes the shared ReminderWSClient, refreshes its
 * main config, and copies Config and ReminderConfig values into a string-keyed map. The form reads
 * and edits that map through getProperty, setProperty and isEnabledProperty. send("save") applies
 * the map to the live configs, writes both to XML and re-initialises the client. send("test")
 * applies the map to throwaway objects, logs in and out with them, and then always puts the client
 * back on the saved config.
 */
package com.telsaria.thesis.reminder.ui;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminder.forNewReminder.ConfigWorker;
import com.telsaria.thesis.reminder.forNewReminder.ReminderConfig;
import com.telsaria.thesis.reminder.ui.common.Command;
import com.telsaria.thesis.reminder.ui.common.ReminderWsClientModel;
import com.telsaria.thesis.reminder.ws.ReminderWSClient;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;

public class NetPropertiesController implements Command, ReminderWsClientModel {
  private ReminderWSClient wsClient;
  private Config config;
  private ReminderConfig reminderConfig;
  /**
   * Values are the URL as a String (or null), the proxy port as a String, the flags as Boolean,
   * and the rest as String. Edits stay here until a save or test applies them.
   */
  private Map<String, Object> properties = new HashMap<String, Object>();
  
  /**
   * Must be set before a "test" action, which writes the cleaned URL into it.
   */
  protected JTextField urlTextField;
  

  public ReminderWSClient getWsClient() {
    return wsClient;
  }

  public Config getConfig() {
    return config;
  }

  public ReminderConfig getReminderConfig() {
    return reminderConfig;
  }

  public NetPropertiesController() {
    // Any failure while getting or refreshing the client is rethrown unchecked, so a controller is
    // never built without a client.
    try {
      wsClient = ReminderWSClient.getInstance();
      wsClient.updateMainConfig();

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Read only after updateMainConfig, so the map starts from the refreshed values.
    config = wsClient.getConfig();
    reminderConfig = wsClient.getReminderConfig();
    loadProperties();
  }
  
  private void loadProperties() {
    properties.put("url", (config.getUrl() == null) ? null : config.getUrl().toString());
    properties.put("useServerAuth", config.isUseServerAuth());
    properties.put("proxyEnabled", config.isProxyEnabled());
    properties.put("proxyUseSSL", config.isProxyUseSSL());
    properties.put("proxyHost", config.getProxyHost());
    // The port is stored as text for the form, for example 8080 becomes "8080"; applyProperties
    // parses it back.
    properties.put("proxyPort", String.valueOf(config.getProxyPort()));
    properties.put("proxyLogin", config.getProxyLogin());
    properties.put("proxyPassword", config.getProxyPassword());
    properties.put("useWindowsLogin", config.isUseWindowsLogin());
    properties.put("login", config.getLogin());
    properties.put("password", config.getPassword());
    properties.put("domain", config.getDomain());
    properties.put("locale", reminderConfig.getLocale());
    properties.put("browser", reminderConfig.getBrowser());
    

  }
  private String getUrlWithoutUnusedSymbols() {
    String serverUrl = (String) properties.get("url");
    serverUrl = serverUrl.replaceAll("\\#\\!", "");
    int i = serverUrl.length()-1;
    while(i >= 0 && serverUrl.charAt(i) == '/'){
      i--;
    }
    serverUrl = serverUrl.substring(0, i+1);
    return serverUrl;
  }
  
  private void applyProperties(Config config, ReminderConfig reminderConfig) {
    // A blank or missing port becomes 0; non-numeric text throws NumberFormatException before any
    // setter runs.
    int proxyPort = 0;
    if(StringUtils.isNotBlank((String) properties.get("proxyPort")))
      proxyPort = Integer.parseInt((String) properties.get("proxyPort"));
    try {
      config.setUrl(new URL(getUrlWithoutUnusedSymbols()));
    } catch (MalformedURLException e) {
      // The message is the key "properties.url.error"; Config is left untouched if the URL is
      // malformed.
      throw new RuntimeException("properties.url.error", e);
    }
    config.setUseServerAuth((Boolean) properties.get("useServerAuth"));
    config.setProxyEnabled((Boolean) properties.get("proxyEnabled"));
    config.setProxyUseSSL((Boolean) properties.get("proxyUseSSL"));
    config.setProxyHost((String) properties.get("proxyHost"));
    config.setProxyPort(proxyPort);
    config.setProxyLogin((String) properties.get("proxyLogin"));
    config.setProxyPassword((String) properties.get("proxyPassword"));
    config.setUseWindowsLogin((Boolean) properties.get("useWindowsLogin"));
    config.setLogin((String) properties.get("login"));
    config.setPassword((String) properties.get("password"));
    config.setDomain((String) properties.get("domain"));

    reminderConfig.setLocale((String) properties.get("locale"));
    // This can throw if the browser path does not exist. By then every Config field above and the
    // locale have already been changed.
    reminderConfig.setBrowser((String) properties.get("browser"));
  }

  private void saveProperties() {
    // Steps run in order: apply, write both XML files, hand the config to the client, then init. A
    // write failure stops the save before the client is re-initialised.
    applyProperties(config, reminderConfig);
    
    try {
      // Write failures abort the save before the client is re-initialised with the new config.
      ConfigWorker.saveToXml(Collections.singletonList(config));
      ConfigWorker.saveReminderConfigToXml(reminderConfig);
    } catch (JAXBException e) {
      throw new RuntimeException(e);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }

    wsClient.setConfig(config);
    try {
      wsClient.init();
    } catch (Exception e) {
      throw new RuntimeException("failedToEstablishAConnection",e);
    }
  }

  private void test() {
    try {
      
      // Fresh objects keep the live config and the reminderConfig field unchanged during a test.
      // The local reminderConfig only lets locale and browser pass through the same checks.
      Config testConfig = new Config();
      ReminderConfig reminderConfig = new ReminderConfig();
      // Sets the scheme on testConfig.
      testConfig.setScheme("NTLM");
      applyProperties(testConfig, reminderConfig);
      // Shows the user the URL as it will actually be used, after the "#!" and trailing slashes
      // are removed.
      updateUrlField(testConfig);

      wsClient.setConfig(testConfig);
      wsClient.init();
      wsClient.login();
      
      wsClient.logout();
    } catch (MalformedURLException e) {
      throw new RuntimeException("failedToEstablishAConnection",e);
    } catch (URISyntaxException e) {
      throw new RuntimeException("failedToEstablishAConnection",e);
    } finally {
      // Runs whether the attempt succeeded or threw, so the client returns to the saved config. An
      // exception from this init is thrown from the finally block.
      wsClient.setConfig(config); 
      try {
        wsClient.init();
      } catch (Exception e) {
        throw new RuntimeException("failedToEstablishAConnection",e);
      }
    }
  }

    protected void updateUrlField(Config config) {
    urlTextField.setText(config.getUrl().toString());
  }

  @Override
  public void send(String actionId) {
    // Only "test" and "save" are recognised; any other id, including null, throws
    // UnsupportedOperationException.
    if ("test".equals(actionId))
      test();
    else if ("save".equals(actionId))
      saveProperties();
    else throw new UnsupportedOperationException(String.format("Bad actionId: %s", actionId));
  }

  @Override
  public Object getProperty(String name) {
    return properties.get(name);
  }

  @Override
  public boolean isEnabledProperty(String name) {
    // Login, password and domain are editable only while Windows login is off. The proxy fields
    // are editable only while the proxy is enabled, and every other name is enabled. Both flags
    // must be non-null Booleans in the map.
    if(Arrays.asList("login", "password", "domain").contains(name))
      return !(Boolean)properties.get("useWindowsLogin");
    if(Arrays.asList("proxyUseSSL", "proxyHost", "proxyPort", "proxyLogin", "proxyPassword").contains(name)) {
        if((Boolean)properties.get("proxyEnabled"))
          return true;
        else
          return false;
      }
    return true;
  }

  @Override
  public void setProperty(String name, Object value) {
      // Stores without checking. Values must match the casts in applyProperties, Boolean for flags
      // and String otherwise, or save and test fail with ClassCastException.
      properties.put(name, value);

  }


  public JTextField getUrlTextField() {
      return urlTextField;
  }

  public void setUrlTextField(JTextField urlTextField) {
      this.urlTextField = urlTextField;
  }
}
