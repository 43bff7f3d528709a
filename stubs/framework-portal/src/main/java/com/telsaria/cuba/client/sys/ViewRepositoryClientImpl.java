/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys;

import com.telsaria.cuba.core.sys.AbstractViewRepository;

/**
 * The client tiers' view repository (the "cuba_ViewRepository" bean of the tier's spring.xml): the views the
 * tier's views files declare, plus the built-in ones; read when first asked.
 */
public class ViewRepositoryClientImpl extends AbstractViewRepository {
}
