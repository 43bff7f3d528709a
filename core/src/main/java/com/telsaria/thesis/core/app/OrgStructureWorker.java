/*
 * Worker contract that repeats the service methods and supplies NAME as its bean name for
 * injection.
 */
package com.telsaria.thesis.core.app;

public interface OrgStructureWorker extends OrgStructureService {
    String NAME = "thesis_OrgStructureWorker";
}
