/*
 * Part of the API stand-in (see ApiServer): the pocket, the payout and the payments.
 */
package apistub;

public class PocketApi {
    private final ApiServer server;

    public PocketApi(ApiServer server) {
        this.server = server;
    }
}
