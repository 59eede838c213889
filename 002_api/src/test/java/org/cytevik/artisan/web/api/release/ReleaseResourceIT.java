/*
 * Lists the releases and checks that each one answers its path, version and api level, in numeric
 * order.
 */
package org.cytevik.artisan.web.api.release;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.json.JsonValue;

import org.cytevik.artisan.web.api.Deployment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.cytevik.artisan.web.api.Deployment.call;
import static org.cytevik.artisan.web.api.Deployment.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

@ExtendWith(Deployment.class)
public class ReleaseResourceIT {

    @Test
    public void releasesAreOrderedByVersionThenRevision() throws Exception {
        List<String> releases = new ArrayList<>();
        for (JsonValue release : json(call("GET", "releases", null).body()).asJsonArray()) {
            releases.add(release.asJsonObject().getString("path") + " "
                    + release.asJsonObject().getString("version") + " " + release.asJsonObject().getInt("api_level"));
        }
        // The releases were written as 2.10/rev10, 2.9/rev10, 2.10/rev9. Text order would put 2.10
        // before 2.9 and rev10 before rev9, so this order shows that version, then revision, are
        // compared as numbers.
        assertEquals(Arrays.asList("lite-2.9/rev10 2.9 0", "lite-2.10/rev9 2.10 0", "lite-2.10/rev10 2.10 1"), releases);
    }
}
