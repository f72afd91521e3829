/*
 * The v1 routes of route_path; a prefix may hold {name} segments.
 */
package kd.bos.kcf.router;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps route prefixes to service classes in registration order; getServiceClass and getParams both
 * take the first prefix that matches the url. A prefix matches when each of its slash-separated
 * segments equals the url's segment at the same place, with a {name} segment taking any value; the
 * url may have more segments than the prefix.
 */
public class KCFRouter {

    private static final Map<String, Class<?>> routes = new LinkedHashMap<>();

    public static void register(String prefix, Class<?> serviceClass) {
        // Registering a prefix again replaces its class but keeps its first place in the order.
        routes.put(prefix, serviceClass);
    }

    private static String routeOf(String apiUrl) {
        return routes.keySet().stream().filter(prefix -> match(prefix, apiUrl) != null).findFirst().orElse(null);
    }

    // null when no route matches
    public static Map<String, String> getParams(String apiUrl) {
        String prefix = routeOf(apiUrl);
        return prefix == null ? null : match(prefix, apiUrl);
    }

    public static Class<?> getServiceClass(String apiUrl) {
        return routes.get(routeOf(apiUrl));
    }

    private static Map<String, String> match(String prefix, String apiUrl) {
        String[] routeParts = prefix.split("/");
        String[] urlParts = apiUrl.split("/");
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < routeParts.length; i++) {
            if (i >= urlParts.length) {
                return null;
            } else if (routeParts[i].startsWith("{")) {
                // Drops the segment's first and last characters: prefix /kapi/app/{number} and url
                // /kapi/app/demo/x give number=demo.
                params.put(routeParts[i].substring(1, routeParts[i].length() - 1), urlParts[i]);
            } else if (!routeParts[i].equals(urlParts[i])) {
                return null;
            }
        }
        return params;
    }
}
