package com.obvitor.pmix.inbound.console;

/**
 * The Rx console's answer for the site: its PDMP and its settings.
 */
public class ResponseDTO {

    public String url;
    public String username;
    public String password;
    public String iepdver;
    /**
     * Booleans left out of the console's answer stay false.
     */
    public boolean parentProxy;
    public boolean srsLog;
}
