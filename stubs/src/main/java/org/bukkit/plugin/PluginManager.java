// Stand-in for the game server's PluginManager: wires listeners and calls events through them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
  private record Handler(Listener listener, Method method, EventHandler mark) {
  }

  private final List<Handler> handlers = new ArrayList<>();

  /**
   * Ignores the plug-in argument, whereas Bukkit checks that the plug-in is enabled.
   */
  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method method : listener.getClass().getMethods()) {
      EventHandler mark = method.getAnnotation(EventHandler.class);
      if (mark != null && method.getParameterCount() == 1)
        handlers.add(new Handler(listener, method, mark));
    }
    handlers.sort(Comparator.comparing(handler -> handler.mark().priority()));
  }

  /** Hands the event to each handler that takes its type, lowest priority first. */
  public void callEvent(Object event) {
    for (Handler handler : handlers) {
      if (!handler.method().getParameterTypes()[0].isInstance(event))
        continue;
      try {
        handler.method().invoke(handler.listener(), event);
      } catch (InvocationTargetException ex) {
        // Throws at once, whereas Bukkit logs a handler's exception and calls the remaining
        // handlers.
        throw new IllegalStateException("Could not pass event " + event.getClass().getSimpleName(), ex.getCause());
      } catch (IllegalAccessException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }
}
