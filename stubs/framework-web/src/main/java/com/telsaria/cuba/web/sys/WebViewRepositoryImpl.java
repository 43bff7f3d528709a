/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AbstractViewRepository;

/** The view repository of the web client (the views files of "cuba.viewsConfig"). */
@org.springframework.stereotype.Component(ViewRepository.NAME)
public class WebViewRepositoryImpl extends AbstractViewRepository {
}
