/*
 * Runs the service end to end for tests: a temporary catalina.home gets edited copies of the
 * example configuration, the Python console and PDMP stubs start on free ports and are awaited,
 * and only then does the application boot. Tests rewrite the console's JSON copy and read back the
 * PDMP stub's last request and the last SRS line.
 */
package com.obvitor.pmix.inbound;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * The service as run.sh starts it: the stand-ins of stubs/ and the program with the example configuration of conf/,
 * here on free ports, with copies of the console data and an SRS log of its own.
 */
class InboundApp implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    final Path home = Files.createTempDirectory("pmix-inbound");
    final Path consoleData = home.resolve("console-data.json");
    final Path srsLog = home.resolve("srs-inbound.log");
    /**
     * Picked before start-up because the console data and site() both build URLs from it.
     */
    final int pdmpPort = freePort();
    final ConfigurableApplicationContext context;
    private final List<Process> standIns = new ArrayList<>();

    InboundApp(String... args) throws Exception {
        int consolePort = freePort();
        Files.createDirectories(home.resolve("conf"));
        // The copy of the console data points the site at this run's PDMP port.
        Files.writeString(consoleData, Files.readString(Path.of("stubs/console-data.json"))
                .replace("localhost:8092", "localhost:" + pdmpPort));
        Files.writeString(home.resolve("conf/srs-inbound-logger.yml"), "file: " + srsLog + "\n");
        // Points the console URL at this run's port, the log configuration at the temporary conf
        // directory, and the log path under target.
        Files.writeString(home.resolve("conf/application.yml"), Files.readString(Path.of("conf/application.yml"))
                .replace("localhost:8091", "localhost:" + consolePort)
                .replace("logConf: conf/", "logConf: " + home + "/conf/")
                .replace("path: logs", "path: target/logs"));
        startStandIn("stubs/rx_console.py", consolePort, consoleData);
        startStandIn("stubs/pdmp.py", pdmpPort, Path.of("stubs/pdmp-data.json"));
        // Must be set before start, which reads its configuration from this directory's conf
        // folder.
        System.setProperty("catalina.home", home.toString());
        context = PmixInboundApplication.start(args);
    }

    private void startStandIn(String script, int port, Path data) throws Exception {
        standIns.add(new ProcessBuilder("python3", script, String.valueOf(port), data.toString()).inheritIO().start());
        // Up to 100 attempts, 100 ms apart, about 10 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port, which is released again on return so that a stub
        // or the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    String url(String path) {
        // local.server.port holds the port actually bound, which tests need when they start with
        // --server.port=0.
        return "http://localhost:" + context.getEnvironment().getProperty("local.server.port") + "/services" + path;
    }

    /** Sets the site's settings in the console's data: IEPD version (the PDMP port with it), parent proxy, api key. */
    void site(String iepdver, boolean parentProxy, String apiKey) throws IOException {
        // The whole file is rewritten; the site entry is sites.NY, and iepdver PMIX2 points its
        // URL at the PDMP stub's /pmix2 path, while any other value points it at /trusted.
        ObjectNode data = (ObjectNode) MAPPER.readTree(consoleData.toFile());
        data.put("apiKey", apiKey);
        ((ObjectNode) data.path("sites").path("NY")).put("iepdver", iepdver).put("parentProxy", parentProxy)
                .put("url", "http://localhost:" + pdmpPort + ("PMIX2".equals(iepdver) ? "/pmix2" : "/trusted"));
        MAPPER.writeValue(consoleData.toFile(), data);
    }

    /** What the PDMP stand-in last received: path, headers, body. */
    JsonNode pdmpLast() throws IOException {
        return MAPPER.readTree(new URL("http://localhost:" + pdmpPort + "/last"));
    }

    JsonNode lastSrsRecord() throws IOException {
        List<String> lines = Files.readAllLines(srsLog);
        return MAPPER.readTree(lines.get(lines.size() - 1));
    }

    @Override
    public void close() {
        context.close();
        standIns.forEach(Process::destroy);
    }
}
