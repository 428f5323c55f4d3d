/*
 * The log file is resolved once, in the constructor, from the configuration's file key; a null
 * path, an unreadable file, a read error or a missing key all leave it null, which isNoop reports.
 * Each log call serializes the request with Jackson, creates parent directories when needed and
 * appends.
 */
package com.obvitor.pmix.srs.logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvitor.pmix.srs.logger.vo.SRSRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * The SRS log: appends each SRS request as one JSON line to the file that its YAML configuration names
 * ({@code file: <path>}). Without a readable configuration it is a no-op.
 */
public class SRSLoggerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SRSLoggerService.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path logFile;

    public SRSLoggerService(String confPath) {
        this.logFile = readLogFile(confPath);
    }

    private static Path readLogFile(String confPath) {
        if (confPath == null || !Files.isReadable(Paths.get(confPath))) {
            LOGGER.info("No SRS logger configuration at {}, SRS logging is off", confPath);
            return null;
        }
        try (InputStream in = Files.newInputStream(Paths.get(confPath))) {
            // An empty YAML document loads as null, which the next line treats like a missing file
            // key.
            Map<String, Object> conf = new Yaml().load(in);
            Object file = conf != null ? conf.get("file") : null;
            LOGGER.info("SRS log file : {}", file);
            return file != null ? Paths.get(file.toString()) : null;
        } catch (IOException e) {
            LOGGER.error("Unable to read the SRS logger configuration " + confPath, e);
            return null;
        }
    }

    public boolean isNoop() {
        return logFile == null;
    }

    /**
     * Callers must check isNoop first: with no file, getParent throws NullPointerException.
     * synchronized keeps lines from concurrent calls on this instance from interleaving.
     */
    public synchronized void log(SRSRequest request) {
        try {
            String line = mapper.writeValueAsString(request) + System.lineSeparator();
            if (logFile.getParent() != null) {
                Files.createDirectories(logFile.getParent());
            }
            Files.write(logFile, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            // I/O errors are logged and not rethrown, so a failed append does not fail the caller.
            LOGGER.error("Unable to append to the SRS log {}", logFile, e);
        }
    }
}
