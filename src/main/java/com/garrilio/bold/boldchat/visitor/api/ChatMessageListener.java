/*
 * Message callbacks: local copy first, then service messages, then automatic texts.
 */
package com.garrilio.bold.boldchat.visitor.api;

public interface ChatMessageListener
{
   void onPreliminaryMessageAdded(Message message);
   void onMessageAdded(Message message);
   void onAutoMessage(String text);
}
