/*
 * Fetches the application profile template twice and requires a different id each time, which
 * shows the id is generated per request rather than stored.
 */
package org.cytevik.artisan.web.api.template;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cytevik.artisan.web.api.Deployment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.cytevik.artisan.web.api.Deployment.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(Deployment.class)
public class TemplateResourceIT {

    private static String uuid() throws Exception {
        HttpResponse<String> reply = call("GET", "templates/applicationprofile", null);
        assertEquals(200, reply.statusCode());
        assertTrue(reply.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        // Takes the first id attribute in the XML body. UUID.fromString throws if that value is
        // not in UUID form, so the round trip also checks the format.
        Matcher id = Pattern.compile("id=\"([^\"]+)\"").matcher(reply.body());
        assertTrue(id.find(), reply.body());
        return UUID.fromString(id.group(1)).toString();
    }

    @Test
    public void eachCallGetsAFreshUuid() throws Exception {
        assertNotEquals(uuid(), uuid());
    }
}
