/*
 * Answers GET /releases with a JSON list of releases. It walks the _codebase folder under the
 * configured base directory, loads each release.properties file it finds as a Release, and sorts
 * the list by the version and revision taken from each release's path property. If the walk fails,
 * the error is logged and the releases gathered up to that point are still returned.
 */
package org.cytevik.artisan.web.api.release;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.cytevik.artisan.ejb.SettingsBean;

@Path("/releases")
@Stateless
public class ReleaseResource {

    @Resource
    private SessionContext sessionCtx;

    @EJB(beanName = "SettingsBeanImpl")
    private SettingsBean settingsBean;
   
    /**
     * Group 1 is the dotted version after lite-, and group 2 is the revision. The version needs at
     * least two characters, so lite-2.10/rev7 matches but lite-2/rev7 does not.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("lite-(\\d[\\d\\.]+)/rev(\\d+)");
    
    /**
     * Lists the releases found under the codebase directory, ordered by version and revision.
     */
    @GET
    @Produces({"application/json"})
    public Response getReleases() {
        File releaseDirectory = new File(settingsBean.getBaseDirectory(), "_codebase");
        List<Release> releases = new ArrayList<>();
        try {
            // A max depth of 3 reaches files such as _codebase/a/b/release.properties but nothing
            // deeper. Symbolic links are followed.
            Files.walkFileTree(releaseDirectory.toPath(), 
                EnumSet.of(FileVisitOption.FOLLOW_LINKS),
                3,
                new SimpleFileVisitor<java.nio.file.Path>() {
                
                @Override
                public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
                    // Directories that sit at the depth limit are also passed to visitFile, so
                    // this check keeps them out.
                    if (file.toFile().isFile()) {
                        if (file.getFileName().toString().equals("release.properties")) {
                            // An IOException here ends the whole walk. Releases added before it
                            // stay in the list.
                            releases.add(new Release(file.toFile()));
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ex) {
            Logger.getLogger(ReleaseResource.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Version parts are compared as numbers, so 1.10 sorts after 1.9. When the shared parts
        // are equal, the shorter version comes first, so 1.2 comes before 1.2.0. Only then does
        // the revision decide, so rev3 comes before rev12. A path the pattern does not match
        // throws IllegalStateException out of the request.
        releases.sort(new Comparator<Release>() {
            @Override
            public int compare(Release o1, Release o2) {
                Matcher m1 = PATH_PATTERN.matcher(o1.getPath());
                Matcher m2 = PATH_PATTERN.matcher(o2.getPath());
                
                if (!m1.find()) {
                    throw new IllegalStateException("o1 does not match:" + o1.getPath());
                }
                if (!m2.find()) {
                    throw new IllegalStateException("o2 does not match:" + o2.getPath());
                }
                int ret = 0;
                String[] v1 = m1.group(1).split("\\.");
                String[] v2 = m2.group(1).split("\\.");
                int i = 0;
                while (i < v1.length && i < v2.length && ret == 0) {
                    ret = Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i]));
                    i += 1;
                }
                if (ret == 0) {
                    ret = Integer.compare(v1.length, v2.length);
                    if (ret == 0) {
                        ret = Integer.valueOf(m1.group(2)).compareTo(Integer.valueOf(m2.group(2)));
                    }
                }
                return ret;
            }
        });
        
        // The response is 200 even when the walk ended early.
        return Response.ok(releases).build();
    }
}
