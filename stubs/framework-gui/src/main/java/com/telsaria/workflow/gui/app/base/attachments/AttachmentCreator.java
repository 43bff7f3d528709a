/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;

/** Makes the new attachment an attachments frame adds. */
public interface AttachmentCreator {

    Attachment createObject();

    /** Makes attachments of a card. */
    interface CardAttachmentCreator extends AttachmentCreator {
        default Card getCard() {
            return null;
        }
    }

    /** Gives the card whose attachments are worked on. */
    interface CardGetter {
        Card getCard();
    }
}
