// Stand-in for GalveDor-Core's AwdAddon: the base class of an addon that the core enables with its context.
package de.galvedor.api;

public abstract class AwdAddon {

    private AddonContext ctx;

    // Called by the core before the first onEnable.
    public final void bind(AddonContext ctx) {
        this.ctx = ctx;
    }

    public AddonContext ctx() {
        return ctx;
    }

    public abstract void onEnable();

    public void onDisable() { }
}
