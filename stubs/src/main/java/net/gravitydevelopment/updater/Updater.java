/*
 * Stand-in for the update checker. It reads the list of the project's released files, in the JSON
 * form the update service answers (an array of objects with a "name", newest last), from the URL in
 * the system property updater.url, and compares the newest file's version with the plug-in's. It
 * downloads nothing and asks no other address.
 */
package net.gravitydevelopment.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class Updater {
  public enum UpdateType {
    NO_DOWNLOAD
  }

  public enum UpdateResult {
    UPDATE_AVAILABLE, NO_UPDATE, FAIL_LIST
  }

  private UpdateResult result = UpdateResult.FAIL_LIST;
  private String latestName;

  /** Checks at once; the result is FAIL_LIST when updater.url is unset or its list is unreadable or empty. */
  public Updater(JavaPlugin plugin, int projectId, File file, UpdateType type, boolean announce) {
    String url = System.getProperty("updater.url");
    if (url == null)
      return;
    Object list;
    try (InputStream in = new URL(url).openStream()) {
      list = new Yaml().load(in);
    } catch (IOException | YAMLException ex) {
      return;
    }
    if (list instanceof List<?> files && !files.isEmpty()
        && files.get(files.size() - 1) instanceof Map<?, ?> newest
        && newest.get("name") instanceof String name) {
      latestName = name;
      String[] words = name.trim().split("\\s+");
      String version = words[words.length - 1].replaceFirst("^v", "");
      result = version.equals(plugin.getDescription().getVersion()) ? UpdateResult.NO_UPDATE : UpdateResult.UPDATE_AVAILABLE;
    }
  }

  public UpdateResult getResult() {
    return result;
  }

  /** The newest file's name, such as "SlotGroups v1.1". */
  public String getLatestName() {
    return latestName;
  }
}
