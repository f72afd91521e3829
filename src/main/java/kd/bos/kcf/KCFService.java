/*
 * A v1 service named by a route; it answers the v1 body's data.
 */
package kd.bos.kcf;

public interface KCFService {

    Object execute(ServiceContext ctx);
}
