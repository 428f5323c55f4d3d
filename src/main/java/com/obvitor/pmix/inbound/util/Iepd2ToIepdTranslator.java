/*
 * Translates an inbound request built from gov.pmix types into an org.pmixpmp request, passes it
 * to InboundPMIX2Service, and maps the answer back into gov.pmix types. The request payload string
 * is rewritten by the NIEM 2 to NIEM 4 mapper, and the requestor and routing metadata are rebuilt
 * field by field. The returned status is mapped back to the gov.pmix enum. Response data is
 * converted through the NIEM 4 to NIEM 2 mapper only when the status is PROVIDED. Results reach
 * the caller both through the returned ResponseType and through the two Holders it passes in.
 */
package com.obvitor.pmix.inbound.util;

import com.obvitor.pmix.inbound.service.InboundPMIX2Service;
import com.obvitor.pmix.inbound.util.niem.mapping.NIEM2ToNIEM4Mapper;
import com.obvitor.pmix.inbound.util.niem.mapping.Niem4ToNiem2Mapper;

import gov.pmix.MetaDataType;
import gov.pmix.RequestType;
import gov.pmix.ResponseStatusType;
import gov.pmix.RoutingDataType;
import gov.pmix.trusted.ObjectFactory;
import gov.pmix.trusted.ResponseType;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import lombok.SneakyThrows;

import org.pmixpmp.RequestorType;
import org.pmixpmp.ResponseStatusCodeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * IEPD Translator to translate PMIX inbound calls from PMIX 2 to PMIX1 An IEPD translates IEPD2 calls to IEPD
 *
 */
@Component
public class Iepd2ToIepdTranslator {

	private static final Logger log = LoggerFactory.getLogger(Iepd2ToIepdTranslator.class);

	/**
	 * One factory per generated schema package: the gov.pmix.trusted one builds the outgoing
	 * response, the org.pmixpmp one builds the request and metadata sent to the service.
	 */
	private ObjectFactory objectFactoryPmixTrusted = new ObjectFactory();
	private org.pmixpmp.ObjectFactory objectFactory = new org.pmixpmp.ObjectFactory();

	/**
	 * Fault code used when the status string from the service matches none of the three known
	 * codes.
	 */
	private static final QName errorPmixMapping = new QName("http://www.pmix.gov", "Error");

	/**
	 * Injected by Spring, so the translator must be obtained from the container; an instance
	 * created with new leaves this field null.
	 */
	@Autowired
	private InboundPMIX2Service inboundPMIX2Service;

	/**
	 * Delegates unchanged to pmpTranslator, so both public methods behave the same.
	 */
	public ResponseType translatePMP(RequestType parameters, MetaDataType metaData,
			Holder<ResponseStatusType> responseStatusType, Holder<RoutingDataType> routingDataType, String messageId) {

		return pmpTranslator(parameters, metaData, responseStatusType, routingDataType, messageId);

	}

	/**
	 * Each wrapper read here (request data, requestor role, requestor, routing data and its three
	 * routing fields) is dereferenced with getValue() without a null check, so a missing one
	 * raises a NullPointerException.
	 */
	public ResponseType pmpTranslator(RequestType parameters, MetaDataType metaData,
			Holder<ResponseStatusType> responseStatusType, Holder<RoutingDataType> routingDataType, String messageId) {

		org.pmixpmp.RequestType requestType = objectFactory.createRequestType();

		String reqPayload = NIEM2ToNIEM4Mapper.fromNIEM2toNIEM4RequestMapper(parameters.getRequestData()
				.getValue());

		requestType.setRequestData(objectFactory.createRequestTypeRequestData(reqPayload));

		org.pmixpmp.MetaDataType metaDataType = objectFactory.createMetaDataType();
		RequestorType requestorTypeNew = objectFactory.createRequestorType();
		org.pmixpmp.RoutingDataType routingDataTypeNew = objectFactory.createRoutingDataType();

		// Only the role, the requestor and three routing fields are carried over; the old
		// requestor value becomes the new requestor given name.
		requestorTypeNew.setRequestorRole(metaData.getRequestorRole().getValue());
		requestorTypeNew.setRequestorGivenName(objectFactory.createRequestorTypeRequestorGivenName(metaData
				.getRequestor().getValue()));

		RoutingDataType routingDataTypeParam = metaData.getRoutingData().getValue();

		routingDataTypeNew.setDisclosingState(routingDataTypeParam.getDisclosingState().getValue());
		routingDataTypeNew.setRequestingState(routingDataTypeParam.getRequestingState().getValue());
		routingDataTypeNew.setRequestID(routingDataTypeParam.getRequestID().getValue());

		metaDataType.setRequestor(requestorTypeNew);
		metaDataType.setRoutingData(routingDataTypeNew);

		// Call PMIX Service
		Holder<org.pmixpmp.ResponseStatusType> rResStatus = new Holder<org.pmixpmp.ResponseStatusType>();
		Holder<org.pmixpmp.RoutingDataType> rRoutingData = new Holder<org.pmixpmp.RoutingDataType>();
		// Fresh holders collect the service's status and routing outputs; afterwards only the
		// status holder is read.
		org.pmixpmp.ResponseType responseType = inboundPMIX2Service.providePrescriptionDrugHistory(requestType,
				metaDataType, rResStatus, rRoutingData, messageId);

		responseStatusType.value = mapResponseStatus(rResStatus.value);
		// The caller gets back its own incoming routing data, not the routing data the service
		// returned.
		routingDataType.value = metaData.getRoutingData().getValue();

		ResponseType nResType = objectFactoryPmixTrusted.createResponseType();

		// Only PROVIDED converts response data; DEFERRED and NOT_FOUND return a ResponseType whose
		// data is null.
		if (responseStatusType.value == ResponseStatusType.PROVIDED) {
			String respData = Niem4ToNiem2Mapper.fromNiem4ToNiem2ResponseMapper(responseType.getResponseData()
					.getValue());
			nResType.setResponseData(objectFactoryPmixTrusted.createResponseTypeResponseData(respData));
		} else {
			nResType.setResponseData(null);
		}

		return nResType;

	}

	@SneakyThrows
	private ResponseStatusType mapResponseStatus(org.pmixpmp.ResponseStatusType value) {
		// The first status string is compared case-insensitively with each code's XML value.
		// Starting from NOT_FOUND only sets a default, because every unmatched string takes the
		// fault branch.
		String responseStatusStr = ObjectUtil.getFirstResponseStatus(value);
		ResponseStatusType responseStatusType = ResponseStatusType.NOT_FOUND;
		if (ResponseStatusCodeType.PROVIDED.value().equalsIgnoreCase(responseStatusStr)) {
			responseStatusType = ResponseStatusType.PROVIDED;
		} else if (ResponseStatusCodeType.DEFERRED.value().equalsIgnoreCase(responseStatusStr)) {
			responseStatusType = ResponseStatusType.DEFERRED;
		} else if (ResponseStatusCodeType.NOT_FOUND.value().equalsIgnoreCase(responseStatusStr)) {
			responseStatusType = ResponseStatusType.NOT_FOUND;
		} else {
			// Any other string, including null, ends here and is rethrown as a SOAPFaultException
			// whose fault string is that status text.
			log.error("Unable to Map PMIX2 Response {} to PMIX1", responseStatusStr);
			SOAPFault fault = SOAPFactory.newInstance().createFault(responseStatusStr, errorPmixMapping);
			throw new SOAPFaultException(fault);

		}
		return responseStatusType;
	}
}
