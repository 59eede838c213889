/*
 * Exposes customer create, read, update, delete and list under customers as a stateless session
 * bean with an injected entity manager and settings bean. Request bodies are Customer objects
 * copied field by field onto CustomerEntity, and responses wrap entities back into Customer, which
 * reads the deployed release from disk. When a body names a dist, create and update hand the
 * customer to DistResource to write the release files. Delete removes those files before the
 * entity, and {id}/dist delegates further dist operations to a DistResource.
 */
package org.cytevik.artisan.web.api.customer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.cytevik.artisan.ejb.SettingsBean;
import org.cytevik.artisan.ejb.entities.CustomerEntity;
import org.cytevik.artisan.ejb.entities.UserEntity;

@Path("customers")
@Stateless
public class CustomerResource {
    
    @PersistenceContext(unitName = "artisan-PU")
    EntityManager entityManager;
    
    @Resource
    private SessionContext sessionCtx;
    
    @EJB(beanName = "SettingsBeanImpl")
    private SettingsBean settingsBean;
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createCustomer(Customer customer, @Context UriInfo uriInfo) {
        
        CustomerEntity customerEntity = new CustomerEntity();
        
        // Needed before DistResource uses the customer, because its codebase, homepage and file
        // paths all go through the settings bean.
        customer.setSettingsBean(settingsBean);

        customerEntity.setKey(customer.getKey());
        customerEntity.setName(customer.getName());
        customerEntity.setCreateShortcut(customer.isCreateShortcut());
        customerEntity.setPasswordProtect(customer.isPasswordProtect());
        customerEntity.setCustomArguments(customer.getCustomArguments());
        customerEntity.setApplicationProfile(customer.getApplicationProfile());
        customerEntity.setColorProfile(customer.getColorProfile());
        customerEntity.setRepositoryConfiguration(customer.getRepositoryConfiguration());

        entityManager.persist(customerEntity);
        
        if(customer.getDist() != null){
            DistResource dist = new DistResource(customer, settingsBean);
            // The Response returned by deployDist is discarded, so I/O failures it catches and
            // logs still lead to the 201 below. Only exceptions it lets through, such as
            // IllegalArgumentException for an unknown release, end the request.
            dist.deployDist(new Dist(customer.getDist()));
        }
        
        // Prepare a response.
        UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
        // Appends a template segment that build fills with the id. A POST to .../customers that
        // creates id 7 yields Location .../customers/7 and body {"id":"7"}, with the id written as
        // a string.
        uriBuilder.path("{index}");
        
        return Response.created(uriBuilder.build(customerEntity.getId()))
                .entity(String.format("{\"id\":\"%d\"}", customerEntity.getId()))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{id}")
    public Response updateCustomer(@PathParam("id") Long id, Customer customer, @Context UriInfo uriInfo) {
        
        CustomerEntity customerEntity = entityManager.find(CustomerEntity.class, id);
        
        if(customerEntity == null){
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        
        customer.setSettingsBean(settingsBean);
        // The key is forced to the stored one, so a key in the body is ignored and the deployment
        // directory stays where it is.
        customer.setKey(customerEntity.getKey());

        customerEntity.setName(customer.getName());
        customerEntity.setCreateShortcut(customer.isCreateShortcut());
        customerEntity.setPasswordProtect(customer.isPasswordProtect());
        customerEntity.setCustomArguments(customer.getCustomArguments());
        customerEntity.setApplicationProfile(customer.getApplicationProfile());
        customerEntity.setColorProfile(customer.getColorProfile());
        customerEntity.setRepositoryConfiguration(customer.getRepositoryConfiguration());

        entityManager.persist(customerEntity);
        
        // A dist in the body triggers a full redeploy, which wipes and rebuilds the customer
        // directory from the new field values.
        if(customer.getDist() != null){
            DistResource dist = new DistResource(customer, settingsBean);
            dist.deployDist(new Dist(customer.getDist()));
        }
        
        // Prepare a response.
        return Response.ok()
                .entity(String.format("{\"id\":\"%d\"}", customerEntity.getId()))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
    
    @DELETE
    @Path("{id}")
    public Response deleteCustomer(@PathParam("id") Long id) {
        
        CustomerEntity customerEntity = entityManager.find(CustomerEntity.class, id);
                
        if(customerEntity == null){
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        
        Customer customer = new Customer(customerEntity, settingsBean);
        
        if(customer.getDist() != null){
            DistResource dist = new DistResource(customer, settingsBean);
            dist.removeDist();
        }
        
        entityManager.remove(customerEntity);
        
        return Response.noContent().build();
    }
    
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomer(@PathParam("id") Long id) {
        CustomerEntity customerEntity = entityManager.find(CustomerEntity.class, id);
        
        if(customerEntity == null){
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        
        return Response.ok(new Customer(customerEntity, settingsBean)).build();
    }
    
    @Path("{id}/dist")
    public Object getDist(@PathParam("id") Long id) {
        
        CustomerEntity customerEntity = entityManager.find(CustomerEntity.class, id);
       
        if(customerEntity == null){
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        
        return new DistResource(new Customer(customerEntity, settingsBean), settingsBean);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomers() {

        // Each entity is wrapped in a Customer, which reads that customer's dist.properties, so
        // listing costs one file lookup per customer.
        TypedQuery<CustomerEntity> query =
                entityManager.createNamedQuery("CustomersResource.listCustomers", CustomerEntity.class);
        
        List<CustomerEntity> customerEntities = query.getResultList();

        List<Customer> customerList = new ArrayList<>();

        for(CustomerEntity customerEntity : customerEntities){
            customerList.add(new Customer(customerEntity, settingsBean));
        }

        return Response.ok(customerList).build();
    }
    
    /**
     * Looks up the UserEntity whose primary key is the caller principal's name; find yields null
     * when none matches.
     */
    private UserEntity getCurrentUser(){
        return entityManager.find(UserEntity.class, sessionCtx.getCallerPrincipal().getName());
    }
}
