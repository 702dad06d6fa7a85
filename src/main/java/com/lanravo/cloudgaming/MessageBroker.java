/*
 * Relays JSON messages between this app and other broadcast senders and receivers. register()
 * keeps the application context and listens for the incoming action. onReceive turns the "payload"
 * extra into a topic and an optional data object and calls each consumer subscribed to that topic.
 * sendMessage packs a topic and data into the same payload form and broadcasts it with the
 * outgoing action, so it needs register() to have stored a context first. Listeners sit in a
 * concurrent map from topic to list, shared by everyone using the static DefaultInstance.
 */
package com.lanravo.cloudgaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBroker extends BroadcastReceiver {
    public static final String OUTGOING_ACTION_NAME = "com.lanravo.cloudgaming.broadcast.SDK_MESSAGE_SENT";
    public static final String INCOMING_ACTION_NAME = "com.lanravo.cloudgaming.broadcast.SDK_MESSAGE_RECEIVED";

    /**
     * Shared instance: because register ignores repeat calls, its callers share one receiver
     * registration and one listener map.
     */
    public static MessageBroker DefaultInstance = new MessageBroker();

    private static final String TAG = "Cg.MessageBroker";

    private Context  context;
    private final Map<String, List<Consumer<JSONObject>>> listenerMap = new ConcurrentHashMap<>();

    /**
     * Guards register against calling registerReceiver a second time with the same receiver.
     */
    private Boolean isRegistered = false;

    public void register(Context context) {
        Log.v(TAG, "Registering for cloud broadcasts");

        if (this.isRegistered) {
            Log.v(TAG, "Tried to register broadcast receiver multiple times, ignoring");
            return;
        }
        // the application's context: the launcher's messages keep coming after the screen is gone
        this.context = context.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INCOMING_ACTION_NAME);
        // the launcher is another app, so the receiver is exported (Android 14 requires the flag)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(this, intentFilter);
        }
        this.isRegistered = true;
    }


    /**
     * Only valid after register(), which sets the context this unregisters from.
     */
    public void destroy() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "received broadcast from local agent");
        // A missing payload, a missing topic or an exception thrown inside a listener is logged
        // here instead of escaping onReceive.
        try {
            Pair<String, JSONObject> topicAndData = parseIntent(intent);
            handleIncomingMessage(topicAndData.first, topicAndData.second);
        } catch (Exception e) {
            Log.e(TAG, "could not process broadcast", e);
        }
    }

    // Subscribes a consumer to a given topic.
    // The same consumer may be subscribed to multiple topics.
    public void subscribe(String topic, Consumer<JSONObject> listener) {
        // putIfAbsent keeps an existing list, so later subscribes append to it; a listener added
        // twice to one topic is called twice per message.
        listenerMap.putIfAbsent(topic, new ArrayList<>());
        List<Consumer<JSONObject>> listeners = listenerMap.get(topic);
        listeners.add(listener);
    }

    // Unsubscribes a consumer from a given topic.
    public void unsubscribe(String topic, Consumer<JSONObject> listener) {
        if (!listenerMap.containsKey(topic)) {
            Log.w(TAG, "Attempted to unsubscribe to a topic that has no listeners");
            return;
        }

        List<Consumer<JSONObject>> listeners = listenerMap.get(topic);
        if (!listeners.contains(listener)) {
            Log.w(TAG, "Attempted to remove listener not subscribed to provided topic");
            return;
        }

        // List.remove drops only the first equal entry, so a listener subscribed twice stays
        // subscribed once.
        listeners.remove(listener);
    }

    public void unsubscribeAll(String topic) {
        if (!listenerMap.containsKey(topic)) {
            Log.w(TAG, "Attempted to unsubscribe to a topic that has no listeners");
            return;
        }

        List<Consumer<JSONObject>> listeners = listenerMap.get(topic);
        // The topic key stays mapped to an empty list, so later messages for it pass the
        // containsKey check and then call no one.
        if(listeners != null) listeners.clear();
    }

    private void handleIncomingMessage(String topic, JSONObject data)  {
        if(!listenerMap.containsKey(topic)) {
            Log.d(TAG, "no listeners for topic");
            return;
        }

        // A copy: a one-shot listener unsubscribes itself while being called.
        List<Consumer<JSONObject>> listeners = new ArrayList<>(listenerMap.get(topic));
        for(Consumer<JSONObject> listener : listeners){
            listener.accept(data);
        }
    }

    class ParseException extends Exception {}

    /**
     * Expects a "payload" string extra holding JSON like {"topic":"t","data":{...}}: getString
     * throws when topic is absent, while optJSONObject gives null when data is missing or not an
     * object.
     */
    private Pair<String, JSONObject> parseIntent(Intent msg)throws ParseException {
        String payload = msg.getStringExtra("payload");
        if (payload == null) {
            Log.d(TAG, "could not parse broadcast payload into JSON");
            throw new ParseException();
        } else {
            Log.d(TAG, "payload=" + payload);
        }
        try {
            JSONObject root = new JSONObject(payload);
            String topic = root.getString("topic");
            JSONObject data = root.optJSONObject("data");

            return new Pair<String, JSONObject>(topic, data);
        } catch (JSONException e) {
            Log.d(TAG, "could not parse broadcast payload into JSON");
            throw new ParseException();
        }

    }


    /**
     * Sends the topic with no data; JSONObject.put with a null value removes the key, so the
     * payload carries only "topic".
     */
    public void sendMessage(String topic) throws  Exception{
        sendMessage(topic, null);
    }

    /**
     * Throws for a null or empty topic, or before register() has set the context; the intent names
     * only an action, so any receiver registered for the outgoing action can get it.
     */
    public void sendMessage(String topic, JSONObject data) throws  Exception {
        if (topic == null || topic.isEmpty()) {
            throw new Exception("Topic name must not be empty");
        }

        if(context == null) {
            throw new Exception("Need to register the MessageBroker first through Cloud Gaming initialization");
        }

        Intent intent = new Intent();
        intent.setAction(OUTGOING_ACTION_NAME);

        JSONObject root = new JSONObject();
        try {
            root.put("topic", topic);
            root.put("data", data);
        } catch (Exception e) {
            Log.d(TAG, "error serializing message");
            throw e;
        }

        intent.putExtra("payload", root.toString());
        context.sendBroadcast(intent);
    }

}
