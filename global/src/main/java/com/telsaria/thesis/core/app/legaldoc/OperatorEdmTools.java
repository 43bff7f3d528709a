/*
 * Declares two-way encryption and decryption of an operator password string.
 */
package com.telsaria.thesis.core.app.legaldoc;

public interface OperatorEdmTools {

    String NAME = "ts_OperatorEdmTools";

    String encryptPassword(String originalPassword);

    String decryptPassword(String encryptedPassword);

}
