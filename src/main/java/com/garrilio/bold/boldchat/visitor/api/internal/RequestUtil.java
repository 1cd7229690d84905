/*
 * Sends one call of the chat REST API and turns its outcome into one of two callbacks. post builds
 * the URL from the account's server set, account id and method name. It sends the params map as a
 * UTF-8 JSON body, with Basic authorization from the API key and a User-Agent that carries the
 * static additionalInfo. DataManager fetches the answer as a raw string. A transport error, an
 * unparsable body or a Status other than "success" goes to OnFailure with an int code. Only a
 * parsed answer with that Status reaches OnAnswer.
 */
package com.garrilio.bold.boldchat.visitor.api.internal;

import android.util.Log;

import com.garrilio.bold.boldchat.visitor.api.Account;
import com.garrilio.core.annotations.ErrorCodes;
import com.nanorep.sdkcore.utils.NRError;
import com.nanorep.sdkcore.utils.data.DataManager;
import com.nanorep.sdkcore.utils.network.HttpRequest;
import com.nanorep.sdkcore.utils.network.OnDataResponse;
import com.nanorep.sdkcore.utils.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls of the visitor chat API: POST of a JSON body to the account's method, answered with a
 * JSON whose Status tells success from error.
 */
public final class RequestUtil
{
   /**
    * Receives the whole parsed answer, reached only after its Status field equalled "success".
    */
   public interface OnAnswer { void onAnswer(JSONObject answer); }

   /**
    * The code is either the transport error's own code parsed as an int, or one of the ErrorCodes
    * constants chosen in post.
    */
   public interface OnFailure { void onFailure(int errorCode, String message); }

   /**
    * Static and shared by every call; post reads it each time it builds headers, so a change
    * affects only requests built afterwards.
    */
   private static String additionalInfo = "";

   /**
    * Only static members, so no instance is ever needed.
    */
   private RequestUtil() {}

   public static void setAdditionalInfo(String info) { additionalInfo = info; }

   /**
    * The whole API key is the credential, with no user:password split; for key "ab" the UTF-8
    * bytes 0x61 0x62 encode to "YWI=", giving "Basic YWI=".
    */
   public static String getAuthorizationHeader(String apiKey)
   {
      return "Basic " + Base64.getEncoder().encodeToString(apiKey.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * A failure gives -100 when the service could not be reached, the HTTP status when it refused
    * the call, -102 for an unreadable answer and -101 for an answer with an error status.
    */
   public static void post(Account account, String method, Map<String, ?> params, OnAnswer onAnswer, OnFailure onFailure)
   {
      String serverSet = account.getServerSet() == null ? "" : account.getServerSet();
      String url = "https://api" + serverSet + ".boldchat.com/aid/" + account.getAccessKey().getAccountId()
            + "/rest/json/v1/" + method;
      // The params map becomes a JSONObject, then its string form, then UTF-8 bytes as the POST
      // body.
      HttpRequest request = new HttpRequest(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8), url);
      request.setMethod("POST");
      // A fresh header map for every request, so headers never carry over between calls.
      Map<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json");
      headers.put("Authorization", getAuthorizationHeader(account.getApiKey()));
      headers.put("User-Agent", "chat-sdk " + additionalInfo);
      request.setHeaders(headers);

      // String.class as the type makes the response data arrive as raw text, which onResponse
      // parses itself.
      DataManager.getInstance().fetchData(request, new OnDataResponse<String>() {
         @Override
         public Type getType() { return String.class; }

         @Override
         public void onError(NRError error)
         {
            Log.w("RequestUtil", method + " failed: " + error);
            int code;
            try {
               // A numeric code such as "401" is passed on as 401; a non-numeric or null code
               // makes parseInt throw NumberFormatException and falls back to INPUT_OUTPUT_ERROR.
               code = Integer.parseInt(error.getErrorCode());
            } catch (NumberFormatException ex) {
               code = ErrorCodes.INPUT_OUTPUT_ERROR;
            }
            // Prefers the description and uses the reason only when the description is null.
            onFailure.onFailure(code, error.getDescription() != null ? error.getDescription() : error.getReason());
         }

         @Override
         public void onResponse(Response<String> response)
         {
            JSONObject answer;
            try {
               answer = new JSONObject(response.getData());
            } catch (JSONException ex) {
               // Returns here, so a body that is not a JSON object never reaches the Status check
               // or onAnswer.
               onFailure.onFailure(ErrorCodes.JSON_PARSE_ERROR, ex.getMessage());
               return;
            }
            // Exact, case-sensitive match; a missing Status reads as the optString default and
            // takes the failure branch.
            if ("success".equals(answer.optString("Status"))) {
               onAnswer.onAnswer(answer);
            } else {
               // The answer's own Message text goes to the caller; optString yields its default
               // when the field is absent.
               onFailure.onFailure(ErrorCodes.UNKNOWN_EXCEPTION, answer.optString("Message"));
            }
         }
      });
   }
}
