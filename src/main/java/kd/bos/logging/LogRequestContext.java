/*
 * Callback that builds a request-context string map from a map and a request.
 */
package kd.bos.logging;

import java.util.Map;

public interface LogRequestContext<T> {
    Map<String, String> createRequestContextMap(Map<String, String> requestContextMap, T request);
}
