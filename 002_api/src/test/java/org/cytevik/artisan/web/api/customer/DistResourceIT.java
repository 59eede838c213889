/*
 * Checks what a deploy writes under the base folder, using Deployment's fake releases:
 * lite-2.9/rev10 and lite-2.10/rev9 at api level 0, and lite-2.10/rev10 at level 1. Each test uses
 * its own customer. It also covers password protection, removal, unknown releases, and keys or
 * dist ids that would lead outside the folder.
 */
package org.cytevik.artisan.web.api.customer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.cytevik.artisan.web.api.Deployment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.cytevik.artisan.web.api.Deployment.base;
import static org.cytevik.artisan.web.api.Deployment.call;
import static org.cytevik.artisan.web.api.Deployment.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(Deployment.class)
public class DistResourceIT {

    /**
     * Paths are relative to base, so deploy/index.html lies in the folder for key deploy.
     */
    private static String read(String path) throws Exception {
        return Files.readString(base.resolve(path));
    }

    @Test
    public void deployBuildsTheCustomerDirectory() throws Exception {
        String id = create("{\"key\":\"deploy\",\"name\":\"Deploy\",\"password-protect\":false,"
                + "\"application-profile\":\"<app/>\",\"repository-configuration\":\"<repo/>\"}");

        assertEquals(200, call("PUT", "customers/" + id + "/dist", "{\"id\":\"lite-2.9/rev10\"}").statusCode());

        assertEquals("<h1>Deploy</h1>", read("deploy/index.html"));
        // At api level 0 the title placeholder is left as it is. The shortcut and mt/ come from
        // default_env.properties, and the custom arguments become empty.
        assertEquals("<jnlp codebase=\"http://localhost/deploy/codebase\" href=\"http://localhost/deploy/\" "
                + "title=\"%TITLE%\"><shortcut/>|mt/|</jnlp>", read("deploy/codebase/2c8Lite.jnlp"));
        assertEquals("<app/>", read("deploy/codebase/default-profiles/applicationProfile.mtp"));
        assertEquals("<repo/>", read("deploy/codebase/default-profiles/defaultRepositoryConfiguration.mtc"));
        // No color profile was posted, so its file is absent. password-protect false gives no
        // .htaccess, and api level 0 gives no APPLICATION_TEMPLATE.JNLP.
        assertFalse(Files.exists(base.resolve("deploy/codebase/default-profiles/defaultColorProfile.clr")));
        assertFalse(Files.exists(base.resolve("deploy/.htaccess")));
        assertFalse(Files.exists(base.resolve("deploy/codebase/APPLICATION_TEMPLATE.JNLP")));
        assertTrue(read("deploy/codebase/dist.properties").contains("dist=lite-2.9/rev10"));
    }

    @Test
    public void getDistAnswersTheReleaseThatAPostDeployed() throws Exception {
        String id = create("{\"key\":\"posted\",\"name\":\"Posted\",\"password-protect\":false,"
                + "\"dist\":\"lite-2.10/rev9\"}");

        // Posting with a dist deploys at once, and the GET answers the release id as a plain body.
        // openFiles then checks that the server holds no file in the customer folder open.
        assertEquals("lite-2.10/rev9", call("GET", "customers/" + id + "/dist", null).body());
        assertFalse(Deployment.openFiles().contains(base + "/posted/"), "dist.properties left open");
    }

    @Test
    public void aReleaseAboveApiLevelZeroGetsTheTitleAndIsRebuilt() throws Exception {
        String id = create("{\"key\":\"rebuild\",\"name\":\"Rebuild\",\"password-protect\":false}");

        assertEquals(200, call("PUT", "customers/" + id + "/dist", "{\"id\":\"lite-2.10/rev10\"}").statusCode());

        String jnlp = read("rebuild/codebase/2c8Lite.jnlp");
        // Api level 1 fills the title with the customer's name, and the mt jar codebase comes out
        // empty.
        assertTrue(jnlp.contains("title=\"Rebuild\"><shortcut/>||</jnlp>"), jnlp);
        assertEquals(jnlp, read("rebuild/codebase/APPLICATION_TEMPLATE.JNLP"));
        Path rebuilt = base.resolve("rebuild/codebase/rebuilt");
        // The loop waits up to 50 × 100 ms, about five seconds, for the file that rebuild.sh
        // writes.
        for (int i = 0; i < 50 && ! Files.exists(rebuilt); i++) {
            Thread.sleep(100);
        }
        // The script writes the jar name, then the customer key.
        assertEquals("mt.jar rebuild\n", Files.readString(rebuilt));
    }

    @Test
    public void aPasswordProtectedDistGetsHtaccessAndRemovingDeletesItsFiles() throws Exception {
        String removed = create("{\"key\":\"protected\",\"name\":\"Protected\",\"dist\":\"lite-2.9/rev10\"}");
        String deleted = create("{\"key\":\"deleted\",\"name\":\"Deleted\",\"dist\":\"lite-2.9/rev10\"}");

        // password-protect was not posted, yet the folder gets an .htaccess whose AuthUserFile is
        // the htpasswd_path setting with the key filled in.
        assertTrue(read("protected/.htaccess").contains("AuthUserFile " + base + "/protected.htpasswd\n"));
        assertTrue(read("protected.htpasswd").startsWith("protected:"));
        assertTrue(Files.exists(base.resolve("deleted.htpasswd")));

        assertEquals(200, call("DELETE", "customers/" + removed + "/dist", null).statusCode());
        assertEquals(204, call("DELETE", "customers/" + deleted, null).statusCode());
        // Removing the dist and deleting the customer each leave neither the folder nor its
        // htpasswd file behind.
        for (String path : new String[] {"protected", "protected.htpasswd", "deleted", "deleted.htpasswd"}) {
            assertFalse(Files.exists(base.resolve(path)), path);
        }
    }

    @Test
    public void anUnknownReleaseFails() throws Exception {
        String id = create("{\"key\":\"unknown\",\"name\":\"Unknown\",\"password-protect\":false}");

        // An id with no release folder makes the PUT answer 500, and no dist.properties is
        // written.
        assertEquals(500, call("PUT", "customers/" + id + "/dist", "{\"id\":\"lite-9.9/rev1\"}").statusCode());
        assertFalse(Files.exists(base.resolve("unknown/codebase/dist.properties")));
    }

    @Test
    public void aDistOrKeyOutsideItsFolderIsRefused() throws Exception {
        String id = create("{\"key\":\"escape\",\"name\":\"Escape\",\"password-protect\":false}");

        assertEquals(500, call("PUT", "customers/" + id + "/dist", "{\"id\":\"../escape\"}").statusCode());
        assertEquals(500, call("POST", "customers", "{\"key\":\"../outside\",\"name\":\"Outside\","
                + "\"password-protect\":false,\"dist\":\"lite-2.9/rev10\"}").statusCode());
        assertFalse(Files.exists(base.resolve("escape")));
        // resolveSibling gives the folder beside base, inside target, where the key ../outside
        // would lead.
        assertFalse(Files.exists(base.resolveSibling("outside")));

        // A dist.properties is planted where the key ../read points. The customer is created
        // without a dist, which succeeds, and the GET must answer an empty body rather than the
        // planted value.
        Files.createDirectories(base.resolveSibling("read/codebase"));
        Files.writeString(base.resolveSibling("read/codebase/dist.properties"), "dist=outside\n");
        String read = create("{\"key\":\"../read\",\"name\":\"Read\"}");
        assertEquals("", call("GET", "customers/" + read + "/dist", null).body());
    }
}
