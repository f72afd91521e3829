/*
 * Example of a customer's CUSTSERVLET API servlet.
 */
package kd.bos.openapi.demo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write("EchoServlet " + req.getMethod() + " " + req.getQueryString());
    }
}
