package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer.Answer;
import standin.StandInServer.User;

import static standin.StandInServer.arrOf;
import static standin.StandInServer.obj;
import static standin.StandInServer.objOf;
import static standin.StandInServer.str;

/**
 * Stands in for AWS Cognito: the user pool (AWSCognitoIdentityProviderService, with SRP sign-in
 * and JWT-shaped tokens) and the identity pool (AWSCognitoIdentityService, issuing access keys).
 */
public class Cognito {
    static final String POOL_NAME = "StandIn";
    static final String CLIENT_ID = "standinclientid";
    static final String CLIENT_SECRET = "standinclientsecret";
    static final String IDENTITY_POOL = "ap-northeast-2:00000000-0000-4000-8000-000000000000";
    static final String ISSUER = "cognito-idp.ap-northeast-2.amazonaws.com/ap-northeast-2_" + POOL_NAME;
    static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final BigInteger K = hash(N.toByteArray(), G.toByteArray());

    private final StandInServer s;
    /** Pending SRP sign-ins by Session: user name, secret block, A, b, B. */
    private final Map<String, Object[]> logins = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Identity id -> user name ("" for a guest). */
    final Map<String, String> identities = new HashMap<>();
    /** OpenId token -> username ("" for a guest), as GetOpenIdToken issued it. */
    final Map<String, String> openIdTokens = new HashMap<>();
    /** Access key id -> {identity id, user name or null, session token}. */
    final Map<String, String[]> keys = new HashMap<>();

    Cognito(StandInServer s) {
        this.s = s;
    }

    JsonObject handle(String target, JsonObject in) {
        switch (target.replaceFirst("^AWSCognitoIdentity(Provider)?Service\\.", "")) {
            case "GetId": return obj("IdentityId", getId(in));
            case "GetCredentialsForIdentity": return credentials(in);
            case "GetOpenIdToken": return openIdToken(in);
            case "SignUp": return signUp(in);
            case "InitiateAuth": return initiateAuth(in);
            case "RespondToAuthChallenge": return respond(in);
            case "GetUser": return getUser(in);
            case "UpdateUserAttributes": return updateAttributes(in);
            case "ChangePassword": return changePassword(in);
            case "ForgotPassword": return sendCode(existing(client(in, str(in, "Username"), str(in, "SecretHash"))), "phone_number", "reset");
            case "ConfirmForgotPassword": return confirmForgotPassword(in);
            case "GetUserAttributeVerificationCode": return sendCode(byAccessToken(in), str(in, "AttributeName"), str(in, "AttributeName"));
            case "VerifyUserAttribute": return verifyAttribute(in);
            case "DeleteUser": s.users.remove(byAccessToken(in).username); return obj();
            default: throw new Answer(400, "UnknownOperationException", "Unknown operation " + target);
        }
    }

    // ---- user pool ----

    private JsonObject signUp(JsonObject in) {
        String name = client(in, str(in, "Username"), str(in, "SecretHash"));
        if (s.users.containsKey(name)) {
            throw new Answer(400, "UsernameExistsException", "User already exists");
        }
        User user = new User(name);
        for (JsonElement a : arrOf(in, "UserAttributes")) {
            user.attributes.put(str(a.getAsJsonObject(), "Name"), str(a.getAsJsonObject(), "Value"));
        }
        user.attributes.put("sub", UUID.randomUUID().toString());
        // Confirmed at once; the app checked the phone by code before signing up.
        user.attributes.put("phone_number_verified", String.valueOf(user.attributes.containsKey("phone_number")));
        user.attributes.put("email_verified", "false");
        setPassword(user, str(in, "Password"));
        s.users.put(name, user);
        return obj("UserConfirmed", true, "UserSub", user.sub(), "CodeDeliveryDetails", delivery(user, "phone_number"));
    }

    private JsonObject initiateAuth(JsonObject in) {
        JsonObject params = objOf(in, "AuthParameters");
        if (String.valueOf(str(in, "AuthFlow")).startsWith("REFRESH_TOKEN")) {
            client(in, null, null);
            User user = s.users.get(refreshTokens.get(str(params, "REFRESH_TOKEN")));
            if (user == null) {
                throw new Answer(400, "NotAuthorizedException", "Invalid Refresh Token");
            }
            return obj("AuthenticationResult", tokens(user, null));
        } else if (!"USER_SRP_AUTH".equals(str(in, "AuthFlow"))) {
            throw new Answer(400, "InvalidParameterException", "Unsupported AuthFlow " + str(in, "AuthFlow"));
        }
        User user = existing(client(in, str(params, "USERNAME"), str(params, "SECRET_HASH")));
        BigInteger a = new BigInteger(str(params, "SRP_A"), 16);
        if (a.mod(N).signum() == 0) {
            throw new Answer(400, "InvalidParameterException", "SRP_A is invalid");
        }
        BigInteger b = new BigInteger(256, StandInServer.RANDOM);
        BigInteger bigB = K.multiply(new BigInteger(user.verifier, 16)).add(G.modPow(b, N)).mod(N);
        byte[] block = new byte[64];
        StandInServer.RANDOM.nextBytes(block);
        String secretBlock = Base64.getEncoder().encodeToString(block);
        String session = UUID.randomUUID().toString();
        logins.put(session, new Object[] {user.username, secretBlock, a, b, bigB});
        return obj("ChallengeName", "PASSWORD_VERIFIER", "Session", session, "ChallengeParameters", obj(
                "SALT", user.salt, "SECRET_BLOCK", secretBlock, "SRP_B", bigB.toString(16),
                "USERNAME", user.username, "USER_ID_FOR_SRP", user.username));
    }

    /** Checks the PASSWORD_VERIFIER answer: the client's HMAC under the SRP key must match ours. */
    private JsonObject respond(JsonObject in) {
        JsonObject answers = objOf(in, "ChallengeResponses");
        Object[] srp = logins.remove(String.valueOf(str(in, "Session")));
        if (srp == null || !srp[1].equals(str(answers, "PASSWORD_CLAIM_SECRET_BLOCK"))) {
            throw new Answer(400, "NotAuthorizedException", "Invalid session for the user.");
        }
        User user = existing(client(in, (String) srp[0], str(answers, "SECRET_HASH")));
        BigInteger a = (BigInteger) srp[2];
        BigInteger bigB = (BigInteger) srp[4];
        BigInteger u = hash(a.toByteArray(), bigB.toByteArray());
        BigInteger secret = a.multiply(new BigInteger(user.verifier, 16).modPow(u, N)).modPow((BigInteger) srp[3], N);
        byte[] key = Arrays.copyOf(hmac(hmac(u.toByteArray(), secret.toByteArray()), utf8("Caldera Derived Key\u0001")), 16);
        byte[] expected = hmac(key, concat(utf8(POOL_NAME + user.username), Base64.getDecoder().decode((String) srp[1]),
                utf8(String.valueOf(str(answers, "TIMESTAMP")))));
        if (!Base64.getEncoder().encodeToString(expected).equals(str(answers, "PASSWORD_CLAIM_SIGNATURE"))) {
            throw new Answer(400, "NotAuthorizedException", "Incorrect username or password.");
        }
        String refresh = UUID.randomUUID() + "." + StandInServer.hex(32);
        refreshTokens.put(refresh, user.username);
        return obj("AuthenticationResult", tokens(user, refresh), "ChallengeParameters", obj());
    }

    private JsonObject getUser(JsonObject in) {
        User user = byAccessToken(in);
        JsonArray list = new JsonArray();
        user.attributes.forEach((k, v) -> list.add(obj("Name", k, "Value", v)));
        return obj("Username", user.username, "UserAttributes", list);
    }

    private JsonObject updateAttributes(JsonObject in) {
        User user = byAccessToken(in);
        for (JsonElement e : arrOf(in, "UserAttributes")) {
            String name = str(e.getAsJsonObject(), "Name");
            String value = str(e.getAsJsonObject(), "Value");
            if (name == null || name.equals("sub") || name.endsWith("_verified")) {
                throw new Answer(400, "InvalidParameterException", "Cannot modify attribute " + name);
            }
            if (!String.valueOf(value).equals(user.attributes.put(name, value))) {
                user.attributes.replace(name + "_verified", "false");
            }
        }
        return obj("CodeDeliveryDetailsList", new JsonArray());
    }

    private JsonObject changePassword(JsonObject in) {
        User user = byAccessToken(in);
        if (!verifier(user.salt, user.username, String.valueOf(str(in, "PreviousPassword"))).equals(user.verifier)) {
            throw new Answer(400, "NotAuthorizedException", "Incorrect username or password.");
        }
        setPassword(user, str(in, "ProposedPassword"));
        return obj();
    }

    private JsonObject confirmForgotPassword(JsonObject in) {
        User user = existing(client(in, str(in, "Username"), str(in, "SecretHash")));
        checkCode(user, "reset", str(in, "ConfirmationCode"));
        setPassword(user, str(in, "Password"));
        return obj();
    }

    private JsonObject verifyAttribute(JsonObject in) {
        User user = byAccessToken(in);
        checkCode(user, str(in, "AttributeName"), str(in, "Code"));
        user.attributes.put(str(in, "AttributeName") + "_verified", "true");
        return obj();
    }

    private static void checkCode(User user, String purpose, String code) {
        if (code == null || !code.equals(user.codes.get(purpose))) {
            throw new Answer(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        user.codes.remove(purpose);
    }

    /** Checks the app client and, for a user name, its SECRET_HASH; returns the name. */
    private String client(JsonObject in, String username, String secretHash) {
        if (!CLIENT_ID.equals(str(in, "ClientId"))) {
            throw new Answer(400, "ResourceNotFoundException", "User pool client " + str(in, "ClientId") + " does not exist.");
        } else if ("".equals(username)) {
            throw new Answer(400, "InvalidParameterException", "Username is required");
        } else if (username != null && !base64(hmac(utf8(CLIENT_SECRET), utf8(username + CLIENT_ID))).equals(secretHash)) {
            throw new Answer(400, "NotAuthorizedException", "Unable to verify secret hash for client " + CLIENT_ID);
        }
        return username;
    }

    private User existing(String username) {
        User user = s.users.get(username);
        if (user == null) {
            throw new Answer(400, "UserNotFoundException", "User does not exist.");
        }
        return user;
    }

    private User byAccessToken(JsonObject in) {
        JsonObject claims = claims(str(in, "AccessToken"));
        User user = claims == null ? null : s.users.get(str(claims, "username"));
        if (user == null || !"access".equals(str(claims, "token_use")) || !user.sub().equals(str(claims, "sub"))) {
            throw new Answer(400, "NotAuthorizedException", "Invalid Access Token");
        } else if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new Answer(400, "NotAuthorizedException", "Access Token has expired");
        }
        return user;
    }

    /** The JSON of a token's middle part, or null. */
    static JsonObject claims(String token) {
        try {
            return new JsonParser().parse(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject tokens(User user, String refresh) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject id = obj("sub", user.sub(), "aud", CLIENT_ID, "token_use", "id", "auth_time", now, "iss", "https://" + ISSUER,
                "cognito:username", user.username, "exp", now + 3600, "iat", now);
        user.attributes.forEach((k, v) -> id.add(k, k.endsWith("_verified") ? new JsonPrimitive(Boolean.valueOf(v)) : new JsonPrimitive(String.valueOf(v))));
        JsonObject access = obj("sub", user.sub(), "token_use", "access", "scope", "aws.cognito.signin.user.admin", "auth_time", now,
                "iss", "https://" + ISSUER, "exp", now + 3600, "iat", now, "jti", UUID.randomUUID(), "client_id", CLIENT_ID, "username", user.username);
        return obj("AccessToken", jwt(access), "IdToken", jwt(id), "RefreshToken", refresh, "ExpiresIn", 3600, "TokenType", "Bearer");
    }

    private static String jwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(utf8("{\"kid\":\"standin\",\"alg\":\"RS256\"}")) + "." + b64.encodeToString(utf8(claims.toString()))
                + "." + b64.encodeToString(utf8(UUID.randomUUID().toString()));
    }

    /** Sends a fresh 6-digit code to the user's phone_number (an SMS) or email, kept for the purpose. */
    private JsonObject sendCode(User user, String attribute, String purpose) {
        String to = user.attributes.get(attribute);
        if (!"phone_number".equals(attribute) && !"email".equals(attribute) || to == null) {
            throw new Answer(400, "InvalidParameterException", "No " + attribute + " to send a code to");
        }
        user.codes.put(purpose, StandInServer.digits(6));
        s.sms.put(to, user.codes.get(purpose));
        return obj("CodeDeliveryDetails", delivery(user, attribute));
    }

    private static JsonObject delivery(User user, String attribute) {
        return obj("AttributeName", attribute, "DeliveryMedium", attribute.equals("email") ? "EMAIL" : "SMS",
                "Destination", user.attributes.getOrDefault(attribute, "").replaceAll(".(?=.{4})", "*"));
    }

    private static void setPassword(User user, String password) {
        if (password == null || password.length() < 6) {
            throw new Answer(400, "InvalidPasswordException", "Password did not conform with policy: Password not long enough");
        }
        user.salt = new BigInteger(128, StandInServer.RANDOM).toString(16);
        user.verifier = verifier(user.salt, user.username, password);
    }

    /** v = g^x mod N, x = H(salt | H(poolName | userId | ":" | password)), in hex. */
    static String verifier(String salt, String userId, String password) {
        BigInteger x = hash(new BigInteger(salt, 16).toByteArray(), sha256(utf8(POOL_NAME + userId + ":" + password)));
        return G.modPow(x, N).toString(16);
    }

    // ---- identity pool ----

    private String getId(JsonObject in) {
        if (!IDENTITY_POOL.equals(str(in, "IdentityPoolId"))) {
            throw new Answer(400, "ResourceNotFoundException", "IdentityPool '" + str(in, "IdentityPoolId") + "' not found.");
        }
        User user = loginUser(in);
        for (Map.Entry<String, String> e : identities.entrySet()) {
            if (user != null && user.username.equals(e.getValue())) {
                return e.getKey();
            }
        }
        String identity = "ap-northeast-2:" + UUID.randomUUID();
        identities.put(identity, user == null ? "" : user.username);
        return identity;
    }

    private JsonObject credentials(JsonObject in) {
        String identity = str(in, "IdentityId");
        if (!identities.containsKey(identity)) {
            throw new Answer(400, "ResourceNotFoundException", "Identity '" + identity + "' not found.");
        }
        User user = loginUser(in);
        if (user != null) {
            identities.put(identity, user.username);
        }
        String akid = "ASIA" + StandInServer.random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16);
        String token = base64(sha256(utf8(UUID.randomUUID().toString()))) + StandInServer.hex(64);
        keys.put(akid, new String[] {identity, user == null ? null : user.username, token});
        return obj("IdentityId", identity, "Credentials", obj("AccessKeyId", akid, "SecretKey", base64(sha256(utf8(akid + token))),
                "SessionToken", token, "Expiration", System.currentTimeMillis() / 1000 + 3600));
    }

    private JsonObject openIdToken(JsonObject in) {
        String identity = str(in, "IdentityId");
        if (!identities.containsKey(identity)) {
            throw new Answer(400, "ResourceNotFoundException", "Identity '" + identity + "' not found.");
        }
        User user = loginUser(in);
        String token = base64(sha256(utf8(identity + UUID.randomUUID())));
        openIdTokens.put(token, user == null ? "" : user.username);
        return obj("IdentityId", identity, "Token", token);
    }

    /** The user of the pool's IdToken or of an OpenId token in Logins, or null when there are no Logins (a guest). */
    private User loginUser(JsonObject in) {
        JsonObject logins = objOf(in, "Logins");
        if (logins == null || logins.size() == 0) {
            return null;
        }
        if (logins.has("cognito-identity.amazonaws.com")) {
            String username = openIdTokens.get(str(logins, "cognito-identity.amazonaws.com"));
            if (username == null) {
                throw new Answer(400, "NotAuthorizedException", "Invalid login token.");
            }
            return s.users.get(username);
        }
        JsonObject claims = claims(str(logins, ISSUER));
        User user = claims == null ? null : s.users.get(str(claims, "cognito:username"));
        if (user == null || !"id".equals(str(claims, "token_use")) || !user.sub().equals(str(claims, "sub"))) {
            throw new Answer(400, "NotAuthorizedException", "Invalid login token.");
        }
        return user;
    }

    // ---- crypto ----

    static BigInteger hash(byte[]... parts) {
        return new BigInteger(1, sha256(concat(parts)));
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
