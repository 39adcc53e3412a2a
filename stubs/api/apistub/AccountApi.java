/*
 * Part of the API stand-in (see ApiServer): accounts with their persons, login, registration,
 * password and profile changes, and the push devices linked to an account.
 * Password hashes are the ones the app computes; they are stored and compared, never recomputed.
 * The mails a real server would send (activation, password reset, confirming a new e-mail address
 * or IBAN) are written to the log and kept in the outbox; their links are served here, and
 * following one is what a user does outside the app.
 * Seed keys: "accounts" (accounts with their person; an optional "authToken" is a login that is
 * already there, for tests) and "accountSettings" (the hash function for new accounts and the
 * login delay in ms).
 */
package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class AccountApi {

    public static final String ACTIVE = "active";
    public static final String NEW = "new";

    static final String INVALID_INPUT = "Invalid or missing input parameters";
    static final String INVALID_IBAN = "parameter \"person.iban\" is not correct or has been used before";
    static final String MISSING_TOKEN = "Invalid or missing \u201cAuth-Token\u201d headers";

    static final Pattern EMAIL = Pattern.compile("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$");
    static final Pattern HASH = Pattern.compile("^[0-9a-f]{64}$");
    static final Pattern NAME = Pattern.compile("^[\\p{L}][\\p{L} '\\-.]{0,49}$");
    static final Pattern INFIX = Pattern.compile("^'?[\\p{L}][\\p{L} ']{0,19}$");
    static final Pattern POSTAL_CODE = Pattern.compile("^[1-9][0-9]{3} ?[A-Za-z]{2}$");
    static final Pattern IBAN = Pattern.compile("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$");

    /** A reset mail is not sent twice within this time. */
    static final long RESET_MAIL_INTERVAL_MS = 5 * 60 * 1000;

    public static class Account {
        public String id;
        public String userName;
        public int hashFunctionId;
        public String passwordHash;
        /** "new" until the activation link is followed, then "active". */
        public String state;
        /** Null until step 2 of the registration. */
        public JSONObject person;
        String tempAuthToken;
        long resetMailSent;
    }

    /** A mail as the stand-in "sent" it: written to the log and kept here. */
    public static class Mail {
        public final String to;
        public final String subject;
        public final String link;

        Mail(String to, String subject, String link) {
            this.to = to;
            this.subject = subject;
            this.link = link;
        }
    }

    public final List<Mail> outbox = new ArrayList<>();

    private final ApiServer mServer;
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mAuthTokens = new HashMap<>();
    /** Mail links not yet followed: code to what following it does. */
    private final Map<String, Link> mLinks = new HashMap<>();
    /** When each user name last asked for its hash function, for the login delay. */
    private final Map<String, Long> mHashAsked = new HashMap<>();
    /** Registered push devices: token to the id of the linked account, or "" when none. */
    private final Map<String, String> mDevices = new HashMap<>();
    private final int mNewHashFunctionId;
    private final int mDelay;
    private int mNextId = 1;

    /** What following a mail link does; it answers the page to show, or null when it can no longer be done. */
    private interface Link {
        String follow() throws JSONException;
    }

    AccountApi(ApiServer server) {
        mServer = server;
        try {
            load(server.seed);
        } catch (JSONException e) {
            throw new IllegalArgumentException("seed: accounts", e);
        }
        JSONObject settings = server.seed.optJSONObject("accountSettings");
        mNewHashFunctionId = settings == null ? 2 : settings.optInt("hashFunctionId", 2);
        mDelay = settings == null ? 100 : settings.optInt("delay", 100);

        server.route("GET", "/auth/password/login/hashfunctionid", this::hashFunctionId);
        server.route("POST", "/auth/password/login/directauthtoken", this::directAuthToken);
        server.route("PUT", "/account/password/reset/sendmail", this::resetMail);
        server.route("POST", "/account", this::createAccount);
        server.route("POST", "/person", this::createPerson);
        server.route("PUT", "/person/finalize", this::finalizePerson);
        server.route("GET", "/person", this::getPerson);
        server.route("PUT", "/person", this::updatePerson);
        server.route("PUT", "/person/iban", this::updateIban);
        server.route("PUT", "/account/password/update", this::updatePassword);
        server.route("PUT", "/account/password/update/username", this::updateUserName);
        server.route("POST", "/pushmessage/device", this::registerDevice);
        server.route("POST", "/pushmessage/device/account", this::linkDevice);
        server.route("DELETE", "/pushmessage/device/account", this::unlinkDevice);
        server.route("GET", "/mail/([0-9a-f]+)", this::followLink);
    }

    private void load(JSONObject seed) throws JSONException {
        JSONArray accounts = seed.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject item = accounts.getJSONObject(i);
            Account account = new Account();
            account.id = item.getString("id");
            account.userName = item.getString("userName");
            account.hashFunctionId = item.getInt("hashFunctionId");
            account.passwordHash = item.getString("passwordHash");
            account.state = item.optString("state", ACTIVE);
            account.person = item.optJSONObject("person");
            mAccounts.add(account);
            // A seeded login, so a test can call as this user without logging in first.
            if (item.has("authToken"))
                mAuthTokens.put(item.getString("authToken"), account);
        }
    }

    /** The active account that the call's Auth-Token belongs to, or null. */
    public synchronized Account account(ApiServer.Call call) {
        String token = call.header("Auth-Token");
        return token == null ? null : mAuthTokens.get(token);
    }

    /** The answer to a call whose Auth-Token names no logged-in account. */
    public static ApiServer.Reply unauthorized(ApiServer.Call call) {
        String token = call.header("Auth-Token");
        return ApiServer.Reply.error(401, token == null || token.isEmpty() ? MISSING_TOKEN : "SessionExpired");
    }

    public synchronized Account byUserName(String userName) {
        for (Account account : mAccounts)
            if (account.userName.equalsIgnoreCase(userName))
                return account;
        return null;
    }

    /** The user name (e-mail) of the account that the call's Auth-Token belongs to, or null. */
    public synchronized String accountOf(ApiServer.Call call) {
        Account account = account(call);
        return account == null ? null : account.userName;
    }

    /** Whether passwordHash is the stored hash of the account with this user name. */
    public synchronized boolean passwordHashMatches(String userName, String passwordHash) {
        Account account = byUserName(userName);
        return account != null && account.passwordHash.equals(passwordHash);
    }

    /** The IBAN of the account's person, or "" when it has none. */
    public synchronized String ibanOf(String userName) {
        Account account = byUserName(userName);
        return account == null || account.person == null ? "" : account.person.optString("IBAN");
    }

    /** The account id that a push device is linked to, "" when it is registered but not linked, or null. */
    public synchronized String deviceAccount(String deviceToken) {
        return mDevices.get(deviceToken);
    }

    // Login

    private synchronized ApiServer.Reply hashFunctionId(ApiServer.Call call) throws JSONException {
        String userName = call.param("userName");
        if (userName == null || userName.isEmpty())
            return ApiServer.Reply.error(400, INVALID_INPUT);
        mHashAsked.put(userName.toLowerCase(), System.currentTimeMillis());
        // An unknown name gets the function a new account would use, so it tells nobody which
        // names exist, and registration learns its function here.
        Account account = byUserName(userName);
        JSONObject result = new JSONObject();
        result.put("hashFunctionId", account == null ? mNewHashFunctionId : account.hashFunctionId);
        result.put("delay", mDelay);
        return ApiServer.Reply.ok(result);
    }

    private synchronized ApiServer.Reply directAuthToken(ApiServer.Call call) throws JSONException {
        String userName = call.param("userName");
        String passwordHash = call.param("passwordHash");
        if (userName == null || passwordHash == null)
            return ApiServer.Reply.error(400, INVALID_INPUT);
        Long asked = mHashAsked.get(userName.toLowerCase());
        if (asked == null || System.currentTimeMillis() - asked < mDelay)
            return ApiServer.Reply.error(429, "Too many requests");
        Account account = byUserName(userName);
        if (account == null || !account.passwordHash.equals(passwordHash))
            return ApiServer.Reply.error(401, "Invalid Credentials");
        if (!ACTIVE.equals(account.state))
            return ApiServer.Reply.error(403, "Inactive Account");
        String token = newToken();
        mAuthTokens.put(token, account);
        return ApiServer.Reply.ok(new JSONObject().put("authToken", token));
    }

    private synchronized ApiServer.Reply resetMail(ApiServer.Call call) {
        String userName = call.param("userName");
        Account account = userName == null ? null : byUserName(userName);
        if (account == null)
            return ApiServer.Reply.error(404, "Username not found");
        long now = System.currentTimeMillis();
        if (now - account.resetMailSent < RESET_MAIL_INTERVAL_MS)
            return ApiServer.Reply.error(409, "Mail already sent");
        account.resetMailSent = now;
        // Choosing the new password happens on the page of the link, outside the app.
        sendMail(account.userName, "Nieuw wachtwoord instellen", () -> "Kies hier je nieuwe wachtwoord voor " + account.userName + ".");
        return ApiServer.Reply.envelope(200, "Mail sent", null);
    }

    // Registration: account, person, finalize

    private synchronized ApiServer.Reply createAccount(ApiServer.Call call) throws JSONException {
        JSONObject credentials;
        try {
            credentials = new JSONObject(call.param("credentials"));
        } catch (JSONException | NullPointerException e) {
            return ApiServer.Reply.error(400, INVALID_INPUT);
        }
        JSONArray misc = credentials.optJSONArray("misc");
        if (!"password".equals(credentials.optString("type")) || misc == null || misc.length() != 1)
            return ApiServer.Reply.error(400, INVALID_INPUT);
        JSONObject password = misc.getJSONObject(0);
        String userName = password.optString("userName");
        String passwordHash = password.optString("passwordHash");
        int hashFunctionId = password.optInt("hashFunctionId");
        if (!EMAIL.matcher(userName).matches() || !HASH.matcher(passwordHash).matches() || (hashFunctionId != 1 && hashFunctionId != 2))
            return ApiServer.Reply.error(400, "Unable to create the credentials");
        if (byUserName(userName) != null)
            return ApiServer.Reply.error(409, "UserName already used");

        Account account = new Account();
        account.id = "a" + (mNextId++);
        account.userName = userName;
        account.hashFunctionId = hashFunctionId;
        account.passwordHash = passwordHash;
        account.state = NEW;
        account.tempAuthToken = newToken();
        mAccounts.add(account);

        JSONObject result = new JSONObject();
        result.put("account", new JSONObject().put("id", account.id).put("state", account.state));
        result.put("tempAuthToken", account.tempAuthToken);
        return ApiServer.Reply.ok(result);
    }

    private Account byTempToken(ApiServer.Call call) {
        String token = call.header("Auth-Token");
        for (Account account : mAccounts)
            if (token != null && token.equals(account.tempAuthToken))
                return account;
        return null;
    }

    private synchronized ApiServer.Reply createPerson(ApiServer.Call call) throws JSONException {
        Account account = byTempToken(call);
        if (account == null)
            return ApiServer.Reply.error(401, MISSING_TOKEN);
        JSONObject input;
        try {
            input = new JSONObject(call.param("person"));
        } catch (JSONException | NullPointerException e) {
            return ApiServer.Reply.error(400, INVALID_INPUT);
        }
        if (!account.id.equals(input.optString("accountId")))
            return ApiServer.Reply.error(403, "Access denied");
        if (account.person != null)
            return ApiServer.Reply.error(409, "A person is already linked to this account");

        // Field errors come back in personErrors, one message per wrong field, with the input.
        JSONObject errors = new JSONObject();
        if (!NAME.matcher(input.optString("firstName")).matches())
            errors.put("firstName", "Invalid \"firstName\" parameter");
        if (!input.optString("infix").isEmpty() && !INFIX.matcher(input.optString("infix")).matches())
            errors.put("infix", "Invalid \"infix\" parameter");
        if (!NAME.matcher(input.optString("lastName")).matches())
            errors.put("lastName", "Invalid \"lastName\" parameter");
        String iban = input.optString("IBAN").replace(" ", "").toUpperCase();
        if (!isIban(iban) || ibanUsedByOther(iban, account))
            errors.put("IBAN", INVALID_IBAN);
        if (errors.length() > 0)
            return ApiServer.Reply.ok(new JSONObject().put("person", input).put("personErrors", errors));

        JSONObject person = new JSONObject();
        person.put("id", "p" + (mNextId++));
        person.put("accountId", account.id);
        person.put("firstName", input.getString("firstName"));
        person.put("infix", input.optString("infix"));
        person.put("lastName", input.getString("lastName"));
        person.put("email", account.userName);
        person.put("IBAN", iban);
        account.person = person;
        return ApiServer.Reply.ok(new JSONObject().put("person", person));
    }

    private synchronized ApiServer.Reply finalizePerson(ApiServer.Call call) throws JSONException {
        Account account = byTempToken(call);
        if (account == null)
            return ApiServer.Reply.error(401, MISSING_TOKEN);
        if (account.person == null)
            return ApiServer.Reply.error(409, INVALID_INPUT);
        String problem = checkDetails(call.param("age"), call.param("postalCode"), call.param("gender"));
        if (problem != null)
            return ApiServer.Reply.error(400, problem);
        putDetails(account.person, call.param("age"), call.param("postalCode"), call.param("gender"));
        // Registration is complete: the temporary token ends, and the account waits for its
        // activation link.
        account.tempAuthToken = null;
        sendMail(account.userName, "Activeer je account", () -> {
            account.state = ACTIVE;
            return "Je account " + account.userName + " is geactiveerd. Je kunt nu inloggen in de app.";
        });
        return ApiServer.Reply.ok(new JSONObject().put("person", account.person));
    }

    // Profile

    private synchronized ApiServer.Reply getPerson(ApiServer.Call call) throws JSONException {
        Account account = account(call);
        if (call.header("Auth-Token") == null)
            return unauthorized(call);
        // A token the server does not know (any more) has no person: the app logs out on this.
        Object person = account == null || account.person == null ? Boolean.FALSE : account.person;
        return ApiServer.Reply.ok(new JSONObject().put("person", person));
    }

    private synchronized ApiServer.Reply updatePerson(ApiServer.Call call) throws JSONException {
        Account account = account(call);
        if (account == null || account.person == null)
            return unauthorized(call);
        JSONObject input;
        try {
            input = new JSONObject(call.param("person"));
        } catch (JSONException | NullPointerException e) {
            return ApiServer.Reply.error(400, INVALID_INPUT);
        }
        if (!NAME.matcher(input.optString("firstName")).matches())
            return ApiServer.Reply.error(400, "Invalid \"firstName\" parameter");
        if (!input.optString("infix").isEmpty() && !INFIX.matcher(input.optString("infix")).matches())
            return ApiServer.Reply.error(400, "Invalid \"infix\" parameter");
        if (!NAME.matcher(input.optString("lastName")).matches())
            return ApiServer.Reply.error(400, "Invalid \"lastName\" parameter");
        String problem = checkDetails(input.optString("age"), input.optString("postalCode"), input.optString("gender"));
        if (problem != null)
            return ApiServer.Reply.error(400, problem);
        // The e-mail address and the IBAN change only through their confirmed routes.
        account.person.put("firstName", input.getString("firstName"));
        account.person.put("infix", input.optString("infix"));
        account.person.put("lastName", input.getString("lastName"));
        putDetails(account.person, input.optString("age"), input.optString("postalCode"), input.optString("gender"));
        return ApiServer.Reply.ok(new JSONObject().put("person", account.person));
    }

    private synchronized ApiServer.Reply updateIban(ApiServer.Call call) throws JSONException {
        Account account = account(call);
        if (account == null || account.person == null)
            return unauthorized(call);
        if (!account.passwordHash.equals(call.param("passwordHash")))
            return ApiServer.Reply.error(400, "Invalid Password");
        String iban = call.param("IBAN") == null ? "" : call.param("IBAN").replace(" ", "").toUpperCase();
        if (!isIban(iban) || ibanUsedByOther(iban, account))
            return ApiServer.Reply.error(409, INVALID_IBAN);
        sendMail(account.userName, "Bevestig je nieuwe rekeningnummer", () -> {
            account.person.put("IBAN", iban);
            return "Je nieuwe rekeningnummer " + iban + " is bevestigd.";
        });
        return ApiServer.Reply.envelope(200, "Confirmation mail sent", null);
    }

    private synchronized ApiServer.Reply updatePassword(ApiServer.Call call) {
        Account account = account(call);
        if (account == null)
            return unauthorized(call);
        if (!account.passwordHash.equals(call.param("oldPasswordHash")))
            return ApiServer.Reply.error(400, "Invalid Password");
        String newHash = call.param("newPasswordHash");
        if (newHash == null || !HASH.matcher(newHash).matches())
            return ApiServer.Reply.error(422, INVALID_INPUT);
        account.passwordHash = newHash;
        return ApiServer.Reply.envelope(200, "OK", null);
    }

    private synchronized ApiServer.Reply updateUserName(ApiServer.Call call) {
        Account account = account(call);
        if (account == null)
            return unauthorized(call);
        if (!account.passwordHash.equals(call.param("passwordHash")))
            return ApiServer.Reply.error(400, "Invalid Password");
        String userName = call.param("userName") == null ? "" : call.param("userName").trim().toLowerCase();
        if (!EMAIL.matcher(userName).matches())
            return ApiServer.Reply.error(422, INVALID_INPUT);
        Account other = byUserName(userName);
        if (other != null && other != account)
            return ApiServer.Reply.error(409, "Username already linked to other account");
        // The stored hash stays as it is: the stand-in cannot rehash it. For hash function 2,
        // which is salted with the user name, the old name's hash no longer matches the new name.
        sendMail(userName, "Bevestig je nieuwe e-mailadres", () -> {
            if (byUserName(userName) != null)
                return null;
            account.userName = userName;
            if (account.person != null)
                account.person.put("email", userName);
            return "Je nieuwe e-mailadres " + userName + " is bevestigd.";
        });
        return ApiServer.Reply.envelope(200, "Confirmation mail sent", null);
    }

    // Push devices

    private synchronized ApiServer.Reply registerDevice(ApiServer.Call call) {
        String deviceToken = call.param("deviceToken");
        String deviceType = call.param("deviceType");
        if (deviceToken == null || deviceToken.isEmpty() || !("android".equals(deviceType) || "ios".equals(deviceType)))
            return ApiServer.Reply.error(400, INVALID_INPUT);
        if (!mDevices.containsKey(deviceToken))
            mDevices.put(deviceToken, "");
        return ApiServer.Reply.envelope(200, "OK", null);
    }

    private synchronized ApiServer.Reply linkDevice(ApiServer.Call call) {
        Account account = account(call);
        if (account == null)
            return unauthorized(call);
        String deviceToken = call.param("deviceToken");
        if (deviceToken == null || !mDevices.containsKey(deviceToken))
            return ApiServer.Reply.error(404, "Not found");
        mDevices.put(deviceToken, account.id);
        return ApiServer.Reply.envelope(200, "OK", null);
    }

    private synchronized ApiServer.Reply unlinkDevice(ApiServer.Call call) {
        Account account = account(call);
        if (account == null)
            return unauthorized(call);
        String deviceToken = call.param("deviceToken");
        if (deviceToken == null || !account.id.equals(mDevices.get(deviceToken)))
            return ApiServer.Reply.error(404, "Not found");
        mDevices.put(deviceToken, "");
        return ApiServer.Reply.envelope(200, "OK", null);
    }

    // Mails and their links

    private void sendMail(String to, String subject, Link link) {
        String code = UUID.randomUUID().toString().replace("-", "");
        mLinks.put(code, link);
        Mail mail = new Mail(to, subject, "http://127.0.0.1:" + mServer.port() + "/mail/" + code);
        outbox.add(mail);
        ApiServer.log("mail to " + mail.to + ": \"" + mail.subject + "\", link " + mail.link);
    }

    private synchronized ApiServer.Reply followLink(ApiServer.Call call) throws JSONException {
        Link link = mLinks.remove(call.group(1));
        String page = link == null ? null : link.follow();
        if (page == null)
            return ApiServer.Reply.raw(404, "Deze link is niet (meer) geldig.".getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        ApiServer.log("link followed: " + page);
        return ApiServer.Reply.raw(200, page.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    // Rules

    private static String checkDetails(String age, String postalCode, String gender) {
        int years;
        try {
            years = Integer.parseInt(age);
        } catch (NumberFormatException | NullPointerException e) {
            return INVALID_INPUT;
        }
        if (years < 16 || years > 120 || postalCode == null || !POSTAL_CODE.matcher(postalCode).matches()
                || !("male".equals(gender) || "female".equals(gender)))
            return INVALID_INPUT;
        return null;
    }

    private static void putDetails(JSONObject person, String age, String postalCode, String gender) throws JSONException {
        person.put("age", Integer.parseInt(age));
        person.put("postalCode", postalCode.replace(" ", "").toUpperCase());
        person.put("gender", gender);
    }

    /** Check digits per ISO 13616: moved to the end, the number is 1 modulo 97. */
    static boolean isIban(String iban) {
        if (!IBAN.matcher(iban).matches())
            return false;
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        int remainder = 0;
        for (char c : rearranged.toCharArray()) {
            int value = Character.digit(c, 36);
            remainder = (value > 9 ? remainder * 100 : remainder * 10) + value;
            remainder %= 97;
        }
        return remainder == 1;
    }

    private boolean ibanUsedByOther(String iban, Account account) {
        for (Account other : mAccounts)
            if (other != account && other.person != null && iban.equals(other.person.optString("IBAN")))
                return true;
        return false;
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }
}
