/*
 * Editor for complex voice commands that, after a successful base commit, publishes
 * ComplexCommandChangedEvent through the VoiceControlManager singleton.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.thesis.core.entity.ComplexVoiceCommand;
import com.telsaria.thesis.web.voice.VoiceControlManager;

public class ComplexVoiceCommandEditor<T extends ComplexVoiceCommand> extends AbstractEditor<T> {

    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        boolean result = super.postCommit(committed, close);
        // The event depends on the parent's result, so a failed commit publishes nothing.
        if (result) {
            VoiceControlManager.getInstance().publish(VoiceControlManager.ComplexCommandChangedEvent.class, new VoiceControlManager.ComplexCommandChangedEvent());
        }
        return result;
    }
}
