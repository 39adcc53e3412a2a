/*
 * Part of the API stand-in (see ApiServer): the coupon steps: barcode, question and review.
 */
package apistub;

public class StepApi {
    private final ApiServer server;

    public StepApi(ApiServer server) {
        this.server = server;
    }
}
