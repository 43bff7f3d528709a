package com.telsaria.thesis.web.toolkit.ui.suggestiontextarea;

import com.telsaria.cuba.web.widgets.addons.aceeditor.Suggester;
import com.telsaria.cuba.web.widgets.addons.aceeditor.Suggestion;
import com.telsaria.cuba.web.widgets.addons.aceeditor.SuggestionExtension;
import com.vaadin.event.ShortcutListener;
import com.vaadin.shared.Registration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggestions of the suggestion text area: the best ones (by priority) are offered, a bound key combination
 * applies the first one (or, with none, moves the focus on), and the handler is told.
 */
public class SuggestionTextAreaExtension extends SuggestionExtension {

    /** Told when a suggestion is applied or the focus should move on. */
    public interface SuggestionHandler {
        void apply();

        void switchFocus();
    }

    protected SuggestionHandler suggestionHandler;
    protected int countVisibleSuggestions = 10;
    protected String suggesterPopupWidth;
    protected final Map<String, Registration> keyBindings = new HashMap<>();

    public SuggestionTextAreaExtension(Suggester suggester) {
        super(suggester);
    }

    public void setSuggestionHandler(SuggestionHandler suggestionHandler) {
        this.suggestionHandler = suggestionHandler;
    }

    @Override
    public List<Suggestion> getSuggestions() {
        List<Suggestion> all = new java.util.ArrayList<>(super.getSuggestions());
        all.sort(Comparator.comparingInt(s -> s instanceof ThesisSuggestion ? ((ThesisSuggestion) s).getPriority() : 0));
        return all.subList(0, Math.min(all.size(), countVisibleSuggestions));
    }

    @Override
    public void applySuggestion(Suggestion suggestion) {
        if (suggestion instanceof ThesisSuggestion) {
            ThesisSuggestion ts = (ThesisSuggestion) suggestion;
            String text = editor.getValue() == null ? "" : editor.getValue();
            int start = Math.max(0, Math.min(ts.getStartPosition(), text.length()));
            int end = Math.max(start, Math.min(ts.getEndPosition(), text.length()));
            editor.setUserValue(text.substring(0, start) + ts.getSuggestionText() + text.substring(end));
        } else {
            super.applySuggestion(suggestion);
        }
        if (suggestionHandler != null) {
            suggestionHandler.apply();
        }
    }

    /**
     * The key combination applies the first suggestion, or moves the focus on when there is none. It is a window
     * shortcut, of which the client fires the first painted of all open text areas' like ones, so it is bound only
     * while this text area has the focus.
     */
    public void bindKeyCombination(int key, int modifier) {
        ShortcutListener listener = new ShortcutListener("suggestion", key, modifier == 0 ? null : new int[]{modifier}) {
            @Override
            public void handleAction(Object sender, Object target) {
                List<Suggestion> visible = getSuggestions();
                if (!visible.isEmpty()) {
                    applySuggestion(visible.get(0));
                } else if (suggestionHandler != null) {
                    suggestionHandler.switchFocus();
                }
            }
        };
        Registration focus = editor.addFocusListener(e -> editor.addShortcutListener(listener));
        Registration blur = editor.addBlurListener(e -> editor.removeShortcutListener(listener));
        keyBindings.put(key + ":" + modifier, () -> {
            focus.remove();
            blur.remove();
            editor.removeShortcutListener(listener);
        });
    }

    public boolean removeKeyCombinationBinding(int key, int modifier) {
        Registration registration = keyBindings.remove(key + ":" + modifier);
        if (registration != null) {
            registration.remove();
            return true;
        }
        return false;
    }

    public int getCountVisibleSuggestions() {
        return countVisibleSuggestions;
    }

    public void setCountVisibleSuggestions(int countVisibleSuggestions) {
        this.countVisibleSuggestions = countVisibleSuggestions;
    }

    public String getSuggesterPopupWidth() {
        return suggesterPopupWidth;
    }

    public void setSuggesterPopupWidth(String suggesterPopupWidth) {
        this.suggesterPopupWidth = suggesterPopupWidth;
    }
}
