package com.telsaria.thesis.core.common.exeption;

/**
 *
 * Exception, which extends the RuntimeException and uses in case, when the user FTS request is very long.
 *
 */
public class FtsTooLongRequestException extends RuntimeException {
}
