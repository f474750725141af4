/*
 * Gson target for setPushTag. The JSON key tag holds a list of strings, and callbackMethod names
 * the page function.
 */
package com.telvolio.webapp.modes;

import java.util.List;

public class TagPushModel {
    private List<String> tag;
    private String callbackMethod;

    public List<String> getTag() { return tag; }
    public String getCallbackMethod() { return callbackMethod; }
}
