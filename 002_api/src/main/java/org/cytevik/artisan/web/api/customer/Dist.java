package org.cytevik.artisan.web.api.customer;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The release a customer's dist is built from: its path below the codebase directory, such as
 * "lite-2.10/rev7".
 */
@XmlRootElement
@XmlType(name = "dist")
@XmlAccessorType(XmlAccessType.FIELD)
public class Dist implements Serializable {
    
    @XmlElement(name = "id")
    private String id;
    
    public Dist() {
    }
    
    public Dist(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
