/*
 * Holds what the visitor's requests to the chat service need and sends the account-level ones
 * through RequestUtil.post. That is the API key with its access key, an optional server set,
 * visitor, department and chat window ids, language, the pre-chat skip flag and extra data.
 * createChat turns the answer into a Chat and reports either unavailability or creation with the
 * pre-chat form. getChatAvailability and getAvailableDepartments report to their own listeners.
 * Each request reads the fields when it is called, so settings must be made before it.
 */
package com.garrilio.bold.boldchat.visitor.api;

import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil;
import com.garrilio.core.Department;
import com.garrilio.core.UnavailableReason;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nanorep.sdkcore.utils.NRError;
import com.nanorep.sdkcore.utils.network.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The visitor's account on the chat service, made from an API key; it opens chats and asks for
 * availability and departments.
 */
public class Account
{
   private final String apiKey;
   /**
    * Built from the same API key; getServerSet falls back to its server set.
    */
   private final AccessKey accessKey;
   private String serverSet;
   private Map<String, Object> extraData = new HashMap<>();
   private boolean skipPreChat;
   private String language;
   private long visitorID;
   private long departmentID;
   private long chatWindowID;

   public Account(String apiKey)
   {
      this.apiKey = apiKey;
      this.accessKey = new AccessKey(apiKey);
   }

   public String getApiKey() { return apiKey; }

   public AccessKey getAccessKey() { return accessKey; }

   /**
    * The server set given here, else the one of the access key.
    */
   public String getServerSet() { return serverSet != null ? serverSet : accessKey.getServerSet(); }

   public void setServerSet(String serverSet) { this.serverSet = serverSet; }

   public Map<String, Object> getExtraData() { return extraData; }

   /**
    * A null map becomes an empty one, so createChat does not send null ExtraData.
    */
   public void setExtraData(Map<String, Object> extraData) { this.extraData = extraData != null ? extraData : new HashMap<>(); }

   public void setSkipPreChat(boolean skipPreChat) { this.skipPreChat = skipPreChat; }

   public void setLanguage(String language) { this.language = language; }

   public long getVisitorID() { return visitorID; }

   public void setVisitorID(long visitorID) { this.visitorID = visitorID; }

   public long getDepartmentID() { return departmentID; }

   public void setDepartmentID(long departmentID) { this.departmentID = departmentID; }

   public long getChatWindowID() { return chatWindowID; }

   public void setChatWindowID(long chatWindowID) { this.chatWindowID = chatWindowID; }

   public void createChat(CreateChatListener listener, Map<String, String> sessionParams)
   {
      Map<String, Object> params = new LinkedHashMap<>();
      params.put("VisitorID", visitorID);
      params.put("DepartmentID", departmentID);
      params.put("Language", language);
      params.put("SkipPreChat", skipPreChat);
      params.put("ChatWindowID", chatWindowID);
      params.put("ExtraData", extraData);
      // Session params are added last, so a matching key replaces the account's value; e.g. a
      // Language entry overrides language.
      if (sessionParams != null) params.putAll(sessionParams);

      RequestUtil.post(this, "createChat", params, answer -> {
         // A Chat is built from every answer, so an unavailable chat still has its brandings for
         // the listener.
         Chat chat = new Chat(this, answer);
         String reason = Chat.text(answer, "UnavailableReason");
         if (reason != null) {
            listener.onChatUnavailable(UnavailableReason.getUnavailableReason(reason), Chat.unavailableForm(answer), chat, chat.getBrandings());
         } else {
            JSONObject preChat = answer.optJSONObject("PreChat");
            // A missing PreChat object reaches the listener as null.
            listener.onChatCreated(preChat == null ? null : new PreChat(preChat), chat);
         }
      }, listener::onChatCreateFailed);
   }

   public void getChatAvailability(ChatAvailabilityListener listener)
   {
      Map<String, Object> params = new LinkedHashMap<>();
      params.put("VisitorID", visitorID);
      params.put("DepartmentID", departmentID);
      RequestUtil.post(this, "getChatAvailability", params, answer -> {
         // A missing Available key counts as false. A missing reason is passed to
         // getUnavailableReason as an empty string.
         if (answer.optBoolean("Available")) {
            listener.onChatAvailable();
         } else {
            String reason = Chat.text(answer, "UnavailableReason");
            listener.onChatUnavailable(UnavailableReason.getUnavailableReason(reason != null ? reason : ""));
         }
      }, listener::onChatAvailabilityFailed);
   }

   public void getAvailableDepartments(DepartmentsResponse callback)
   {
      RequestUtil.post(this, "getAvailableDepartments", new HashMap<String, Object>(), answer -> {
         JSONArray departments = answer.optJSONArray("Departments");
         // A missing Departments array parses as an empty list, not null; Gson maps each object to
         // a Department.
         List<Department> list = new Gson().fromJson(departments != null ? departments.toString() : "[]",
               new TypeToken<List<Department>>() {}.getType());
         // A failure answers with a Response holding a null list and an NRError carrying the code
         // as text.
         callback.onResponse(new Response<>(list));
      }, (code, message) -> callback.onResponse(new Response<>(null, new NRError(String.valueOf(code), message))));
   }
}
