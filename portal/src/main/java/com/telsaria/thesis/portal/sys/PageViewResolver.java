package com.telsaria.thesis.portal.sys;

import org.springframework.core.io.ClassPathResource;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

import java.io.InputStream;
import java.util.Locale;

/**
 * The pages the portal's controllers name as their views ({@code new ModelAndView("assistant")}): the HTML file of that
 * name beside this class ({@code pages/<name>.html}), written as it is. The portal servlet takes every path, so a page
 * cannot be forwarded to the container.
 */
public class PageViewResolver implements ViewResolver {

    @Override
    public View resolveViewName(String viewName, Locale locale) {
        ClassPathResource page = new ClassPathResource("pages/" + viewName + ".html", PageViewResolver.class);
        if (!page.exists())
            return null;
        return (model, request, response) -> {
            response.setContentType("text/html;charset=UTF-8");
            try (InputStream in = page.getInputStream()) {
                in.transferTo(response.getOutputStream());
            }
        };
    }
}
