package com.pelsavio.tmmssuite.enterprise.register;

import java.io.Serializable;

/**
 * What a device enrols with: the server and, when known, the enrolment key. Handed between
 * screens and SMSRegService as the "registerForm" extra.
 *
 * A registration SMS is plain text: the prefix "MDMENROLL", then the server host, the port and
 * optionally the enrolment key, separated by blanks, e.g. "MDMENROLL mdm.example.com 443 K3Y".
 * Without a key the enrolment screen asks for one.
 */
public class RegisterForm implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String SMS_PREFIX = "MDMENROLL";

    private String deviceName;
    private String serverHost;
    private String serverPort;
    private String serverUrl;
    private String userName;
    private String password;
    private String domain;
    private String enrollKey;

    public RegisterForm(String deviceName, String serverHost, String serverPort, String serverUrl,
            String userName, String password, String domain, String enrollKey) {
        this.deviceName = deviceName;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.enrollKey = enrollKey;
    }

    /** The form a registration SMS carries, or null when the body is no registration message. */
    public static RegisterForm fromSms(String body) {
        if (body == null) {
            return null;
        }
        String[] parts = body.trim().split("\\s+");
        if (parts.length < 3 || parts.length > 4 || !SMS_PREFIX.equals(parts[0]) || !parts[2].matches("\\d+")) {
            return null;
        }
        String key = parts.length == 4 ? parts[3] : "";
        return new RegisterForm("Android Device", parts[1], parts[2], parts[1] + ":" + parts[2], "", "", "", key);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    /** The Active Directory credentials a device enrols with instead of a key. */
    public void setCredentials(String userName, String password, String domain) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getEnrollKey() {
        return enrollKey;
    }

    public void setEnrollmentKey(String enrollKey) {
        this.enrollKey = enrollKey;
    }
}
