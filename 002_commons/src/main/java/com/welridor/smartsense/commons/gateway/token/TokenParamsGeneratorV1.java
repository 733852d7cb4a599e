/*
 * Reads the header named exactly after each GatewayHeaders constant, such as ACCOUNT_NAME, and
 * URL-decodes its value as UTF-8. For example, "Acme%20Corp" and "Acme+Corp" both become "Acme
 * Corp". A missing header yields null. From configuration, the array must hold at least three
 * entries, or an ArrayIndexOutOfBoundsException is thrown.
 */
package com.welridor.smartsense.commons.gateway.token;

import com.welridor.smartsense.commons.gateway.GatewayHeaders;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class TokenParamsGeneratorV1 implements TokenParamsGenerator {

    private static final String CHARSET_UTF8 = "UTF-8";

    @Override
    public TokenParams getTokenParams(HttpServletRequest request) throws UnsupportedEncodingException {
        return new TokenParams(getHeader(request, GatewayHeaders.ACCOUNT_NAME),
                getHeader(request, GatewayHeaders.SMARTSENSE_ID),
                getHeader(request, GatewayHeaders.CLUSTER_NAME));
    }

    @Override
    public TokenParams getTokenParamsFromConfig(String[] params) {
        return new TokenParams(params[0], params[1], params[2]);
    }

    private String getHeader(HttpServletRequest request, GatewayHeaders header) throws UnsupportedEncodingException {
        String value = request.getHeader(header.name());
        return value == null ? null : URLDecoder.decode(value, CHARSET_UTF8);
    }
}
