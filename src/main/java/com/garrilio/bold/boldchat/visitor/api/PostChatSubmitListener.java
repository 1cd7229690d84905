/*
 * Callbacks for a post-chat form submission, with one path for success and one for failure.
 */
package com.garrilio.bold.boldchat.visitor.api;

public interface PostChatSubmitListener {
    void onPostChatSubmitted(Form form);
    void onPostChatSubmitFailed(Form form, int error, String message);
}
