/*
 * A voice command handler that names the aggregator bean it belongs to and can be wrapped with an
 * availability check.
 */
package com.telsaria.thesis.web.voice;

import java.util.function.Supplier;

public interface VoiceAction extends VoiceCommandHandler {
    default VoiceAction withAccessibilityCondition(Supplier<Boolean> isAvailableSupplier) {
        // The lambda implements only handleCommand, so the wrapper keeps the default aggregator
        // name; a null or false supplier result gives NOT_HANDLED.
        return text -> {
            if (!Boolean.TRUE.equals(isAvailableSupplier.get())) {
                return NOT_HANDLED;
            }
            return handleCommand(text);
        };
    }

    default String getAggregatorName() {
        return "ts_DefaultVoiceActionsAggregator";
    }

}
