/*
 * Requester fields of an SRS record, as strings with Lombok accessors; unset fields stay null.
 */
package com.obvitor.pmix.srs.logger.vo;

import lombok.Data;

@Data
public class Requester {

    private String role;
    private String givenName;
    private String surName;
    private String organizationName;
    private String deaId;
    private String npiId;
}
