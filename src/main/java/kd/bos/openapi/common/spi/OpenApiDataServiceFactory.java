/*
 * Hands out the data service, null when unreadable, and the billing service.
 */
package kd.bos.openapi.common.spi;

import java.io.IOException;

import kd.bos.bill.AppBillService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Builds the data service once, when the class loads, and hands the same instance to every caller;
 * a read failure is logged and leaves it null for the life of the process. The billing service
 * starts as AppBillService and can be swapped by the setter.
 */
public class OpenApiDataServiceFactory {

    private static final Log log = LogFactory.getLog(OpenApiDataServiceFactory.class);
    private static final OpenApiDataService dataService = loadDataService();
    private static OpenApiBillService billService = new AppBillService();

    private static OpenApiDataService loadDataService() {
        try {
            return new LocalOpenApiDataService();
        } catch (IOException | RuntimeException ex) {
            log.error("OpenApi-Cannot read the OpenAPI data file: " + ex.getMessage(), ex);
            return null;
        }
    }

    public static OpenApiDataService getOpenApiDataService() {
        return dataService;
    }

    public static OpenApiBillService getOpenApiBillService() {
        return billService;
    }

    public static void setOpenApiBillService(OpenApiBillService service) {
        billService = service;
    }
}
