/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes;

import com.telsaria.chile.core.datatypes.impl.IntegerDatatype;
import com.telsaria.chile.core.datatypes.impl.SimpleDatatype;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Registry of the datatypes by Java class and by name, and the format patterns by locale. */
public final class Datatypes {

    private static final Map<Class<?>, Datatype<?>> byClass = new ConcurrentHashMap<>();
    private static final Map<String, Datatype<?>> byName = new ConcurrentHashMap<>();
    private static final Map<Locale, FormatStrings> formatStrings = new ConcurrentHashMap<>();

    static {
        register(new IntegerDatatype(null));
        register(new com.telsaria.chile.core.datatypes.impl.StringDatatype());
        register(new com.telsaria.chile.core.datatypes.impl.NumberDatatype<>("long", Long.class, Long::valueOf));
        register(new com.telsaria.chile.core.datatypes.impl.NumberDatatype<>("double", Double.class, Double::valueOf));
        register(new com.telsaria.chile.core.datatypes.impl.NumberDatatype<>("decimal", BigDecimal.class, BigDecimal::new));
        register(new com.telsaria.chile.core.datatypes.impl.BooleanDatatype());
        register(new SimpleDatatype<>("uuid", UUID.class, UUID::fromString));
        register(new com.telsaria.chile.core.datatypes.impl.DateTimeDatatype());
        register(new com.telsaria.chile.core.datatypes.impl.DateDatatype());
        byClass.put(int.class, byClass.get(Integer.class));
        byClass.put(long.class, byClass.get(Long.class));
        byClass.put(double.class, byClass.get(Double.class));
        byClass.put(boolean.class, byClass.get(Boolean.class));
        // the application's own datatypes: each <datatype id=".." class=".."/> of the datatypes.xml files on the class path
        try {
            ClassLoader loader = Datatypes.class.getClassLoader();
            for (java.net.URL url : Collections.list(loader.getResources("datatypes.xml"))) {
                for (org.dom4j.Element e : new org.dom4j.io.SAXReader().read(url).getRootElement().elements("datatype")) {
                    Class<?> c = Class.forName(e.attributeValue("class"), true, loader);
                    Datatype<?> datatype = (Datatype<?>) (Arrays.stream(c.getConstructors()).anyMatch(k -> k.getParameterCount() == 1)
                            ? c.getConstructor(org.dom4j.Element.class).newInstance(e) : c.getConstructor().newInstance());
                    byName.put(e.attributeValue("id"), datatype);
                    byClass.putIfAbsent(datatype.getJavaClass(), datatype);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register the datatypes of datatypes.xml", e);
        }
    }

    private Datatypes() {
    }

    public static void register(Datatype<?> datatype) {
        byName.put(datatype.getName(), datatype);
        if (datatype.getJavaClass() != null) {
            byClass.putIfAbsent(datatype.getJavaClass(), datatype);
        }
    }

    @Nullable
    public static <T> Datatype<T> get(Class<T> javaClass) {
        return (Datatype<T>) byClass.get(javaClass);
    }

    @Nullable
    public static <T> Datatype<T> get(String name) {
        return (Datatype<T>) byName.get(name);
    }

    public static <T> Datatype<T> getNN(Class<T> javaClass) {
        Datatype<T> datatype = get(javaClass);
        if (datatype == null) {
            throw new IllegalArgumentException("No datatype for " + javaClass);
        }
        return datatype;
    }

    /**
     * The patterns of the main message pack's {@code dateFormat}, {@code timeFormat} and {@code dateTimeFormat} for the
     * locale, each one it lacks the JDK's for the locale (with a four-digit year).
     */
    public static FormatStrings getFormatStrings(Locale locale) {
        FormatStrings set = formatStrings.get(locale);
        if (set != null) {
            return set;
        }
        String date = pattern(FormatStyle.SHORT, null, locale);
        String time = pattern(null, FormatStyle.SHORT, locale);
        String dateTime = date + " " + time;
        if (com.telsaria.cuba.core.sys.AppContext.getApplicationContext() == null) {
            return new FormatStrings(DecimalFormatSymbols.getInstance(locale), date, time, dateTime);
        }
        com.telsaria.cuba.core.global.Messages messages = com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.NAME);
        String pack = messages.getMainMessagePack();
        set = new FormatStrings(DecimalFormatSymbols.getInstance(locale),
                Objects.toString(messages.findMessage(pack, "dateFormat", locale), date),
                Objects.toString(messages.findMessage(pack, "timeFormat", locale), time),
                Objects.toString(messages.findMessage(pack, "dateTimeFormat", locale), dateTime));
        formatStrings.put(locale, set);
        return set;
    }

    /** The patterns for the locale; never null. */
    public static FormatStrings getFormatStringsNN(Locale locale) {
        return getFormatStrings(locale);
    }

    private static String pattern(FormatStyle dateStyle, FormatStyle timeStyle, Locale locale) {
        String p = DateTimeFormatterBuilder.getLocalizedDateTimePattern(dateStyle, timeStyle, IsoChronology.INSTANCE, locale);
        if (dateStyle != null && !p.contains("yyyy")) {
            p = p.replace("yy", "yyyy");
        }
        return p;
    }
}
