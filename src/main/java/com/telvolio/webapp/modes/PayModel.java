/*
 * Gson target for the pay JSON. Gson fills the private fields without setters, and keys absent
 * from the JSON stay null.
 */
package com.telvolio.webapp.modes;

public class PayModel {
    private String paytype;
    private String forwardurl;
    private String callbackMethod;

    public String getPaytype() { return paytype; }
    public String getForwardurl() { return forwardurl; }
    public String getCallbackMethod() { return callbackMethod; }
}
