/*
 * Builds one map of build and site values in the constructor, from the build properties and the
 * rx.console.siteCode property, and returns that same map on each read; InboundPMIX2Service looks
 * up its siteCode entry.
 */
package com.obvitor.pmix.inbound.bean;

import com.obvitor.pmix.inbound.util.ObjectUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * The build and site information of this service, made once at start.
 */
@Component
public class SrsInfo {

    private final Map<String, String> info;

    public SrsInfo(BuildProperties buildProperties, @Value("${rx.console.siteCode}") String siteCode) {
        this.info = ObjectUtil.getSrsInfo(buildProperties, buildProperties.getName(), buildProperties.getVersion(),
                null, siteCode);
    }

    public Map<String, String> getInfo() {
        return info;
    }
}
