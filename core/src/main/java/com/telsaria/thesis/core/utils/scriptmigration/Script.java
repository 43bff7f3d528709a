/*
 * Script text with an id reduced to a safe file name; equality and hash use id alone and are
 * final, so scripts of any subclass match by id.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

class Script {
    static final String ID_SEPARATOR = "___";

    public final String text;
    public final String id;

    public Script(String text, String id) {
        this.text = text;
        this.id = trimToAcceptableFileName(id);
    }

    private String trimToAcceptableFileName(String id) {
        // Keeps Latin and Cyrillic letters, digits, underscores and spaces; "Q1/Sales: main"
        // becomes "Q1Sales main", and the "___" separator survives.
        return id.replaceAll("[^a-zA-Zа-яА-Я0-9_ ]+", "");
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    @Override
    final public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Script)) return false;

        Script script = (Script) o;

        return id.equals(script.id);
    }

    @Override
    final public int hashCode() {
        return id.hashCode();
    }
}
