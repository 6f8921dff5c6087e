// Replacement of the OB (back-office) server, and stand-in for the digiboard, for trying and
// testing the stock server on one machine. It listens on localhost, on the ports of the stock
// server's settings file (stockserver.ob.server.url, stockserver.digiboard.url), and reads its data
// file (login, password, products, reservations, webReservations, kidiDisabledProducts) again at
// each request. Usage: ObServer SETTINGS_FILE DATA_FILE
package org.telvozo.observer;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ObServer extends AbstractHandler {

  private static final String SERVICE_PATH = "/org.telvozo.mobile.core.service.jsonrest/org.telvozo.stockserver.service.StockInformationLoader";

  private final Path dataFile;
  private final String digiboardPath;
  /** The products last received, by organization and product id. */
  private final Map<String, Map<String, JSONObject>> received = new HashMap<>();

  private ObServer(Path dataFile, String digiboardPath) {
    this.dataFile = dataFile;
    this.digiboardPath = digiboardPath;
  }

  public static void main(String[] args) throws Exception {
    start(args[0], args[1]).join();
  }

  public static Server start(String settingsFile, String dataFile) throws Exception {
    final Properties settings = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(settingsFile))) {
      settings.load(reader);
    }
    final URI obServer = URI.create(settings.getProperty("stockserver.ob.server.url"));
    final URI digiboard = URI.create(settings.getProperty("stockserver.digiboard.url"));
    final Server server = new Server();
    for (int port : new TreeSet<>(List.of(obServer.getPort(), digiboard.getPort()))) {
      final ServerConnector connector = new ServerConnector(server);
      connector.setHost("localhost");
      connector.setPort(port);
      server.addConnector(connector);
    }
    server.setHandler(new ObServer(Paths.get(dataFile), digiboard.getPath()));
    server.start();
    return server;
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    baseRequest.setHandled(true);
    if (target.equals(digiboardPath) && "GET".equals(request.getMethod())) {
      System.out.println("digiboard code=" + request.getParameter("code") + " quantite="
          + request.getParameter("quantite"));
      return;
    }
    if (!target.equals(SERVICE_PATH) || !"POST".equals(request.getMethod())) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      final JSONObject data = new JSONObject(Files.readString(dataFile));
      if (!data.getString("login").equals(request.getParameter("l"))
          || !data.getString("password").equals(request.getParameter("p"))) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
      final JSONObject message = new JSONObject(new String(request.getInputStream()
          .readAllBytes(), StandardCharsets.UTF_8));
      final String organization = request.getParameter("organization");
      final JSONObject reply = new JSONObject();
      synchronized (received) {
        if ("getState".equals(message.optString("command"))) {
          final Map<String, JSONObject> products = received.get(organization);
          reply.put("stockData", products == null ? data.getJSONArray("products")
              : new JSONArray(products.values()));
          reply.put("reservations", data.getJSONArray("reservations"));
        } else {
          if (message.getBoolean("FullUpdate") || !received.containsKey(organization)) {
            received.put(organization, new LinkedHashMap<>());
          }
          final JSONArray products = message.getJSONArray("data");
          for (int i = 0; i < products.length(); i++) {
            received.get(organization).put(products.getJSONObject(i).getString("id"),
                products.getJSONObject(i));
          }
        }
      }
      reply.put("webReservations", data.getJSONArray("webReservations"));
      reply.put("kidiDisabledProducts", data.getJSONArray("kidiDisabledProducts"));
      response.setContentType("application/json");
      response.getWriter().write(new JSONObject().put("response", reply).toString());
    } catch (JSONException e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    }
  }
}
