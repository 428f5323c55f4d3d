/*
 * Unit tests of the rules, run without a server: a mocked PMIX 2 service inside the translator,
 * NIEM payloads from the end-to-end test's builder, a real PBEncryptorDecryptor with the request
 * metadata in RequestContextHolder, and YAML variants of the example configuration written to a
 * temporary directory.
 */
package com.obvitor.pmix.inbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.obvitor.pmix.inbound.exception.RxValidationException;
import com.obvitor.pmix.inbound.service.InboundPMIX2Service;
import com.obvitor.pmix.inbound.service.PBEncryptorDecryptor;
import com.obvitor.pmix.inbound.util.Iepd2ToIepdTranslator;
import com.obvitor.pmix.inbound.util.NIEMParser;
import com.obvitor.pmix.inbound.util.ObjectUtil;
import com.obvitor.pmix.inbound.util.RequestContextHolder;
import com.obvitor.pmix.inbound.util.niem.mapping.NIEM2ToNIEM4Mapper;
import com.obvitor.pmix.inbound.util.niem.mapping.Niem4ToNiem2Mapper;
import com.obvitor.pmix.inbound.vo.MetaData;
import com.obvitor.pmix.srs.logger.vo.Patient;

import gov.pmix.ObjectFactory;
import gov.pmix.ResponseStatusType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pmixpmp.ResponseStatusCodeType;
import org.pmixpmp.StatusType;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules that the jobs rest on: PMIX 2 status mapping, NIEM namespace mapping, the SRS patient fields, the hub
 * sub-site factor and the external configuration's validation.
 */
class InboundRulesTest {

    /** A PMIX 1 request translated for a PDMP that answers the given PMIX 2 status (none when null). */
    private static ResponseStatusType translated(ResponseStatusCodeType pmpStatus, Holder<gov.pmix.ResponseStatusType> status) {
        // Mocking InboundPMIX2Service lets the translator run without a PDMP; the answer puts only
        // a status, or none, into the status holder at argument index 2.
        InboundPMIX2Service pmix2Service = mock(InboundPMIX2Service.class);
        when(pmix2Service.providePrescriptionDrugHistory(any(), any(), any(), any(), any())).then(call -> {
            org.pmixpmp.ResponseStatusType answer = new org.pmixpmp.ResponseStatusType();
            if (pmpStatus != null) {
                StatusType statusType = new StatusType();
                statusType.setPMPStatus(pmpStatus);
                answer.getStatus().add(statusType);
            }
            call.<Holder<org.pmixpmp.ResponseStatusType>>getArgument(2).value = answer;
            return new org.pmixpmp.ResponseType();
        });
        Iepd2ToIepdTranslator translator = new Iepd2ToIepdTranslator();
        // Set by reflection because the translator is built outside Spring; the string must match
        // the translator's field name.
        ReflectionTestUtils.setField(translator, "inboundPMIX2Service", pmix2Service);
        ObjectFactory factory = new ObjectFactory();
        gov.pmix.RequestType request = factory.createRequestType();
        request.setRequestData(factory.createRequestTypeRequestData(PmixInboundEndToEndTest.niem("2", "John", "Smith", "1970-05-04")));
        // The mocked answer has no response data, so the PMIX 1 response has none either; the
        // mapped status is read from the holder.
        assertNull(translator.translatePMP(request, PmixInboundEndToEndTest.pmix1MetaData(), status, new Holder<>(), "uuid:1").getResponseData());
        return status.value;
    }

    @Test
    void pmix2StatusMapsToPmix1OrFault() {
        assertEquals(ResponseStatusType.DEFERRED, translated(ResponseStatusCodeType.DEFERRED, new Holder<>()));
        // An answer whose status list is empty gets no PMIX 1 status; instead translatePMP throws
        // a SOAP fault with the message "Error".
        SOAPFaultException fault = assertThrows(SOAPFaultException.class, () -> translated(null, new Holder<>()));
        assertEquals("Error", fault.getMessage());
    }

    @Test
    void niemNamespacesMapBothWays() {
        String niem2 = PmixInboundEndToEndTest.niem("2", "John", "Smith", "1970-05-04");
        // Mapping NIEM 2 must give exactly the text the builder makes for NIEM 4, so any change in
        // the mapper's output text breaks this check.
        String niem4 = NIEM2ToNIEM4Mapper.fromNIEM2toNIEM4RequestMapper(niem2);
        assertEquals(PmixInboundEndToEndTest.niem("4", "John", "Smith", "1970-05-04"), niem4);
        // Mapping back must restore the original string, so the two namespace tables must stay
        // exact inverses.
        assertEquals(niem2, Niem4ToNiem2Mapper.fromNiem4ToNiem2ResponseMapper(niem4));
    }

    @Test
    void niemParserKeepsTheFieldsAfterEmptyElements() throws Exception {
        // Empty elements such as an empty PersonBirthDate and an empty IdentificationID must not
        // stop the parser from reading the sex and city that follow them.
        Patient patient = NIEMParser.parse("<Person><PersonBirthDate/><PersonSexCode>M</PersonSexCode>"
                + "<PersonVendorSystemIdentifier><IdentificationID/></PersonVendorSystemIdentifier>"
                + "<LocationCityName>Albany</LocationCityName></Person>");
        assertEquals("M", patient.getSex());
        assertEquals("Albany", patient.getCity());
    }

    @Test
    void hubSessionIdSetsTheSubSiteFactor() {
        PBEncryptorDecryptor encryptor = new PBEncryptorDecryptor("hub-password");
        // The hub session id is the encrypted sub-site factor, here F1.
        String factor = encryptor.encrypt("F1");

        RequestContextHolder.setMetaData(new MetaData("Dr. Jane Roe", "Prescriber", "NY", "NY", "REQ-1"));
        Message message = new MessageImpl();
        message.put(Message.PROTOCOL_HEADERS, Map.of("HubSessionID", List.of(factor)));
        // When the requesting state equals the site code NY, both the requesting state and the
        // cert key become NY_F1.
        ObjectUtil.updateMetaData(message, "NY", encryptor);
        assertEquals("NY_F1", RequestContextHolder.getMetaData().getRequestingState());
        assertEquals("NY_F1", RequestContextHolder.getMetaData().getCertKey());

        RequestContextHolder.setMetaData(new MetaData("Dr. Jane Roe", "Prescriber", "NY", "NJ", "REQ-1"));
        // With requesting state NJ, unlike the site, only the cert key takes the factor (NJ_F1);
        // this overload takes the id string instead of a message.
        ObjectUtil.updateMetaData(factor, "NY", encryptor);
        assertEquals("NJ", RequestContextHolder.getMetaData().getRequestingState());
        assertEquals("NJ_F1", RequestContextHolder.getMetaData().getCertKey());

        RequestContextHolder.setMetaData(new MetaData("Dr. Jane Roe", "Prescriber", "NY", "NY", "REQ-1"));
        // A factor of NONE and an id the encryptor did not produce both leave the metadata as it
        // was set: no suffix and no cert key.
        ObjectUtil.updateMetaData(encryptor.encrypt("NONE"), "NY", encryptor);
        ObjectUtil.updateMetaData("HUB-9", "NY", encryptor);
        assertEquals("NY", RequestContextHolder.getMetaData().getRequestingState());
        assertNull(RequestContextHolder.getMetaData().getCertKey());
        // Clears the metadata in RequestContextHolder so later tests do not start with it.
        RequestContextHolder.remove();
    }

    @Test
    void externalConfigurationIsValidated(@TempDir Path dir) throws Exception {
        String valid = Files.readString(Path.of("conf/application.yml"));
        // Each copy renames or repoints one required entry; the key is the message that the
        // exception's cause must carry.
        Map<String, String> broken = Map.of(
                "Console Url is Invalid", valid.replace("baseUrl:", "base:"),
                "ApiKey is Invalid", valid.replace("apiKey:", "key:"),
                "SiteCode is Invalid", valid.replace("siteCode:", "site:"),
                "Inbound Keystore File Path is Invalid", valid.replace("conf/keystore.p12", "conf/missing.p12"));
        for (Map.Entry<String, String> conf : broken.entrySet()) {
            Path file = Files.writeString(dir.resolve("application.yml"), conf.getValue());
            RxValidationException error = assertThrows(RxValidationException.class, () -> ObjectUtil.loadExternalConf(file.toString()));
            assertEquals(conf.getKey(), error.getCause().getMessage());
        }
        RxValidationException missing = assertThrows(RxValidationException.class,
                () -> ObjectUtil.loadExternalConf(dir.resolve("none.yml").toString()));
        // A missing file is reported the same way, through the cause.
        assertTrue(missing.getCause().getMessage().startsWith("Error Config file not found"));

        Path file = Files.writeString(dir.resolve("application.yml"), valid);
        Map<String, Object> properties = ObjectUtil.loadExternalConf(file.toString());
        // A valid file comes back with dotted keys, for example logging.file.path set to logs, and
        // keeps WARN for RxLogger as in the example.
        assertEquals("logs", properties.get("logging.file.path"));
        assertEquals("WARN", properties.get("logging.level.com.obvitor.pmix.inbound.util.RxLogger"));

        // Cutting the file before its level block leaves no levels, and the loader then sets the
        // root level to ERROR.
        file = Files.writeString(dir.resolve("application.yml"), valid.substring(0, valid.indexOf("  level:")));
        assertEquals("ERROR", ObjectUtil.loadExternalConf(file.toString()).get("logging.level.root"));
    }
}
