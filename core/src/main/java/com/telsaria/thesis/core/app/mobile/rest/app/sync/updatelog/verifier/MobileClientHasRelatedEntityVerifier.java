/*
 * Lets a verifier name a second entity whose log row the manager marks as updated.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.telsaria.cuba.core.entity.Entity;

public interface MobileClientHasRelatedEntityVerifier {
    Entity getRelatedEntityForUpdate(Entity entity);
}
