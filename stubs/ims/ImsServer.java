// Stand-in for the IMS token server, for local runs and tests: HTTPS on localhost:443, it
// exchanges a signed JWT of its one registered integration for a fresh access token.
package ims;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class ImsServer {

    private final String clientId;
    private final String clientSecret;
    private final PublicKey publicKey;

    // The public key file holds -----BEGIN PUBLIC KEY-----.
    public ImsServer(String clientId, String clientSecret, String publicKeyFile) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        try (PEMParser pemParser = new PEMParser(new FileReader(publicKeyFile)))
        {
            publicKey = new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) pemParser.readObject());
        }
    }

    public static void main(String[] args) throws Exception {
        new ImsServer(args[0], args[1], args[2]).start();
    }

    public HttpsServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File("stubs/ims/localhost.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/ims/exchange/jwt", this::exchangeJwt);
        server.start();
        return server;
    }

    private void exchangeJwt(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue());
        }
        JsonObject answer = new JsonObject();
        String error = "unknown client id or secret";
        if (clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"))) {
            try
            {
                // Checks the RS256 signature and the expiry, then the audience.
                String audience = Jwts.parser().setSigningKey(publicKey)
                        .parseClaimsJws(form.get("jwt_token")).getBody().getAudience();
                // The stub compares only the audience after the signature and expiry check, so a
                // token with any issuer, subject or scope claims passes, unlike the real token
                // server, which also checks those claims.
                error = ("https://localhost/c/" + clientId).equals(audience) ? null : "wrong audience";
            }
            catch (RuntimeException e)
            {
                error = e.getMessage();
            }
        }
        if (error == null) {
            answer.addProperty("token_type", "bearer");
            // The access token is a random UUID that nothing else can verify, unlike the real
            // server's access tokens, which are signed JWTs.
            answer.addProperty("access_token", UUID.randomUUID().toString());
            answer.addProperty("expires_in", 86400);
        } else {
            answer.addProperty("error", "invalid_request");
            answer.addProperty("error_description", error);
        }
        byte[] json = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(error == null ? 200 : 400, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }
}
