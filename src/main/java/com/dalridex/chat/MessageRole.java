/*
 * Speaker of a message; its name prefixes each line of prompt history.
 */
package com.dalridex.chat;

public enum MessageRole {
    USER,
    ASSISTANT
}
