/*
 * Relays PMIX 2 drug-history and patient-picklist calls to the PDMP: each call builds a client
 * from the bundled pmix2 WSDL, passes it through InboundService.pmpClient with the message id and
 * disclosing state, invokes the same operation, and writes the resulting status to the Rx log.
 * Status and routing data reach the caller through its holders.
 */
package com.obvitor.pmix.inbound.service;

import com.obvitor.pmix.inbound.bean.SrsInfo;
import com.obvitor.pmix.inbound.util.ObjectUtil;
import com.obvitor.pmix.inbound.util.RxLogger;

import java.net.URL;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;
import javax.xml.ws.Service;

import org.pmixpmp.MetaDataType;
import org.pmixpmp.Pmp;
import org.pmixpmp.RequestType;
import org.pmixpmp.ResponseStatusType;
import org.pmixpmp.ResponseType;
import org.pmixpmp.RoutingDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class InboundPMIX2Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(InboundPMIX2Service.class);

    private final URL wsdlURL = InboundPMIX2Service.class.getResource("/wsdl/pmix2.wsdl");
    private final InboundService inboundService;
    private final RxLogger rxLogger;
    private final PBEncryptorDecryptor pbEncryptorDecryptor;
    private final SrsInfo srsInfo;

    /**
     * Defaults to true; when set to false, providePatientPicklist refuses every call.
     */
    @Value("${rx.inbound.method.picklist:true}")
    private boolean picklist;

    // InboundService reaches this service through the translator: its PDMP client set-up is resolved on first use
    public InboundPMIX2Service(@Lazy InboundService inboundService, RxLogger rxLogger, PBEncryptorDecryptor pbEncryptorDecryptor, SrsInfo srsInfo) {
        this.inboundService = inboundService;
        this.rxLogger = rxLogger;
        this.pbEncryptorDecryptor = pbEncryptorDecryptor;
        this.srsInfo = srsInfo;
    }

    public ResponseType providePrescriptionDrugHistory(
            RequestType parameters,
            MetaDataType metaData,
            Holder<ResponseStatusType> responseStatus,
            Holder<RoutingDataType> routingData, String messageId
    ) {
        LOGGER.info("providePrescriptionDrugHistory Processing Request PMIX2 to PDMP");
        ResponseType responseType = pmpClient(messageId, metaData).providePrescriptionDrugHistory(parameters, metaData, responseStatus, routingData);
        // Built in a supplier, so the status is only read and formatted after the call, and only
        // when the Rx logger's INFO level is on.
        rxLogger.logResponse(() -> ObjectUtil.toLogString(messageId, ObjectUtil.getStatusPMIX2(responseStatus), metaData));
        return responseType;
    }

    public ResponseType providePatientPicklist(
            RequestType parameters,
            MetaDataType metaData,
            Holder<ResponseStatusType> responseStatus,
            Holder<RoutingDataType> routingData
    ) {
        // Checked before any client is built, so a disabled picklist never reaches the PDMP; a
        // SOAP client receives the exception as a fault carrying this message, as
        // PicklistSettingTest checks.
        if (!picklist) {
            throw new UnsupportedOperationException("providePatientPicklist is disabled");
        }
        LOGGER.info("providePatientPicklist Processing Request PMIX2 to PDMP");
        // The picklist call carries no id, so one is made here, "uuid:" plus a random UUID, and
        // used for both the client set-up and the log line.
        String messageId = "uuid:" + UUID.randomUUID().toString();
        ResponseType responseType = pmpClient(messageId, metaData).providePatientPicklist(parameters, metaData, responseStatus, routingData);
        rxLogger.logResponse(() -> ObjectUtil.toLogString(messageId, ObjectUtil.getStatusPMIX2(responseStatus), metaData));
        return responseType;
    }

    private Pmp pmpClient(String messageId, MetaDataType metaData) {
        // A new Service and port on every call, so requests share no client object.
        Service service = Service.create(wsdlURL, new QName("http://www.pmixpmp.org", "pmp"));
        // metaData must carry routing data; without it this line throws NullPointerException
        // before any PDMP call.
        return inboundService.pmpClient(service.getPort(Pmp.class), messageId, metaData.getRoutingData().getDisclosingState());
    }

    public void updateMetaData(String hubRequestId) {
        ObjectUtil.updateMetaData(hubRequestId, srsInfo.getInfo().get("siteCode"), pbEncryptorDecryptor);
    }
}
