// Stand-in for the Paper server API: an object that a YAML file can hold. Its class also has a
// static deserialize(Map<String, Object>) that ConfigurationSerialization calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
