/*
 * Gson target for the page's login JSON; the keys must match these field names exactly, such as
 * lower-case forwardurl.
 */
package com.telvolio.webapp.modes;

public class LoginItem {
    public String platform;
    public String forwardurl;
    public String callbackMethod;

    public String getPlatform() { return platform; }
}
