package com.drarivio.sdk.entities;

/**
 * Represents a Credential entity: an account the user can sign in to
 */
public class Credential {
    /**
     * The name of the account's company
     */
    private final String companyName;

    private Credential(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyName() {
        return companyName;
    }
}
