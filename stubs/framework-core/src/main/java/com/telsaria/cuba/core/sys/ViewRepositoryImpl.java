/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.global.ViewRepository;

/** The view repository of the middleware (the views files of "cuba.viewsConfig"). */
@org.springframework.stereotype.Component(ViewRepository.NAME)
public class ViewRepositoryImpl extends AbstractViewRepository {
}
