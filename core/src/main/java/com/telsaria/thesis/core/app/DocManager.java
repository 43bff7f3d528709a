/*
 * Contract for creating a new version of a card that supports versioning.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.global.HasVersion;
import com.telsaria.workflow.core.entity.Card;

public interface DocManager {

    String NAME = "docflow_DocManager";

    <T extends Card & HasVersion> T createVersion(T srcDoc);
}
