/*
 * Holds voice actions by priority and routes a spoken text to the first one that handles it.
 * register places each action in an aggregator chosen by priority and by the action's aggregator
 * name, and records it in registeredActions. It also forwards the action to an attached parent
 * registry, if there is one, and registers the action's alternatives from
 * AlternativeActionsRepository the same way. attach replays every recorded action into the parent
 * at its priority plus priorityOffset. detach removes only those forwarded copies, so local
 * registrations survive repeated attach and detach. handleCommand walks the priorities from
 * highest to lowest and returns the first handled result.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.Subscription;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.web.voice.AlternativeActionsRepository;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceActionsAggregator;
import com.telsaria.thesis.web.voice.VoiceActionsRegistry;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ts_VoiceActionsRegistry")
@Scope("prototype")
public class VoiceActionsRegistryImpl implements VoiceActionsRegistry {
    @Inject
    protected AlternativeActionsRepository alternativeActionsRepository;

    /**
     * The outer map is ordered highest priority first. The inner map is keyed by aggregator bean
     * name and, being a TreeMap, is visited in name order within one priority.
     */
    protected final SortedMap<Integer, Map<String, VoiceActionsAggregator<VoiceAction>>> aggregators = new TreeMap<>(Comparator.<Integer>reverseOrder());
    protected VoiceActionsRegistry attachedTo;
    /**
     * Added to each priority when forwarding to the attached registry. Changing it affects only
     * forwards made afterwards, not ones already registered in the parent.
     */
    protected int priorityOffset = 0;
    /**
     * Список всех зарегистрированных экшенов, чтобы их можно было автоматически переаттачить при повторном {@link #attach(VoiceActionsRegistry)}
     */
    protected Set<PrioritizedAction> registeredActions = new LinkedHashSet<>();
    /**
     * Список подписок на актуальный приаттаченный {@link #attachedTo реестр}
     */
    protected final Map<VoiceAction, Subscription> attachedSubscriptions = new HashMap<>();

    @Override
    public Subscription register(int priority, VoiceAction action) {
        // Aggregators are created on first use for each pair of priority and name, so actions that
        // share both go through one aggregator.
        VoiceActionsAggregator<VoiceAction> aggregator = getAggregator(priority, action.getAggregatorName());
        Subscription aggregatorSubscription = aggregator.register(action);
        PrioritizedAction actionWithPriority = new PrioritizedAction(priority, action);
        registeredActions.add(actionWithPriority);

        // Undoing one registration also drops the merged forward of this action, which covers all
        // of its priorities, and then forwards again every remaining registration of the same
        // action. Example: action A is registered at 10 and 20 while attached; removing the
        // registration at 10 removes both forwards and re-forwards A at 20.
        Subscription subscription = () -> {
            aggregatorSubscription.remove();
            registeredActions.remove(actionWithPriority);
            Subscription attachedSubscription = attachedSubscriptions.get(action);
            if (attachedSubscription != null) {
                attachedSubscription.remove();
                attachedSubscriptions.remove(action);
                for (PrioritizedAction remaining : registeredActions) {
                    if (Objects.equals(remaining.action, action)) {
                        registerAttached(remaining.priority, remaining.action);
                    }
                }
            }
        };

        registerAttached(priority, action);
        // Alternatives go through this same register method, so they are also recorded, forwarded
        // to the parent and may bring alternatives of their own.
        List<Subscription> alternativesSubscriptions = registerAlternativeActions(priority, action);
        // Removes the action's own registration first, then each alternative registration.
        return () -> {
            subscription.remove();
            alternativesSubscriptions.forEach(Subscription::remove);
        };
    }

    protected void registerAttached(int priority, VoiceAction action) {
        if (attachedTo != null) {
            Subscription attachedSubscription = attachedTo.register(VoiceControlUtils.sumWithoutOverflow(priority, priorityOffset), action);
            // Keyed by the action alone; forwarded subscriptions of one action registered at several
            // priorities are combined into one entry.
            attachedSubscriptions.merge(action, attachedSubscription, (previous, added) -> () -> {
                previous.remove();
                added.remove();
            });
        }
    }

    protected List<Subscription> registerAlternativeActions(int priority, VoiceAction action) {
        List<Subscription> alternativesSubscriptions = new ArrayList<>();

        Collection<AlternativeActionsRepository.AlternativeAction> alternativeActions = this.alternativeActionsRepository.getAlternativeActions(action);
        for (AlternativeActionsRepository.AlternativeAction alternative : alternativeActions) {
            // An alternative's priority is the action's priority plus the alternative's own
            // offset. For example, 100 with an offset of -10 gives 90, which ranks the alternative
            // below the original.
            int alternativePriority = VoiceControlUtils.sumWithoutOverflow(priority, alternative.priorityOffset);
            alternativesSubscriptions.add(this.register(alternativePriority, alternative.action));
        }

        return alternativesSubscriptions;
    }

    protected VoiceActionsAggregator<VoiceAction> getAggregator(int priority, String aggregatorName) {
        // The aggregator is fetched as a prototype bean named by the aggregator name, so each
        // priority gets its own instance.
        return aggregators.computeIfAbsent(priority, __ -> new TreeMap<>())
                .computeIfAbsent(aggregatorName, p -> AppBeans.getPrototype(aggregatorName));
    }

    @Override
    public Subscription attach(VoiceActionsRegistry registry) {
        // Attaching to the same registry again does not re-register anything. Its subscription
        // detaches as usual.
        if (attachedTo == registry) {
            return this::detach;
        }
        if (attachedTo != null) {
            // Forwards to the previous registry are removed before switching, so an action is not
            // left registered in two parents.
            detach();
        }
        attachedTo = registry;

        for (PrioritizedAction actionWithPriority : registeredActions) {
            registerAttached(actionWithPriority.priority, actionWithPriority.action);
        }

        return this::detach;
    }

    @Override
    public void detach() {
        // Only forwarded subscriptions are removed. Aggregators and registeredActions are
        // untouched, so a later attach can forward the same actions again.
        attachedSubscriptions.values().forEach(Subscription::remove);
        attachedSubscriptions.clear();
        attachedTo = null;
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        // The priorities are copied into a new set, so the loop does not walk the live key set
        // while handlers run. The null check covers a priority that has no map at lookup time.
        SortedSet<Integer> priorities = new TreeSet<>(Comparator.reverseOrder());
        priorities.addAll(this.aggregators.keySet());

        for (Integer priority : priorities) {
            Map<String, VoiceActionsAggregator<VoiceAction>> aggregators = this.aggregators.get(priority);
            if (aggregators != null) {
                for (VoiceActionsAggregator<VoiceAction> aggregator : aggregators.values()) {
                    VoiceCommandHandler.HandleVoiceCommandResult result = aggregator.handleCommand(text);
                    // Stops at the first handled result, so lower priorities and later aggregators
                    // of the same priority are not asked.
                    if (result.handled()) {
                        return result;
                    }
                }
            }
        }
        return NOT_HANDLED;
    }

    @Override
    public int getPriorityOffset() {
        return priorityOffset;
    }

    @Override
    public void setPriorityOffset(int priorityOffset) {
        this.priorityOffset = priorityOffset;
    }

    /**
     * Equality uses both priority and action. The same action registered twice at one priority
     * therefore counts once in registeredActions, while registrations at different priorities stay
     * separate entries.
     */
    protected static class PrioritizedAction {
        public final int priority;
        public final VoiceAction action;

        public PrioritizedAction(int priority, VoiceAction action) {
            this.action = action;
            this.priority = priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PrioritizedAction that = (PrioritizedAction) o;
            if (priority != that.priority) return false;
            return Objects.equals(action, that.action);
        }

        @Override
        public int hashCode() {
            int result = action != null ? action.hashCode() : 0;
            result = 31 * result + priority;
            return result;
        }
    }
}
