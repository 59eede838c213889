/*
 * Holds one release's version, path and API level, loaded from a Java properties file. With JAXB
 * field access, the element names version, path and api_level come from the field annotations, not
 * from the getters.
 */
package org.cytevik.artisan.web.api.release;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name="release")
@XmlAccessorType(XmlAccessType.FIELD)
public class Release implements Serializable {
    
    @XmlElement(name="version")
    private String version;
    
    @XmlElement(name="path")
    private String path;
    
    @XmlElement(name="api_level")
    private int apiLevel;
        
    /**
     * The file is parsed as Java properties, and its stream is closed before any field is set. A
     * missing path or version key leaves that field null.
     */
    public Release(File file) throws IOException {
        Properties releaseProperties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            releaseProperties.load(in);
        }
        path = releaseProperties.getProperty("path");
        version = releaseProperties.getProperty("version");
        // A missing api_level gives 0. A value that is not a decimal integer makes parseInt throw
        // NumberFormatException, which leaves the constructor.
        apiLevel = Integer.parseInt(releaseProperties.getProperty("api_level", "0"));
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public int getApiLevel() {
        return apiLevel;
    }
}
