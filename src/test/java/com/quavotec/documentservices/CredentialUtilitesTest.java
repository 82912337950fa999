package com.quavotec.documentservices;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CredentialUtilitesTest
{
    private static KeyPair keyPair;
    private static String privateKeyFile;

    @BeforeClass
    public static void generateKeys() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        privateKeyFile = writePem(keyPair);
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
        Assert.assertTrue(exp >= now && exp <= now + 301);
    }

    @Test
    public void getJWTTokenReturnsNullWithoutKeyFile()
    {
        System.setProperty("PRIVATE_KEY", privateKeyFile + ".missing");
        Assert.assertNull(new CredentialUtilites().getJWTToken());
    }
}
