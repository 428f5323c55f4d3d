package com.obvitor.pmix.srs.logger.vo;

import lombok.Data;

/**
 * One SRS request record: the patient asked for, who asked, the routing data, the answer's status and times.
 */
@Data
public class SRSRequest {

    /**
     * Written whole by SRSLoggerService. Nested objects left unset come out as JSON null.
     */
    private String messageId;
    private Patient patient;
    private Requester requester;
    private RoutingData routingData;
    private String status;
    private String requestTimeStamp;
    private String responseTimeStamp;
}
