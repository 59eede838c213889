/*
 * Reads each setting by a fixed string key through the injected entity manager, and only callers
 * in the user role may call it. Three of the four methods treat the stored value as a
 * String.format pattern and fill it with the customer key.
 */
package org.cytevik.artisan.ejb;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cytevik.artisan.ejb.entities.SettingsEntity;

@Stateless
@RolesAllowed("user")
public class SettingsBeanImpl implements SettingsBean {

    @PersistenceContext(unitName = "artisan-PU")
    EntityManager entityManager;

    @Override
    public String getHtpasswdPath(String customerKey) {
        // If no row has this key, find returns null and the next line throws a
        // NullPointerException.
        SettingsEntity setting = entityManager.find(SettingsEntity.class, "htpasswd_path");
        // Example: a stored pattern "/srv/%s/.htpasswd" with key "acme" gives
        // "/srv/acme/.htpasswd".
        return String.format(setting.getValue(), customerKey);
    }

    @Override
    public String getBaseDirectory() {
        SettingsEntity setting = entityManager.find(SettingsEntity.class, "base_directory");
        // Returned exactly as stored, with no formatting.
        return setting.getValue();
    }

    @Override
    public String getCodebase(String customerKey) {
        SettingsEntity setting = entityManager.find(SettingsEntity.class, "codebase");
        return String.format(setting.getValue(), customerKey);
    }

    @Override
    public String getHomepage(String customerKey) {
        SettingsEntity setting = entityManager.find(SettingsEntity.class, "homepage");
        return String.format(setting.getValue(), customerKey);
    }

}
