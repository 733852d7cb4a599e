/*
 * Fetches recommendations for one bundle and returns the gateway's response, throwing
 * SystemException on failure.
 */
package com.welridor.support.tools.server.recommendation;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.entity.BundleEntity;

public interface RecommendationGateway {

    RecommendationGatewayResponse download(BundleEntity bundle) throws SystemException;

}
