/*
 * Abstract lookup base that adds no members to AbstractLookup.
 */
package com.telsaria.thesis.web.ui.correspondent;

import com.telsaria.cuba.gui.components.AbstractLookup;

public abstract class AbstractCorrespondentBrowser extends AbstractLookup {

}
