/*
 * Maps branding purposes to lookup keys, each a path of segments joined by '#', mostly under the
 * api prefix.
 */
package com.garrilio.bold.boldchat.core.def_annotaions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BrandingKeys
{
   final static String WaitingForOperator = "api#chat#waiting_for_operator";
   final static String OperatorDefaultName = "api#chat#operator";
   final static String OperatorEndChat = "api#chat#operator_ended";
   final static String ChatEnded = "api#chat#ended";
   final static String ChatEnd = "api#chat#end";
   final static String ChatStarted = "api#prechat#start";
   final static String SendMessage = "api#chat#send_message";
   final static String ChatDisconnected = "api#chat#disconnected";
   /**
    * Both file-transfer keys sit under the custom prefix with an extra chat_window segment, unlike
    * the api-prefixed keys around them.
    */
   final static String FileExceedsLimit = "custom#common#chat_window#send_file_error_message_oversize";
   final static String FileTransferError = "custom#common#chat_window#send_file_error_message";
   final static String UnavailableGeneral = "api#unavailable#unavailable";
   final static String UnavailableConnection = "api#generic#network_failed";

}
