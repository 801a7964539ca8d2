/*
 * Runs stubs/AdServer.java in a separate JVM, takes its base URL from the first line it prints,
 * and queues each later line for await.
 */
package com.tencent.ads.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in ad server of stubs/ in its own process and collects the requests it prints. */
class StubServer {
  final String base;
  private final Process process;
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

  StubServer(File dir) throws IOException {
    String java = System.getProperty("java.home") + "/bin/java";
    // Port "0" lets the server take a free port; merged stderr puts a startup error into the first
    // line, which the exception below shows.
    process = new ProcessBuilder(java, "stubs/AdServer.java", "0", dir.getPath()).redirectErrorStream(true).start();
    final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
    String first = out.readLine();
    if (first == null || !first.startsWith("listening on ")) {
      throw new IOException("stub server did not start: " + first);
    }
    base = first.substring("listening on ".length());
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) {
          // Strips the "request " prefix and keeps path and query, such as
          // "/ping?type=mind&oid=42&actid=16001".
          requests.add(line.substring("request ".length()));
        }
      } catch (IOException e) {
        // the process ended
      }
    });
    // A daemon, so a reader blocked on the pipe never keeps the test JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  /** The next request that starts with prefix, waiting for it; earlier others are dropped. */
  String await(String prefix) throws InterruptedException {
    // Each poll waits up to 10 s, so the wait starts over after every skipped request.
    for (String r; (r = requests.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (r.startsWith(prefix)) {
        return r;
      }
    }
    throw new AssertionError("no request " + prefix);
  }

  void stop() {
    process.destroy();
  }
}
