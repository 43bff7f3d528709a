/*
 * Keeps one VoiceCompanion per UI component, indexed both by the framework component and by the
 * underlying Vaadin widget. Both maps hold their keys weakly and their companions through
 * WeakReference, so neither map keeps a component or a companion alive. getOrCreate for a
 * framework component resolves the widget, creates the companion bean with both, and stores the
 * same reference in both maps. reCreate detaches and forgets an existing companion before creating
 * a new one.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaComboBoxPickerField;
import com.telsaria.cuba.web.widgets.CubaPickerField;
import com.telsaria.thesis.web.gui.components.ThesisWebDateField;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ts_VoiceCompanionsRepository")
@Scope("prototype")
public class VoiceCompanionsRepositoryImpl implements VoiceCompanionsRepository {
    protected final WeakHashMap<com.vaadin.ui.Component, WeakReference<VoiceCompanion>> vaadinMap = new WeakHashMap<>();
    protected final WeakHashMap<com.telsaria.cuba.gui.components.Component, WeakReference<VoiceCompanion>> cubaMap = new WeakHashMap<>();

    /**
     * Cached for components that have no widget, so getOrCreate returns null for them without
     * resolving the widget again.
     */
    protected static final WeakReference<VoiceCompanion> EMPTY_REF = new WeakReference<>(null);

    @Override
    public VoiceCompanion getOrCreate(com.telsaria.cuba.gui.components.Component component) {
        return cubaMap.computeIfAbsent(component, c -> {
            com.vaadin.ui.Component vaadinComponent = getVaadinComponent(c);
            if (vaadinComponent == null) {
                return EMPTY_REF;
            }
            VoiceCompanion companion = AppBeans.getPrototype("ts_VoiceCompanion", c, vaadinComponent);
            WeakReference<VoiceCompanion> ref = new WeakReference<>(companion);
            // Storing the same reference under the widget lets get and getOrCreate by widget find
            // this companion.
            vaadinMap.put(vaadinComponent, ref);
            return ref;
        }).get();
    }

    @Override
    public VoiceCompanion reCreate(com.telsaria.cuba.gui.components.Component component) {
        VoiceCompanion existingCompanion = get(component);

        if (existingCompanion != null) {
            existingCompanion.detach();
            cubaMap.remove(component);
            // The widget is resolved again here to locate the matching entry in the second map.
            vaadinMap.remove(getVaadinComponent(component));
        }

        return getOrCreate(component);
    }

    protected com.vaadin.ui.Component getVaadinComponent(com.telsaria.cuba.gui.components.Component cubaComponent) {
        // Date fields expose their inner date widget directly. Other components are unwrapped, and
        // picker fields are narrowed to their inner field; a combo picker is narrowed twice if its
        // field is itself a picker.
        if (cubaComponent instanceof ThesisWebDateField) {
            return ((ThesisWebDateField) cubaComponent).getDateField();
        }

        Object o = WebComponentsHelper.unwrap(cubaComponent);

        if (o instanceof CubaComboBoxPickerField) {
            o = ((CubaComboBoxPickerField) o).getField();
        }

        if (o instanceof CubaPickerField) {
            o = ((CubaPickerField) o).getField();
        }

        return (com.vaadin.ui.Component) o;
    }

    @Override
    public VoiceCompanion getOrCreate(com.vaadin.ui.Component component) {
        return vaadinMap.computeIfAbsent(component, c -> {
             // Created from the widget alone, with null for the framework component, and entered
             // only in the widget map.
             return new WeakReference<>(AppBeans.getPrototype("ts_VoiceCompanion", null, c));
        }).get();
    }

    @Override
    public VoiceCompanion get(com.telsaria.cuba.gui.components.Component component) {
        WeakReference<VoiceCompanion> ref = cubaMap.get(component);
        // Null when there is no entry or when the companion has already been collected.
        return ref == null ? null : ref.get();
    }

    @Override
    public VoiceCompanion get(com.vaadin.ui.Component component) {
        WeakReference<VoiceCompanion> ref = vaadinMap.get(component);
        return ref == null ? null : ref.get();
    }
}
