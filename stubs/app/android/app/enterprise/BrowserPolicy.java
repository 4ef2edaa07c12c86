/*
 * Stand-in for the Samsung Knox SDK (see README): the browser settings of a container, kept in memory.
 */
package android.app.enterprise;

/**
 * Setters here only store the value and return true; Knox applies it to the browser and may fail.
 */
public class BrowserPolicy {
    private boolean autoFill = true;
    private boolean cookies = true;
    private boolean forceFraudWarning;
    private boolean javaScript = true;
    private boolean popups = true;
    private String httpProxy;

    public boolean setAutoFillSetting(boolean enabled) {
        autoFill = enabled;
        return true;
    }

    public boolean setCookiesSetting(boolean enabled) {
        cookies = enabled;
        return true;
    }

    public boolean setForceFraudWarningSetting(boolean enabled) {
        forceFraudWarning = enabled;
        return true;
    }

    public boolean setJavaScriptSetting(boolean enabled) {
        javaScript = enabled;
        return true;
    }

    public boolean setPopupsSetting(boolean enabled) {
        popups = enabled;
        return true;
    }

    /** "host:port". */
    public boolean setHttpProxy(String proxy) {
        httpProxy = proxy;
        return true;
    }

    public boolean clearHttpProxy() {
        httpProxy = null;
        return true;
    }
}
