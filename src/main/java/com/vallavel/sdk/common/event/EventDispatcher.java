/*
 * Fans each posted message out to every registered listener, synchronously on the posting thread.
 */
package com.vallavel.sdk.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {

  private static final EventDispatcher instance = new EventDispatcher();

  /**
   * Copy-on-write, so a search window can remove its listener on the timer thread while another
   * thread posts; a listener added twice is called twice.
   */
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

  public static EventDispatcher getInstance() {
    return instance;
  }

  public void registerAllTopicsListener(EventListener listener) {
    listeners.add(listener);
  }

  public void removeAllTopicsListener(EventListener listener) {
    listeners.remove(listener);
  }

  public void post(Object msg) {
    // A listener that throws ends this loop, so later listeners miss that message.
    for (EventListener listener : listeners) {
      listener.onMessage(msg);
    }
  }
}
