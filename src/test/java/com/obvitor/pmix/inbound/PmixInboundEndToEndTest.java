/*
 * Runs the inbound program end to end over SOAP. One InboundApp is started on a free port for the
 * whole class. Each test sets up a site with app.site, sends a PMIX 1 or PMIX 2 request through
 * generated JAX-WS client ports, and checks the reply, its headers, the request forwarded to the
 * PDMP (app.pdmpLast) and the last SRS record (app.lastSrsRecord). Because the app is shared,
 * tests that change its live configuration put it back in finally blocks.
 */
package com.obvitor.pmix.inbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvitor.pmix.inbound.util.DefaultMappingProps;

import gov.pmix.WsBasicProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.apache.cxf.ws.addressing.JAXWSAConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.pmixpmp.Pmp;
import org.pmixpmp.ResponseStatusCodeType;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.w3c.dom.Element;

/**
 * The hub's requests to both endpoints, against the program as its start wires it, with the stand-ins.
 */
@ExtendWith(OutputCaptureExtension.class)
class PmixInboundEndToEndTest {

    /**
     * Namespace of the PMIX 1 MessageID request header. responseHeader matches reply headers by
     * local name only, so this namespace is not checked there.
     */
    private static final String PMIX = "http://www.pmix.gov";
    /**
     * Key passed to app.site. pmix1RulesAndErrors registers a different key and then expects a 401
     * fault.
     */
    private static final String API_KEY = "example-api-key";
    private static InboundApp app;

    private final gov.pmix.ObjectFactory pmix1 = new gov.pmix.ObjectFactory();
    private final org.pmixpmp.ObjectFactory pmix2 = new org.pmixpmp.ObjectFactory();
    /**
     * These Holders receive the out-parameters of each call: status and routing for PMIX 1,
     * status2 and routing2 for PMIX 2. Under JUnit's default lifecycle each test method gets new
     * ones.
     */
    private final Holder<gov.pmix.ResponseStatusType> status = new Holder<>();
    private final Holder<gov.pmix.RoutingDataType> routing = new Holder<>();
    private final Holder<org.pmixpmp.ResponseStatusType> status2 = new Holder<>();
    private final Holder<org.pmixpmp.RoutingDataType> routing2 = new Holder<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the server bind any free port, and app.url builds endpoint addresses from
        // the port actually bound.
        app = new InboundApp("--server.port=0");
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /**
     * Version "2" selects the NIEM 2.0 core and structures namespaces, and any other value selects
     * 4.0. The names and date are put in without escaping. The date range is fixed at 2025-01-01
     * to 2026-12-31, which srsRecordOfEachRequest expects back.
     */
    static String niem(String version, String givenName, String surName, String birthDate) {
        String core = version.equals("2") ? "http://niem.gov/niem/niem-core/2.0" : "http://release.niem.gov/niem/niem-core/4.0/";
        String structures = version.equals("2") ? "http://niem.gov/niem/structures/2.0" : "http://release.niem.gov/niem/structures/4.0/";
        return "<pdmp:PrescriptionDrugHistoryRequest xmlns:pdmp=\"http://www.pmix.gov/pdmp\" xmlns:nc=\"" + core
                + "\" xmlns:s=\"" + structures + "\"><nc:Person s:id=\"P1\"><nc:PersonBirthDate><nc:Date>" + birthDate
                + "</nc:Date></nc:PersonBirthDate><nc:PersonName><nc:PersonGivenName>" + givenName
                + "</nc:PersonGivenName><nc:PersonSurName>" + surName + "</nc:PersonSurName></nc:PersonName></nc:Person>"
                + "<pdmp:RequestPrescriptionDateRangeBegin>2025-01-01</pdmp:RequestPrescriptionDateRangeBegin>"
                + "<pdmp:RequestPrescriptionDateRangeEnd>2026-12-31</pdmp:RequestPrescriptionDateRangeEnd>"
                + "</pdmp:PrescriptionDrugHistoryRequest>";
    }

    /** The metadata of a PMIX 1 request from a prescriber in NJ01 to NY. */
    static gov.pmix.MetaDataType pmix1MetaData() {
        // A local factory is needed because this method is static and cannot reach the instance
        // field of the same name.
        gov.pmix.ObjectFactory pmix1 = new gov.pmix.ObjectFactory();
        gov.pmix.RoutingDataType routingData = pmix1.createRoutingDataType();
        routingData.setDisclosingState(pmix1.createRoutingDataTypeDisclosingState("NY"));
        // NJ01 is kept in the reply routing, but with the site's flag set to true it is forwarded
        // as NJ (see pmix1RequestOnPmix1Pdmp).
        routingData.setRequestingState(pmix1.createRoutingDataTypeRequestingState("NJ01"));
        routingData.setRequestID(pmix1.createRoutingDataTypeRequestID("REQ-1"));
        gov.pmix.MetaDataType metaData = pmix1.createMetaDataType();
        metaData.setRequestor(pmix1.createMetaDataTypeRequestor("Dr. Jane Roe"));
        metaData.setRequestorRole(pmix1.createMetaDataTypeRequestorRole("Prescriber"));
        metaData.setRoutingData(pmix1.createMetaDataTypeRoutingData(routingData));
        return metaData;
    }

    /** A PMIX 1 drug history request for <givenName> Smith, with the hub's MessageID header. */
    private gov.pmix.ResponseType pmix1(WsBasicProfile port, String givenName) throws Exception {
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, app.url("/pmix"));
        ((BindingProvider) port).getRequestContext().put(Header.HEADER_LIST, new ArrayList<>(List.of(
                new Header(new QName(PMIX, "MessageID"), "uuid:hub-1", new JAXBDataBinding(String.class)))));
        // The endpoint address and MessageID header are stored in the port's request context, so
        // they stay in place for later calls on the same port. The request body is NIEM 2.0 for
        // <givenName> Smith, born 1970-05-04.
        gov.pmix.RequestType request = pmix1.createRequestType();
        request.setRequestData(pmix1.createRequestTypeRequestData(niem("2", givenName, "Smith", "1970-05-04")));
        // The returned ResponseType carries the data, while the status and routing Holders are
        // filled by this same call.
        return port.providePrescriptionDrugHistory(request, pmix1MetaData(), status, routing);
    }

    /**
     * A new port on each call, so nothing from an earlier request context carries over.
     */
    private gov.pmix.ResponseType pmix1(String givenName) throws Exception {
        return pmix1(new gov.pmix.Pmp().getWsBasicProfile(), givenName);
    }

    /** A PMIX 2 request (WS-Addressing MessageID urn:uuid:hub-2) from a DEA/NPI pharmacist in NJ to NY. */
    private org.pmixpmp.ResponseType pmix2(Pmp port, boolean picklist) {
        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, app.url("/pmix2"));
        // The WS-Addressing MessageID goes through CXF addressing properties rather than a plain
        // header. relatesTo reads it back from the reply.
        AddressingProperties addressing = new AddressingProperties();
        AttributedURIType messageId = new AttributedURIType();
        messageId.setValue("urn:uuid:hub-2");
        addressing.setMessageID(messageId);
        context.put(JAXWSAConstants.CLIENT_ADDRESSING_PROPERTIES, addressing);
        org.pmixpmp.RequestType request = pmix2.createRequestType();
        request.setRequestData(pmix2.createRequestTypeRequestData(niem("4", "Mary", "Smith", "1982-09-17")));
        org.pmixpmp.RequestorType requestor = pmix2.createRequestorType();
        requestor.setRequestorRole("Pharmacist");
        requestor.setRequestorGivenName(pmix2.createRequestorTypeRequestorGivenName("Jane"));
        // Adds two identifications. srsRecordOfEachRequest expects them back as /requester/deaId
        // and /requester/npiId.
        for (String[] id : new String[][] {{"AB1234563", "DEA"}, {"1234567893", "NPI"}}) {
            org.pmixpmp.RequestorIdentificationType identification = pmix2.createRequestorIdentificationType();
            identification.setIdentificationID(id[0]);
            identification.setIdentificationCategoryCode(org.pmixpmp.IdentificationCategoryCodeType.fromValue(id[1]));
            requestor.getRequestorIdentification().add(identification);
        }
        org.pmixpmp.RoutingDataType routingData = pmix2.createRoutingDataType();
        routingData.setDisclosingState("NY");
        // Plain NJ here, unlike the NJ01 used in the PMIX 1 metadata.
        routingData.setRequestingState("NJ");
        routingData.setRequestID("REQ-2");
        routingData.setHubRequestID("HUB-9");
        org.pmixpmp.MetaDataType metaData = pmix2.createMetaDataType();
        metaData.setRequestor(requestor);
        metaData.setRoutingData(routingData);
        // Both operations get the same request, metadata and Holders; only the picklist flag
        // decides which one is called.
        return picklist ? port.providePatientPicklist(request, metaData, status2, routing2)
                : port.providePrescriptionDrugHistory(request, metaData, status2, routing2);
    }

    /**
     * Takes the first reply header whose local name matches, reads the text of its DOM element,
     * and returns null when none matches. It expects the reply header list to be present.
     */
    private static String responseHeader(Object port, String name) {
        List<Header> headers = (List<Header>) ((BindingProvider) port).getResponseContext().get(Header.HEADER_LIST);
        return headers.stream().filter(header -> header.getName().getLocalPart().equals(name))
                .map(header -> ((Element) header.getObject()).getTextContent()).findFirst().orElse(null);
    }

    /**
     * Reads the addressing properties CXF stored for the inbound reply and returns their RelatesTo
     * value.
     */
    private static String relatesTo(Pmp port) {
        Map<String, Object> context = ((BindingProvider) port).getResponseContext();
        return ((AddressingProperties) context.get(JAXWSAConstants.ADDRESSING_PROPERTIES_INBOUND)).getRelatesTo().getValue();
    }

    @Test
    void pmix1RequestOnPmix1Pdmp() throws Exception {
        app.site("PMIX1", true, API_KEY);
        WsBasicProfile port = new gov.pmix.Pmp().getWsBasicProfile();

        String data = pmix1(port, "John").getResponseData().getValue();

        assertEquals(gov.pmix.ResponseStatusType.PROVIDED, status.value);
        // For John, the data must list oxycodone and alprazolam but not hydrocodone.
        assertTrue(data.contains("Oxycodone HCl 5 mg") && data.contains("Alprazolam") && !data.contains("Hydrocodone"), data);
        assertEquals("NJ01", routing.value.getRequestingState().getValue());
        assertEquals("uuid:hub-1", responseHeader(port, "RelatesTo"));
        assertTrue(responseHeader(port, "MessageID").startsWith("uuid:"));
        // pdmpLast returns the last request forwarded to the PDMP as JSON with path, headers and
        // body fields.
        JsonNode sent = app.pdmpLast();
        assertEquals("/trusted", sent.path("path").asText());
        // Expects HTTP Basic auth made from the Base64 of pdmp-user:pdmp-password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("pdmp-user:pdmp-password".getBytes()),
                sent.path("headers").path("Authorization").asText());
        String body = sent.path("body").asText();
        assertTrue(body.contains(">uuid:hub-1</MessageID>") && body.contains(">urn://NY</To>"), body);
        assertTrue(body.contains("<RequestingState>NJ</RequestingState>"), "parent proxy of NJ01: " + body);
    }

    @Test
    void pmix1RequestOnPmix2Pdmp() throws Exception {
        // A PMIX2 site makes the app forward NIEM 4.0 to /pmix2 and hand the reply back to the
        // PMIX 1 caller in NIEM 2.0 namespaces, with no release.niem.gov left in it.
        app.site("PMIX2", true, API_KEY);

        String data = pmix1("John").getResponseData().getValue();

        assertEquals(gov.pmix.ResponseStatusType.PROVIDED, status.value);
        assertTrue(data.contains("Oxycodone HCl 5 mg") && data.contains("\"http://niem.gov/niem/niem-core/2.0\"")
                && !data.contains("release.niem.gov"), data);
        JsonNode sent = app.pdmpLast();
        assertEquals("/pmix2", sent.path("path").asText());
        assertTrue(sent.path("body").asText().contains("http://release.niem.gov/niem/niem-core/4.0/"));

        // An unknown patient yields empty ResponseData with status NOT_FOUND, not a fault.
        assertEquals("", pmix1("Nobody").getResponseData().getValue());
        assertEquals(gov.pmix.ResponseStatusType.NOT_FOUND, status.value);
    }

    @Test
    void pmix1RulesAndErrors() throws Exception {
        // This bean is changed on the live app, so pdmpToUrn is reset to null in finally for the
        // other tests.
        DefaultMappingProps mapping = app.context.getBean(DefaultMappingProps.class);
        // With the flag false, RequestingState is forwarded as NJ01, which the assertion message
        // calls no parent proxy.
        app.site("PMIX1", false, API_KEY);
        try {
            // A full URN given as pdmpToUrn is used verbatim as the forwarded To.
            mapping.setPdmpToUrn("urn:pdmp:ny");
            pmix1("Nobody");
            String body = app.pdmpLast().path("body").asText();
            assertTrue(body.contains("<RequestingState>NJ01</RequestingState>"), "no parent proxy: " + body);
            assertTrue(body.contains(">urn:pdmp:ny</To>"), body);
            assertEquals(gov.pmix.ResponseStatusType.NOT_FOUND, status.value);
            mapping.setPdmpToUrn("URN");
            pmix1("Nobody");
            assertTrue(app.pdmpLast().path("body").asText().contains(">urn://NY</To>"));
        } finally {
            mapping.setPdmpToUrn(null);
        }

        // With a key different from API_KEY, the call fails with a SOAP fault whose message starts
        // "Exceptions 401", and the SRS record status is ERROR.
        app.site("PMIX1", true, "another-key");
        SOAPFaultException refused = assertThrows(SOAPFaultException.class, () -> pmix1("John"));
        assertTrue(refused.getMessage().startsWith("Exceptions 401"), refused.getMessage());
        assertEquals("ERROR", srs("/status"));
    }

    @Test
    void pmix2PrescriptionDrugHistory() throws Exception {
        app.site("PMIX2", true, API_KEY);
        Pmp port = new org.pmixpmp.Pmp_Service().getWsPmp2Impl();

        String data = pmix2(port, false).getResponseData().getValue();

        // The PMIX 2 status is a list; only its first entry is checked.
        assertEquals(ResponseStatusCodeType.PROVIDED, status2.value.getStatus().get(0).getPMPStatus());
        assertTrue(data.contains("Tramadol 50 mg") && data.contains("release.niem.gov/niem/niem-core/4.0/"), data);
        assertEquals("REQ-2", routing2.value.getRequestID());
        assertEquals("urn:uuid:hub-2", relatesTo(port));
        // PMIX 2 requests are forwarded with the same To form as PMIX 1.
        assertTrue(app.pdmpLast().path("body").asText().contains(">urn://NY</To>"));
    }

    @Test
    void pmix2PatientPicklist() throws Exception {
        app.site("PMIX2", true, API_KEY);
        Pmp port = new org.pmixpmp.Pmp_Service().getWsPmp2Impl();

        String data = pmix2(port, true).getResponseData().getValue();

        assertEquals(ResponseStatusCodeType.PROVIDED, status2.value.getStatus().get(0).getPMPStatus());
        // The picklist for Mary Smith must list John and Mary but not Garcia.
        assertTrue(data.contains(">John<") && data.contains(">Mary<") && !data.contains("Garcia"), data);
        assertEquals("urn:uuid:hub-2", relatesTo(port));
    }

    /** The fields of the last SRS record, joined by |. */
    private static String srs(String... pointers) throws Exception {
        // record.at takes a JSON Pointer. A missing field gives a node whose asText is "", so it
        // shows up as an empty segment between the bars.
        JsonNode record = app.lastSrsRecord();
        return Arrays.stream(pointers).map(pointer -> record.at(pointer).asText()).collect(Collectors.joining("|"));
    }

    @Test
    void srsRecordOfEachRequest() throws Exception {
        app.site("PMIX1", true, API_KEY);
        pmix1("John");
        // The fields in order: message ID, status, patient name, birth date, date range, requester
        // name and role, and the routing data as sent by pmix1.
        assertEquals("uuid:hub-1|Provided|John|Smith|1970-05-04|2025-01-01|2026-12-31|Dr. Jane Roe|Prescriber|NJ01|NY|REQ-1",
                srs("/messageId", "/status", "/patient/givenName", "/patient/surName", "/patient/dob",
                        "/patient/prescriptionDateRangeBegin", "/patient/prescriptionDateRangeEnd", "/requester/givenName",
                        "/requester/role", "/routingData/requestingState", "/routingData/disclosingState", "/routingData/requestID"));

        // Switching the same site to PMIX2 before the second request means the next SRS record
        // comes from the PMIX 2 endpoint.
        app.site("PMIX2", true, API_KEY);
        pmix2(new org.pmixpmp.Pmp_Service().getWsPmp2Impl(), false);
        assertEquals("urn:uuid:hub-2|Provided|Mary|1982-09-17|AB1234563|1234567893|Pharmacist|REQ-2|HUB-9",
                srs("/messageId", "/status", "/patient/givenName", "/patient/dob", "/requester/deaId", "/requester/npiId",
                        "/requester/role", "/routingData/requestID", "/routingData/hubRequestId"));
        // The response timestamp is only checked to be non-empty.
        assertFalse(srs("/responseTimeStamp").isEmpty());
    }

    @Test
    void rxLinesWhenRxLoggerEnabled(CapturedOutput output) throws Exception {
        app.site("PMIX1", true, API_KEY);
        LoggingSystem logging = app.context.getBean(LoggingSystem.class);
        // Raising RxLogger to INFO makes it print request and response lines. finally sets it back
        // to WARN so other tests see no such lines.
        logging.setLogLevel("com.obvitor.pmix.inbound.util.RxLogger", LogLevel.INFO);
        try {
            pmix1("John");
        } finally {
            logging.setLogLevel("com.obvitor.pmix.inbound.util.RxLogger", LogLevel.WARN);
        }
        // The request line carries NJ01 as received, while the response line carries NJ as
        // forwarded, plus the status. The SRS record keeps NJ01.
        assertTrue(output.getOut().contains("uuid:hub-1|REQ-1|Prescriber|NJ01|NY\n"), "request line");
        assertTrue(output.getOut().contains("uuid:hub-1|REQ-1|Prescriber|NJ|NY|Provided\n"), "response line");
        assertEquals("uuid:hub-1|Provided|John|NJ01", srs("/messageId", "/status", "/patient/givenName", "/routingData/requestingState"));
    }
}
