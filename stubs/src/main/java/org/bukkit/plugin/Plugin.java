// Stand-in for Bukkit's Plugin: a named plugin that the plugin manager enables and disables.
package org.bukkit.plugin;

public class Plugin {

    private final String name;
    private boolean enabled;

    public Plugin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // The flag changes before onEnable or onDisable runs.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    protected void onEnable() { }

    protected void onDisable() { }
}
