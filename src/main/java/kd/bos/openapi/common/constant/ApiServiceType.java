/*
 * The API types, each served by its own controller.
 */
package kd.bos.openapi.common.constant;

public enum ApiServiceType {
    OPERATION, AI, CUSTOM, SCRIPT, CUSTSERVLET
}
