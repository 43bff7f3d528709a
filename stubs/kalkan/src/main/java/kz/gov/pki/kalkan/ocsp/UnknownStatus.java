/*
 * Stand-in for the Kalkan library's kz.gov.pki.kalkan.ocsp.UnknownStatus.
 */
package kz.gov.pki.kalkan.ocsp;

public class UnknownStatus {
}
