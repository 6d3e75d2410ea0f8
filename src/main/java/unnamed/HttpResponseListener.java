/*
 * Callback pair for a request: onConnected receives request and response, onError the failure.
 */
package unnamed;

public interface HttpResponseListener {
    void onConnected(ErrorLogger request, Tag response);

    void onError(Throwable error);
}
