package com.obvitor.pmix.inbound.endpoint;

import com.microsoft.schemas._2003._10.serialization.ObjectFactory;
import com.obvitor.pmix.inbound.service.InboundPMIX2Service;
import com.obvitor.pmix.inbound.util.ObjectUtil;
import com.obvitor.pmix.inbound.util.RequestContextHolder;
import com.obvitor.pmix.inbound.util.RxLogger;
import com.obvitor.pmix.srs.logger.SRSLoggerService;
import com.obvitor.pmix.srs.logger.vo.SRSRequest;

import java.util.List;
import java.util.UUID;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingType;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.Addressing;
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
import org.pmixpmp.AcknowledgementType;
import org.pmixpmp.MetaDataType;
import org.pmixpmp.Pmp;
import org.pmixpmp.RequestType;
import org.pmixpmp.ResponseStatusType;
import org.pmixpmp.ResponseType;
import org.pmixpmp.RoutingDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Because addressing is marked required, the endpoint expects WS-Addressing headers, which is
 * where the MessageID lookups below search.
 */
@Addressing(enabled = true, required = true)
@WebService(
        targetNamespace = "http://www.pmixpmp.org",
        name = "pmp",
        serviceName = "pmp",
        portName = "WsPmp2Impl"
)
@XmlSeeAlso({ObjectFactory.class, org.pmixpmp.ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
@InInterceptors(interceptors = {"org.apache.cxf.interceptor.LoggingInInterceptor"})
@OutInterceptors(interceptors = {"org.apache.cxf.interceptor.LoggingOutInterceptor"})
public class WsPmp2Impl implements Pmp {

    private static final Logger LOGGER = LoggerFactory.getLogger(WsPmp2Impl.class);
    org.pmixpmp.ObjectFactory objectFactory = new org.pmixpmp.ObjectFactory();
    // Produces the picklist and drug-history responses; the endpoint wraps it with header, logging
    // and fault handling.
    private final InboundPMIX2Service service;
    // Writes request and fault lines only when isEnabled() is true, taking suppliers so strings
    // are built lazily.
    private final RxLogger logger;
    // Gets one SRSRequest per handled call from each finally block, unless isNoop() is true.
    private final SRSLoggerService srsLoggerService;

    public WsPmp2Impl(InboundPMIX2Service service, RxLogger logger, SRSLoggerService srsLoggerService) {
        this.service = service;
        this.logger = logger;
        this.srsLoggerService = srsLoggerService;
    }

    // The flow runs header lookup, metadata setup, delegation, reply headers, and then the SRS
    // record; this operation differs from the drug-history one only in not passing the message id
    // to the service.
    @Override
    public ResponseType providePatientPicklist(RequestType parameters, MetaDataType metaData, Holder<ResponseStatusType> responseStatus, Holder<RoutingDataType> routingData) {
        Message currentMessage = PhaseInterceptorChain.getCurrentMessage();
        List<Header> headers = CastUtils.cast((List<?>) currentMessage.get(Header.HEADER_LIST));
        String messageId = null;
        if (headers != null) {
            for (Header header : headers) {
                // Each header name is logged at debug level until the MessageID header is found.
                LOGGER.debug("header.getName() = {}", header.getName());
                if (header.getName().equals(new QName("http://www.w3.org/2005/08/addressing", "MessageID"))) {
                    messageId = ((Element) header.getObject()).getTextContent();
                    break;
                }
            }
        }
        // no MessageID header in the request: generate one
        if (messageId == null) {
            messageId = "uuid:" + UUID.randomUUID().toString();
        }
        // The record starts empty so the finally block can log an "ERROR" entry even if
        // getRequestObject fails.
        SRSRequest srsRequest = new SRSRequest();
        RequestContextHolder.setMetaData(ObjectUtil.toMetaData(metaData));
        // This needs metaData and its routing data to be non-null; because it runs outside the
        // try, a failure here skips fault wrapping and the SRS log.
        service.updateMetaData(metaData.getRoutingData().getHubRequestID());
        String requestLog = null;
        ResponseType responseType = null;

        try {
            if (this.logger.isEnabled()) {
                requestLog = ObjectUtil.toLogString(messageId, metaData);
                // The value is copied to an effectively final local for lambda capture.
                String logString = requestLog;
                this.logger.logRequest(() -> logString);
            }
            srsRequest = ObjectUtil.getRequestObject(parameters, metaData);
            srsRequest.setMessageId(messageId);
            // Unlike providePrescriptionDrugHistory, the message id is not handed to the service
            // here.
            responseType = service.providePatientPicklist(parameters, metaData, responseStatus, routingData);

            //now add response headers
            String newMsgId = "uuid:" + UUID.randomUUID().toString();
            SoapHeader resMsgId = new SoapHeader(
                    new QName("http://www.w3.org/2005/08/addressing", "MessageID"),
                    newMsgId, new JAXBDataBinding(String.class)
            );

            resMsgId.setDirection(Header.Direction.DIRECTION_OUT);
            headers.add(resMsgId);
            SoapHeader resRelatesTo = new SoapHeader(
                    new QName("http://www.w3.org/2005/08/addressing", "RelatesTo"),
                    messageId, new JAXBDataBinding(String.class)
            );
            resRelatesTo.setDirection(Header.Direction.DIRECTION_OUT);
            headers.add(resRelatesTo);

            // The status is computed even when SRS logging is off, so a failure inside
            // getFirstResponseStatus still turns the call into a fault.
            String responseStatusStr = ObjectUtil.getFirstResponseStatus(responseStatus.value);
            if (!srsLoggerService.isNoop()) {
                srsRequest.setMessageId(messageId);
                // The timestamp and status are filled only when the record will actually be
                // logged.
                srsRequest.setResponseTimeStamp(ObjectUtil.currentDateTime());
                srsRequest.setStatus(responseStatusStr);
            }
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
            SoapFault fault = new SoapFault("Exceptions " + e.getMessage(), e, new QName("http://www.pmixpmp.org", "error"));
            throw fault;
        } finally {
            // This runs after success and after either catch, so each call that enters the try
            // logs one record.
            if (!srsLoggerService.isNoop()) {
                srsLoggerService.log(srsRequest);
            }
        }

        return responseType;
    }

    // This mirrors providePatientPicklist step for step, but also passes messageId to the service.
    @Override
    public ResponseType providePrescriptionDrugHistory(RequestType parameters, MetaDataType metaData, Holder<ResponseStatusType> responseStatus, Holder<RoutingDataType> routingData) {
        Message currentMessage = PhaseInterceptorChain.getCurrentMessage();
        List<Header> headers = CastUtils.cast((List<?>) currentMessage.get(Header.HEADER_LIST));
        String messageId = null;
        if (headers != null) {
            for (Header header : headers) {
                LOGGER.debug("header.getName() = {}", header.getName());
                // The MessageID is taken from the WS-Addressing namespace, and the first match
                // ends the scan.
                if (header.getName().equals(new QName("http://www.w3.org/2005/08/addressing", "MessageID"))) {
                    messageId = ((Element) header.getObject()).getTextContent();
                    break;
                }
            }
        }
        // no MessageID header in the request: generate one
        if (messageId == null) {
            messageId = "uuid:" + UUID.randomUUID().toString();
        }
        SRSRequest srsRequest = new SRSRequest();
        RequestContextHolder.setMetaData(ObjectUtil.toMetaData(metaData));
        // Both calls run before the try, so a missing routing element escapes without an "ERROR"
        // SRS record or SoapFault wrapping.
        service.updateMetaData(metaData.getRoutingData().getHubRequestID());
        String requestLog = null;
        ResponseType responseType = null;

        try {
            if (this.logger.isEnabled()) {
                requestLog = ObjectUtil.toLogString(messageId, metaData);
                String logString = requestLog;
                this.logger.logRequest(() -> logString);
            }
            srsRequest = ObjectUtil.getRequestObject(parameters, metaData);
            srsRequest.setMessageId(messageId);
            // The request or generated message id is forwarded so the service can tie its work to
            // this exchange.
            responseType = service.providePrescriptionDrugHistory(parameters, metaData, responseStatus, routingData, messageId);

            //now add response headers
            String newMsgId = "uuid:" + UUID.randomUUID().toString();
            SoapHeader resMsgId = new SoapHeader(
                    new QName("http://www.w3.org/2005/08/addressing", "MessageID"),
                    newMsgId, new JAXBDataBinding(String.class)
            );
            resMsgId.setDirection(Header.Direction.DIRECTION_OUT);
            headers.add(resMsgId);
            SoapHeader resRelatesTo = new SoapHeader(
                    new QName("http://www.w3.org/2005/08/addressing", "RelatesTo"),
                    messageId, new JAXBDataBinding(String.class)
            );
            resRelatesTo.setDirection(Header.Direction.DIRECTION_OUT);
            headers.add(resRelatesTo);

            // The status is taken from the holder the service filled, and a failure here falls
            // into the generic catch.
            String responseStatusStr = ObjectUtil.getFirstResponseStatus(responseStatus.value);
            if (!this.srsLoggerService.isNoop()) {
                srsRequest.setMessageId(messageId);
                srsRequest.setResponseTimeStamp(ObjectUtil.currentDateTime());
                srsRequest.setStatus(responseStatusStr);
            }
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
            // The fault code uses the pmixpmp namespace, and the message is "Exceptions " followed
            // by the cause message.
            SoapFault fault = new SoapFault("Exceptions " + e.getMessage(), e, new QName("http://www.pmixpmp.org", "error"));
            throw fault;
        } finally {
            if (!this.srsLoggerService.isNoop()) {
                this.srsLoggerService.log(srsRequest);
            }
        }

        return responseType;
    }

    // Returns null without reading any argument or setting the acknowledgement holder.
    @Override
    public AcknowledgementType receiveDeferredPrescriptionDrugHistory(ResponseType parameters, ResponseStatusType responseStatus, RoutingDataType routingData, Holder<Boolean> acknowledgement) {
        return null;
    }
}
