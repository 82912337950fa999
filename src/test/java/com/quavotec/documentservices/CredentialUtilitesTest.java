package com.quavotec.documentservices;

import com.sun.net.httpserver.HttpsServer;

import ims.ImsServer;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CredentialUtilitesTest
{
    private static KeyPair keyPair;
    private static String privateKeyFile;
    private static HttpsServer imsServer;

    // Generates the account's key pair and starts the IMS stand-in on localhost:443 with it.
    @BeforeClass
    public static void startImsServer() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        privateKeyFile = writePem(keyPair);
        imsServer = new ImsServer("client", "secret", writePem(keyPair.getPublic())).start();
        System.setProperty("javax.net.ssl.trustStore", "stubs/ims/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopImsServer()
    {
        imsServer.stop(0);
    }

    // Writes the object as PEM to a temporary file; a key pair comes out as PKCS#1.
    private static String writePem(Object object) throws Exception
    {
        File file = File.createTempFile("key", ".pem");
        file.deleteOnExit();
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file)))
        {
            writer.writeObject(object);
        }
        return file.getPath();
    }

    @Before
    public void setCredentials()
    {
        System.setProperty("IMS_ENDPOINT", "localhost");
        System.setProperty("CLIENT_ID", "client");
        System.setProperty("CLIENT_SECRET", "secret");
        System.setProperty("ORG_ID", "org-1");
        System.setProperty("TECH_ACCT", "account-1");
        System.setProperty("METASCOPE_ID", "scope-1");
        System.setProperty("PRIVATE_KEY", privateKeyFile);
    }

    @Test
    public void getJWTTokenSignsTheClaims()
    {
        long now = System.currentTimeMillis() / 1000;
        String token = new CredentialUtilites().getJWTToken();
        Claims claims = Jwts.parser().setSigningKey(keyPair.getPublic()).parseClaimsJws(token).getBody();
        Assert.assertEquals("org-1", claims.getIssuer());
        Assert.assertEquals("account-1", claims.getSubject());
        Assert.assertEquals("https://localhost/c/client", claims.getAudience());
        Assert.assertEquals(Boolean.TRUE, claims.get("https://localhost/s/scope-1"));
        long exp = ((Number) claims.get("exp")).longValue();
        // now is taken before the call, so with now = 1000 an expiry from 1000 to 1301 passes; the
        // extra second covers the clock crossing a second boundary.
        Assert.assertTrue(exp >= now && exp <= now + 301);
    }

    @Test
    public void getJWTTokenReturnsNullWithoutKeyFile()
    {
        System.setProperty("PRIVATE_KEY", privateKeyFile + ".missing");
        Assert.assertNull(new CredentialUtilites().getJWTToken());
    }

    @Test
    public void getAccessTokenReturnsIssuedToken()
    {
        String token = new CredentialUtilites().getAccessToken();
        Assert.assertNotNull(token);
        UUID.fromString(token);
    }

    @Test
    public void getAccessTokenReturnsNullOnRefusal()
    {
        System.setProperty("CLIENT_SECRET", "wrong");
        Assert.assertNull(new CredentialUtilites().getAccessToken());
    }
}
