/*
 * Declares two application-scope settings. Each is a path to a Groovy script used for card comment
 * notifications, and the @Default path under scripts/cardcomment applies when no value is
 * configured.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;

@Source(type = SourceType.APP)
public interface CardCommentConfig extends Config {

    @Property("thesis.cardComment.emailScriptPath")
    @Default("scripts/cardcomment/EmailNotification.groovy")
    String getEmailScriptPath();

    @Property("thesis.cardComment.cardInfoScriptPath")
    @Default("scripts/cardcomment/CardInfoNotification.groovy")
    String getCardInfoScriptPath();
}
