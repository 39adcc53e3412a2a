/*
 * Part of the API stand-in (see ApiServer): the receipt upload.
 */
package apistub;

public class ReceiptApi {
    private final ApiServer server;

    public ReceiptApi(ApiServer server) {
        this.server = server;
    }
}
