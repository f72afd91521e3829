/*
 * The servlet's configuration for v1 calls; it holds nothing yet.
 */
package kd.bos.kcf;

public class KCFConfig {
}
