/*
 * Represents one chat made by Account.createChat and talks to the service through post, which
 * wraps RequestUtil.post and records when each answer came for isTimedOut. start, from startChat
 * or submitPreChat, either marks the chat finished as unavailable or sets started and schedules
 * the first poll on the shared Poller. Each successful poll applies getChatUpdates through update
 * and schedules the next until the chat is finished or ended. update compares the answer with held
 * state and calls the matching listener lists only on change. Visitor messages go out one at a
 * time through unsent. finishChat, getUnavailableForm and a fatal poll error set finished, which
 * stops polling and unforced pings.
 */
package com.garrilio.bold.boldchat.visitor.api;

import android.util.Log;

import com.garrilio.Typer;
import com.garrilio.bold.boldchat.core.Configuration;
import com.garrilio.bold.boldchat.visitor.api.internal.RequestUtil;
import com.garrilio.core.UnavailableReason;
import com.garrilio.core.annotations.ErrorCodes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One chat on the service. From its start until it is finished it polls the service for updates
 * about once a second and passes every change to its listeners.
 */
public class Chat
{
   private static final String TAG = "Chat";
   private static final long PollInterval = 1000;
   // No answer from the service for this long means the chat lost its connection
   private static final long HeartbeatTimeout = 90000;
   /**
    * One daemon thread serves every chat's polls, so polling never keeps the process alive.
    */
   private static final ScheduledExecutorService Poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "chat-poller");
      thread.setDaemon(true);
      return thread;
   });

   private final Account account;
   private final long chatID;
   private final long clientID;
   private final long visitorID;
   private final int answerTimeout;
   private final Map<String, String> brandings;
   private final Configuration configuration;
   /**
    * Keyed by PersonID; filled only by update and handed out live by getTypers.
    */
   private final Map<Long, Typer> typers = new ConcurrentHashMap<>();
   /**
    * Copy-on-write lists let listeners be added or removed while update or poll loops over them.
    */
   private final List<ChatListener> chatListeners = new CopyOnWriteArrayList<>();
   private final List<ChatTyperListener> typerListeners = new CopyOnWriteArrayList<>();
   private final List<ChatMessageListener> messageListeners = new CopyOnWriteArrayList<>();
   private final List<ChatQueueListener> queueListeners = new CopyOnWriteArrayList<>();
   // The visitor's messages in the order posted, the one being sent first
   private final Queue<String> unsent = new ArrayDeque<>();

   private volatile Date started;
   private volatile Date answered;
   private volatile Date ended;
   private volatile EndedReason endedReason = EndedReason.Unknown;
   private volatile boolean finished;
   private volatile long lastHeartbeat = System.currentTimeMillis();
   /**
    * Sent as LastMessageID by poll and raised by update; messages at or below it are skipped.
    */
   private long lastMessageID;
   /**
    * Starts at -1 so the first update reports the queue even when the position is 0 or missing.
    */
   private int queuePosition = -1;
   private boolean unavailableFormEnabled;

   Chat(Account account, JSONObject json)
   {
      this.account = account;
      // optLong and optInt give 0 for missing keys, so an answer without ids yields a chat with id
      // 0 instead of throwing.
      chatID = json.optLong("ChatID");
      clientID = json.optLong("ClientID");
      visitorID = json.optLong("VisitorID");
      answerTimeout = json.optInt("AnswerTimeout");
      brandings = toMap(json.optJSONObject("Brandings"));
      configuration = new Configuration(brandings, toMap(json.optJSONObject("Settings")));
   }

   public Account getAccount() { return account; }

   public long getChatID() { return chatID; }

   public long getClientID() { return clientID; }

   public long getVisitorID() { return visitorID; }

   /**
    * In seconds; 0 means the chat waits for an operator without limit.
    */
   public int getAnswerTimeout() { return answerTimeout; }

   public Map<String, String> getBrandings() { return brandings; }

   public Configuration getConfiguration() { return configuration; }

   public Map<Long, Typer> getTypers() { return typers; }

   public Date getStarted() { return started; }

   public Date getAnswered() { return answered; }

   public Date getEnded() { return ended; }

   public EndedReason getEndedReason() { return endedReason; }

   public boolean isEnded() { return ended != null; }

   public boolean isConnected() { return started != null && !finished; }

   public boolean isTimedOut() { return System.currentTimeMillis() - lastHeartbeat > HeartbeatTimeout; }

   public void addChatListener(ChatListener listener) { chatListeners.add(listener); }

   public void removeChatListener(ChatListener listener) { chatListeners.remove(listener); }

   public void addTyperListener(ChatTyperListener listener) { typerListeners.add(listener); }

   public void removeTyperListener(ChatTyperListener listener) { typerListeners.remove(listener); }

   public void addMessageListener(ChatMessageListener listener) { messageListeners.add(listener); }

   public void removeMessageListener(ChatMessageListener listener) { messageListeners.remove(listener); }

   public void addQueueListener(ChatQueueListener listener) { queueListeners.add(listener); }

   public void removeQueueListener(ChatQueueListener listener) { queueListeners.remove(listener); }

   public void startChat(ChatStartListener listener) { start(null, listener); }

   public void submitPreChat(PreChat preChat, ChatStartListener listener) { start(fields(preChat), listener); }

   private void start(Map<String, String> fields, ChatStartListener listener)
   {
      Map<String, Object> params = params();
      if (fields != null) params.put("Fields", fields);
      post("startChat", params, answer -> {
         // An UnavailableReason marks the chat finished, so unforced pings and polls return at
         // once. Otherwise started is set before onChatStarted runs, so isConnected is already
         // true there, and the first poll goes one PollInterval later.
         String reason = text(answer, "UnavailableReason");
         if (reason != null) {
            finished = true;
            listener.onChatUnavailable(UnavailableReason.getUnavailableReason(reason), unavailableForm(answer), this);
         } else {
            started = new Date();
            listener.onChatStarted();
            Poller.schedule(this::poll, PollInterval, TimeUnit.MILLISECONDS);
         }
      }, listener::onChatStartFailed);
   }

   /**
    * Returns the message's local id; the service's copy comes back with the updates.
    */
   public long sendMessage(String text)
   {
      // The current time serves as both local id and timestamp, so two messages posted in the same
      // millisecond share an id.
      long id = System.currentTimeMillis();
      Message message = new Message(id, PersonType.Visitor, "", text, new Date(id));
      // Listeners see the message, with an empty name, before it is queued or sent.
      for (ChatMessageListener listener : messageListeners) listener.onPreliminaryMessageAdded(message);
      synchronized (unsent) {
         unsent.add(text);
         // Only the message that makes the queue non-empty starts sending; later ones wait for
         // sent. E.g. posting A then B sends A, and B goes when A's answer or failure calls sent.
         if (unsent.size() == 1) sendNext();
      }
      return id;
   }

   /**
    * Sends the oldest unsent message; the next one goes once the service answered it or it failed.
    */
   private void sendNext()
   {
      Map<String, Object> params = params();
      params.put("Text", unsent.peek());
      // A failed send is logged and still dequeued, so it does not hold back the messages behind
      // it; its text is not sent again.
      post("sendMessage", params, answer -> sent(), (code, error) -> {
         Log.e(TAG, "message was not sent: " + error);
         sent();
      });
   }

   private void sent()
   {
      synchronized (unsent) {
         // Removes the message just answered, which sendNext left at the head through peek.
         unsent.poll();
         if (!unsent.isEmpty()) sendNext();
      }
   }

   public void setVisitorTyping(boolean typing)
   {
      Map<String, Object> params = params();
      params.put("Typing", typing);
      // The answer is ignored and a failure is only logged.
      post("visitorTyping", params, answer -> {}, (code, error) -> Log.w(TAG, "typing was not sent: " + error));
   }

   /**
    * Keeps the chat alive on the service; force pings a finished chat too, and onAnswer runs
    * once the service answered.
    */
   public void pingChat(boolean force, Runnable onAnswer)
   {
      // A failed ping is only logged, and onAnswer does not run.
      if (finished && !force) return;
      post("pingChat", params(), answer -> {
         if (onAnswer != null) onAnswer.run();
      }, (code, error) -> Log.w(TAG, "ping failed: " + error));
   }

   public void finishChat(ChatFinishedListener listener)
   {
      // finished is set before the request, so polling stops at its next run even if the request
      // fails.
      finished = true;
      post("finishChat", params(), answer -> {
         // ended keeps a time already set by update. The answer's EndedReason replaces the held
         // reason only when it names a constant; otherwise the held one stays.
         if (ended == null) ended = new Date();
         endedReason = parseEnum(EndedReason.values(), answer.optString("EndedReason"), endedReason);
         JSONObject postChat = answer.optJSONObject("PostChat");
         listener.onChatFinished(this, postChat == null ? null : new PostChat(account, this, postChat));
      }, (code, error) -> {
         // On failure the listener still gets the chat, but no post-chat form.
         if (ended == null) ended = new Date();
         listener.onChatFinished(this, null);
      });
   }

   public void getUnavailableForm(UnavailableReason reason, ChatUnavailableFormListener listener)
   {
      // Marks the chat finished before asking, so polling stops whether the form arrives or not.
      finished = true;
      Map<String, Object> params = params();
      params.put("Reason", reason.name());
      post("getUnavailableForm", params, answer -> listener.onChatUnavailable(reason, unavailableForm(answer), this),
            (code, error) -> listener.onChatUnavailableFailed(reason, code, error));
   }

   public void submitPostChat(PostChat postChat, PostChatSubmitListener listener)
   {
      Map<String, Object> params = params();
      params.put("Fields", fields(postChat));
      post("submitPostChat", params, answer -> listener.onPostChatSubmitted(postChat),
            (code, error) -> listener.onPostChatSubmitFailed(postChat, code, error));
   }

   public void submitUnavailableEmail(UnavailableForm form, ChatUnavailableFormListener listener)
   {
      Map<String, Object> params = params();
      params.put("Fields", fields(form));
      // Success is reported as onUnavailableSubmissionResult with two nulls; a failure passes its
      // code and message to the same method.
      post("submitUnavailableEmail", params, answer -> listener.onUnavailableSubmissionResult(null, null),
            listener::onUnavailableSubmissionResult);
   }

   /**
    * Stops once the chat is finished or ended, or when no listener is left; a lost connection
    * is retried, any other failure is fatal.
    */
   private void poll()
   {
      // && binds tighter than ||, so this stops when the chat is finished or when all four
      // listener lists are empty. Adding a listener afterwards does not restart polling.
      if (finished || chatListeners.isEmpty() && typerListeners.isEmpty() && messageListeners.isEmpty() && queueListeners.isEmpty()) {
         return;
      }
      Map<String, Object> params = params();
      params.put("LastMessageID", lastMessageID);
      post("getChatUpdates", params, answer -> {
         update(answer);
         // The next poll is scheduled only after this answer is applied, so one chat's polls do
         // not overlap, and an ended time set by update stops the loop.
         if (!finished && ended == null) Poller.schedule(this::poll, PollInterval, TimeUnit.MILLISECONDS);
      }, (code, error) -> {
         // An I/O error retries after PollInterval for as long as it recurs; any other code marks
         // the chat finished and goes to chat listeners as onChatFatalError.
         if (code == ErrorCodes.INPUT_OUTPUT_ERROR) {
            Poller.schedule(this::poll, PollInterval, TimeUnit.MILLISECONDS);
         } else {
            finished = true;
            for (ChatListener listener : chatListeners) listener.onChatFatalError(code, error);
         }
      });
   }

   /**
    * Synchronized so two answers applied at once do not interleave their comparisons with the held
    * state.
    */
   private synchronized void update(JSONObject answer)
   {
      boolean changed = false;
      // answered is taken once; later Answered values are ignored.
      if (answered == null && answer.has("Answered")) {
         answered = new Date(answer.optLong("Answered"));
         changed = true;
      }

      int position = answer.optInt("QueuePosition");
      boolean formEnabled = answer.optBoolean("UnavailableFormEnabled");
      // A change in either value reports both; e.g. with 3/false held, an answer of 2/false calls
      // onUpdateQueue(2, false), and a repeated 2/false calls nothing.
      if (position != queuePosition || formEnabled != unavailableFormEnabled) {
         queuePosition = position;
         unavailableFormEnabled = formEnabled;
         for (ChatQueueListener listener : queueListeners) listener.onUpdateQueue(position, formEnabled);
      }

      JSONArray jsonTypers = answer.optJSONArray("Typers");
      for (int i = 0; jsonTypers != null && i < jsonTypers.length(); i++) {
         JSONObject json = jsonTypers.optJSONObject(i);
         long personID = json.optLong("PersonID");
         Typer typer = typers.get(personID);
         // A new typer is reported once even if it is not typing, and a known one only when its
         // typing flag flips; an image URL change alone is not reported. An unmatched PersonType
         // becomes Operator.
         boolean isNew = typer == null;
         if (isNew) {
            typer = new Typer(parseEnum(PersonType.values(), json.optString("PersonType"), PersonType.Operator), text(json, "Name"));
            typer.setPersonID(personID);
            typers.put(personID, typer);
         }
         String image = text(json, "ImageURL");
         if (image != null) typer.setImageURL(image);
         boolean typing = json.optBoolean("Typing");
         if (isNew || typer.isTyping() != typing) {
            typer.setTyping(typing);
            for (ChatTyperListener listener : typerListeners) listener.onTyperUpdated(typer);
         }
      }

      JSONArray messages = answer.optJSONArray("Messages");
      for (int i = 0; messages != null && i < messages.length(); i++) {
         JSONObject json = messages.optJSONObject(i);
         long id = json.optLong("MessageID");
         // E.g. with 7 held, ids 6, 8 and 9 deliver 8 and 9 and leave 9 held.
         if (id <= lastMessageID) continue;
         lastMessageID = id;
         String text = json.optString("Text");
         // A PersonType that matches no constant gives null, and the text then goes to
         // onAutoMessage instead of a Message.
         PersonType personType = parseEnum(PersonType.values(), json.optString("PersonType"), null);
         for (ChatMessageListener listener : messageListeners) {
            if (personType == null) listener.onAutoMessage(text);
            else listener.onMessageAdded(new Message(id, personType, json.optString("Name"), text, new Date(json.optLong("Created"))));
         }
      }

      // Like answered, ended is taken once. Its presence stops poll from scheduling again, and one
      // onChatUpdated covers both changes.
      if (ended == null && answer.has("Ended")) {
         ended = new Date(answer.optLong("Ended"));
         endedReason = parseEnum(EndedReason.values(), answer.optString("EndedReason"), EndedReason.Unknown);
         changed = true;
      }
      if (changed) {
         for (ChatListener listener : chatListeners) listener.onChatUpdated(this);
      }
   }

   private Map<String, Object> params()
   {
      // Every chat request carries ChatID and ClientID first; callers add their own keys after
      // them.
      Map<String, Object> params = new LinkedHashMap<>();
      params.put("ChatID", chatID);
      params.put("ClientID", clientID);
      return params;
   }

   private void post(String method, Map<String, Object> params, RequestUtil.OnAnswer onAnswer, RequestUtil.OnFailure onFailure)
   {
      // Only answers refresh lastHeartbeat, so a run of failures lets isTimedOut turn true after
      // HeartbeatTimeout.
      RequestUtil.post(account, method, params, answer -> {
         lastHeartbeat = System.currentTimeMillis();
         onAnswer.onAnswer(answer);
      }, onFailure);
   }

   private static Map<String, String> fields(Form form)
   {
      // Keeps the form's field order and sends a null value as an empty string.
      Map<String, String> fields = new LinkedHashMap<>();
      for (FormField field : form.getFormFields()) {
         fields.put(field.getKey(), field.getValue() != null ? field.getValue() : "");
      }
      return fields;
   }

   static UnavailableForm unavailableForm(JSONObject answer)
   {
      JSONObject form = answer.optJSONObject("UnavailableForm");
      return form == null ? null : new UnavailableForm(form);
   }

   /**
    * The text under key, or null when it is missing or JSON null.
    */
   static String text(JSONObject json, String key)
   {
      // isNull is true for a missing key too, so optString's empty default never shows here.
      return json.isNull(key) ? null : json.optString(key);
   }

   /**
    * The constant whose name matches value, ignoring case and underscores, else the fallback.
    */
   static <T extends Enum<T>> T parseEnum(T[] values, String value, T fallback)
   {
      // Underscores are dropped before comparing, so "dis_connected" matches Disconnected. A null
      // value compares as an empty string, which matches no constant, so fallback is returned.
      String name = value == null ? "" : value.replace("_", "");
      for (T constant : values) {
         if (constant.name().equalsIgnoreCase(name)) return constant;
      }
      return fallback;
   }

   private static Map<String, String> toMap(JSONObject json)
   {
      Map<String, String> map = new HashMap<>();
      if (json == null) return map;
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
         String key = keys.next();
         // Each value is read as text, so numbers and booleans are stored in their string form.
         map.put(key, json.optString(key));
      }
      return map;
   }
}
