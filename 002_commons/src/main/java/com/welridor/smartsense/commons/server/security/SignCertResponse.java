package com.welridor.smartsense.commons.server.security;

/**
 * Answer to a host's certificate signing request: the signed certificate (PEM) or the reason for refusing it.
 */
public class SignCertResponse {

    /**
     * result holds one of these values. signedCa is set only with OK, and message only with ERROR.
     */
    public static final String OK_STATUS = "OK";
    public static final String ERROR_STATUS = "ERROR";

    /**
     * Gson writes these field names into the JSON answer sent to the host.
     */
    private String result;
    private String signedCa;
    private String message;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSignedCa() {
        return signedCa;
    }

    public void setSignedCa(String signedCa) {
        this.signedCa = signedCa;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
