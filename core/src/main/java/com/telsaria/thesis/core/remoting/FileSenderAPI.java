package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.remoting.exception.RemotingException;

public interface FileSenderAPI {
    
    String NAME = "ts_FileSender";

    /**
     * Upload file to storage
     *
     * @param file FileDescriptor of uploaded file
     * @param login remote server login
     * @param password remote server password
     * @throws FileStorageException
     */
    boolean uploadFile(FileDescriptor file, String login, String password) throws FileStorageException;

    /**
     * Download file from remote storage
     *
     * @param file {@link FileDescriptor} of downloaded file
     * @param login remote server login
     * @param password remote server password
     * @throws FileStorageException
     * @throws RemotingException
     */
    boolean downloadFile(FileDescriptor file, String login, String password) throws FileStorageException, RemotingException;
}
