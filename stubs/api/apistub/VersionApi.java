/*
 * Part of the API stand-in (see ApiServer): the app version check.
 */
package apistub;

public class VersionApi {
    private final ApiServer server;

    public VersionApi(ApiServer server) {
        this.server = server;
    }
}
