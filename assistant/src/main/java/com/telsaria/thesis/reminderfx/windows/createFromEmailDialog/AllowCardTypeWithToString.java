package com.telsaria.thesis.reminderfx.windows.createFromEmailDialog;

import com.telsaria.thesis.reminder.ws.generated.AllowCardType;

/**
 * Card type whose toString returns the description, so plain combo box and popup list rendering
 * shows the description instead of the default object text.
 */
public class AllowCardTypeWithToString extends AllowCardType {

    /**
     * Copies description and name of the given card type.
     * @param allowCardType source card type
     */
    public  AllowCardTypeWithToString(AllowCardType allowCardType){
        this.setDescription(allowCardType.getDescription());
        this.setName(allowCardType.getName());
    }

    /**
     * @return card type description
     */
    @Override
    public String toString() {
        return getDescription();
    }
}
