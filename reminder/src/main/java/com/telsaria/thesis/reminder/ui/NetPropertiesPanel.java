/*
 * Builds a Swing form for connection settings (server URL, login, locale, proxy, browser path) and
 * keeps each field in step with a NetPropertiesController that serves as both the Model and the
 * Command. Field edits flow through listeners into valueChange, which writes the model and then
 * re-applies the model's per-key enabled flags to every registered component. The test and save
 * actions start a worker thread that disables the form, runs the named command while holding the
 * model's monitor, then shows the result dialog on the event thread and restores the enabled
 * flags. commandName and currentThread mark a running command; while set, a second start is
 * ignored and the window-closing handler does not dispose the window.
 */
package com.telsaria.thesis.reminder.ui;

import com.telsaria.thesis.reminder.ui.common.ChangeHandle;
import com.telsaria.thesis.reminder.ui.common.Command;
import com.telsaria.thesis.reminder.ui.common.IntTextDocument;
import com.telsaria.thesis.reminder.ui.common.Language;
import com.telsaria.thesis.reminder.ui.common.Model;
import com.telsaria.thesis.reminder.ui.common.TextFieldDocumentListener;
import com.telsaria.thesis.reminder.ui.dialogs.FileChooserDialog;
import com.telsaria.thesis.reminder.ui.utils.MessageUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Also acts as the ChangeHandle its text-field listeners are given, and as the Runnable body of
 * the command worker thread.
 */
public class NetPropertiesPanel extends JPanel implements ChangeHandle, Runnable {

    private static Logger log = Logger.getLogger(NetPropertiesPanel.class);
    private static String PREFIX = "properties.";
    private static String LABEL = "Label";

    /**
     * Shared, mutable constraints; addComponent overwrites gridx, gridy and gridwidth before each
     * add, and GridBagLayout.setConstraints keeps its own copy, so reuse does not alter components
     * added earlier.
     */
    private GridBagConstraints constraints;
    private GridBagLayout layoutManager;
    /**
     * Keys are model property names, "<name>Label" for their labels, plus "browserChoose",
     * "browserBox", "test" and any Component values from params; updateEnable,
     * disableAllComponents and updateInvisible all work through these keys.
     */
    private Map<String, Component> components = new HashMap<String, Component>();
    private Model model;
    private Command command;
    private JPanel mainPanel;
    private JFrame frame;
    @SuppressWarnings("unused")
	private Map<String, Object> params;
    /**
     * Keys from the params entry "invisibleComponents" that are hidden once at the end of
     * construction; null means nothing is hidden.
     */
    private List<String> invisibleComponents;
    /**
     * Set on the calling thread by executeCommand and cleared by the worker in run, hence
     * volatile; non-null means a command is pending or running.
     */
    private volatile String commandName;
    /**
     * Non-null from executeCommand until the result dialog is closed; isLocked and the
     * window-closing handler read it.
     */
    private volatile Thread currentThread;
    /**
     * Message key shown on success, set by CommandActionListener just before the command starts.
     */
    private volatile String commandMessage;

    public Map<String, Component> getChildrenComponents() {
        return components;
    }

    /**
     * Must run before any field is created because the constructor reads every initial value from
     * model. The controller is cast to Command, so command and model are the same object and share
     * one monitor.
     */
    private void init() {
        model = new NetPropertiesController();
        command = (Command) model;

        layoutManager = new GridBagLayout();
		setLayout(layoutManager);
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		
		constraints = new GridBagConstraints();
		constraints.gridx = GridBagConstraints.RELATIVE;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		// Non-zero weights hand spare space to the cells, and the northwest anchor keeps each
		// component at its cell's top-left corner.
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.insets = new Insets(5, 5, 5, 5);
        mainPanel = this;
    }

    /**
     * Single-column shortcut; e.g. urlLabel goes to (0,0) spanning one column, while its text
     * field uses the five-argument form to span columns 1 and 2.
     */
    private void addComponent(Component component, GridBagConstraints constraints, int x, int y) {
        addComponent(component, constraints, x, y, 1);
    }

    private void addComponent(Component component, GridBagConstraints constraints, int x, int y, int col) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = col;
		layoutManager.setConstraints(component, constraints);

		add(component);
	}

	/**
	 * Throws NullPointerException for a null frame or params. Each input is filled from the model,
	 * wired to report changes under its property name and stored in components; the grid is then
	 * filled row by row, and updateEnable runs before updateInvisible.
	 */
	public NetPropertiesPanel(final JFrame parentFrame, final Map<String, Object> params) {
        if (parentFrame == null) {
            throw new NullPointerException("Parent frame is null");
        }
        if (params == null) {
            throw new NullPointerException("Params is null");
        }
        this.params = params;
        this.frame = parentFrame;
        // Unchecked cast; a missing entry leaves the list null, which updateInvisible accepts.
        invisibleComponents = (List<String>) params.get("invisibleComponents");
        init();
        Dimension fieldSize = new Dimension(200, 20);
        JLabel urlLabel = new JLabel(MessageUtils.getMessage(PREFIX + "url"));
        components.put("url" + LABEL, urlLabel);
        JTextField urlTextField = new JTextField();
        urlTextField.setMinimumSize(fieldSize);
        urlTextField.setPreferredSize(fieldSize);
        // The listener is attached before setText, so the initial value is also delivered to it as
        // a document insertion.
        urlTextField.getDocument().addDocumentListener(new TextFieldDocumentListener(urlTextField, this, "url"));
        urlTextField.setText((String) model.getProperty("url"));
        components.put("url", urlTextField);
        ((NetPropertiesController) model).setUrlTextField(urlTextField);

        JCheckBox windowsLoginCheckBox = new JCheckBox();
        windowsLoginCheckBox.setText(MessageUtils.getMessage(PREFIX + "useWindowsLogin"));
        // Unboxing: a null "useWindowsLogin" property would throw NullPointerException here; the
        // same holds for the other check boxes.
        windowsLoginCheckBox.setSelected((Boolean) model.getProperty("useWindowsLogin"));
        // This check box gets two listeners: this one stores the flag in the model, the one added
        // below refills the credential fields.
        windowsLoginCheckBox.addActionListener(new UniversalActionListener("useWindowsLogin"));
        components.put("useWindowsLogin", windowsLoginCheckBox);

        JLabel loginLabel = new JLabel(MessageUtils.getMessage(PREFIX + "login"));
        components.put("login" + LABEL, loginLabel);
        final JTextField loginTextField = new JTextField();
        loginTextField.setMinimumSize(fieldSize);
        loginTextField.setPreferredSize(fieldSize);
        loginTextField.getDocument().addDocumentListener(new TextFieldDocumentListener(loginTextField, this, "login"));
        loginTextField.setText((String) model.getProperty("login"));
        components.put("login", loginTextField);

        JLabel passwordLabel = new JLabel(MessageUtils.getMessage(PREFIX + "password"));
        components.put("password" + LABEL, passwordLabel);
        final JPasswordField passwordTextField = new JPasswordField();
        passwordTextField.setMinimumSize(fieldSize);
        passwordTextField.setPreferredSize(fieldSize);
        passwordTextField.getDocument()
                .addDocumentListener(new TextFieldDocumentListener(passwordTextField, this, "password"));
        passwordTextField.setText((String) model.getProperty("password"));
        components.put("password", passwordTextField);

        JLabel domainLabel = new JLabel(MessageUtils.getMessage(PREFIX + "domain"));
        components.put("domain" + LABEL, domainLabel);
        final JTextField domainTextField = new JTextField();
        domainTextField.setMinimumSize(fieldSize);
        domainTextField.setPreferredSize(fieldSize);
        domainTextField.getDocument().addDocumentListener(new TextFieldDocumentListener(domainTextField, this, "domain"));
        domainTextField.setText((String) model.getProperty("domain"));
        components.put("domain", domainTextField);
        // When ticked, replaces the login with the JVM's user.name, clears the password and sets
        // the domain from the USERDNSDOMAIN environment variable; each setText passes through that
        // field's document listener. Unticking leaves the fields as they are.
        windowsLoginCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (((JCheckBox) e.getSource()).isSelected()) {
                    loginTextField.setText(System.getProperty("user.name"));
                    passwordTextField.setText("");
                    try {
                        domainTextField.setText(StringUtils.isEmpty(System.getenv("USERDNSDOMAIN")) ?
                                System.getenv("USERDNSDOMAIN")
                                : System.getenv("USERDNSDOMAIN"));
                    } catch (Exception ex) {
                        // A failure while reading the environment or setting the domain is logged;
                        // login and password keep their new values.
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
        });

        JLabel localeLabel = new JLabel(MessageUtils.getMessage(PREFIX + "locale"));
        components.put("locale" + LABEL, localeLabel);
        JComboBox localeTextField = new JComboBox();
        localeTextField.setMinimumSize(fieldSize);
        localeTextField.setPreferredSize(fieldSize);
        localeTextField.addItem(Language.ru);
        localeTextField.addItem(Language.en);
        // The selection is set before the item listener is added, so loading the initial locale
        // does not call valueChange. The model's "locale" string must be a name that
        // Language.valueOf accepts.
        localeTextField.setSelectedItem(Language.valueOf((String) model.getProperty("locale")));
        localeTextField.addItemListener(new ComboBoxItemListener("locale"));
        components.put("locale", localeTextField);

        JCheckBox proxyEnabledCheckBox = new JCheckBox();
        proxyEnabledCheckBox.setText(MessageUtils.getMessage(PREFIX + "proxyEnabled"));
        proxyEnabledCheckBox.setSelected((Boolean) model.getProperty("proxyEnabled"));
        proxyEnabledCheckBox.addActionListener(new UniversalActionListener("proxyEnabled"));
        components.put("proxyEnabled", proxyEnabledCheckBox);

        JLabel proxyHostLabel = new JLabel(MessageUtils.getMessage(PREFIX + "proxyHost"));
        components.put("proxyHost" + LABEL, proxyHostLabel);
        JTextField proxyHostTextField = new JTextField();
        proxyHostTextField.setMinimumSize(fieldSize);
        proxyHostTextField.setPreferredSize(fieldSize);
        proxyHostTextField.getDocument()
                .addDocumentListener(new TextFieldDocumentListener(proxyHostTextField, this, "proxyHost"));
        proxyHostTextField.setText((String) model.getProperty("proxyHost"));
        components.put("proxyHost", proxyHostTextField);

        JLabel proxyPortLabel = new JLabel(MessageUtils.getMessage(PREFIX + "proxyPort"));
        components.put("proxyPort" + LABEL, proxyPortLabel);
        JTextField proxyPortTextField = new JTextField();
        proxyPortTextField.setMinimumSize(fieldSize);
        proxyPortTextField.setPreferredSize(fieldSize);
        // The IntTextDocument is installed before the listener because listeners belong to the
        // document; adding the listener first would leave it on the replaced default document.
        proxyPortTextField.setDocument(new IntTextDocument());
        proxyPortTextField.getDocument()
                .addDocumentListener(new TextFieldDocumentListener(proxyPortTextField, this, "proxyPort"));

        proxyPortTextField.setText((String) model.getProperty("proxyPort"));
        components.put("proxyPort", proxyPortTextField);

        JCheckBox proxyUseSSLCheckBox = new JCheckBox();
        proxyUseSSLCheckBox.setText(MessageUtils.getMessage(PREFIX + "proxyUseSSL"));
        proxyUseSSLCheckBox.setSelected((Boolean) model.getProperty("proxyUseSSL"));
        proxyUseSSLCheckBox.addActionListener(new UniversalActionListener("proxyUseSSL"));
        components.put("proxyUseSSL", proxyUseSSLCheckBox);

        JLabel proxyLoginLabel = new JLabel(MessageUtils.getMessage(PREFIX + "proxyLogin"));
        components.put("proxyLogin" + LABEL, proxyLoginLabel);
        JTextField proxyLoginTextField = new JTextField();
        proxyLoginTextField.setMinimumSize(fieldSize);
        proxyLoginTextField.setPreferredSize(fieldSize);
        proxyLoginTextField.getDocument()
                .addDocumentListener(new TextFieldDocumentListener(proxyLoginTextField, this, "proxyLogin"));
        proxyLoginTextField.setText((String) model.getProperty("proxyLogin"));
        components.put("proxyLogin", proxyLoginTextField);

        JLabel proxyPasswordLabel = new JLabel(MessageUtils.getMessage(PREFIX + "proxyPassword"));
        components.put("proxyPassword" + LABEL, proxyPasswordLabel);
        JPasswordField proxyPasswordTextField = new JPasswordField();
        proxyPasswordTextField.setMinimumSize(fieldSize);
        proxyPasswordTextField.setPreferredSize(fieldSize);
        proxyPasswordTextField.getDocument().
                addDocumentListener(new TextFieldDocumentListener(proxyPasswordTextField, this, "proxyPassword"));
        proxyPasswordTextField.setText((String) model.getProperty("proxyPassword"));
        components.put("proxyPassword", proxyPasswordTextField);

        JCheckBox useServerAuthCheckBox = new JCheckBox();
        useServerAuthCheckBox.setText(MessageUtils.getMessage(PREFIX + "useServerAuth"));
        useServerAuthCheckBox.setSelected((Boolean) model.getProperty("useServerAuth"));
        useServerAuthCheckBox.addActionListener(new UniversalActionListener("useServerAuth"));
        components.put("useServerAuth", useServerAuthCheckBox);
        // Always hidden, yet still registered and laid out in row 13, so updateEnable keeps
        // setting its enabled state.
        useServerAuthCheckBox.setVisible(false);

        JLabel browserLabel = new JLabel(MessageUtils.getMessage(PREFIX + "browser"));
        components.put("browser" + LABEL, browserLabel);
        // The browser path field has no document listener, so typed text never reaches the model;
        // only the chooser below updates "browser".
        Box hBox = Box.createHorizontalBox();
        hBox.setPreferredSize(fieldSize);
        final JTextField browserTextField = new JTextField();
        Dimension browserFieldSize = new Dimension(180,20);
        browserTextField.setMinimumSize(browserFieldSize);
        browserTextField.setPreferredSize(browserFieldSize);
        browserTextField.setBackground(Color.white);
        Dimension chooseButtonSize = new Dimension(20, 20);
        JButton choose = new JButton("...");
        choose.setPreferredSize(chooseButtonSize);
        choose.setMaximumSize(chooseButtonSize);
        choose.setAlignmentX(1.0f);
        choose.setAlignmentY(0.5F);
        choose.setVerticalTextPosition(SwingConstants.CENTER);
        choose.setFocusPainted(false);
        choose.setFont(new Font("Arial", Font.BOLD, 14));
        choose.setRolloverEnabled(false);
        choose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog reports the chosen file through a UniversalActionListener, which ends
                // in the JFileChooser branch of valueChange; a null selected file stores an empty
                // string. Once the constructor returns, the field is refreshed from the model.
                new FileChooserDialog(frame, new UniversalActionListener("browser"));
                browserTextField.setText((String) model.getProperty("browser"));
                browserTextField.requestFocus();
            }
        });
        hBox.add(browserTextField);
        hBox.add(choose);
        components.put("browserChoose", choose);
        browserTextField.setText((String) model.getProperty("browser"));
        components.put("browser", browserTextField);
        components.put("browserBox", hBox);

        // Caller-supplied components, such as outside Test/Save buttons, join the map so they are
        // disabled during a command and re-enabled through updateEnable with the rest.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof Component) {
                components.put(entry.getKey(), (Component) entry.getValue());
            }
        }

        // Close the window only when no command is running
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (currentThread == null) {
                    // Only windows left on DO_NOTHING_ON_CLOSE are disposed here; with any other
                    // default close operation Swing's own handling applies and this listener does
                    // nothing.
                    if (NetPropertiesPanel.this.frame.getDefaultCloseOperation() == WindowConstants.DO_NOTHING_ON_CLOSE) {
                        e.getWindow().dispose();
                    }
                }
            }
        });

        Dimension buttonSize = new Dimension(200, 20);
        JButton testButton = new JButton(MessageUtils.getMessage("test"));
        testButton.setMinimumSize(buttonSize);
        testButton.setPreferredSize(buttonSize);
        testButton.addActionListener(getTestActionListener());
        // Stored after the params loop, so a params entry under "test" is replaced in the map by
        // this panel's own button.
        components.put("test", testButton);

        addComponent(urlLabel, constraints, 0, 0);
        addComponent(urlTextField, constraints, 1, 0, 2);
        addComponent(windowsLoginCheckBox, constraints, 0, 1, 3);
        addComponent(loginLabel, constraints, 0, 2);
        addComponent(loginTextField, constraints, 1, 2, 2);
        addComponent(passwordLabel, constraints, 0, 3);
        addComponent(passwordTextField, constraints, 1, 3, 2);
        addComponent(domainLabel, constraints, 0, 4);
        addComponent(domainTextField, constraints, 1, 4, 2);
        addComponent(localeLabel, constraints, 0, 5);
        addComponent(localeTextField, constraints, 1, 5, 2);
        addComponent(proxyEnabledCheckBox, constraints, 0, 6, 3);
        addComponent(proxyHostLabel, constraints, 0, 7);
        addComponent(proxyHostTextField, constraints, 1, 7, 2);
        addComponent(proxyPortLabel, constraints, 0, 8);
        addComponent(proxyPortTextField, constraints, 1, 8, 2);
        addComponent(proxyUseSSLCheckBox, constraints, 0, 9, 3);
        // Row 10 is left empty; GridBagLayout gives a row with no components no height, so the
        // proxy login row sits directly below the SSL check box.
        addComponent(proxyLoginLabel, constraints, 0, 11);
        addComponent(proxyLoginTextField, constraints, 1, 11, 2);
        addComponent(proxyPasswordLabel, constraints, 0, 12);
        addComponent(proxyPasswordTextField, constraints, 1, 12, 2);
        addComponent(useServerAuthCheckBox, constraints, 0, 13, 3);
        addComponent(browserLabel, constraints, 0, 14);
        addComponent(hBox, constraints, 1, 14, 2);
        addComponent(testButton, constraints, 2, 15);
        // Enabled flags are applied first and visibility last; both walk the full components map,
        // including caller-supplied entries.
        updateEnable();
        updateInvisible();
	}

    /**
     * Names with no entry in components are skipped silently.
     */
    private void updateInvisible() {
        if (invisibleComponents != null) {
            for (String name : invisibleComponents) {
                Component component = components.get(name);
                if (component != null) {
                    component.setVisible(false);
                }
            }
        }
    }

    /**
     * Asks the model for every key, including the "Label", "browserBox" and "browserChoose" keys.
     * Locks components then the model; while a command runs the worker holds the model's monitor,
     * so a call from the event thread waits until send returns.
     */
    private void updateEnable() {
        synchronized (components) {
            synchronized (model) {
                for (Map.Entry<String, Component> entry : components.entrySet()) {
                    entry.getValue().setEnabled(model.isEnabledProperty(entry.getKey()));
                }
            }
        }
    }

    /**
     * Sink for field changes: converts the source's value by component type, stores it under name,
     * then re-applies enabled flags so dependent fields follow. JPasswordField is a JTextField
     * subclass, so passwords take the first branch; text is trimmed, e.g. " host " is stored as
     * "host".
     */
    public void valueChange(Component source, String name) {
        if (source instanceof JTextField) {
            final JTextField textField = (JTextField) source;
            model.setProperty(name, textField.getText().trim());
        } else if (source instanceof JCheckBox) {
            final JCheckBox checkBox = (JCheckBox) source;
            model.setProperty(name, checkBox.isSelected());
        } else if (source instanceof JComboBox) {
            final JComboBox comboBox = (JComboBox) source;
            model.setProperty(name, ((Language) comboBox.getSelectedItem()).getId());
        } else if (source instanceof JFileChooser) {
            final JFileChooser fileChooser = (JFileChooser) source;
            File file = fileChooser.getSelectedFile();
            String result = "";
            if (file != null) {
                result = file.getAbsolutePath();
            }
            model.setProperty(name, result);
        } 
        updateEnable();
    }   
  
    /**
     * Forwards an action to valueChange with the event source and a fixed property name; used by
     * the check boxes and the browser file chooser dialog.
     */
    protected class UniversalActionListener implements ActionListener {

    	private String name;
    	
    	public UniversalActionListener(String name) {
			this.name = name;
		}

    	public void actionPerformed(ActionEvent e) {
            final Component component = (Component) e.getSource();
            valueChange(component, name);
		}

	}
    
    /**
     * JComboBox fires itemStateChanged for both the deselected and the selected item, so one
     * selection change calls valueChange twice; both calls read the current selection.
     */
    protected class ComboBoxItemListener implements ItemListener {

    	private String name;
    	
    	public ComboBoxItemListener(String name) {
			this.name = name;
		}
    	
		public void itemStateChanged(ItemEvent e) {
            final JComboBox comboBox = (JComboBox) e.getSource();
            valueChange(comboBox, name);
		}
		
	}

    /**
     * Disables every registered component without asking the model; updateEnable later restores
     * the per-key state.
     */
    private void disableAllComponents() {
        synchronized (components) {
            for (Map.Entry<String, Component> entry : components.entrySet()) {
                entry.getValue().setEnabled(false);
            }
        }
    }

    /**
     * True from the moment a command starts until its result dialog is closed.
     */
    public boolean isLocked() {
        return currentThread != null;
    }

    /**
     * Worker body. The form is disabled, and the call waits for that, before sending, so the user
     * cannot edit fields while the command runs; send runs under the shared command/model monitor.
     * The result dialog is shown with invokeAndWait, so this thread waits until it is closed. An
     * exception from send becomes an error dialog, and the finally block clears the state even if
     * a later step fails.
     */
    public void run() {
        try {
            runOnEventThread(new Runnable() {
                public void run() {
                    disableAllComponents();
                }
            });
            Object message;
            int messageType;
            synchronized (command) {
                synchronized (model) {
                    try {
                        command.send(commandName);
                        message = MessageUtils.getMessage(commandMessage);
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        message = MessageUtils.getMessageError(ex);
                        messageType = JOptionPane.ERROR_MESSAGE;
                    }
                }
            }
            // Final copies let the anonymous Runnable capture the outcome chosen above.
            final Object shownMessage = message;
            final int shownType = messageType;
            runOnEventThread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(mainPanel, shownMessage, MessageUtils.getMessage("caption"), shownType);
                    updateEnable();
                }
            });
        } finally {
            // Cleared only after the dialog closes; until then executeCommand ignores new requests
            // and the window-closing handler does not dispose the window.
            commandName = null;
            currentThread = null;
        }
    }

    /**
     * Must be called off the event thread, since invokeAndWait throws an Error when called on it;
     * run meets this by running on the worker. An interrupt restores the flag and returns without
     * waiting further; an exception thrown by task is logged, not rethrown.
     */
    private void runOnEventThread(Runnable task) {
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * Ignores a request while another is pending. commandName is set before start, so the new
     * thread sees it in run.
     */
    private void executeCommand(String name) {
        if (commandName != null) {
            return;
        }
        commandName = name;
        currentThread = new Thread(this);
        currentThread.start();
    }

    public ActionListener getTestActionListener() {
        return new CommandActionListener("test");
    }

    public ActionListener getSaveActionListener() {
        return new CommandActionListener("save");
    }

    /**
     * Picks the success message key for its command, "propertiesSaved" for "save" and
     * "successfulConnection" otherwise, then starts the command.
     */
    private class CommandActionListener implements ActionListener {
        private String name;

        private CommandActionListener(final String name) {
            this.name = name;
        }

        public void actionPerformed(ActionEvent e) {
            if ("save".equals(name)) {
                commandMessage = "propertiesSaved";
            } else {
                commandMessage = "successfulConnection";
            }
            executeCommand(name);
        }
    }

}
