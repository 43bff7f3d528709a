/*
 * Unchecked, message-less exception that the upload code catches to report a cancelled send.
 */
package com.telsaria.thesis.assistant.scanning.objects;

public class CancelException extends RuntimeException
{
    private static final long serialVersionUID = 7071730982814097515L;
}
