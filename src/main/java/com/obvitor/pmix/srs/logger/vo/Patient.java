/*
 * Patient fields of an SRS record, all strings, with Lombok accessors, equals, hashCode and
 * toString; Jackson writes them as JSON keys when the record is logged. Fields are null until set,
 * or empty after initPatient.
 */
package com.obvitor.pmix.srs.logger.vo;

import lombok.Data;

@Data
public class Patient {

    private String givenName;
    private String surName;
    private String dob;
    private String sex;
    private String address;
    private String city;
    private String state;
    private String postalCode;
    private String identificationId;
    private String prescriptionDateRangeBegin;
    private String prescriptionDateRangeEnd;

    /**
     * Empties every field, so that a patient the request doesn't name is logged with empty values.
     */
    public Patient initPatient() {
        givenName = "";
        surName = "";
        dob = "";
        sex = "";
        address = "";
        city = "";
        state = "";
        postalCode = "";
        identificationId = "";
        prescriptionDateRangeBegin = "";
        prescriptionDateRangeEnd = "";
        return this;
    }
}
