/*
 * Holds a Cert-J toolkit object and a certificate database service for a legacy SSL-J truster to
 * read; both are fixed at construction and never change.
 */
package com.rsa.ssl;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;

/**
 * Joins a Cert-J toolkit object and its certificate database to a legacy SSL-J truster.
 */
public class CertJIntegrator
{
    private final DatabaseService databaseService;
    private final CertJ certJ;

    /**
     * Creates its own CertJ and leaves the database service null.
     */
    public CertJIntegrator()
    {
        this(null, new CertJ());
    }

    /**
     * Uses the given CertJ with no database service, so getDatabaseService returns null.
     */
    public CertJIntegrator(CertJ certJ)
    {
        this(null, certJ);
    }

    public CertJIntegrator(DatabaseService databaseService, CertJ certJ)
    {
        this.databaseService = databaseService;
        this.certJ = certJ;
    }

    public CertJ getCertJObject()
    {
        return certJ;
    }

    public DatabaseService getDatabaseService()
    {
        return databaseService;
    }
}
