/*
 * Part of the API stand-in (see ApiServer): the receipt upload, POST coupon/{id}/receipt.
 * The multipart body is parsed: photos receipt-1..n (JPEG) and the text parts indicatorIndex (which
 * photo, from 0) and indicatorPercentage (how far down it, 0-100) that mark the bought product.
 * The receipt is kept for the back office, and the user's state moves to receiptScanned. Step 2 is
 * open only in barcodeScanned and receiptUnapproved; in any other state the app's view is stale,
 * which the server answers with 409.
 */
package apistub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiptApi {
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** A received receipt: its photos in order and the marked product. */
    public static class Receipt {
        public final List<byte[]> photos = new ArrayList<>();
        public int indicatorIndex;
        public int indicatorPercentage;
    }

    private final ApiServer server;
    /** Per user name and coupon id, the last receipt sent. */
    private final Map<String, Receipt> mReceipts = new HashMap<>();

    public ReceiptApi(ApiServer server) {
        this.server = server;
        server.route("POST", "/coupon/([^/]+)/receipt", this::postReceipt);
    }

    /** The last receipt the user sent for the coupon, or null. */
    public synchronized Receipt receipt(String userName, String couponId) {
        return mReceipts.get(userName + "/" + couponId);
    }

    private synchronized ApiServer.Reply postReceipt(ApiServer.Call call) {
        String userName = server.accounts.accountOf(call);
        if (userName == null)
            return AccountApi.unauthorized(call);
        String couponId = call.group(1);
        if (server.coupons.coupon(couponId) == null)
            return ApiServer.Reply.error(404, "Not found");
        CouponApi.UserState state = server.coupons.userState(userName, couponId);
        if (state == null || !(state.state.equals("barcodeScanned") || state.state.equals("receiptUnapproved")))
            return ApiServer.Reply.error(409, "Access denied");

        Matcher boundary = BOUNDARY.matcher(call.contentType);
        if (!call.contentType.startsWith("multipart/form-data") || !boundary.find())
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        Map<String, byte[]> parts = parts(call.body, boundary.group(1));

        Receipt receipt = new Receipt();
        for (int i = 1; parts.containsKey("receipt-" + i); i++) {
            byte[] photo = parts.get("receipt-" + i);
            if (photo.length < 2 || (photo[0] & 0xff) != 0xFF || (photo[1] & 0xff) != 0xD8)
                return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
            receipt.photos.add(photo);
        }
        try {
            receipt.indicatorIndex = Integer.parseInt(text(parts, "indicatorIndex"));
            receipt.indicatorPercentage = Integer.parseInt(text(parts, "indicatorPercentage"));
        } catch (NumberFormatException e) {
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);
        }
        if (receipt.photos.isEmpty() || receipt.indicatorIndex < 0 || receipt.indicatorIndex >= receipt.photos.size()
                || receipt.indicatorPercentage < 0 || receipt.indicatorPercentage > 100)
            return ApiServer.Reply.error(400, AccountApi.INVALID_INPUT);

        mReceipts.put(userName + "/" + couponId, receipt);
        server.coupons.setState(userName, couponId, "receiptScanned", null);
        ApiServer.log("receipt for " + couponId + " from " + userName + ": " + receipt.photos.size()
                + " photo(s), product on photo " + receipt.indicatorIndex + " at " + receipt.indicatorPercentage + "%");
        return ApiServer.Reply.ok(null);
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by their name. */
    static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it.
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0)
            return parts;
        start += delimiter.length - 2;
        while (start + 2 <= body.length && body[start] == '\r' && body[start + 1] == '\n') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0)
                break;
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
