/*
 * Part of the API stand-in (see ApiServer): the coupons, their user states, retailers and categories.
 */
package apistub;

public class CouponApi {
    private final ApiServer server;

    public CouponApi(ApiServer server) {
        this.server = server;
    }
}
