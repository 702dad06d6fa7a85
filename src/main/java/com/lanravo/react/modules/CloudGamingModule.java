/*
 * Bridges JavaScript to the cloud-gaming MessageBroker. sendMessageCloud turns a ReadableMap into
 * a JSONObject through the recursive convertMapToJson and convertArrayToJson pair, publishes it on
 * a topic and reports (error, success) to the callback. subscribeMessaging registers a one-shot
 * consumer per topic and caller in callbackMap and with the broker, and unsubscribeMessaging
 * removes it from both. Both lock on callbackMap, so the map and the broker registrations change
 * together.
 */
package com.lanravo.react.modules;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.cloudgaming.MessageBroker;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = "ExtraDimensions")
public class CloudGamingModule extends ReactContextBaseJavaModule {

  /**
   * Keys are the topic length, a colon, the topic and the caller, so distinct topic and caller
   * pairs never share a key.
   */
  private final Map<String, Consumer<JSONObject>> callbackMap = new ConcurrentHashMap<>();
  public static final String REACT_CLASS = "SKZCloudGaming";

  public CloudGamingModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * Builds a new map from the stored preferences on each call; the double-brace initializer
   * creates an anonymous HashMap subclass.
   */
  @Override
  public Map<String, Object> getConstants() {
    final LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
    return new HashMap<String, Object>() {{
      put("isCloudGaming", prefs.getIsCloudGaming());
      put("webDepositEnabled", prefs.getCGSettingsWebDeposit());
      put("webSaveAccountEnabled", prefs.getCGSettingsWebSaveAccount());
    }};
  }

  @ReactMethod
  public void sendMessageCloud(String topic, ReadableMap msg, Callback callback){
    try {
      MessageBroker.DefaultInstance.sendMessage(topic, convertMapToJson(msg));
      // Callbacks follow an (error, success) shape: null and true on success, the exception
      // message and false on failure.
      callback.invoke(null, true);
    } catch (Exception e){
      Log.e(REACT_CLASS, e.getMessage(), e);
      callback.invoke(e.getMessage(), false);
    }
  }

  @ReactMethod
  public void subscribeMessaging(String topic, final String caller, final Callback callback){
    synchronized (callbackMap) {
      // One-shot listener: delivers the first message, then unsubscribes itself
      Consumer<JSONObject> consumer = new Consumer<JSONObject>() {
        @Override
        public void accept(JSONObject jsonObject) {
          callback.invoke(jsonObject.toString());
          // Removes the listener by its topic and caller key, so the entry in callbackMap and the
          // broker registration both go after the first delivery.
          unsubscribeMessaging(topic, caller, new Callback() {
            @Override
            public void invoke(Object... args) {
              // args[1] is the boolean that unsubscribeMessaging passes: true when a listener was
              // found under the key, false with a message in args[0] otherwise.
              if (args[1].equals(true)) {
                Log.i(REACT_CLASS, "Auto unsubscribed successfully");
              } else {
                Log.w(REACT_CLASS, "Auto unsubscribed with error " + args[0]);
              }
            }
          });
        }
      };
      // put hands back any consumer already stored for the same topic and caller. For example,
      // topic "ab" with caller "c" gives the key "2:abc".
      Consumer<JSONObject> old = callbackMap.put(topic.length() + ":" + topic + caller, consumer);
      if (old != null) {
        Log.w(REACT_CLASS, "Replacing unsubscribed callback");
        // The replaced consumer is also detached from the broker; otherwise it would stay
        // subscribed and could still invoke an earlier JavaScript callback.
        MessageBroker.DefaultInstance.unsubscribe(topic, old);
      }
      MessageBroker.DefaultInstance.subscribe(topic, consumer);
    }
  }

  @ReactMethod
  public void unsubscribeMessaging(String topic, String caller, Callback callback){
    // The lock makes the containsKey check, the removal and the broker unsubscribe one step with
    // respect to subscribeMessaging, which the concurrent map alone does not give.
    synchronized (callbackMap) {
      // Must be built exactly as in subscribeMessaging, or no stored listener will match.
      final String callerKey = topic.length() + ":" + topic + caller;
      if (callbackMap.containsKey(callerKey)) {
        Consumer<JSONObject> consumer = callbackMap.remove(callerKey);
        MessageBroker.DefaultInstance.unsubscribe(topic, consumer);
        callback.invoke(null, true);
      } else {
        String errorMessage = "Attempted to unsubscribe to a topic that has no listeners.";
        Log.w(REACT_CLASS, errorMessage + callbackMap.toString());
        callback.invoke("Attempted to unsubscribe to a topic that has no listeners", false);
      }
    }
  }

  private static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
    JSONArray array = new JSONArray();
    // Null elements are kept as JSONObject.NULL, so later items keep their positions.
    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Null:
          array.put(JSONObject.NULL);
          break;
        case Boolean:
          array.put(readableArray.getBoolean(i));
          break;
        case Number:
          // Every number is read as a double, so an integer 5 from JavaScript reaches the JSON as
          // 5.0.
          array.put(readableArray.getDouble(i));
          break;
        case String:
          array.put(readableArray.getString(i));
          break;
        case Map:
          array.put(convertMapToJson(readableArray.getMap(i)));
          break;
        case Array:
          array.put(convertArrayToJson(readableArray.getArray(i)));
          break;
      }
    }
    return array;
  }

  /**
   * Walks the map's keys and recurses into nested maps and arrays. A JSONException from put
   * propagates up to sendMessageCloud, which reports it through the callback.
   */
  private static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
    JSONObject object = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      switch (readableMap.getType(key)) {
        case Null:
          // As in arrays, a null map value is kept as JSONObject.NULL, so the key stays present.
          object.put(key, JSONObject.NULL);
          break;
        case Boolean:
          object.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          object.put(key, readableMap.getDouble(key));
          break;
        case String:
          object.put(key, readableMap.getString(key));
          break;
        case Map:
          object.put(key, convertMapToJson(readableMap.getMap(key)));
          break;
        case Array:
          object.put(key, convertArrayToJson(readableMap.getArray(key)));
          break;
      }
    }
    return object;
  }
}
