/*
 * Callback type that receives a FileDescriptor.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.entity.FileDescriptor;

public interface FileDescriptorConsumer {
    void consume(FileDescriptor descriptor);
}
