/*
 * Part of the API stand-in (see ApiServer): the FAQ tree, the privacy policy and the terms,
 * all read from the seed file.
 */
package apistub;

import org.json.JSONObject;

class CustomerServicesApi {

    CustomerServicesApi(final ApiServer server) {
        server.route("GET", "/faq", call -> ApiServer.Reply.ok(new JSONObject().put("faqNode", server.seed.getJSONArray("faq"))));
        server.route("GET", "/privacypolicy", call -> ApiServer.Reply.ok(new JSONObject().put("privacypolicy", server.seed.getString("privacypolicy"))));
        server.route("GET", "/terms", call -> ApiServer.Reply.ok(new JSONObject().put("terms", server.seed.getString("terms"))));
    }
}
