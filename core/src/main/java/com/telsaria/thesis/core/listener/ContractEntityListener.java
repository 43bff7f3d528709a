/*
 * Whenever an update changes a contract's liability end date, both its creator and owner notified
 * flags are reset to false. Inserts and changes to other fields leave the flags as they are.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.Contract;

import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_ContractEntityListener")
public class ContractEntityListener implements BeforeUpdateEntityListener<Contract> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeUpdate(Contract entity, EntityManager em) {
        Set<String> fields = persistence.getTools().getDirtyFields(entity);

        // Setting the flags before the flush means they are saved with the same update.
        if (fields.contains("liabilityEnd")) {
            entity.setNotifiedCreator(false);
            entity.setNotifiedOwner(false);
        }
    }


}
