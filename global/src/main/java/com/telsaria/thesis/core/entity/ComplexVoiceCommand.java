/*
 * Persistent entity that pairs a command text with a template holding ${...} placeholders, and
 * turns that template into text. Placeholders are parsed from the template, deduplicated, ordered
 * and cached in a transient list on first access. processTemplate then strips parenthesized option
 * text and substitutes caller-supplied values by placeholder id. Options in parentheses inside a
 * placeholder are read by the nested CommandParam through the ParamOption table, and set a
 * single-word flag or an explicit position in the parameter order.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

@NamePattern("%s|command")
@Table(name = "TS_COMPLEX_VOICE_COMMAND")
@Entity(name = "ts$ComplexVoiceCommand")
public class ComplexVoiceCommand extends StandardEntity
{
    protected static final String OPT_START = "\\(";

    protected static final String OPT_END = "\\)";

    /**
     * Matches one non-empty parenthesized segment such as "(sw)" or "(#2)" that contains no
     * closing parenthesis.
     */
    protected static final Pattern OPT_PATTERN =
            Pattern.compile(OPT_START + "[^" + OPT_END + "]+" + OPT_END);

    /**
     * Captures the raw text between "${" and the first "}" as the group named param, options
     * included.
     */
    protected static final Pattern COMMAND_PARAMS_PATTERN =
            Pattern.compile("\\$\\{(?<param>[^}]+)}");

    static final long serialVersionUID = -1230985883691630415L;

    @Column(name = "COMMAND")
    protected String command;

    @Lob
    @Column(name = "COMMAND_TEMPLATE")
    protected String commandTemplate;

    @Transient
    protected List<CommandParam> commandParams;

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        String __oldValue = getCommand();
        this.command = command;
        Object __newValue = null;
        // The reference check skips the event when the same object is set again; otherwise
        // propertyChanged fires only if InstanceUtils reports the old and new values as unequal.
        if (__oldValue != command) {
            __newValue = getCommand();
            if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__oldValue, __newValue)) {
                propertyChanged("command", __oldValue, __newValue);
            }
        }
    }

    public String getCommandTemplate()
    {
        return commandTemplate;
    }

    public void setCommandTemplate(String commandTemplate)
    {
        // Same change-notification rule as setCommand, reported under the property name
        // commandTemplate.
        String __oldValue = getCommandTemplate();
        this.commandTemplate = commandTemplate;
        Object __newValue = null;
        if (__oldValue != commandTemplate) {
            __newValue = getCommandTemplate();
            if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__oldValue, __newValue)) {
                propertyChanged("commandTemplate", __oldValue, __newValue);
            }
        }
    }

    public List<CommandParam> getCommandParams()
    {
        // Parsed from the template on the first call and then held in the transient field, which
        // is not persisted.
        if (commandParams == null) {
            commandParams = parseCommandParams();
        }
        return commandParams;
    }

    public String processTemplate(Map<String, String> params)
    {
        // Parenthesized segments are removed across the whole template, not only inside
        // placeholders, so "${name (sw)}" becomes "${name }" before substitution.
        String preparedTemplate = OPT_PATTERN.matcher(getCommandTemplate()).replaceAll("");

        for (CommandParam param : getCommandParams()) {
            String paramValue = params.get(param.id);
            // the value is inserted literally, not as a regex replacement; a missing value leaves
            // nothing in its place
            String replacement = paramValue == null ? "" : Matcher.quoteReplacement(paramValue);
            // Spaces around the id are tolerated, and every occurrence of the placeholder is
            // replaced, not only the first.
            preparedTemplate = preparedTemplate.replaceAll("\\$\\{ *" + Pattern.quote(param.id) + " *}", replacement);
        }

        return preparedTemplate;
    }

    protected List<CommandParam> parseCommandParams()
    {
        Matcher matcher = COMMAND_PARAMS_PATTERN.matcher(getCommandTemplate());

        Map<String, CommandParam> paramMap = new LinkedHashMap<>();

        while (matcher.find()) {
            CommandParam param = new CommandParam(matcher.group("param"));

            // A repeated id keeps its first occurrence, so options on later duplicates are ignored
            // and the map keeps template order.
            paramMap.putIfAbsent(param.id, param);
        }

        List<CommandParam> naturalOrderParams = new ArrayList<>();
        List<CommandParam> sortOrderParams = new ArrayList<>();

        for (CommandParam value : paramMap.values()) {
            if (value.sortOrder != null) {
                sortOrderParams.add(value);
            } else {
                naturalOrderParams.add(value);
            }
        }

        // List.sort is stable, so params that share a sort order stay in template order.
        sortOrderParams.sort(Comparator.comparing(p -> p.sortOrder));

        // params with an explicit sort order take their position once it is reached,
        // the remaining positions are filled with params in template order
        int naturalIdx = 0;
        int sortOrderIdx = 0;
        List<CommandParam> orderedParams = new ArrayList<>();

        // Each pass takes exactly one param, so both lists are used up after paramMap.size()
        // passes. Example: "${a} ${b(#0)} ${c}" gives natural [a, c] and sorted [b]. At i=0, b is
        // placed because 0 <= 0, then a and c fill positions 1 and 2, giving [b, a, c]. A sort
        // order past the end, such as (#9) among three params, lands after all natural params once
        // they run out.
        for (int i = 0; i < paramMap.size(); i++) {
            if (naturalIdx >= naturalOrderParams.size()) {
                orderedParams.add(sortOrderParams.get(sortOrderIdx++));
            } else if (sortOrderIdx >= sortOrderParams.size()) {
                orderedParams.add(naturalOrderParams.get(naturalIdx++));
            } else {
                CommandParam sortOrderParam = sortOrderParams.get(sortOrderIdx);

                if (sortOrderParam.sortOrder <= i) {
                    orderedParams.add(sortOrderParams.get(sortOrderIdx++));
                } else {
                    orderedParams.add(naturalOrderParams.get(naturalIdx++));
                }
            }
        }

        return orderedParams;
    }

    /**
     * One placeholder parsed from its raw text; equality and hashing use only the id, so params
     * with the same id but different options are equal.
     */
    public static class CommandParam
    {
        /**
         * Each option is tried against the raw placeholder text, and when it is found its
         * extractor writes into the param. "(#3)" or "(№ 3)" sets sortOrder to 3, while a number
         * too large for an int makes parseInt throw NumberFormatException.
         */
        public static final List<ParamOption> PARAM_OPTIONS = Arrays.asList(
                new ParamOption("(sw)|(single word)|(одно слово)",
                        (commandParam, matcher) -> commandParam.singleWord = true),
                new ParamOption("[#№] *(?<sortOrder>[0-9]+)",
                        (commandParam, matcher) -> commandParam.sortOrder = Integer.parseInt(matcher.group("sortOrder")))
        );

        protected String id;

        protected boolean singleWord = false;

        protected Integer sortOrder;


        public CommandParam(String paramStr)
        {
            // The id is the raw text with every parenthesized segment removed; surrounding spaces
            // are kept, so "name (sw)" gives "name ".
            id = OPT_PATTERN.matcher(paramStr).replaceAll("");

            for (ParamOption paramOption : PARAM_OPTIONS) {
                Matcher matcher = paramOption.paramPattern.matcher(paramStr);

                // find reports only the first match, so with two sort-order options the first one
                // wins.
                if (matcher.find()) {
                    paramOption.paramExtractor.accept(this, matcher);
                }
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CommandParam that = (CommandParam) o;
            return id.equals(that.id);
        }

        @Override
        public int hashCode()
        {
            return id.hashCode();
        }

        public String getId()
        {
            return id;
        }

        public boolean isSingleWord()
        {
            return singleWord;
        }
    }

    /**
     * Couples an option pattern with the code that applies a match to a CommandParam.
     */
    protected static class ParamOption
    {
        final Pattern paramPattern;

        final BiConsumer<CommandParam, Matcher> paramExtractor;

        public ParamOption(Pattern paramPattern, BiConsumer<CommandParam, Matcher> paramExtractor)
        {
            this.paramPattern = paramPattern;
            this.paramExtractor = paramExtractor;
        }

        public ParamOption(String patternStr, BiConsumer<CommandParam, Matcher> paramExtractor)
        {
            // The string form is wrapped in escaped parentheses, so the sort-order option matches
            // "(#3)" but not a bare "#3".
            this(Pattern.compile(OPT_START + patternStr + OPT_END), paramExtractor);
        }
    }
}
