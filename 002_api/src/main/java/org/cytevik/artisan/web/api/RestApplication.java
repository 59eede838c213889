/*
 * Registers the JAX-RS application, rooting every resource under /ws/api/v1.
 */
package org.cytevik.artisan.web.api;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/ws/api/v1")
public class RestApplication extends Application {
}
