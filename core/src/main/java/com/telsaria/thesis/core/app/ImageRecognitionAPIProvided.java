/*
 * Sub-interface that adds nothing to the recognition contract.
 */
package com.telsaria.thesis.core.app;

public interface ImageRecognitionAPIProvided extends ImageRecognitionAPI {

}
