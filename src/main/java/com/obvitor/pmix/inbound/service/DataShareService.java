/*
 * Exposes single settings from the console's PDMP answer; each getter makes its own console
 * request, so reading two settings costs two calls and can see different answers if the console
 * data changes between them.
 */
package com.obvitor.pmix.inbound.service;

import com.obvitor.pmix.inbound.console.ConsoleProxy;

import org.springframework.stereotype.Component;

/**
 * The site's data sharing settings, as the Rx console gives them.
 */
@Component
public class DataShareService {

    private final ConsoleProxy consoleProxy;

    public DataShareService(ConsoleProxy consoleProxy) {
        this.consoleProxy = consoleProxy;
    }

    public String getIepdver() {
        return consoleProxy.getPDMPInfo().iepdver;
    }

    public boolean isParentProxy() {
        return consoleProxy.getPDMPInfo().parentProxy;
    }

    public boolean isSrsLog() {
        return consoleProxy.getPDMPInfo().srsLog;
    }
}
