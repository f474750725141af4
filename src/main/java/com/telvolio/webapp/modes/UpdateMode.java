/*
 * Gson model of the update and config responses: a status code and message, Datas with version
 * details, and Inject with style and script settings. Field names mirror the JSON keys, such as
 * v_no and cssopen, so renaming a field breaks parsing.
 */
package com.telvolio.webapp.modes;

/**
 * 更新接口的返回
 */
public class UpdateMode {

    /**
     * code is kept as a string, so compare it with equals against this value, not as a number.
     */
    public static final String ERROR_CODE = "400";

    private String code;
    private String msg;
    private Datas datas;
    private Inject inject;

    public String getCode() { return code; }
    public String getMsg() { return msg; }
    public Datas getDatas() { return datas; }
    public Inject getInject() { return inject; }

    public static class Datas {
        private String force;
        /**
         * close and v_no are ints, so the JSON must give numbers there, or strings holding
         * numbers; the other fields stay strings.
         */
        private int close;
        private String title;
        private String site;
        private String sign;
        private int v_no;
        private String path;

        public String getForce() { return force; }
        public int getClose() { return close; }
        public String getTitle() { return title; }
        public String getSite() { return site; }
        public String getSign() { return sign; }
        public int getV_no() { return v_no; }
        public String getPath() { return path; }
    }

    // 注入的样式和脚本
    public static class Inject {
        private String cssopen;
        private String cssurl;
        private String cssno;
        private String jsopen;
        private String jsurl;
        private String jsno;

        public String getCssopen() { return cssopen; }
        public String getCssurl() { return cssurl; }
        public String getCssno() { return cssno; }
        public String getJsopen() { return jsopen; }
        public String getJsurl() { return jsurl; }
        public String getJsno() { return jsno; }
    }
}
