/*
 * Receives the outcome of starting a chat: started, failed with a code and message, or
 * unavailable, where the form may be null.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.core.UnavailableReason;

import org.jetbrains.annotations.Nullable;

public interface ChatStartListener
{
   void onChatStarted();
   void onChatStartFailed(int errorCode, String message);
   void onChatUnavailable(UnavailableReason reason, @Nullable UnavailableForm unavailableForm, Chat chat);
}
