package com.garrilio.bold.boldchat.visitor.api;

import org.jetbrains.annotations.Nullable;

public interface ChatFinishedListener
{
   /**
    * postChat is null when the chat has no post-chat form.
    */
   void onChatFinished(Chat chat, @Nullable PostChat postChat);
}
