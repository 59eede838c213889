package org.cytevik.artisan.web.api.template;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        try {
            URL url = this.getClass().getResource("/applicationProfileTemplate");
            java.nio.file.Path appProfileTemplatePath = Paths.get(url.toURI());
            // Every %UUID% in the template gets the same UUID, which is freshly generated on each
            // request. The file is decoded as UTF-8.
            String appProfileTemplate = new String(Files.readAllBytes(appProfileTemplatePath), "UTF-8")
                    .replaceAll("%UUID%", UUID.randomUUID().toString());
            return Response.ok(appProfileTemplate).build();
        }
        catch (URISyntaxException | IOException ex) {
             Logger.getLogger(TemplateResource.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a read failure has been logged. The method then returns null instead
        // of a response.
        return null;
    }
}
