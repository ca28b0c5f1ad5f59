/*
 * Stand-in for the app's API server, which can't be had here. On loopback at the port it is given,
 * it answers GET /notifications with {"items": …} where the items are the JSON array read from the
 * file it is given, and 401 unless the request's bearer token equals the token it is given.
 * Run: java stubs/ir/beldezo/api/ApiServer.java PORT ITEMS.json TOKEN
 */
package ir.beldezo.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ApiServer {
  private ApiServer() {}

  /** Port 0 takes a free port; the server's address tells which. */
  public static HttpServer start(int port, Path items, String token) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/notifications", exchange -> {
      int status = 200;
      byte[] body = new byte[0];
      if (!"GET".equals(exchange.getRequestMethod())) {
        status = 405;
      } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
      } else {
        // The file is read on each request, so editing it changes the next answer.
        body = ("{\"items\":" + new String(Files.readAllBytes(items), StandardCharsets.UTF_8).trim() + "}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      }
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
    System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
