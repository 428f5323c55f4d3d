/*
 * Registers the mapping properties bound from pmix.mapping, one SRS logger and two CXF endpoints;
 * each endpoint wraps its service with the Rx logger and that same SRS logger, and is published
 * with a given WSDL file rather than one derived from the implementation.
 */
package com.obvitor.pmix.inbound.config;

import com.obvitor.pmix.inbound.endpoint.WsBasicProfileImpl;
import com.obvitor.pmix.inbound.endpoint.WsPmp2Impl;
import com.obvitor.pmix.inbound.service.InboundPMIX2Service;
import com.obvitor.pmix.inbound.service.InboundService;
import com.obvitor.pmix.inbound.util.DefaultMappingProps;
import com.obvitor.pmix.inbound.util.RxLogger;
import com.obvitor.pmix.srs.logger.SRSLoggerService;

import javax.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Publishes the PMIX 1 and PMIX 2 endpoints on the CXF servlet ({@code /services}).
 */
@Configuration
public class InboundConfig {

    @Bean
    @ConfigurationProperties(prefix = "pmix.mapping")
    public DefaultMappingProps defaultMappingProps() {
        return new DefaultMappingProps();
    }

    @Bean
    public SRSLoggerService srsLoggerService(@Value("${srs.log.conf:#{null}}") String srsLogConf) {
        return new SRSLoggerService(srsLogConf);
    }

    @Bean
    public Endpoint pmix1Endpoint(Bus bus, InboundService service, RxLogger logger, SRSLoggerService srsLoggerService) {
        EndpointImpl endpoint = new EndpointImpl(bus, new WsBasicProfileImpl(service, logger, srsLoggerService));
        endpoint.setWsdlLocation("wsdl/pmix.wsdl");
        // The address is relative to the CXF servlet, so the service answers at, for example,
        // /services/pmix.
        endpoint.publish("/pmix");
        return endpoint;
    }

    @Bean
    public Endpoint pmix2Endpoint(Bus bus, InboundPMIX2Service service, RxLogger logger, SRSLoggerService srsLoggerService) {
        EndpointImpl endpoint = new EndpointImpl(bus, new WsPmp2Impl(service, logger, srsLoggerService));
        // The same file that InboundPMIX2Service loads from the classpath to build its PDMP
        // client.
        endpoint.setWsdlLocation("wsdl/pmix2.wsdl");
        endpoint.publish("/pmix2");
        return endpoint;
    }
}
