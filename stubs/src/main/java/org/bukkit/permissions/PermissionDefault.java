// Stand-in for Bukkit's PermissionDefault: who holds a registered permission that is not set for them.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP;

    public boolean getValue(boolean op) {
        return this == TRUE || (this == OP && op);
    }
}
