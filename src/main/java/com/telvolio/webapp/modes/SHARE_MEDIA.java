/*
 * Share platforms, each with a display label and the package of the app that receives the share.
 */
package com.telvolio.webapp.modes;

/**
 * 分享平台: 名称和对应 App 的包名
 */
public enum SHARE_MEDIA {
    WEIXIN("微信", "com.tencent.mm"),
    WEIXIN_TIMELINE("朋友圈", "com.tencent.mm"),
    QQ("QQ", "com.tencent.mobileqq"),
    QZONE("QQ空间", "com.tencent.mobileqq"),
    SINA("新浪微博", "com.sina.weibo"),
    /**
     * BROWSER and COPY have no package; ShareManager handles them itself instead of targeting an
     * app.
     */
    BROWSER("浏览器", null),
    COPY("复制链接", null);

    public final String label;
    public final String packageName;

    SHARE_MEDIA(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }
}
