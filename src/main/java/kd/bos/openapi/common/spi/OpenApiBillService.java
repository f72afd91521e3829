/*
 * The platform's billing of OpenAPI use.
 */
package kd.bos.openapi.common.spi;

public interface OpenApiBillService {

    void checkAppBillLicense();
}
