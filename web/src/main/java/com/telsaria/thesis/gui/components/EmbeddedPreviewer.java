/*
 * Layout-based contract for previewing a file inside a screen, fed from an attachment or a file
 * descriptor, with file info text that must not be null and a set of accepted extensions.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Collection;

import javax.annotation.Nonnull;

public interface EmbeddedPreviewer extends BoxLayout{

    public static final String NAME = "embeddedPreviewer";


    void setAttachment(Attachment attachment);

    void setFileDescriptor(FileDescriptor fileDescriptor);

    void setFileInfo(@Nonnull String fileInfo);

    void setSupportedExtensions(Collection<String> supportedExtensions);
}
