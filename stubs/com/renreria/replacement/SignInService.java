// Plain stand-in for the sign-in service (the owner: sign-in services are not rebuilt), answering on the replacement
// server only what the app asks of it, from accounts kept in memory: sign-up, password check on login, standard JWTs
// (HS256 with a key made at start; claims as the app reads them: sub, profile, region, iss, exp, rights, and sid for
// the session) beside an old-format token, refresh tokens that a revoked session no longer refreshes, the country
// list (the JVM's ISO codes), email availability and app stream activation.
// Other services find the user of a request with userOf(its Authorization header): null means answer 401.
package com.renreria.replacement;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class SignInService {
    private static final String ISSUER = "sign-in-stand-in";
    private static final List<String> RIGHTS = List.of("SYNC-NODES", "SEARCH-TEXT", "ink-to-text", "ink-to-doc", "INK-TO-VIDEO");
    private static SignInService instance;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HmacKey key;
    private final JwtConsumer consumer;
    private final Map<String, Account> accounts = new HashMap<>();      // email -> account
    private final Map<String, Account> sessions = new HashMap<>();      // sid -> account
    private final Map<String, String> refreshTokens = new HashMap<>();  // refresh token -> sid

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        JsonObject profile;
        byte[] salt, passwordHash;
        final Set<String> streams = new TreeSet<>();
    }

    private SignInService() {
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        key = new HmacKey(secret);
        consumer = new JwtConsumerBuilder().setVerificationKey(key).setExpectedIssuer(ISSUER).setRequireExpirationTime()
                .setRequireSubject().build();
    }

    public static void install(ReplacementServer server) {
        instance = new SignInService();
        server.handle("/wacomid/", instance::serve);
        server.handle("/storage/applicationNames/", instance::activateStream);
    }

    /** The user id of a request's "Bearer <token>" header while its token is valid and its session live, else null. */
    public static String userOf(String authorization) {
        synchronized (instance) {
            try {
                JwtClaims claims = instance.consumer.processToClaims(authorization.replaceFirst("^Bearer ", ""));
                return instance.sessions.containsKey(claims.getStringClaimValue("sid")) ? claims.getSubject() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Registers a user as sign-up does; returns the user id. */
    public static String addUser(String email, String password, String firstName, String lastName, String country) {
        synchronized (instance) {
            return instance.create(email.toLowerCase(Locale.ROOT), password, firstName, lastName, country).id;
        }
    }

    /** Ends every session of the user: their tokens are refused and no longer refreshed. */
    public static void revoke(String email) {
        synchronized (instance) {
            instance.sessions.values().removeIf(account -> account == instance.accounts.get(email.toLowerCase(Locale.ROOT)));
        }
    }

    /** The app streams the user has activated. */
    public static Set<String> streamsOf(String email) {
        synchronized (instance) {
            return new TreeSet<>(instance.accounts.get(email.toLowerCase(Locale.ROOT)).streams);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/wacomid/".length());
        JsonObject body = "POST".equals(exchange.getRequestMethod())
                ? gson.fromJson(new String(ReplacementServer.readBody(exchange), StandardCharsets.UTF_8), JsonObject.class) : null;
        switch (path) {
            case "users/nomenclature": {
                Map<String, String> countries = new LinkedHashMap<>();
                for (String code : Locale.getISOCountries()) countries.put(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH));
                reply(exchange, 200, Map.of("countries", countries));
                return;
            }
            case "users/email-check":
                reply(exchange, 200, Map.of("isAvailable", !accounts.containsKey(text(body, "Email").toLowerCase(Locale.ROOT))));
                return;
            case "nimbus/register": {
                String email = text(body, "Email").toLowerCase(Locale.ROOT);
                if (accounts.containsKey(email)) {
                    reply(exchange, 400, error(400, "Email", "email_taken"));
                    return;
                }
                for (String field : new String[]{"Email", "Password", "FirstName", "LastName", "Country"}) {
                    if (text(body, field).isEmpty()) {
                        reply(exchange, 400, error(400, field, "required"));
                        return;
                    }
                }
                Account account = create(email, text(body, "Password"), text(body, "FirstName"), text(body, "LastName"), text(body, "Country"));
                reply(exchange, 200, tokens(account, newSession(account)));
                return;
            }
            case "nimbus/login": {
                Account account = accounts.get(text(body, "Email").toLowerCase(Locale.ROOT));
                if (account == null || !MessageDigest.isEqual(account.passwordHash, hash(account.salt, text(body, "Password")))) {
                    reply(exchange, 401, error(401, "Password", "not_valid"));
                } else {
                    reply(exchange, 200, tokens(account, newSession(account)));
                }
                return;
            }
            case "nimbus/refresh-access-token": {
                String sid = refreshTokens.remove(text(body, "refreshToken"));
                Account account = sid == null ? null : sessions.get(sid);
                if (account == null) {
                    ReplacementServer.send(exchange, 401, new byte[0]);
                } else {
                    reply(exchange, 200, tokens(account, sid));
                }
                return;
            }
            default:
                ReplacementServer.send(exchange, 404, new byte[0]);
        }
    }

    private void activateStream(HttpExchange exchange) throws IOException {
        String user = userOf(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (user == null) {
            ReplacementServer.send(exchange, 401, new byte[0]);
            return;
        }
        String stream = exchange.getRequestURI().getPath().substring("/storage/applicationNames/".length());
        synchronized (this) {
            accounts.values().stream().filter(a -> a.id.equals(user)).forEach(a -> a.streams.add(stream));
        }
        ReplacementServer.send(exchange, 200, gson.toJson(stream).getBytes(StandardCharsets.UTF_8));
    }

    private Account create(String email, String password, String firstName, String lastName, String country) {
        Account account = new Account();
        account.profile = new JsonObject();
        account.profile.addProperty("email", email);
        account.profile.addProperty("firstName", firstName);
        account.profile.addProperty("lastName", lastName);
        account.profile.addProperty("country", country);
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.passwordHash = hash(account.salt, password);
        accounts.put(email, account);
        return account;
    }

    private String newSession(Account account) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, account);
        return sid;
    }

    /** A new access token, old-format token and refresh token for a live session. */
    private Map<String, String> tokens(Account account, String sid) {
        JwtClaims main = claims(account);
        main.setClaim("profile", gson.fromJson(account.profile, Map.class));
        main.setClaim("region", "EU");
        main.setClaim("sid", sid);
        JwtClaims old = claims(account);
        old.setClaim("email", account.profile.get("email").getAsString());
        old.setClaim("given_name", account.profile.get("firstName").getAsString());
        old.setClaim("family_name", account.profile.get("lastName").getAsString());
        old.setClaim("country", account.profile.get("country").getAsString());
        old.setAudience("diff-sync");
        old.setClaim("refreshexp", old.getClaimValue("exp"));
        byte[] refresh = new byte[32];
        random.nextBytes(refresh);
        String refreshToken = Base64.getUrlEncoder().withoutPadding().encodeToString(refresh);
        refreshTokens.put(refreshToken, sid);
        return Map.of("mainToken", sign(main), "oldToken", sign(old), "refreshToken", refreshToken);
    }

    private JwtClaims claims(Account account) {
        JwtClaims claims = new JwtClaims();
        claims.setSubject(account.id);
        claims.setIssuer(ISSUER);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(60);
        claims.setStringListClaim("rights", RIGHTS);
        return claims;
    }

    private String sign(JwtClaims claims) {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        try {
            return jws.getCompactSerialization();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static Map<String, Object> error(int status, String field, String code) {
        return Map.of("status", status, "title", field + ": " + code, "errors", Map.of(field, List.of(code)));
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        ReplacementServer.send(exchange, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
