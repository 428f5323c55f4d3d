package com.obvitor.pmix.inbound.vo;

import lombok.Data;

/**
 * The metadata of the request in process: who asks, for which states, and the cert key that the hub sub-site factor
 * gives it.
 */
@Data
public class MetaData {

    private String requestor;
    private String role;
    private String disclosingState;
    private String requestingState;
    private String requestId;
    private String certKey;

    /**
     * certKey is not set here. It stays null until a hub sub-site factor sets it.
     */
    public MetaData(String requestor, String role, String disclosingState, String requestingState, String requestId) {
        this.requestor = requestor;
        this.role = role;
        this.disclosingState = disclosingState;
        this.requestingState = requestingState;
        this.requestId = requestId;
    }
}
