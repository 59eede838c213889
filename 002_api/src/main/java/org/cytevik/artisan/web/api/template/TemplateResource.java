/*
 * Answers GET /templates/applicationprofile with XML. It reads the applicationProfileTemplate
 * classpath resource, decodes it as UTF-8, and replaces every %UUID% with a random UUID generated
 * on each request. A read failure is logged and answered with status 500.
 */
package org.cytevik.artisan.web.api.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/templates")
@Stateless
public class TemplateResource {

    @Resource
    private SessionContext sessionCtx;

    @GET
    @Path("applicationprofile")
    @Produces("text/xml")
    public Response getApplicationProfile() {
        try (InputStream in = this.getClass().getResourceAsStream("/applicationProfileTemplate")) {
            ByteArrayOutputStream template = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The resource is copied in chunks of up to 4096 bytes until read returns -1 at end of
            // stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                template.write(buffer, 0, n);
            }
            // replaceAll treats its arguments as a regex and a replacement string. %UUID% has no
            // regex metacharacters, and a UUID string has no $ or backslash, so both are taken
            // literally. Every occurrence gets the same UUID.
            String appProfileTemplate = new String(template.toByteArray(), "UTF-8")
                    .replaceAll("%UUID%", UUID.randomUUID().toString());
            return Response.ok(appProfileTemplate).build();
        }
        catch (IOException ex) {
             Logger.getLogger(TemplateResource.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a read failure has been logged.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
}
