/*
 * Declares what a management client can do with the server's security resource. It can list and
 * create realms, look for and list realm classes, create, update and delete SSL key and trust
 * stores, and remove their certificates. It can also read and set the SSL defaults. Every
 * operation takes and returns strings, booleans or SSLKeyStore objects.
 */
package com.obnefen.eas.security;

import com.obnefen.eas.api.management.model.J2EEManagedObject;
import com.obnefen.eas.util.prefs.BackendStoreException;

import java.rmi.RemoteException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

/**
 * Management interface of the server's security resource (j2eeType=SecurityResource,name=Security):
 * its realms, keystores and SSL defaults.
 */
public interface SecurityResourceMOMBean extends J2EEManagedObject {

    public String[] getSecurityRealms() throws JMException;

    public String[] getSecurityRealmNames() throws JMException;

    /**
     * Adds a realm to the server and to its configuration; returns its object name.
     */
    public String createSecurityRealm(String name, String description, String realmClass)
        throws MBeanRegistrationException, RemoteException, InstanceAlreadyExistsException,
               NotCompliantMBeanException, MalformedObjectNameException, BackendStoreException;

    public void scanForRealmClasses();

    public String[] getAvailableRealmClasses();

    public String[] getAllSSLKeyStoreNames();

    public String[] getSSLKeyStoreNames();

    public String[] getSSLTrustStoreNames();

    public SSLKeyStore getSSLKeyStore(String name);

    public void deleteSSLKeyStore(String name);

    public void createNewSSLKeyStore(String name, String type, String path, String password, boolean local, boolean trustStore);

    public void removeCertificate(String name, String keyStoreName, String password);

    /**
     * Unlike the other keystore operations, this one takes a whole SSLKeyStore and declares
     * RemoteException.
     */
    public void updateSSLKeystore(SSLKeyStore keystore) throws RemoteException;

    /**
     * Each default below is a getter and setter pair, so a standard MBean exposes it as one
     * read-write attribute.
     */
    public String getDefaultCrypt();

    public void setDefaultCrypt(String defaultCrypt);

    public String getDefaultHash();

    public void setDefaultHash(String defaultHash);

    public String getDefaultKeyExchange();

    public void setDefaultKeyExchange(String defaultKeyExchange);

    public String getDefaultKeymanager();

    public void setDefaultKeymanager(String defaultKeymanager);

    public String getDefaultKeystoreName();

    public void setDefaultKeystoreName(String defaultKeystoreName);

    /**
     * The require flags are booleans, so their is-prefixed getters are what make them readable
     * attributes.
     */
    public boolean isDefaultRequireConfidentiality();

    public void setDefaultRequireConfidentiality(boolean defaultRequireConfidentiality);

    public boolean isDefaultRequireIntegrity();

    public void setDefaultRequireIntegrity(boolean defaultRequireIntegrity);

    public boolean isDefaultRequireTrustInClient();

    public void setDefaultRequireTrustInClient(boolean defaultRequireTrustInClient);

    public boolean isDefaultRequireTrustInServer();

    public void setDefaultRequireTrustInServer(boolean defaultRequireTrustInServer);

    public String getDefaultSslProtocol();

    public void setDefaultSslProtocol(String defaultSslProtocol);

    public String getDefaultTruststoreName();

    public void setDefaultTruststoreName(String defaultTruststoreName);
}
