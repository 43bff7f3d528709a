/*
 * Typed configuration interface whose getters read the abbyyrs.* application properties that the
 * recognition worker uses for the service endpoints, the workflow name, the accepted source
 * formats (semicolon-separated) and the output file extension.
 */
package com.telsaria.thesis.core.abbyy.rs;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;

@Source(type = SourceType.APP)
public interface AbbyyRSConfig extends Config {

    @Property("abbyyrs.serverEndpoint")
    String getServerEndpoint();

    @Property("abbyyrs.webServiceEndpoint")
    String getWebServiceEndpoint();

    @Property("abbyyrs.workflowName")
    String getWorkflowName();

    @Property("abbyyrs.supportedFormats")
    String getSupportedFormats();

    @Property("abbyyrs.supportedFormatsFTS")
    String getSupportedFormatsFTS();

    @Property("abbyyrs.outputFormat")
    String getOutputFormat();
}
