/*
 * Boots the Spring application with <catalina.home>/conf/application.yml as default properties;
 * main and the tests both call start, which returns the running context so a caller can read it
 * and close it.
 */
package com.obvitor.pmix.inbound;

import com.obvitor.pmix.inbound.util.ObjectUtil;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the PMIX inbound service with the external configuration {@code <catalina.home>/conf/application.yml}.
 */
@SpringBootApplication
public class PmixInboundApplication {

    public static void main(String[] args) {
        start(args);
    }

    public static ConfigurableApplicationContext start(String... args) {
        SpringApplication application = new SpringApplication(PmixInboundApplication.class);
        // Defaults rank below every other property source, so arguments given to run override the
        // file's values.
        application.setDefaultProperties(ObjectUtil.loadExternalConf(
                System.getProperty("catalina.home") + File.separator + "conf" + File.separator + "application.yml"));
        return application.run(args);
    }
}
