/*
 * Starts the whole service on a random port with the picklist property set to false, points the
 * generated PMIX 2 client at this run's /pmix2 endpoint, and checks that a picklist call comes
 * back as a SOAP fault carrying the disabled message.
 */
package com.obvitor.pmix.inbound;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.jupiter.api.Test;
import org.pmixpmp.MetaDataType;
import org.pmixpmp.ObjectFactory;
import org.pmixpmp.Pmp;
import org.pmixpmp.RequestType;

class PicklistSettingTest {

    @Test
    void picklistSwitchedOffAnswersFault() throws Exception {
        try (InboundApp app = new InboundApp("--server.port=0", "--rx.inbound.method.picklist=false")) {
            // Console settings for a PMIX 2 site with parent proxy on, written before the call.
            app.site("PMIX2", true, "example-api-key");
            ObjectFactory factory = new ObjectFactory();
            Pmp port = new org.pmixpmp.Pmp_Service().getWsPmp2Impl();
            ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, app.url("/pmix2"));
            RequestType request = factory.createRequestType();
            request.setRequestData(factory.createRequestTypeRequestData(PmixInboundEndToEndTest.niem("4", "", "Smith", "")));
            MetaDataType metaData = factory.createMetaDataType();
            metaData.setRequestor(factory.createRequestorType());
            metaData.setRoutingData(factory.createRoutingDataType());

            SOAPFaultException fault = assertThrows(SOAPFaultException.class,
                    () -> port.providePatientPicklist(request, metaData, new Holder<>(), new Holder<>()));
            // The fault text also serves as the failure message, to show what came back.
            assertTrue(fault.getMessage().contains("providePatientPicklist is disabled"), fault.getMessage());
        }
    }
}
