/*
 * Routing ids and states of an SRS record, as strings with Lombok accessors; unset fields stay
 * null and are written as null.
 */
package com.obvitor.pmix.srs.logger.vo;

import lombok.Data;

@Data
public class RoutingData {

    private String requestID;
    private String dateTime;
    private String requestingState;
    private String stateRequestId;
    private String disclosingState;
    private String stateDisclosureId;
    private String hubRequestId;
    private String hubDisclosureId;
    private String hubIdentificationID;
    private String hubIdentificationCode;
}
