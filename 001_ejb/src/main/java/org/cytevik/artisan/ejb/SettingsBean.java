/*
 * Local business interface for stored settings: one shared directory and three values built from a
 * customer key.
 */
package org.cytevik.artisan.ejb;

import javax.ejb.Local;

@Local
public interface SettingsBean {

    public String getBaseDirectory();

    public String getHtpasswdPath(String customerKey);

    public String getCodebase(String customerKey);

    public String getHomepage(String customerKey);

}
