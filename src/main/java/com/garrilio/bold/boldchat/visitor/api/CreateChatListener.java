/*
 * Reports chat creation: pre-chat and chat on success, code and message on failure, or
 * unavailability with form, chat and branding strings.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.core.UnavailableReason;

import java.util.Map;

public interface CreateChatListener
{
   void onChatCreated(PreChat preChat, Chat chat);
   void onChatCreateFailed(int errorCode, String message);
   void onChatUnavailable(UnavailableReason reason, UnavailableForm form, Chat chat, Map<String,String> brandings);
}
