/*
 * Stand-in for the platform's billing service: no licence is paid.
 */
package kd.bos.bill;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiBillService;

public class AppBillService implements OpenApiBillService {

    @Override
    public void checkAppBillLicense() {
        throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "The app's OpenAPI licence is not paid.");
    }
}
