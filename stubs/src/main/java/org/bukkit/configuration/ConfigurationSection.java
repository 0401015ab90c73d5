// Stand-in for the game server's ConfigurationSection: one map of a YAML file, read with snakeyaml.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public ConfigurationSection(Map<?, ?> values) {
    values.forEach((key, value) -> this.values.put(String.valueOf(key), value));
  }

  /** The section under that key, or null when the value is missing or not a map. */
  public ConfigurationSection getConfigurationSection(String path) {
    Object value = values.get(path);
    return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
  }

  /** The keys in file order. */
  public Set<String> getKeys(boolean deep) {
    return values.keySet();
  }

  public String getString(String path) {
    Object value = values.get(path);
    return value == null ? null : String.valueOf(value);
  }

  public int getInt(String path, int def) {
    Object value = values.get(path);
    return value instanceof Number ? ((Number) value).intValue() : def;
  }

  public boolean getBoolean(String path, boolean def) {
    Object value = values.get(path);
    return value instanceof Boolean ? (Boolean) value : def;
  }

  /** The list's entries as strings; empty when the value is missing or not a list. */
  public List<String> getStringList(String path) {
    List<String> list = new ArrayList<>();
    if (values.get(path) instanceof List<?> entries)
      for (Object entry : entries)
        if (entry != null)
          list.add(String.valueOf(entry));
    return list;
  }
}
