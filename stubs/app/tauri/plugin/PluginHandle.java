// Stand-in for Tauri's Android library (not served by any registry): a loaded plug-in under its name; runs a
// command by finding the plug-in's @Command method of that name.
package app.tauri.plugin;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PluginHandle {
    public final String name;
    public final Plugin instance;

    public PluginHandle(String name, Plugin plugin) {
        this.name = name;
        this.instance = plugin;
    }

    public void invoke(String command, Invoke invoke) {
        for (Method method : instance.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                try {
                    method.invoke(instance, invoke);
                } catch (InvocationTargetException e) {
                    invoke.reject(String.valueOf(e.getCause().getMessage()));
                } catch (IllegalAccessException e) {
                    invoke.reject(e.toString());
                }
                return;
            }
        }
        invoke.reject("No command " + command + " found for plugin " + name);
    }
}
