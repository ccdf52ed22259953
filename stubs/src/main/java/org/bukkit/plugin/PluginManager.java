// Stand-in for Bukkit's PluginManager: plugins by name, event handlers by priority, registered permissions.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;

import standin.ConsoleServer;

public final class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, int priority) { }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PermissionDefault> permissions = new HashMap<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        plugin.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        plugin.setEnabled(false);
        // Only the plugin's event handlers are dropped, while Bukkit also cancels its scheduled
        // tasks and unregisters its plugin channels.
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, while Bukkit also picks
        // up public handlers inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation.priority().ordinal()));
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
                ConsoleServer.print("[server] SEVERE: Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }

    public void addPermission(String name, PermissionDefault value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, PermissionDefault> getPermissions() {
        return permissions;
    }
}
