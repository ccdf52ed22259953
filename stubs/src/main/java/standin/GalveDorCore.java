// Stand-in for the GalveDor-Core plugin: loads the addon named in addon.yml and offers /awd reload <addon>.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class GalveDorCore extends Plugin {

    private final File folder;
    private final Map<String, AwdAddon> addons = new LinkedHashMap<>();

    public GalveDorCore(File pluginsFolder) {
        super("GalveDor-Core");
        this.folder = new File(pluginsFolder, getName());
    }

    @Override
    protected void onEnable() {
        Bukkit.getCommandMap().register("galvedor-core", new Command("awd", "GalveDor-Core", "galvedor.admin", this::onAwd));
        try (InputStream in = GalveDorCore.class.getResourceAsStream("/addon.yml")) {
            YamlConfiguration descriptor = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            String name = descriptor.getString("name");
            AwdAddon addon = (AwdAddon) Class.forName(descriptor.getString("main")).getDeclaredConstructor().newInstance();
            addon.bind(new AddonContext(this, name, new File(folder, "addons/" + name)));
            addons.put(name, addon);
            addon.onEnable();
        } catch (Exception exception) {
            ConsoleServer.print("[GalveDor-Core] SEVERE: addon could not be loaded: " + exception);
        }
    }

    @Override
    protected void onDisable() {
        for (AwdAddon addon : addons.values()) {
            addon.onDisable();
            addon.ctx().unregisterAll();
        }
    }

    private boolean onAwd(CommandSender sender, Command command, String label, String[] args) {
        AwdAddon addon = args.length == 2 && args[0].equalsIgnoreCase("reload") ? addons.get(args[1]) : null;
        if (addon == null) {
            sender.sendMessage("/awd reload <" + String.join("|", addons.keySet()) + ">");
            return true;
        }
        addon.onDisable();
        addon.ctx().unregisterAll();
        addon.ctx().reloadConfig();
        addon.onEnable();
        sender.sendMessage(args[1] + " neu geladen.");
        return true;
    }
}
