/*
 * Immutable holder for a gateway reply's status code, message and content. All three fields are
 * final and set once by the three-argument constructor.
 */
package com.welridor.support.tools.server.recommendation;

public class RecommendationGatewayResponse {
    private final int status;
    private final String message;
    private final String content;

    public RecommendationGatewayResponse(String content) {
        // The content-only constructor assumes success: status 200 with a null message.
        this(200, null, content);
    }

    public RecommendationGatewayResponse(int status, String message, String content) {
        this.status = status;
        this.message = message;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return content;
    }
}
