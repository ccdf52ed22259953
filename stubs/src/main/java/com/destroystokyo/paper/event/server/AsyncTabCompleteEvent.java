// Stand-in for Paper's AsyncTabCompleteEvent: completions asked for a typed buffer.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

/**
 * Paper's event can also be cancelled; this stub has no cancel flag, only completions and the
 * handled flag.
 */
public class AsyncTabCompleteEvent extends Event {

    private final CommandSender sender;
    private final String buffer;
    private final boolean command;
    private List<String> completions = new ArrayList<>();
    private boolean handled;

    public AsyncTabCompleteEvent(CommandSender sender, String buffer, boolean command) {
        this.sender = sender;
        this.buffer = buffer;
        this.command = command;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getBuffer() {
        return buffer;
    }

    public boolean isCommand() {
        return command;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        this.completions = new ArrayList<>(completions);
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
