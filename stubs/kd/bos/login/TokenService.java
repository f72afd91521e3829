/*
 * Stand-in for the platform's token service; secrets are not checked.
 */
package kd.bos.login;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class TokenService {

    public static final int EXPIRES_IN_SECONDS = 7200;

    private static final Map<String, RequestContext> signedIn = new ConcurrentHashMap<>();

    public static String issueToken(String clientId, String clientSecret, String tenantId, String accountId) {
        String token = UUID.randomUUID().toString();
        signedIn.put(token, new RequestContext(tenantId, accountId, clientId));
        return token;
    }

    static RequestContext getContext(String token) {
        return token == null ? null : signedIn.get(token);
    }
}
