package com.telsaria.thesis.portal.reminder.ws;

/**
 * Base64 of the reminder web service's binary payloads (files, barcodes, attachment names):
 * {@code encodeBase64(byte[])} and {@code decodeBase64(byte[])} of commons-codec.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
