/*
 * Runs a SCRIPT API in nashorn, the parameters bound as variables.
 */
package kd.bos.openapi.kcf.controller;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;

public class ScriptApiController implements OpenApiController {

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) throws ScriptException {
        // A new ScriptEngineManager is built on each call with this class's loader, so the nashorn
        // engine must be found there. getEngineByName returns null when no engine has that name,
        // and the next line would then throw a NullPointerException.
        ScriptEngine engine = new ScriptEngineManager(getClass().getClassLoader()).getEngineByName("nashorn");
        Bindings bindings = engine.createBindings();
        // Each request parameter becomes a top-level script variable. The test posts
        // {"a":2,"b":3}, so the script can use a and b by name, and the test expects 5 back.
        bindings.putAll(ParameterHelper.getRequestParameter());
        // eval answers the value of the script's last expression, which is wrapped as ok. A
        // ScriptException passes up to the dispatcher, which wraps checked exceptions.
        return ApiServiceData.ok(engine.eval(OpenApiContext.getOpenApiData().getScript(), bindings));
    }
}
