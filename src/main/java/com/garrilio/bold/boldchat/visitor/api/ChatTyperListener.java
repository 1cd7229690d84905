/*
 * Callback that receives a chat's updated Typer.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.Typer;

public interface ChatTyperListener
{
   void onTyperUpdated(Typer typer);
}
