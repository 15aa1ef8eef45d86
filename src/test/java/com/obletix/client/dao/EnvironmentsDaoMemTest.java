/*
 * Checks that the in-memory environments store returns, as its selected environment, the stored
 * object whose name matches the selected name, and null when no name is selected or no stored
 * environment has it.
 */
package com.obletix.client.dao;

import com.obletix.client.async.Promises;
import com.obletix.client.model.impl.EnvironmentToImpl;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class EnvironmentsDaoMemTest {

    @Test
    public void theSelectedEnvironmentIsTheStoredOneOfTheSelectedName() {
        EnvironmentsDaoMem dao = new EnvironmentsDaoMem();
        EnvironmentToImpl dev = new EnvironmentToImpl();
        dev.setName("DEV");
        EnvironmentToImpl prod = new EnvironmentToImpl();
        prod.setName("PROD");
        dao.persist(dev);
        dao.persist(prod);
        assertNull(Promises.get(dao.readSelected()));

        dao.patchSelected("PROD");
        assertSame(prod, Promises.get(dao.readSelected()));

        // "QA" was never persisted, so selecting it gives a null selection instead of keeping
        // "PROD".
        dao.patchSelected("QA");
        assertNull(Promises.get(dao.readSelected()));
    }
}
