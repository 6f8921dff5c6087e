// Stand-in for the host program (POS hardware manager): reads its settings, loads the plug-ins
// through ServiceLoader and serves them on one Jetty server on localhost, a WebSocket route per
// lib name (/ws/NAME) and an HTTP POST route per process name (/process/NAME).
package com.telvozo.poshw;

import com.telvozo.pos.printer.DeviceTicket;
import com.telvozo.pos.process.DeviceProcess;
import com.telvozo.pos.service.ProcessService;
import com.telvozo.poshw.server.ServerListener;
import com.telvozo.wslib.LibFactory;
import com.telvozo.wslib.LibService;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class Main {

  private static final Logger logger = Logger.getLogger(Main.class.getName());

  private static final String WS_PATH = "/ws/";
  private static final String PROCESS_PATH = "/process/";

  public static void main(String[] args) {
    final Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
      properties.load(reader);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    final AppConfig config = new AppConfig(properties);
    final List<ServerListener> listeners = load(ServerListener.class);
    final List<ProcessService> processServices = load(ProcessService.class);
    final List<LibService> libServices = load(LibService.class);
    final Map<String, LibFactory> libFactories = new ConcurrentHashMap<>();

    final Server server = new Server();
    final ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(Integer.parseInt(properties.getProperty("poshw.server.port", "8090")));
    server.addConnector(connector);
    final WebSocketHandler webSockets = new WebSocketHandler() {
      @Override
      public void configure(WebSocketServletFactory factory) {
        factory.setCreator((request, response) -> {
          final String path = request.getRequestURI().getPath();
          final LibFactory libFactory = path.startsWith(WS_PATH) ? libFactories.computeIfAbsent(
              path.substring(WS_PATH.length()), name -> createLibFactory(libServices, name, config))
              : null;
          if (libFactory == null) {
            try {
              response.sendError(HttpServletResponse.SC_NOT_FOUND, "No lib at " + path);
            } catch (IOException e) {
              throw new UncheckedIOException(e);
            }
            return null;
          }
          return libFactory.create();
        });
      }
    };
    webSockets.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException {
        baseRequest.setHandled(true);
        try {
          final DeviceProcess process = target.startsWith(PROCESS_PATH)
              && "POST".equals(request.getMethod()) ? getProcess(processServices,
              target.substring(PROCESS_PATH.length()), config) : null;
          if (process == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No process at " + target);
            return;
          }
          final String body = new String(request.getInputStream().readAllBytes(),
              StandardCharsets.UTF_8);
          final JSONObject reply = process.process(new JSONObject(body));
          response.setContentType("application/json");
          response.setCharacterEncoding("UTF-8");
          response.getWriter().write(reply == null ? "" : reply.toString());
        } catch (Exception e) {
          logger.log(Level.WARNING, "Process " + target + " failed", e);
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          response.setContentType("text/plain");
          response.getWriter().write(String.valueOf(e.getMessage()));
        }
      }
    });
    server.setHandler(webSockets);

    listeners.forEach(listener -> listener.init(config));
    listeners.forEach(ServerListener::starting);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      listeners.forEach(ServerListener::stopping);
      try {
        server.stop();
      } catch (Exception e) {
        logger.log(Level.WARNING, "Cannot stop the server", e);
      }
      listeners.forEach(ServerListener::stopped);
    }));
    try {
      server.start();
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Cannot start the server", e);
      listeners.forEach(ServerListener::failure);
      System.exit(1);
    }
    logger.info("Listening on http://localhost:" + connector.getLocalPort());
    listeners.forEach(ServerListener::started);
  }

  private static <T> List<T> load(Class<T> type) {
    return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get)
        .collect(Collectors.toList());
  }

  private static LibFactory createLibFactory(List<LibService> libServices, String name,
      AppConfig config) {
    for (LibService libService : libServices) {
      final LibFactory libFactory = libService.getLibFactory(name);
      if (libFactory != null) {
        libFactory.init(config);
        return libFactory;
      }
    }
    return null;
  }

  private static DeviceProcess getProcess(List<ProcessService> processServices, String name,
      AppConfig config) throws Exception {
    for (ProcessService processService : processServices) {
      final DeviceProcess process = processService.getProcess(name, config, new DeviceTicket());
      if (process != null) {
        return process;
      }
    }
    return null;
  }
}
