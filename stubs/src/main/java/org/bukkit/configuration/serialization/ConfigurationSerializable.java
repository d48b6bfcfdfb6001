// Stand-in for the Paper server API: an object YamlConfiguration stores as a map tagged "==" with its class name; the class needs static deserialize(Map).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
