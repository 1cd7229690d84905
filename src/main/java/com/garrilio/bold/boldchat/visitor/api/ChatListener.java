/*
 * Callbacks from Chat for chat-level changes and fatal polling errors.
 */
package com.garrilio.bold.boldchat.visitor.api;

public interface ChatListener
{
   void onChatUpdated(Chat chat);
   void onChatFatalError(int errorCode, String message);
}
