/*
 * Answers an API's WSDL 1.1 document.
 */
package kd.bos.openapi.kcf.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;

public class WsdlApiController implements OpenApiController {

    // %1$s the API number, %2$s its operation, %3$s its endpoint
    private static final String WSDL = "<?xml version=\"1.0\"?>\n<definitions name=\"%1$s\" targetNamespace=\"urn:%1$s\" xmlns:tns=\"urn:%1$s\""
            + " xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\">\n"
            + "<portType name=\"%1$s\"><operation name=\"%2$s\"/></portType>\n<binding name=\"%1$s\" type=\"tns:%1$s\">"
            + "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/><operation name=\"%2$s\"/></binding>\n<service name=\"%1$s\">"
            + "<port name=\"%1$s\" binding=\"tns:%1$s\"><soap:address location=\"%3$s\"/></port></service>\n</definitions>\n";

    /**
     * Returning false tells OpenApiDispatcher.runController that this controller has written the
     * response itself. runController then stores a success result for it, and no result is written
     * as the default answer.
     */
    @Override
    public boolean isDefaultProcessor() {
        return false;
    }

    @Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        OpenApiData api = OpenApiContext.getOpenApiData();
        // With no operation configured, the API number also names the operation in both the
        // portType and the binding.
        String operation = api.getOperation() == null ? api.getApiNumber() : api.getOperation();
        resp.setContentType("text/xml;charset=UTF-8");
        // getRequestURL gives the URL without its query string. In the test, the call to save?wsdl
        // therefore gets the location base + /kapi/v2/demo/save. The text/xml content type set
        // above applies to this body.
        resp.getWriter().write(String.format(WSDL, api.getApiNumber(), operation, req.getRequestURL()));
        // The document is already written, so null is returned and no data goes back to the
        // dispatcher.
        return null;
    }
}
