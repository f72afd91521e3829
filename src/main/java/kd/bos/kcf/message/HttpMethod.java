/*
 * The HTTP methods of the KCF pipeline.
 */
package kd.bos.kcf.message;

public enum HttpMethod {
    Get, Post
}
