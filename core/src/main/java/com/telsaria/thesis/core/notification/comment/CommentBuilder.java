package com.telsaria.thesis.core.notification.comment;

import java.util.Map;

/**
 * Prepares comment and user strings for a process
 */
public interface CommentBuilder {
    /**
     * Get process code.
     * @return process code
     */
    String getProcessCode();

    /**
     * Build comment string
     * @param params some param which can be used for comment creation
     * @return comment
     */
    String getComment(Map<String, Object> params);

    /**
     * Build user string
     * @param params some param which can be used for user string creation
     * @return user string.
     */
    String getUser(Map<String, Object> params);
}
