/*
 * Builds and removes a customer's deployed release on disk. A deploy first validates the release
 * name, then wipes and recreates <base>/<key> with a codebase and default-profiles tree, and
 * optionally password-protects it with an htpasswd file and .htaccess. It then fills the release's
 * JNLP and HTML templates from <base>/_codebase/<release>/templates and writes the customer's
 * profile texts. Last, it records the release in dist.properties, which Customer reads back as its
 * dist. CustomerResource creates an instance per use, either as the {id}/dist sub-resource or
 * directly during create, update and delete, and names are checked against their parent through
 * inside.
 */
package org.cytevik.artisan.web.api.customer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cytevik.artisan.ejb.SettingsBean;
import org.cytevik.artisan.web.api.release.Release;

public class DistResource {
    
    private final Customer customer;
    private final SettingsBean settingsBean;
    
    public DistResource(Customer customer, SettingsBean settingsBean) {
        this.customer = customer;
        this.settingsBean = settingsBean;
    }
    
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getDist() {
        // Returns the release name read when the Customer was constructed, which is null when no
        // dist.properties exists.
        return Response.ok(customer.getDist()).build();
    }
    
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deployDist(Dist dist){
        try {
            deployDist(dist.getId());
            return Response.ok().build();
        } catch (IOException | URISyntaxException | InterruptedException ex) {
            Logger.getLogger(DistResource.class.getName()).log(Level.SEVERE, null, ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeDist(){
        try {
            
            File customerDirectory = getCustomerDirectory();
            
            File htpasswd = new File(settingsBean.getHtpasswdPath(customer.getKey()));
            if(htpasswd.isFile()){
                htpasswd.delete();
            }
            
            if(customerDirectory.isDirectory()){
                deltree(customerDirectory);
            }
            
            return Response.ok().build();
        } catch (IOException ex) {
            Logger.getLogger(DistResource.class.getName()).log(Level.SEVERE, null, ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }
    
    private File getCustomerDirectory() {
        // The "." parent normalizes to the base directory itself, so key acme gives <base>/acme,
        // while an empty key or ".." is rejected.
        return inside(new File(settingsBean.getBaseDirectory(), "."), customer.getKey());
    }

    private File getReleaseDirectory(String release) {
        // Release names map to <base>/_codebase/<release>, checked the same way.
        return inside(new File(settingsBean.getBaseDirectory(), "_codebase"), release);
    }

    /**
     * Compares normalized absolute paths. With parent /srv, child a/b passes, while ../etc
     * resolves to /etc and "." resolves to /srv itself, and both throw IllegalArgumentException.
     * The returned File is the unnormalized parent/child.
     */
    static File inside(File parent, String child) {
        Path dir = parent.toPath().toAbsolutePath().normalize();
        Path path = new File(parent, child).toPath().toAbsolutePath().normalize();
        if (path.equals(dir) || ! path.startsWith(dir)) {
            throw new IllegalArgumentException("\"" + child + "\" is not a valid name");
        }
        return new File(parent, child);
    }

    /**
     * Fills the JNLP template. When the stock jar cannot be used, it also writes the filled
     * template into the codebase directory and starts the release's rebuild.sh there.
     */
    private String getJnlp(String release, File codebaseDirectory) throws IOException, InterruptedException{
        File releaseDirectory = getReleaseDirectory(release);

        File jnlpTemplateFile = new File(
                releaseDirectory,
                "templates/2c8Lite.jnlp");

        File defaultPropertiesFile = new File(
                releaseDirectory,
                "templates/default_env.properties");
        
        Release r = new Release(
                new File(
                        releaseDirectory,
                        "release.properties"
                ));

        // Template presence is checked only after the Release has been built from
        // release.properties.
        if( ! jnlpTemplateFile.isFile() ||  ! defaultPropertiesFile.isFile()) {
            throw new IllegalArgumentException("Release \"" + release + "\" not valid or does not exist");
        }

        Properties defaultProperties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(defaultPropertiesFile), "UTF-8")) {
            defaultProperties.load(reader);
        }

        String codebase = customer.getCodebase();
        String homepage = customer.getHomepage();
        // A shortcut comes only from the release defaults and only when the customer wants one;
        // otherwise the placeholder becomes empty.
        String shortcut = customer.isCreateShortcut() ? defaultProperties.getProperty("shortcut") : "";
        String customArguments = customer.getCustomArguments() != null ? customer.getCustomArguments() : "";

        // Rebuild when there is no shortcut, when custom arguments are given, or when the
        // release's API level is above 0. For example, a wanted shortcut that the defaults define,
        // no arguments and level 0 give false, so the JNLP points at mtjar_codebase and no script
        // runs. Turning the shortcut off gives true and an empty relative codebase.
        boolean rebuildJar = shortcut.isEmpty() || ! customArguments.isEmpty() || r.getApiLevel() > 0;

        String mtjarCodebase =  rebuildJar ? "" : defaultProperties.getProperty("mtjar_codebase");

        String jnlpContent = new String(Files.readAllBytes(jnlpTemplateFile.toPath()), "UTF-8");
        // Plain text replacement of every occurrence of each placeholder; %TITLE% is not touched
        // here.
        jnlpContent = jnlpContent
                .replace("%CODEBASE%", codebase)
                .replace("%HOMEPAGE%", homepage)
                .replace("%SHORTCUT%", shortcut)
                .replace("%MT_JAR_RELATIVE_CODEBASE%", mtjarCodebase)
                .replace("%CUSTOM_ARGUMENTS%", customArguments);
        
        if(rebuildJar){
            File rebuildTemplateFile = new File(releaseDirectory, "templates/rebuild.sh");

            if( ! rebuildTemplateFile.canExecute()){
                rebuildTemplateFile.setExecutable(true);
            }
            
            // The title is substituted only for API level above 0, before the template copy is
            // written, so both the written file and the returned JNLP carry it.
            if(r.getApiLevel() > 0){
                jnlpContent = jnlpContent.replace("%TITLE%", customer.getName());
            }

            File mtJarFile = new File(
                    releaseDirectory,
                    defaultProperties.getProperty("mtjar_filename")
            );

            Files.write(
                    Paths.get(codebaseDirectory.getAbsolutePath(), "APPLICATION_TEMPLATE.JNLP"),
                    jnlpContent.getBytes("UTF-8")
            );

            // rebuild.sh runs in the codebase directory and is configured through its environment;
            // it shares the server's input and output
            ProcessBuilder pb = new ProcessBuilder(rebuildTemplateFile.getAbsolutePath());
            Map<String, String> env = pb.environment();
            env.put("LOG_SUFFIX", customer.getKey());
            env.put("MODELING_TOOL_JAR", mtJarFile.getAbsolutePath());
            env.put("MODELING_TOOL_JAR_NAME", defaultProperties.getProperty("mtjar_filename"));

            pb.directory(codebaseDirectory);
            pb.inheritIO();
            // The process is started and not awaited, so the rebuild may still be running when
            // deployment finishes, and its exit status is not observed.
            pb.start();
        }

        return jnlpContent;
    }

    private String getHtml(String release) throws IOException{
        File htmlTemplateFile = new File(getReleaseDirectory(release), "templates/index.html");

        if(! htmlTemplateFile.isFile()){
            throw new IllegalArgumentException("Release \"" + release + "\" not valid or does not exist");
        }

        String name = customer.getName();
        String htmlContent = new String(Files.readAllBytes(htmlTemplateFile.toPath()), "UTF-8");

        htmlContent = htmlContent.replace("%NAME%", name);

        return htmlContent;
    }

    private String getHtaccess() throws IOException, URISyntaxException {
        ByteArrayOutputStream htaccess = new ByteArrayOutputStream();
        // Copies the classpath resource /htaccess into memory in 4096-byte chunks, then decodes it
        // as UTF-8.
        try (InputStream in = getClass().getResourceAsStream("/htaccess")) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                htaccess.write(buffer, 0, n);
            }
        }

        String htpasswd = settingsBean.getHtpasswdPath(customer.getKey());

        // %PATH% becomes the customer's htpasswd path, so the access file points at that password
        // file.
        return new String(htaccess.toByteArray(), "UTF-8")
                .replace("%PATH%", htpasswd);
    }

    private boolean createHtpasswd() throws IOException {
        try {
            // An existing file is kept and counts as success, so a redeploy does not recreate it.
            String htpasswd = settingsBean.getHtpasswdPath(customer.getKey());
            File file = new File(htpasswd);
            if(file.isFile()){
                Logger.getLogger(DistResource.class.getName()).log(Level.INFO, "htpasswd already exists: {0}", htpasswd);
                return true;
            }
            // Runs the htpasswd tool with -c to create the file, -m for MD5 hashing and -b to take
            // the password from the command line, using the customer key as the user name.
            Process process = new ProcessBuilder("htpasswd", "-cmb", htpasswd, customer.getKey(), "PASSWORD_PLACEHOLDER").start();

            // Standard output is drained before waitFor so that a full pipe cannot block the
            // child; each line goes to the INFO log.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Logger.getLogger(DistResource.class.getName()).log(Level.INFO, line);
                }
            }

            int exitValue = process.waitFor();
            // Only exit status 0 counts as success, and an interrupt returns false.
            return exitValue == 0;
        } catch (InterruptedException ex) {
            Logger.getLogger(DistResource.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    private void deployDist(String release) throws IOException, URISyntaxException, InterruptedException{
        // create the directory structure...
        File customerDirectory = getCustomerDirectory();
        // Called only for its check: an invalid release name throws here, before the existing
        // customer directory is deleted.
        getReleaseDirectory(release);
        // A redeploy starts from an empty directory, so old profiles, .htaccess and
        // dist.properties are all removed.
        if(customerDirectory.isDirectory()){
            deltree(customerDirectory);
        }
        // createDirectory needs the base directory to exist, and fails if the customer directory
        // is still present.
        Files.createDirectory(customerDirectory.toPath());
        
        File codebaseDirectory = new File(customerDirectory, "codebase");
        if( ! codebaseDirectory.isDirectory()){
            Files.createDirectory(codebaseDirectory.toPath());
        }
        
        File profilesDirectory = new File(codebaseDirectory, "default-profiles");
        if( ! profilesDirectory.isDirectory()) {
            Files.createDirectory(profilesDirectory.toPath());
        }
        
        // A false result aborts with a RuntimeException, after the directory tree has already been
        // recreated.
        if(customer.isPasswordProtect()){
            if( ! createHtpasswd()) {
                throw new RuntimeException("creating passwd fucked up!");
            }
            
            final String htaccess = getHtaccess();
            Files.write(
                    Paths.get(customerDirectory.getAbsolutePath(), ".htaccess"),
                    htaccess.getBytes("UTF-8")
            );
        }
        
        // do the actual work
        String jnlp = getJnlp(release, codebaseDirectory);
        
        String html = getHtml(release);
        
        String applicationProfile = customer.getApplicationProfile();
        String colorProfile = customer.getColorProfile();
        String repositoryConfiguration = customer.getRepositoryConfiguration();
                
        // write results to file
        Files.write(
                Paths.get(customerDirectory.getAbsolutePath(), "index.html"),
                html.getBytes("UTF-8")
        );
        
        Files.write(
                Paths.get(codebaseDirectory.getAbsolutePath(), "2c8Lite.jnlp"),
                jnlp.getBytes("UTF-8")
        );
        
        // Each profile file is written only for non-null, non-empty text, so blank fields leave
        // default-profiles empty.
        if(applicationProfile != null && ! applicationProfile.isEmpty()){
            Files.write(
                Paths.get(profilesDirectory.getAbsolutePath(), "applicationProfile.mtp"),
                applicationProfile.getBytes("UTF-8")
            );  
        }
        
        if(colorProfile != null && ! colorProfile.isEmpty()){
            Files.write(
                Paths.get(profilesDirectory.getAbsolutePath(), "defaultColorProfile.clr"),
                colorProfile.getBytes("UTF-8")
            );  
        }
       
        if(repositoryConfiguration != null && ! repositoryConfiguration.isEmpty()){
            Files.write(
                Paths.get(profilesDirectory.getAbsolutePath(), "defaultRepositoryConfiguration.mtc"),
                repositoryConfiguration.getBytes("UTF-8")
            );  
        }
        
        // Written last, so dist.properties, and with it Customer's dist, appears only after every
        // other file has been written.
        setDistProperties(release);
    }
    
    private void setDistProperties(String release) throws FileNotFoundException, IOException{
        // Uses the customer's own path, <base>/<key>/codebase/dist.properties, inside the codebase
        // directory that deployDist has just created.
        File distFile = customer.getDistProperties();
        try (FileOutputStream output = new FileOutputStream(distFile);
                OutputStreamWriter osw = new OutputStreamWriter(output, "UTF-8")) {
            Properties distProperties = new Properties();
            distProperties.setProperty("dist", release);
            distProperties.store(osw, null);
        }
    }
    
    
    /**
     * Deletes depth-first and fails with IOException on the first file or directory that cannot be
     * removed, leaving the rest in place; a missing directory is only logged.
     */
    private void deltree (File directory) throws IOException {
        if (directory == null) {
            throw new IllegalArgumentException ("directory can not be null");
        }
        if ( ! directory.exists()) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "deltree() on non existing directory: {0}", directory);
            return;
        }
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                deltree(file);
            } else {
                if  ( ! file.delete()) {
                    throw new IOException ("Failed to remove file: " + file);
                }
            }
        }
        if ( ! directory.delete()) {
            throw new IOException ("Failed to remove directory: " + directory);
        }
    }

}
