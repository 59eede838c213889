/*
 * Carries a customer between JSON requests and responses and the persisted customer entity, adding
 * values kept outside the database. The deployed release name is read from a dist.properties file
 * under the customer's directory, and the codebase and homepage URLs are asked from the settings
 * bean by key. The constructor from an entity fills everything at once. Instances built by JSON
 * binding carry the client's values instead, and need setSettingsBean before any method that
 * touches the settings bean.
 */
package org.cytevik.artisan.web.api.customer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.cytevik.artisan.ejb.SettingsBean;
import org.cytevik.artisan.ejb.entities.CustomerEntity;

/**
 * With FIELD access every annotated field is bound and settingsBean is kept out, while getHomepage
 * adds an extra output element; getCodebase has no annotation and is not serialized.
 */
@XmlRootElement
@XmlType(name = "customer")
@XmlAccessorType(XmlAccessType.FIELD)
public class Customer implements Serializable {
    
    @XmlElement(name = "id")
    private long id;
    
    @XmlElement(name = "key")
    private String key;
    
    @XmlElement(name = "name")
    private String name;
    
    @XmlElement(name = "dist")
    private String dist;
    
    /**
     * Both flags default to true, so a JSON body that omits them turns the feature on.
     */
    @XmlElement(name = "create-shortcut")
    private boolean createShortcut = true;
    
    @XmlElement(name = "password-protect")
    private boolean passwordProtect = true;
    
    @XmlElement(name = "custom-arguments")
    private String customArguments;
    
    @XmlElement(name = "application-profile")
    private String applicationProfile;
    
    @XmlElement(name = "color-profile")
    private String colorProfile;
    
    @XmlElement(name = "repository-configuration")
    private String repositoryConfiguration;
    
    /**
     * Not serialized, so it is null on instances from the no-argument constructor until
     * setSettingsBean is called; getCodebase, getHomepage and getDistProperties dereference it.
     */
    @XmlTransient
    private SettingsBean settingsBean;
    
    public Customer() {
    }
    
    public Customer(CustomerEntity customerEntity, SettingsBean settingsBean){
        // Must be set before the dist lookup below, which resolves the properties file through the
        // settings bean's base directory.
        this.settingsBean = settingsBean;
        this.id = customerEntity.getId();
        this.key = customerEntity.getKey();
        this.name = customerEntity.getName();
        // Unlike the other fields, dist comes from disk rather than the entity, so it reflects
        // what was last deployed, or null.
        this.dist = getCurrentDist();
        this.createShortcut = customerEntity.isCreateShortcut();
        this.passwordProtect = customerEntity.isPasswordProtect();
        this.customArguments = customerEntity.getCustomArguments();
        this.applicationProfile = customerEntity.getApplicationProfile();
        this.colorProfile = customerEntity.getColorProfile();
        this.repositoryConfiguration = customerEntity.getRepositoryConfiguration();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDist() {
        return dist;
    }

    public void setDist(String dist) {
        this.dist = dist;
    }
    
    public String getCodebase(){
        return settingsBean.getCodebase(key);
    }
    
    /**
     * Evaluated during serialization as well, so any Customer that is serialized must have its
     * settings bean set.
     */
    @XmlElement(name = "homepage")
    public String getHomepage(){
        return settingsBean.getHomepage(key);
    }

    public boolean isCreateShortcut() {
        return createShortcut;
    }

    public void setCreateShortcut(boolean createShortcut) {
        this.createShortcut = createShortcut;
    }

    public boolean isPasswordProtect() {
        return passwordProtect;
    }

    public void setPasswordProtect(boolean passwordProtect) {
        this.passwordProtect = passwordProtect;
    }

    public String getCustomArguments() {
        return customArguments;
    }

    public void setCustomArguments(String customArguments) {
        this.customArguments = customArguments;
    }

    public String getApplicationProfile() {
        return applicationProfile;
    }

    public void setApplicationProfile(String applicationProfile) {
        this.applicationProfile = applicationProfile;
    }

    public String getColorProfile() {
        return colorProfile;
    }

    public void setColorProfile(String colorProfile) {
        this.colorProfile = colorProfile;
    }

    public String getRepositoryConfiguration() {
        return repositoryConfiguration;
    }

    public void setRepositoryConfiguration(String repositoryConfiguration) {
        this.repositoryConfiguration = repositoryConfiguration;
    }

    public void setSettingsBean(SettingsBean settingsBean) {
        this.settingsBean = settingsBean;
    }
    
    /**
     * Resolves <base>/<key>/codebase/dist.properties through DistResource.inside. With base /srv
     * and key acme that is /srv/acme/codebase/dist.properties, while a key that escapes the base
     * directory throws IllegalArgumentException.
     */
    public File getDistProperties() {
        return DistResource.inside(new File(settingsBean.getBaseDirectory()), key + "/codebase/dist.properties");
    }
    
    /**
     * Returns the file's dist property. The result is null when the file is missing or lacks the
     * property, and also null, with a SEVERE log, when reading fails or inside rejects the key.
     */
    private String getCurrentDist(){
        try {
            File distFile = getDistProperties();
            if( ! distFile.isFile()){
                return null;
            }
            Properties distProperties = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(distFile), "UTF-8")) {
                distProperties.load(reader);
            }
            return distProperties.getProperty("dist");
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
