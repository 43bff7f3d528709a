/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.jce.provider.cms.CMSProcessable: the content
 * of a signed data structure.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

public interface CMSProcessable {

    Object getContent();
}
