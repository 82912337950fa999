/*
 * Builds an RS256-signed JWT from values supplied by GetServiceCredentials and trades it for an
 * access token. getAccessToken first calls getJWTToken. It then posts the token, client id and
 * client secret as a form to /ims/exchange/jwt on the configured host, and reads access_token from
 * the JSON reply. getJWTToken parses a PEM private key, fills the iss, sub, exp and aud claims
 * plus one metascope claim, and signs them. Both methods create their own GetServiceCredentials
 * and print progress to standard output.
 */
package com.quavotec.documentservices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class CredentialUtilites  {

    /**
     * Exchanges a freshly signed JWT for an access token over HTTPS. Any failure yields null.
     */
    public String getAccessToken() {
        
        // Getting jwt token
        String jwtToken = getJWTToken();
        // A null JWT means signing did not complete, so no request is sent.
        if (jwtToken == null) {
            return null;
        }
        GetServiceCredentials getCredentials = new GetServiceCredentials();
        
        System.out.println("Getting Access Token");
        try
        {    
            //build the request
            HttpClient httpClient = HttpClientBuilder.create().build();
            // The getter supplies only the host name, so port 443 and the https scheme are set
            // here, and the same host is reused in the JWT's audience and scope claims.
            HttpHost authServer = new HttpHost(getCredentials.getIMS_ENDPOINT(),443,"https");
            HttpPost authPostRequest = new HttpPost("/ims/exchange/jwt");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("jwt_token", jwtToken));
            nameValuePairs.add(new BasicNameValuePair("client_id",
            getCredentials.getCLIENT_ID()));
            nameValuePairs.add(new BasicNameValuePair("client_secret",
            getCredentials.getCLIENT_SECRET()));

            // The three fields are sent as one UTF-8 form-encoded body.
            authPostRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
            Consts.UTF_8));

            //execute request
            HttpResponse response = httpClient.execute(authServer, authPostRequest);

            //deal with the response
            StatusLine statusLine = response.getStatusLine();
            System.out.println("The status code is " + statusLine.getStatusCode());
            HttpEntity result = response.getEntity();
            // The whole body is read as a string before parsing; the status code is only printed,
            // so any reply goes on to the JSON step, and a body without access_token ends in the
            // catch below.
            String jsonResponseStr = EntityUtils.toString(result);

            //extract the JSON object
            JsonReader jsonReader = new JsonReader(new StringReader(jsonResponseStr));
            JsonObject jsonObject = JsonParser.parseReader(jsonReader).getAsJsonObject();
            System.out.println("Returning access_token");
            
            return jsonObject.get("access_token").getAsString();
        }
        catch (Exception e)
        {
            System.out.print("Error: " + e.getMessage());
            return null;
        }
    }

    public String getJWTToken() {
        
        // The provider is registered so that the "BC" name used by the converter resolves; adding
        // a provider that is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
        RSAPrivateKey privateKey = null;
        GetServiceCredentials getCredentials = new GetServiceCredentials();
        
        try
        {   
            // Build the JWT payload
            final long now = System.currentTimeMillis();
            // The expiry is a NumericDate in epoch seconds: now plus five minutes.
            final Long expirationTime = (now + TimeUnit.MINUTES.toMillis(5)) / 1000;
            String privateKeyString = getCredentials.getPRIVATE_KEY();
            SignatureAlgorithm sa = SignatureAlgorithm.RS256;
            Reader targetReader = new StringReader(privateKeyString);

            //Grab the private key pair
            PEMParser pemParser = new PEMParser(targetReader);
            // readObject returns the first PEM object in the string, and the cast below requires
            // it to be a PEMKeyPair.
            Object object = pemParser.readObject();

            // Convert the key pair to a usable form
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            KeyPair kp = converter.getKeyPair((PEMKeyPair) object);
            // Only the private half is kept, and it must be RSA for the RS256 signature.
            privateKey = (RSAPrivateKey) kp.getPrivate();

            // Build the JWT payload
            Map<String, Object> jwtClaims = new HashMap<String, Object>();
            jwtClaims.put("iss", getCredentials.getORG_ID());
            jwtClaims.put("sub", getCredentials.getTECH_ACCT());
            // For now = 1,000,000 ms, exp = (1,000,000 + 300,000) / 1000 = 1300 seconds.
            jwtClaims.put("exp", expirationTime);
            // The audience is the https URL of the endpoint followed by /c/ and the client id.
            jwtClaims.put("aud", "https://" + getCredentials.getIMS_ENDPOINT() + "/c/" + getCredentials.getCLIENT_ID());

            // Add Metascopes
            final String metascopes[] = new String[] {getCredentials.getMETASCOPE_ID()};
            for (final String metascope : metascopes) {
                // Each metascope becomes a claim named by its URL with the value true; the array
                // here holds a single entry.
                jwtClaims.put("https://" + getCredentials.getIMS_ENDPOINT() + "/s/" + metascope, Boolean.TRUE);
            }

            // Sign the JWT with the private key
            String jwtToken = Jwts.builder().setClaims(jwtClaims).signWith(sa, privateKey).compact();
            System.out.println("Got JWT Token");
            pemParser.close();
            return jwtToken;
        }
        catch (IOException e) {
            System.out.println("The error is " + e.getMessage());
            // Only I/O errors are caught here, and a caller treats the null as a signing failure.
            return null;
        }

    }
}
