/*
 * Imports individual clients by adding personal-name fields and a birth date to the common
 * contractor filling. First, middle and last names come from their own elements when present and
 * non-blank. Any that are missing are filled from named regex groups matched against the full
 * client name. The client type code is a localized message, which must equal the clientTypeCode in
 * the XML.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.thesis.core.entity.Individual;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class IndividualImportProcessor extends ContractorImportProcessor<Individual> {

    /**
     * This format is used for birthDate, so text such as "05.03.1980 00:00" parses. A bare
     * "05.03.1980" fails and clears the date.
     */
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @Override
    protected void fillEntity(Element el, Individual entity) {
        super.fillEntity(el, entity);
        String firstName = el.element("firstName") != null ? el.element("firstName").getText() : null;
        String middleName = el.element("middleName") != null ? el.element("middleName").getText() : null;
        String lastName = el.element("lastName") != null ? el.element("lastName").getText() : null;
        String clientName = el.element("clientName").getText();

        // The configured regex is expected to define named groups firstName, middleName and
        // lastName. It is applied to the trimmed full name, and only blank name parts are taken
        // from the match.
        if (StringUtils.isNotBlank(clientName)) {
            try {
                Pattern pattern = Pattern.compile(config.getFullNameParseRegex());
                Matcher matcher = pattern.matcher(clientName.trim());
                if (matcher.find()) {
                    if (StringUtils.isBlank(firstName))
                        firstName = getName(matcher, "firstName");
                    if (StringUtils.isBlank(middleName))
                        middleName = getName(matcher, "middleName");
                    if (StringUtils.isBlank(lastName))
                        lastName = getName(matcher, "lastName");
                }
            } catch (Exception e) {
                // An invalid regex or any other failure while matching is logged, and the explicit
                // name elements are still applied.
                log.warn("Full name parse error", e);
            }
        }
        // A null part leaves the entity's current value unchanged, while a blank but present
        // element overwrites it with that blank text.
        if (firstName != null) entity.setFirstName(firstName);
        if (middleName != null) entity.setMiddleName(middleName);
        if (lastName != null) entity.setLastName(lastName);

        if (el.element("birthDate") != null) {
            try {
                entity.setBirthDate(simpleDateFormat.parse(el.element("birthDate").getText()));
            } catch (ParseException e) {
                // An unparseable date clears birthDate instead of keeping an older value.
                entity.setBirthDate(null);
                log.warn("Could not parse birthDate from xml.");
            }
        }
    }

    @Nonnull
    @Override
    protected String getClientTypeCode() {
        // Uses the message key "individual", so changing its localized text changes which XML
        // clients this processor accepts.
        return messages.getMessage(getClass(), "individual");
    }

    protected String getName(Matcher matcher, String name) {
        try {
            String group = matcher.group(name);
            // A group ending with a dot, such as the initial "I.", is treated as unknown and gives
            // null. A group name the regex lacks throws, and that error is logged and also gives
            // null.
            return StringUtils.endsWith(group, ".") ? null : group;
        } catch (Exception e) {
            log.warn("Could not get group", e);
            return null;
        }
    }
}
