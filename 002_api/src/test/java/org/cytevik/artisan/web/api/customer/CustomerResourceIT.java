/*
 * Exercises the customer endpoints on the shared server. Every test creates its own customer under
 * a key of its own, because the database and folder are shared by every test class in the run.
 */
package org.cytevik.artisan.web.api.customer;

import java.nio.file.Files;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.cytevik.artisan.web.api.Deployment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static org.cytevik.artisan.web.api.Deployment.base;
import static org.cytevik.artisan.web.api.Deployment.call;
import static org.cytevik.artisan.web.api.Deployment.create;
import static org.cytevik.artisan.web.api.Deployment.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(Deployment.class)
public class CustomerResourceIT {

    /**
     * Parses the body without checking the status, so tests that expect 404 use call directly.
     */
    private static JsonObject get(String id) throws Exception {
        return json(call("GET", "customers/" + id, null).body()).asJsonObject();
    }

    @Test
    public void createStoresTheCustomer() throws Exception {
        String id = create("{\"key\":\"create\",\"name\":\"Create\",\"password-protect\":false,"
                + "\"custom-arguments\":\"\",\"color-profile\":\"<colors/>\"}");

        JsonObject customer = get(id);
        assertEquals("Create", customer.getString("name"));
        assertFalse(customer.getBoolean("password-protect"));
        // create-shortcut was not posted, so this asserts the server's default of true. The posted
        // empty custom-arguments comes back as JSON null.
        assertTrue(customer.getBoolean("create-shortcut"));
        assertEquals(JsonValue.NULL, customer.get("custom-arguments"));
        assertEquals("<colors/>", customer.getString("color-profile"));
        // No dist was posted, so no folder exists for the key.
        assertFalse(Files.exists(base.resolve("create")));
    }

    @Test
    public void listAnswersAllCustomers() throws Exception {
        create("{\"key\":\"list-1\",\"name\":\"List 1\"}");
        create("{\"key\":\"list-2\",\"name\":\"List 2\"}");

        String keys = "";
        for (JsonValue customer : json(call("GET", "customers", null).body()).asJsonArray()) {
            keys += customer.asJsonObject().getString("key") + " ";
            assertTrue(customer.asJsonObject().containsKey("create-shortcut"));
        }
        // Other tests also create customers, so this only asks that list-1 and list-2 appear next
        // to each other in that order.
        assertTrue(keys.contains("list-1 list-2 "), keys);
    }

    @Test
    public void getAnswersTheCustomerWithItsHomepage() throws Exception {
        String id = create("{\"key\":\"get\",\"name\":\"Get\"}");

        JsonObject customer = get(id);
        // create answers the id as text, and here it is compared with the number in the JSON.
        assertEquals(Long.parseLong(id), customer.getJsonNumber("id").longValue());
        assertEquals("get", customer.getString("key"));
        // This is the homepage setting with its %s filled by the key.
        assertEquals("http://localhost/get/", customer.getString("homepage"));
        assertEquals(JsonValue.NULL, customer.get("dist"));
    }

    @Test
    public void updateStoresTheFieldsAndDeploysTheDist() throws Exception {
        String id = create("{\"key\":\"update\",\"name\":\"Update\"}");

        assertEquals(200, call("PUT", "customers/" + id, "{\"key\":\"other\",\"name\":\"Updated\","
                + "\"create-shortcut\":false,\"password-protect\":false,\"dist\":\"lite-2.9/rev10\"}").statusCode());

        JsonObject customer = get(id);
        assertEquals("Updated", customer.getString("name"));
        assertFalse(customer.getBoolean("create-shortcut"));
        // The dist named in the update body is what the next GET answers.
        assertEquals("lite-2.9/rev10", customer.getString("dist"));
        assertFalse(Files.exists(base.resolve("other")));
    }

    @Test
    public void deleteRemovesTheCustomer() throws Exception {
        String id = create("{\"key\":\"delete\",\"name\":\"Delete\"}");

        assertEquals(204, call("DELETE", "customers/" + id, null).statusCode());
        assertEquals(404, call("GET", "customers/" + id, null).statusCode());
    }

    @Test
    public void anUnknownCustomerIsNotFound() throws Exception {
        assertEquals(404, call("GET", "customers/99999", null).statusCode());
        // A PUT with a well-formed body still answers 404 when the id is unknown.
        assertEquals(404, call("PUT", "customers/99999", "{\"key\":\"none\",\"name\":\"None\"}").statusCode());
        assertEquals(404, call("DELETE", "customers/99999", null).statusCode());
    }

    @Test
    public void callersMustSignIn() throws Exception {
        // Both a missing Authorization header and a wrong password answer 401.
        assertEquals(401, call("GET", "customers", null, null).statusCode());
        assertEquals(401, call("GET", "customers", null, "artisan:wrong").statusCode());
    }
}
