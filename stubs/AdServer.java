// Stand-in for the ad server, for the tests and the example only: the real ad service is not
// rebuilt here. It serves the files under DIR over HTTP on 127.0.0.1, takes pings at /ping, and
// prints every request that reaches it.
// Run: java stubs/AdServer.java PORT DIR   (PORT 0 takes a free port; the first line names it)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer {
  public static void main(String[] args) throws IOException {
    Path root = Paths.get(args[1]).toAbsolutePath().normalize();
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
    HttpServer server = HttpServer.create(address, 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      System.out.println("request " + exchange.getRequestURI());
      Path file = root.resolve(path.substring(1)).normalize();
      byte[] body = new byte[0];
      int status = 200;
      if (!path.equals("/ping")) {
        if (file.startsWith(root) && Files.isRegularFile(file)) {
          body = Files.readAllBytes(file);
        } else {
          status = 404;
        }
      }
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
