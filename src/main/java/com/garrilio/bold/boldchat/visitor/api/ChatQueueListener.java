/*
 * Called by Chat when queue position or unavailable-form flag changes.
 */
package com.garrilio.bold.boldchat.visitor.api;

public interface ChatQueueListener
{
   void onUpdateQueue(int position, boolean unavailableFormEnabled);
}
