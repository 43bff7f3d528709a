/*
 * Supplies the recognition-server settings read under the abbyyrs. prefix: service and server
 * endpoints, the workflow name, the accepted source formats and the output file extension.
 */
package com.telsaria.thesis.core.abbyyrs;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Prefix;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;

@Source(type = SourceType.APP)
@Prefix("abbyyrs.")
public interface AbbyyRSConfig extends Config {

    String getServerEndpoint();

    String getWebServiceEndpoint();

    String getWorkflowName();

    String getSupportedFormats();

    String getOutputFormat();
}
