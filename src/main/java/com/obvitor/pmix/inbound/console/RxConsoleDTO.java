/*
 * Holds a URN and a certificate key as public, mutable fields.
 */
package com.obvitor.pmix.inbound.console;

public class RxConsoleDTO {

    public String urn;
    public String certKey;
}
