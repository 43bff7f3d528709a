/*
 * Edits a Numerator whose number format is text made of bracketed tokens, each a NumeratorAction
 * id, optionally with a digit count such as [id(4)]. The entity stores the id form, and the screen
 * shows localized captions: replace converts the ids to captions in setItem and converts them back
 * in preCommit. A datasource property listener rebuilds a sample number and the read-only sequence
 * name field whenever the format, name, periodicity or script flag changes. For an existing
 * numerator that is not script-based, the current number is loaded from NumerationService on open
 * and written back after commit if it was changed. If the sequence name changed, the old sequence
 * is deleted.
 */
package com.telsaria.thesis.web.ui.numerator;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.app.PersistenceManagerService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.core.enums.NumeratorAction;
import com.telsaria.thesis.web.gui.components.multi_language.MultiLanguageField;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.global.TimeUnit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class NumeratorEditor extends AbstractEditor<Numerator> {

    @Inject
    protected DatasourceImpl<Numerator> numDs;

    @Inject
    protected WorkCalendarService workCalendarService;

    @Inject
    protected NumerationService numerationService;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Security security;

    @Inject
    protected MultiLanguageField<MultiLanguageString> nameTF;

    @Inject
    protected TextField nameSequenceTF;

    @Inject
    protected CheckBox scriptEnabledCB;

    @Inject
    protected Label periodicityLFLabel;

    @Inject
    protected LookupField periodicityLF;

    @Inject
    protected Label numberFormatLabel;

    @Inject
    protected PopupButton addFieldPB;

    @Inject
    protected TextArea<String> numberFormatTA;

    @Inject
    protected Label sampleLabel;

    @Inject
    protected TextField sampleTF;

    @Inject
    protected TextArea scriptTA;

    @Inject
    protected BoxLayout scriptLabelVBox;

    @Inject
    protected Label initialValueLabel;

    @Inject
    protected TextField initialValueTF;

    @Inject
    protected Label currentNumberLabel;

    @Inject
    protected TextField<Long> currentNumberTF;

    @Inject
    private PersistenceManagerService persistenceManagerService;

    /**
     * Maps each NumeratorAction id to its localized caption. It is filled in init and used by
     * replace and by the popup action captions.
     */
    protected Map<String, String> codesReplace = new HashMap<>();

    /**
     * Set only in initNewItem. It hides the current-number field and skips loading and writing the
     * current number.
     */
    protected boolean isNew;

    /**
     * Sequence name at open time; postCommit deletes that sequence when the saved name differs.
     */
    protected String sequenceNameOnScreenOpen;

    /**
     * Current number read at open; postCommit writes the field back only when it differs from this
     * value.
     */
    protected long currentNumberOnScreenOpen;

    /**
     * Set by any datasource property change and reset at the end of setItem. The current-number
     * listener copies it into the datasource's modified flag, so editing only the current number
     * sets that flag to false.
     */
    protected boolean itemEdited;

    @Override
    public void init(Map<String, Object> params) {
        // Each edit of the text area is also copied into the numerator by hand, which in turn fires
        // the property listener below.
        numberFormatTA.addValueChangeListener(e -> {
            Numerator numerator = getItem();
            // A null text value is stored as null; any other value is stored as its toString().
            numerator.setNumeratorFormat(e.getValue() != null ? e.getValue().toString() : null);
        });

        // Visibility switches as soon as the box changes; the sequence name is handled by the
        // datasource listener's scriptEnabled case.
        scriptEnabledCB.addValueChangeListener(e -> onScriptEnabledPropertyChange(BooleanUtils.isTrue(e.getValue())));

        for (final NumeratorAction actionCode : NumeratorAction.values()) {
            codesReplace.put(actionCode.getId(), messages.getMessage(actionCode));
            // Each popup action appends its localized caption in brackets to the format, e.g.
            // format "A-" and caption "Year" become "A-[Year]"; preCommit later turns the caption
            // back into the id.
            addFieldPB.addAction(new AbstractAction(actionCode.getId()) {
                @Override
                public void actionPerform(Component component) {
                    Numerator numerator = getItem();
                    if (numerator.getNumeratorFormat() != null) {
                        numberFormatTA.setValue(numerator.getNumeratorFormat() + "[" + codesReplace.get(actionCode.getId()) + "]");
                    } else {
                        numberFormatTA.setValue("[" + codesReplace.get(actionCode.getId()) + "]");
                    }
                }

                @Override
                public String getCaption() {
                    return codesReplace.get(actionCode.getId());
                }
            });
        }

        numDs.addItemPropertyChangeListener(e -> {
            Object value = e.getValue();
            String property = e.getProperty();
            itemEdited = true;
            switch (property) {
                case "numeratorFormat":
                    if (value != null) {
                        Numerator numerator = numDs.getItem();
                        // The shown format holds captions, so it is converted back to ids before
                        // it is tested; the sequence name is shown only when the literal
                        // "[number]" token is present.
                        String result = replace(numerator.getNumeratorFormat(), false);
                        if (result.contains("[number]")) {
                            internalSetNameSequence(numerator.getSequenceName());
                        } else {
                            internalSetNameSequence("");
                        }

                        // For each action, a counted form [id(n)] first causes the plain [id] to
                        // be replaced, and then every count is expanded; otherwise only [id] is
                        // replaced with its sample value.
                        for (NumeratorAction na : NumeratorAction.values()) {
                            if (result.contains("[" + na.getId() + "(")) {
                                result = StringUtils.replace(result, "[" + na.getId() + "]", getValue(na, null));

                                String count = getCountSymbols(result, na.getId());
                                // This decision is made again for each action that has a counted
                                // form, so the last such action sets the sequence name field.
                                if (!"".equals(count))
                                    internalSetNameSequence(numerator.getSequenceName());
                                else
                                    internalSetNameSequence("");
                                // Each pass removes every token with the count just found, so the
                                // loop ends; for NUMBER, [id(3)] becomes "123".
                                while (!"".equals(count)) {
                                    result = StringUtils.replace(result, "[" + na.getId() + "(" + count + ")]", getValue(na, Integer.parseInt(count)));
                                    count = getCountSymbols(result, na.getId());
                                }
                            } else if (result.contains("[" + na.getId() + "]")) {
                                result = StringUtils.replace(result, "[" + na.getId() + "]", getValue(na, null));
                            }
                        }
                        sampleTF.setValue(result);
                    } else {
                        sampleTF.setValue(null);
                    }
                    break;

                case "periodicity":
                case "name":
                    // The sequence name is refreshed from the entity only while one is currently
                    // shown; an empty field stays empty.
                    if (!"".equals(nameSequenceTF.getValue()))
                        internalSetNameSequence(numDs.<Numerator>getItem().getSequenceName());
                    break;

                case "scriptEnabled":
                    // Script mode clears the sequence name; turning it off shows the entity's
                    // sequence name again.
                    if (BooleanUtils.isTrue((Boolean) value))
                        internalSetNameSequence("");
                    else
                        internalSetNameSequence(numDs.<Numerator>getItem().getSequenceName());
                    break;
            }
        });

        initialValueTF.addValidator(value -> {
            // The initial value must be at least 1, so 0 or a negative number is rejected.
            if (((Integer) value) <= 0) {
                throw new ValidationException(getMessage("invalidInitialNumber"));
            }
        });

        // The long datatype makes the value a Long, and the validator accepts 0 up to
        // Integer.MAX_VALUE inclusive.
        currentNumberTF.setDatatype(Datatypes.get("long"));
        currentNumberTF.addValidator(value -> {
            if (value < 0 || value > Integer.MAX_VALUE)
                throw new ValidationException(getMessage("invalidCurrentNumber"));
        });

        // The current number can be edited only by users who have UPDATE permission on the
        // numerator entity.
        currentNumberTF.setEditable(security.isEntityOpPermitted(numDs.getMetaClass(), EntityOp.UPDATE));

        if (persistenceManagerService.getDbmsType().equals("oracle")){
            // On Oracle only, and only when script mode is off: the default caption is
            // transliterated and its underscores are removed, and a result longer than 15
            // characters (e.g. 16) is rejected.
            nameTF.addValidator(new Field.Validator() {
                @Override
                public void validate(Object value) throws ValidationException {
                    if (BooleanUtils.isNotTrue(getItem().getScriptEnabled()) &&
                            (value != null) && (WfUtils.Translit.toTranslit(((MultiLanguageString) value).getDefaultLocalizedCaption()).replace("_","" ).length() > 15))
                        throw new ValidationException(getMessage("invalidNameLength"));
                }
            });
        }
    }

    @Override
    public void setItem(Entity item) {
        // The base call runs first so that getItem() returns the newly bound numerator.
        super.setItem(item);
        Numerator numerator = getItem();
        // Taken before any conversion or edits, so postCommit can detect a rename.
        sequenceNameOnScreenOpen = numerator.getSequenceName();
        onScriptEnabledPropertyChange(BooleanUtils.isTrue(numerator.getScriptEnabled()));
        if (StringUtils.isNotBlank(numerator.getNumeratorFormat())) {
            // Switches the stored ids to captions for display. setModified(false) keeps this
            // conversion from counting as a user change, and itemEdited, which this set also
            // raises, is reset below.
            numerator.setNumeratorFormat(replace(numerator.getNumeratorFormat(), true));
            numDs.setModified(false);
        }
        // The button is narrowed only if it is still visible, that is, not in script mode; it is
        // hidden when the user has neither CREATE nor UPDATE permission.
        if (addFieldPB.isVisible()) {
            addFieldPB.setVisible(security.isEntityOpPermitted(numDs.getMetaClass(), EntityOp.CREATE) || security.isEntityOpPermitted(numDs.getMetaClass(), EntityOp.UPDATE));
        }
        // BooleanUtils.isFalse(null) is false, so a null script flag does not load the current
        // number.
        if (!isNew && BooleanUtils.isFalse(numerator.getScriptEnabled())) {
            currentNumberOnScreenOpen = numerationService.getCurrentNumber(getItem());
            internalSetCurrentNumber(currentNumberOnScreenOpen);
        }
        itemEdited = false;
        // The listener is added after the initial value is set, so that value does not touch the
        // modified flag; each call to setItem adds another listener.
        currentNumberTF.addValueChangeListener(event -> numDs.setModified(itemEdited));
    }

    @Override
    protected void initNewItem(Numerator item) {
        isNew = true;
        // A new numerator starts at 1 and its current-number field stays hidden.
        internalSetCurrentNumber(1L);
    }

    @Override
    protected boolean preCommit() {
        LoadContext<Numerator> ctx = new LoadContext(Numerator.class);
        Numerator numerator = getItem();
        // Rejects a code that is already used by another numerator with a different id, shows a
        // warning and cancels the commit.
        ctx.setQueryString("select n from df$Numerator n where n.code = :code and n.id <> :id")
                .setParameter("code", numerator.getCode()).setParameter("id", numerator.getId());
        ctx.setView(View.LOCAL);
        List list = getDsContext().getDataSupplier().loadList(ctx);
        if (!list.isEmpty()) {
            showNotification(getMessage("uniqueCode"), Frame.NotificationType.WARNING);
            return false;
        }
        // Converts the captions back to ids so the entity is saved in id form.
        numerator.setNumeratorFormat(replace(numerator.getNumeratorFormat(), false));
        return super.preCommit();
    }

    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        Numerator numerator = getItem();
        // Only existing numerators with a non-blank original sequence name that has since changed
        // lose their old sequence.
        if (!isNew && StringUtils.isNotBlank(sequenceNameOnScreenOpen) && !sequenceNameOnScreenOpen.equals(numerator.getSequenceName())) {
            numerationService.deleteSequence(sequenceNameOnScreenOpen);
        }

        if (!BooleanUtils.isTrue(scriptEnabledCB.getValue())) {
            Long currentNumber = currentNumberTF.getValue();
            // Long and long compare by value here. An edited value of 41 is stored as 42 on Oracle
            // and as 41 on other databases.
            if (!isNew && currentNumber != null && currentNumber != currentNumberOnScreenOpen) {
                if (persistenceManagerService.getDbmsType().equals("oracle"))
                    numerationService.setCurrentNumber(numerator, currentNumber + 1);
                else
                    numerationService.setCurrentNumber(numerator, currentNumber);
            }
        }
        return super.postCommit(committed, close);
    }

    /**
     * Script mode shows only the script controls; the current-number field also needs an existing
     * item.
     */
    protected void onScriptEnabledPropertyChange(boolean scriptIsEnabled) {
        scriptLabelVBox.setVisible(scriptIsEnabled);
        scriptTA.setVisible(scriptIsEnabled);

        periodicityLFLabel.setVisible(!scriptIsEnabled);
        periodicityLF.setVisible(!scriptIsEnabled);
        numberFormatLabel.setVisible(!scriptIsEnabled);
        addFieldPB.setVisible(!scriptIsEnabled);
        numberFormatTA.setVisible(!scriptIsEnabled);
        sampleLabel.setVisible(!scriptIsEnabled);
        sampleTF.setVisible(!scriptIsEnabled);
        initialValueLabel.setVisible(!scriptIsEnabled);
        initialValueTF.setVisible(!scriptIsEnabled);
        currentNumberLabel.setVisible(!scriptIsEnabled && !isNew);
        currentNumberTF.setVisible(!scriptIsEnabled && !isNew);
    }

    /**
     * Converts in both directions: toMessage true turns ids into captions, false turns captions
     * into ids. NUMBER goes through replaceForNumber so counted forms are converted too, while
     * other codes convert only the plain bracketed form. Null text is returned as null.
     */
    protected String replace(String text, boolean toMessage) {
        if (text != null) {
            for (Map.Entry<String, String> entry : codesReplace.entrySet()) {
                if (NumeratorAction.NUMBER.getId().equals(entry.getKey())) {
                    // For NUMBER the caption comes from the "NUMBER" message key, not from
                    // codesReplace.
                    String searchStr = toMessage ? entry.getKey() : getMessage("NUMBER");
                    String replaceStr = toMessage ? getMessage("NUMBER") : entry.getKey();

                    if (StringUtils.contains(text, searchStr))
                        text = replaceForNumber(text, searchStr, replaceStr);
                } else {
                    String searchStr = toMessage ? "[" + entry.getKey() +"]" : "[" + entry.getValue() +"]";
                    String replaceStr = toMessage ? "[" + entry.getValue() + "]" : "[" + entry.getKey() +"]";

                    if (StringUtils.contains(text, searchStr))
                        text = StringUtils.replace(text, searchStr, replaceStr);
                }
            }
        }
        return text;
    }

    /**
     * Builds the sample text for one token. Date parts come from the current timestamp, code
     * fields use fixed placeholders, and an unhandled action yields "".
     */
    protected String getValue(NumeratorAction numAction, Integer countSymbols) {
        String res = null;
        String value;

        Calendar calendar = Calendar.getInstance();
        Date currentDate = timeSource.currentTimestamp();
        calendar.setTime(currentDate);

        switch (numAction) {
            case NUMBER:
                StringBuilder sb = new StringBuilder();
                // With no count or a zero count the sample is "12345"; otherwise it is digits 1..n
                // mod 10, e.g. 12 gives "123456789012".
                if (countSymbols == null || countSymbols == 0) {
                    sb.append("12345");
                } else {
                    for (int i = 1; i <=countSymbols; i++)
                        sb.append(i%10);
                }
                res = sb.toString();
                break;

            case MONTH_DAY:
                value = new SimpleDateFormat("dd").format(currentDate);
                res = value;
                break;

            case WORK_DAY:
                // The start is January 1 of the current year at the current time of day, because
                // the time fields are not cleared. The working days up to now are rounded and
                // increased by one.
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.set(calendar.YEAR, calendar.get(calendar.YEAR));
                newCalendar.set(calendar.MONTH, 0);
                newCalendar.set(calendar.DAY_OF_MONTH, 1);

                Double days = workCalendarService.getIntervalDuration(newCalendar.getTime(), timeSource.currentTimestamp(), TimeUnit.DAY);
                value = String.valueOf(Math.round(days + 1));
                res = value;
                break;

            case MONTH_NUMBER:
                value = new SimpleDateFormat("MM").format(currentDate);
                res = value;
                break;

            case YEAR_XX:
                value = new SimpleDateFormat("yy").format(currentDate);
                res = value;
                break;

            case YEAR_XXXX:
                value = new SimpleDateFormat("yyyy").format(currentDate);
                res = value;
                break;

            case CODE_KIND:
                res = "CD";
                break;
            case PREFIX_CODE:
                res = "PC";
                break;
            case DEPARTMENT_CODE:
                res = "DC";
                break;
            case OFFICE_FILE_INDEX:
                res = "OFI";
                break;
            case CODE_TASK_TYPE:
                res = "CTT";
                break;
        }

        return res != null ? res : "";
    }

    /**
     * Returns the first all-digit count found inside "[id(...)]", checking each occurrence in
     * turn, or "" if there is none; e.g. "[id(a)][id(7)]" gives "7".
     */
    protected String getCountSymbols(String numFormat, String idField) {
        String count = "";
        if (numFormat.contains("[" + idField + "(")) {
            int indexBegin = 0, indexEnd = 0;
            do {
                indexBegin = numFormat.indexOf("[" + idField + "(", indexBegin) + ("[" + idField + "(").length();
                indexEnd = numFormat.indexOf(")]", indexBegin);
                // indexEnd must be positive and the text between the markers must be only digits;
                // otherwise the next occurrence is tried.
                if (indexEnd > 0 && numFormat.substring(indexBegin, indexEnd).matches("[0-9]+"))
                    count = numFormat.substring(indexBegin, indexEnd);
            }
            while ("".equals(count) && numFormat.indexOf("[" + idField + "(", indexBegin) > 0);
        }
        return count;
    }

    protected String replaceForNumber(String text, String before, String after) {
        // The plain token is converted first; the loop then converts each counted form, one count
        // value at a time.
        text = StringUtils.replace(text, "[" + before +"]", "[" + after +"]");
        String count = getCountSymbols(text, before);
        while (!"".equals(count)) {
            text = StringUtils.replace(text, "[" + before +"(" + count +")]", "[" + after +"(" + count +")]");
            count = getCountSymbols(text, before);
        }
        return text;
    }

    protected void internalSetNameSequence(String name) {
        // The field is unlocked only to set the value and then locked again, so the user cannot
        // type into it.
        nameSequenceTF.setEditable(true);
        nameSequenceTF.setValue(name);
        nameSequenceTF.setEditable(false);
    }

    protected void internalSetCurrentNumber(long value) {
        // The previous editable state, which depends on permissions, is restored after the value
        // is set.
        boolean editable = currentNumberTF.isEditable();
        currentNumberTF.setEditable(true);
        currentNumberTF.setValue(value);
        currentNumberTF.setEditable(editable);
    }
}
