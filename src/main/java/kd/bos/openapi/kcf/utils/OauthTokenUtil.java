/*
 * Serves /oauth2/ calls through the platform's token service.
 */
package kd.bos.openapi.kcf.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.message.HttpMethod;
import kd.bos.login.TokenService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

public class OauthTokenUtil {

    public static void accessTokenService(HttpServletRequest req, HttpServletResponse resp, HttpMethod method, String apiUrl) {
        // Only the exact path /oauth2/getToken is served. Any other path under /oauth2/ is refused
        // with 404, as the test's /oauth2/other shows.
        if (!"/oauth2/getToken".equals(apiUrl)) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, "Cannot found " + apiUrl);
        }
        // GET calls read servlet parameters. A POST replaces this lookup with one into the JSON
        // body.
        Function<String, String> param = req::getParameter;
        if (method == HttpMethod.Post) {
            // The body must parse as a JSON object. Its values are turned into strings, and a
            // missing field gives null.
            Map<String, Object> body = JacksonUtil.readMap(JacksonUtil.MAPPER, ApiStreamUtil.readBody(req));
            param = name -> Objects.toString(body.get(name), null);
        }
        // client_id and client_secret must be present and not empty. tenant_id and account_id are
        // not checked and pass as null when absent.
        for (String name : List.of("client_id", "client_secret")) {
            if (StringUtil.isEmpty(param.apply(name))) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, name + " is required.");
            }
        }
        String token = TokenService.issueToken(param.apply("client_id"), param.apply("client_secret"), param.apply("tenant_id"), param.apply("account_id"));
        // Shaped like a v2 result: the token and its lifetime in seconds sit under data, where the
        // test reads /data/access_token.
        OpenApiResult result = new OpenApiResult(true, "0", null,
                Map.of("access_token", token, "expires_in", TokenService.EXPIRES_IN_SECONDS));
        // Written at once, with the request's content type choosing JSON or XML.
        ResultProcessUtil.processResultHandler(req.getContentType(), result, resp);
    }
}
