package org.cytevik.artisan.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row of table users, keyed by the user name that the caller signs in with.
 */
@Entity
@Table(name = "users")
public class UserEntity implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "name")
    private String name;
    
}
