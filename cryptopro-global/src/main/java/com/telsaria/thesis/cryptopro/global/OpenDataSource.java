/*
 * Supplies the signed data as an InputStream; CryptoProHelper asks for a new stream for each pass
 * over the data and closes each one after use.
 */
package com.telsaria.thesis.cryptopro.global;

import com.telsaria.cuba.core.global.FileStorageException;

import java.io.InputStream;

public interface OpenDataSource {

    InputStream getOpenDataStream() throws FileStorageException;
}
