package org.renrarix.SlotGroups;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import standin.StandInServer;

/** The stand-in server with the plug-in loaded from target/classes, as the server loads it. */
class TestServer {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  final StandInServer server;
  private int read = 0;
  final File dataFolder;

  /** A null config leaves the plug-in to write its default. */
  TestServer(File root, int maxPlayers, String config) throws Exception {
    dataFolder = new File(root, "plugins/SlotGroups");
    if (config != null)
      writeConfig(config);
    server = new StandInServer(root, maxPlayers, new PrintStream(bytes, true, UTF_8));
    server.start(new File("target/classes"));
  }

  void writeConfig(String config) throws IOException {
    dataFolder.mkdirs();
    Files.writeString(new File(dataFolder, "config.yml").toPath(), config);
  }

  /** Runs console lines and gives what was printed since the last call. */
  String run(String... lines) {
    for (String line : lines) {
      if (line.equals("stop"))
        server.stop();
      else
        server.handle(line);
    }
    String all = bytes.toString(UTF_8);
    String out = all.substring(read);
    read = all.length();
    return out;
  }
}
