/*
 * Maps each row of the settings table to an entity keyed by the setting's name. Callers can read
 * only the value, since name has no getter and neither field has a setter.
 */
package org.cytevik.artisan.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row of table settings: the setting's name and its value.
 */
@Entity
@Table(name = "settings")
public class SettingsEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "name")
    private String name;
    
    @Column(name = "value")
    private String value;
    
    public String getValue() {
        return value;
    }
    
}
