package com.obvitor.pmix.inbound.endpoint;

import com.microsoft.schemas._2003._10.serialization.ObjectFactory;
import com.obvitor.pmix.inbound.service.InboundService;
import com.obvitor.pmix.inbound.util.ObjectUtil;
import com.obvitor.pmix.inbound.util.RequestContextHolder;
import com.obvitor.pmix.inbound.util.RxLogger;
import com.obvitor.pmix.srs.logger.SRSLoggerService;
import com.obvitor.pmix.srs.logger.vo.SRSRequest;

import gov.pmix.MetaDataType;
import gov.pmix.RequestType;
import gov.pmix.ResponseStatusType;
import gov.pmix.ResponseType;
import gov.pmix.RoutingDataType;
import gov.pmix.WsBasicProfile;

import java.util.List;
import java.util.UUID;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingType;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.headers.Header;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.InInterceptors;
import org.apache.cxf.interceptor.OutInterceptors;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@WebService(
        targetNamespace = "http://www.pmix.gov",
        name = "pmp",
        serviceName = "pmp",
        portName = "WsBasicProfile"
)
@XmlSeeAlso({ObjectFactory.class, gov.pmix.ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
@InInterceptors(interceptors = {"org.apache.cxf.interceptor.LoggingInInterceptor"})
@OutInterceptors(interceptors = {"org.apache.cxf.interceptor.LoggingOutInterceptor"})
public class WsBasicProfileImpl implements WsBasicProfile {
    private static final Logger LOGGER = LoggerFactory.getLogger(WsBasicProfileImpl.class);
    // Does the real work for each call; this endpoint only handles headers, logging and fault
    // mapping around it.
    private final InboundService service;
    private final gov.pmix.ObjectFactory objectFactory = new gov.pmix.ObjectFactory();
    // Request and fault lines are written only when isEnabled() is true, and are passed as
    // suppliers so the text is built lazily.
    private final RxLogger logger;
    // Receives exactly one SRSRequest per handled call, from the finally block, unless isNoop()
    // reports true.
    private SRSLoggerService srsLoggerService;


    public WsBasicProfileImpl(InboundService service, RxLogger logger,SRSLoggerService srsLoggerService) {
        this.service = service;
        this.logger = logger;
        this.srsLoggerService = srsLoggerService;
    }

    // The body is empty, so no argument is read and the acknowledgement holder keeps whatever
    // value it arrived with.
    @Override
    public void receiveDeferredPrescriptionDrugHistory(ResponseType parameters, ResponseStatusType responseStatus, RoutingDataType routingData, Holder<Boolean> acknowledgement) {

    }

    @Override
    public ResponseType providePrescriptionDrugHistory(RequestType parameters, MetaDataType metaData, Holder<ResponseStatusType> responseStatus, Holder<RoutingDataType> routingData) {
        // Both the inbound header lookup and the outbound header additions below go through this
        // one header list from the current message.
        Message currentMessage = PhaseInterceptorChain.getCurrentMessage();
        List<Header> headers = CastUtils.cast((List<?>) currentMessage.get(Header.HEADER_LIST));
        String messageId = null;
        // The record starts empty so the finally block has something to log even when
        // getRequestObject is never reached.
        SRSRequest srsRequest = new SRSRequest();
        if (headers != null) {
            for (Header header : headers) {
                // QName equality compares only the namespace URI and local part, so any prefix on
                // the header matches; the loop stops at the first match.
                if (header.getName().equals(new QName("http://www.pmix.gov", "MessageID"))) {
                    messageId = ((Element) header.getObject()).getTextContent();
                    break;
                }
            }
        }
        // no MessageID header in the request: generate one
        if (messageId == null) {
            // The generated id has the form "uuid:" plus a 36-character random UUID, matching the
            // prefix used for reply ids.
            messageId = "uuid:" + UUID.randomUUID().toString();
        }

        // Both of these calls sit outside the try, so an exception here is neither wrapped as a
        // SoapFault nor recorded in the SRS log.
        RequestContextHolder.setMetaData(ObjectUtil.toMetaData(metaData));
        service.updateMetaData(currentMessage);
        String requestLog = null;
        ResponseType responseType = null;

        try {
            if (this.logger.isEnabled()) {
                requestLog = ObjectUtil.toLogString(messageId, metaData);
                // The value is copied into an effectively final local so the lambda can capture
                // it.
                String logString = requestLog;
                this.logger.logRequest(() -> logString);
            }
            // This replaces the empty record; if the call throws, the catch blocks mark the empty
            // record "ERROR" instead.
            srsRequest = ObjectUtil.getRequestObject(parameters, metaData);
            srsRequest.setMessageId(messageId);

            responseType = service.providePrescriptionDrugHistory(parameters, metaData, responseStatus, routingData, messageId);

            //now add response headers
            String newMsgId = "uuid:" + UUID.randomUUID().toString();
            SoapHeader resMsgId = new SoapHeader(
                    new QName("http://www.pmix.gov", "MessageID"),
                    newMsgId, new JAXBDataBinding(String.class)
            );
            resMsgId.setDirection(Header.Direction.DIRECTION_OUT);
            headers.add(resMsgId);
            SoapHeader resRelatesTo = new SoapHeader(
                    new QName("http://www.pmix.gov", "RelatesTo"),
                    messageId, new JAXBDataBinding(String.class)
            );
            resRelatesTo.setDirection(Header.Direction.DIRECTION_OUT);
            headers.add(resRelatesTo);
            // This reads the status the service placed in the holder; if the holder value is null,
            // the NullPointerException falls into the generic catch and becomes a fault.
            String status = responseStatus.value.value();
            srsRequest.setStatus(status);
        } catch (SOAPFaultException faultException) {
            LOGGER.error("SOAPFaultException caught", faultException);
            if (this.logger.isEnabled()) {
                String errLog = requestLog + "|FAULT";
                this.logger.logResponse(() -> errLog);
            }
            srsRequest.setStatus("ERROR");
            throw faultException;
        } catch (Exception e) {
            LOGGER.error("Exception caught", e);
            if (this.logger.isEnabled()) {
                String errLog = requestLog + "|FAULT";
                this.logger.logResponse(() -> errLog);
            }
            srsRequest.setStatus("ERROR");
            SoapFault fault = new SoapFault("Exceptions " + e.getMessage(), e, new QName("http://www.pmix.gov", "error"));
            throw fault;
        } finally {
            // This runs on success and on both fault paths.
            if (!srsLoggerService.isNoop()) {
                srsLoggerService.log(srsRequest);
            }
        }

        return responseType;
    }
}
