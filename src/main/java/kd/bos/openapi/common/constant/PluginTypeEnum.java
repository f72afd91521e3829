/*
 * Plugin types of CUSTOM APIs.
 */
package kd.bos.openapi.common.constant;

/**
 * Pairs each plugin type with its text value, so MSERVICE gives "mservice".
 */
public enum PluginTypeEnum {
    MSERVICE("mservice");

    private final String value;

    PluginTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
