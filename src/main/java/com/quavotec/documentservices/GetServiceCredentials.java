package com.quavotec.documentservices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// The service account's settings, read from Java system properties of the same names.
public class GetServiceCredentials {

    public String getIMS_ENDPOINT() {
        return System.getProperty("IMS_ENDPOINT");
    }

    public String getCLIENT_ID() {
        return System.getProperty("CLIENT_ID");
    }

    public String getCLIENT_SECRET() {
        return System.getProperty("CLIENT_SECRET");
    }

    public String getORG_ID() {
        return System.getProperty("ORG_ID");
    }

    public String getTECH_ACCT() {
        return System.getProperty("TECH_ACCT");
    }

    public String getMETASCOPE_ID() {
        return System.getProperty("METASCOPE_ID");
    }

    // PRIVATE_KEY names the PEM file that holds the RSA key pair; returns its text.
    public String getPRIVATE_KEY() throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("PRIVATE_KEY"))), StandardCharsets.UTF_8);
    }
}
