/*
 * Answers an inbound PMIX1 prescription drug history request and always returns a secure-namespace
 * ResponseType. When the data share service reports IEPD version PMIX2, the whole request goes to
 * the translator. Otherwise the request and metadata are copied into trusted-namespace objects and
 * sent to the PDMP through a JAX-WS client built from the bundled WSDL, with its endpoint and
 * credentials fetched from the console on each call. The TLS parameters and HTTP timeout policy
 * are built once in init, after construction, and shared by every HTTPS client this service
 * configures.
 */
package com.obvitor.pmix.inbound.service;

import com.obvitor.pmix.inbound.bean.SrsInfo;
import com.obvitor.pmix.inbound.console.ConsoleProxy;
import com.obvitor.pmix.inbound.console.ResponseDTO;
import com.obvitor.pmix.inbound.util.DefaultMappingProps;
import com.obvitor.pmix.inbound.util.Iepd2ToIepdTranslator;
import com.obvitor.pmix.inbound.util.ObjectUtil;
import com.obvitor.pmix.inbound.util.RxLogger;

import gov.pmix.MetaDataType;
import gov.pmix.RequestType;
import gov.pmix.ResponseStatusType;
import gov.pmix.ResponseType;
import gov.pmix.RoutingDataType;
import gov.pmix.trusted.ObjectFactory;
import gov.pmix.trusted.Pmp;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.Service;

import org.apache.cxf.binding.soap.interceptor.Soap12FaultInInterceptor;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingInInterceptor;
import org.apache.cxf.ext.logging.LoggingOutInterceptor;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class InboundService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InboundService.class);

    private final Iepd2ToIepdTranslator iepd2ToIepdTranslator;
    /**
     * Creates the trusted-namespace types sent to the PDMP, while objectFactorySecure creates the
     * gov.pmix types returned to the caller.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();
    private final gov.pmix.ObjectFactory objectFactorySecure = new gov.pmix.ObjectFactory();
    /**
     * Single instances, added to every client proxy configured by pmpClient.
     */
    private final LoggingOutInterceptor loggingOutInterceptor = new LoggingOutInterceptor();
    private final LoggingInInterceptor loggingInInterceptor = new LoggingInInterceptor();


    /**
     * CXF reads both timeouts in milliseconds, so the default of 10000 is 10 seconds; they only
     * take effect for https endpoints.
     */
    @Value("${rx.inbound.client.connectionTimeout:10000}")
    private Integer connectionTimeout;

    @Value("${rx.inbound.client.receiveTimeout:10000}")
    private Integer receiveTimeout;

    /**
     * Resolved to wsdlURL in init, so pmpClient(String, String) must not run before init has
     * completed.
     */
    private final Resource wsdl = new ClassPathResource("wsdl/Trusted.wsdl");
    private final ConsoleProxy consoleProxy;
    private final DataShareService dataShareService;
    private final TLSClientParameters tlsParams = new TLSClientParameters();
    private final HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
    private URL wsdlURL;
    private final RxLogger rxLogger;
    private final PBEncryptorDecryptor pbEncryptorDecryptor;
    private final SrsInfo srsInfo;
    private final DefaultMappingProps defaultMappingProps;


    public InboundService(Iepd2ToIepdTranslator iepd2ToIepdTranslator, ConsoleProxy consoleProxy, DataShareService dataShareService, RxLogger rxLogger, PBEncryptorDecryptor pbEncryptorDecryptor, SrsInfo srsInfo, DefaultMappingProps defaultMappingProps) {
        LOGGER.debug("InboundService()");

        this.dataShareService = dataShareService;
        this.rxLogger = rxLogger;
        this.consoleProxy = consoleProxy;
        this.iepd2ToIepdTranslator = iepd2ToIepdTranslator;
        this.pbEncryptorDecryptor = pbEncryptorDecryptor;
        this.srsInfo = srsInfo;
        this.defaultMappingProps = defaultMappingProps;
    }

    @PostConstruct
    public void init() throws KeyManagementException, NoSuchAlgorithmException, IOException {
        // With no key managers and null trust managers, the context uses the JVM's default trust
        // managers and presents no client certificate.
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(new KeyManager[0], null, new SecureRandom());
        SSLSocketFactory socketFactory = sc.getSocketFactory();
        this.tlsParams.setSecureSocketProtocol("SSL");
        this.tlsParams.setKeyManagers(new KeyManager[0]);
        this.tlsParams.setDisableCNCheck(false);
        this.tlsParams.setSSLSocketFactory(socketFactory);
        LOGGER.debug("Setting ConnectionTimeout : {}", connectionTimeout);
        this.httpClientPolicy.setConnectionTimeout(connectionTimeout.intValue());
        this.httpClientPolicy.setAllowChunking(false);
        LOGGER.debug("Setting ReceiveTimeout : {}", receiveTimeout);
        this.httpClientPolicy.setReceiveTimeout(receiveTimeout.intValue());
        // This replaces the default factory for every HttpsURLConnection in the JVM, not only the
        // PDMP clients.
        HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
        this.wsdlURL = wsdl.getURL();
        LOGGER.debug("InboundService#init()");
    }


    /**
     * On the non-PMIX2 path the caller's responseStatus and routingData holders are filled here.
     * The metadata must carry routing data, requesting state, disclosing state, request ID and
     * requestor role, because each getValue() is dereferenced without a null check.
     */
    public ResponseType providePrescriptionDrugHistory(
            RequestType parameters,
            MetaDataType metaData,
            Holder<ResponseStatusType> responseStatus,
            Holder<RoutingDataType> routingData, String messageId
    ) {
        LOGGER.info("providePrescriptionDrugHistory Service got Request PMIX1");
        gov.pmix.trusted.ResponseType responseType;
        // The match ignores case, and a null version falls through to the direct PDMP path.
        if ("PMIX2".equalsIgnoreCase(dataShareService.getIepdver())) {
            LOGGER.info("providePrescriptionDrugHistory Update the Message PMIX1 to PMIX2 Before forward it to PMIX2 Service");
            responseType = iepd2ToIepdTranslator.translatePMP(parameters, metaData, responseStatus, routingData, messageId);
        } else {
            LOGGER.info("providePrescriptionDrugHistory Processing Request PMIX1 to PDMP");
            gov.pmix.trusted.RequestType param = objectFactory.createRequestType();
            gov.pmix.trusted.MetaDataType rmetaData = objectFactory.createMetaDataType();
            Holder<gov.pmix.trusted.ResponseStatusType> rResStatus = new Holder<>();
            Holder<gov.pmix.trusted.RoutingDataType> rRoutingData = new Holder<>();
            // With parent proxy enabled a requesting state such as "AB12" is forwarded as "AB".
            String reqSite = getParentProxy(metaData.getRoutingData().getValue().getRequestingState().getValue());
            param.setRequestData(objectFactory.createRequestTypeRequestData(parameters.getRequestData().getValue()));
            rmetaData.setRequestor(metaData.getRequestor());
            rmetaData.setRequestorRole(metaData.getRequestorRole().getValue());
            rmetaData.setRoutingData(objectFactory.createRoutingDataType());
            rmetaData.getRoutingData().setDisclosingState(metaData.getRoutingData().getValue().getDisclosingState().getValue());
            rmetaData.getRoutingData().setRequestingState(reqSite);
            rmetaData.getRoutingData().setRequestID(metaData.getRoutingData().getValue().getRequestID().getValue());
            String disclosingState = metaData.getRoutingData().getValue().getDisclosingState().getValue();
            // A new Service and port proxy are created for every request.
            responseType = pmpClient(messageId, disclosingState).providePrescriptionDrugHistory(param, rmetaData, rResStatus, rRoutingData);
            rxLogger.logResponse(() -> ObjectUtil.toLogString(messageId, ObjectUtil.getStatus(rResStatus), rmetaData));
            // Expects the PDMP call to have filled the status holder; its string value is mapped
            // onto the secure-namespace enum.
            responseStatus.value = ResponseStatusType.fromValue(rResStatus.value.value());
            // Routing data echoes the request's metadata; rRoutingData from the PDMP is not read.
            routingData.value = metaData.getRoutingData().getValue();
        }
        ResponseType response = objectFactorySecure.createResponseType();
        //set responseType data
        if (responseType != null && responseType.getResponseData() != null) {
            response.setResponseData(responseType.getResponseData());
        } else {
            //if we have no response from pdmp for some reason then set empty response data
            response.setResponseData(objectFactorySecure.createResponseTypeResponseData(""));
        }
        return response;
    }

    private Pmp pmpClient(String messageId, String disclosingState) {

        // Namespace and local name must match the service element in Trusted.wsdl, or
        // Service.create fails.
        javax.xml.namespace.QName SERVICE_NAME
                = new javax.xml.namespace.QName("http://www.pmix.gov", "pmp");
        Service service = Service.create(wsdlURL, SERVICE_NAME);
        return pmpClient(service.getPort(Pmp.class), messageId, disclosingState);
    }

    /**
     * Generic so any JAX-WS port proxy can be configured; the argument must be a CXF proxy
     * implementing BindingProvider, or the casts here fail. Endpoint URL and credentials come from
     * the console on every call.
     */
    public <T> T pmpClient(T pmp, String messageId, String disclosingState) {
        BindingProvider bindingProvider = (BindingProvider) pmp;
        Map<String, Object> ctx = bindingProvider.getRequestContext();
        ResponseDTO pdmpInfo = consoleProxy.getPDMPInfo();
        String pdmpusername = pdmpInfo.username;
        String pdmppassword = pdmpInfo.password;
        AddressingProperties addressingProperties = new AddressingProperties();
        AttributedURIType addMsgId = new AttributedURIType();
        addMsgId.setValue(messageId);
        addressingProperties.setMessageID(addMsgId);
        if (!(Objects.isNull(defaultMappingProps.getPdmpToUrn())) && !defaultMappingProps.getPdmpToUrn().isEmpty()) {
            AttributedURIType addTo = new AttributedURIType();
            if (defaultMappingProps.getPdmpToUrn().equalsIgnoreCase("URN")) {
                addTo.setValue("urn://" + disclosingState);
            } else {
                addTo.setValue(defaultMappingProps.getPdmpToUrn());
            }
            addressingProperties.setTo(addTo);
        } else {
            AttributedURIType addTo = new AttributedURIType();
            addTo.setValue("urn://" + disclosingState);
            addressingProperties.setTo(addTo);
        }
        LOGGER.debug("PDMP URL: {}", pdmpInfo.url);
        // The console's URL overrides the address given in the WSDL.
        ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, pdmpInfo.url);
        ctx.put("javax.xml.ws.addressing.context", addressingProperties);
        Client c = ClientProxy.getClient(pmp);
        LOGGER.debug("Setup Client Proxy");
        HTTPConduit httpConduit = (HTTPConduit) c.getConduit();
        LOGGER.debug("Check if username / password is Set for Hub");

        // Basic auth is set only when both username and password are non-empty; otherwise the
        // request is sent without credentials.
        if (ObjectUtil.isNotNullEmpty(pdmpusername) && ObjectUtil.isNotNullEmpty(pdmppassword)) {
            LOGGER.debug("Set AuthorizationPolicy : Http Basic Auth ");
            httpConduit.setAuthorization(basicAuthorization(pdmpusername, pdmppassword));
        }
        // The prefix check is case-sensitive; plain http endpoints keep CXF's default TLS settings
        // and timeouts.
        if (pdmpInfo.url != null && pdmpInfo.url.startsWith("https")) {
            LOGGER.debug("Setup HTTPConduit for HttpClient  with  tls and httpClientPolicy");
            httpConduit.setTlsClientParameters(this.tlsParams);
            httpConduit.setClient(this.httpClientPolicy);
            LOGGER.debug("Setup HTTPConduit for HttpClient  with  tls and httpClientPolicy");
        }
        // Each call builds a new client, so the shared interceptors are added once per client
        // rather than piling up.
        c.getOutInterceptors().add(this.loggingOutInterceptor);
        c.getInInterceptors().add(this.loggingInInterceptor);
        // Lets the client turn SOAP 1.2 fault replies into exceptions.
        c.getInFaultInterceptors().add(new Soap12FaultInInterceptor());

        return pmp;
    }


    private AuthorizationPolicy basicAuthorization(String username, String password) {
        AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy();
        authorizationPolicy.setUserName(username);
        authorizationPolicy.setPassword(password);
        authorizationPolicy.setAuthorizationType("Basic");
        return authorizationPolicy;
    }

    private String getParentProxy(String siteCode) {
        LOGGER.debug("getParentProxy : req_site : {} parent proxy allowed {}", siteCode, dataShareService.isParentProxy());
        // Only codes longer than two characters are cut: "AB" is returned as is, "AB1" becomes
        // "AB", and null passes through unchanged.
        if (siteCode != null && siteCode.length() > 2 && dataShareService.isParentProxy()) {
            String parentSiteCode = siteCode.substring(0, 2);
            LOGGER.debug("using parent site code : {}", parentSiteCode);
            return parentSiteCode;
        }

        return siteCode;
    }

    public boolean isSrsLogEnabled() {
        return dataShareService.isSrsLog();
    }

    public void updateMetaData(Message currentMessage) {
        // The site code is looked up by the "siteCode" key in the SRS info map and handed on with
        // the shared encryptor.
        ObjectUtil.updateMetaData(currentMessage, srsInfo.getInfo().get("siteCode"), pbEncryptorDecryptor);
    }
}
