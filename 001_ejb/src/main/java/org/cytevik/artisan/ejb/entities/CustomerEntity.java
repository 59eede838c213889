/*
 * JPA entity mapped to the customers table, holding a customer's key, name, two flags that default
 * to true and four optional text settings. Ids come from a table generator row in id_gen, and
 * equality and hashing use only the id. The four text setters pass values through processString,
 * so an empty string given to them is kept as null. The named query lists every customer ordered
 * by id.
 */
package org.cytevik.artisan.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "customers")
@NamedQuery(name = "CustomersResource.listCustomers", query = "SELECT c FROM CustomerEntity c ORDER BY c.id")
public class CustomerEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The generator keeps its counter in the id_gen row whose table_id is "customers", starting
     * from 0. A new instance holds 0 until an id is assigned.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(
        name = "customers", 
        table = "id_gen", 
        pkColumnName = "table_id", 
        valueColumnName = "id", 
        pkColumnValue = "customers", 
        initialValue = 0
    )
    @GeneratedValue(generator = "customers")
    private long id;
    
    /**
     * unique = true only shapes generated schema; the setter itself does no duplicate check.
     */
    @Column(name = "customer_key", unique = true)
    private String key;
    
    @Column(name = "customer_name")
    private String name;
    
    /**
     * New instances start with both flags on unless a setter changes them.
     */
    @Column(name = "create_shortcut")
    private boolean createShortcut = true;
    
    @Column(name = "password_protect")
    private boolean passwordProtect = true;
    
    @Column(name = "custom_arguments")
    private String customArguments;
    
    @Column(name = "application_profile")
    private String applicationProfile;
    
    @Column(name = "color_profile")
    private String colorProfile;
    
    @Column(name = "repository_configuration")
    private String repositoryConfiguration;
    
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

    /**
     * Empty input becomes null through processString; the same holds for the three setters below.
     */
    public void setCustomArguments(String customArguments) {
        this.customArguments = this.processString(customArguments);
    }

    public String getApplicationProfile() {
        return applicationProfile;
    }

    public void setApplicationProfile(String applicationProfile) {
        this.applicationProfile = this.processString(applicationProfile);
    }

    public String getColorProfile() {
        return colorProfile;
    }

    public void setColorProfile(String colorProfile) {
        this.colorProfile = this.processString(colorProfile);
    }

    public String getRepositoryConfiguration() {
        return repositoryConfiguration;
    }

    public void setRepositoryConfiguration(String repositoryConfiguration) {
        this.repositoryConfiguration = this.processString(repositoryConfiguration);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CustomerEntity other = (CustomerEntity) obj;
        // Two instances that both still hold id 0 compare equal.
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XORing its high and low halves. For example, id 5
        // gives 97 * 7 + 5 = 684.
        hash = 97 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        return "org.cytevik.artisan.ejb.entities.CustomerEntity[ id=" + id + " ]";
    }
    
    // Stores empty strings as null
    private String processString(String value) {
        // Null and empty input both give null; any other string, including one of only spaces, is
        // returned unchanged.
        return value != null ? value.isEmpty() ? null : value : null;
    }
    
}
