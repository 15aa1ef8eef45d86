/*
 * Builds small parent-linked entity sets in the repository and checks both the entity tree it
 * returns and name lookup within one parent. Entities get a fixed id and a "name-" plus id name
 * through a helper, and the tests compare names as sets so child order does not matter.
 */
package com.obletix.client.dao;

import com.obletix.client.async.Promises;
import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.impl.HttpRequestToImpl;
import com.obletix.client.model.impl.ProjectToImpl;
import com.obletix.client.model.impl.ScenarioToImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class RepositoryDaoMavenTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with its own
     * repository.
     */
    private final RepositoryDaoMaven dao = new RepositoryDaoMaven();

    /**
     * Stores the entity after setting its id, its name ("name-" plus the id) and its parent; a
     * null parent makes it a top-level entity.
     */
    private <T extends EntityTo> T persist(T entity, String id, EntityTo parent) {
        entity.setId(id);
        entity.setName("name-" + id);
        entity.setParent(parent);
        dao.persist(entity);
        return entity;
    }

    /**
     * Collects the names of the node's direct children in list order, so indexOf on the result
     * gives the matching child node.
     */
    private static List<String> names(EntityTreeNode node) {
        List<String> names = new ArrayList<>();
        for (EntityTreeNode child : node.children) {
            names.add(child.entity.getName());
        }
        return names;
    }

    @Test
    public void theTreeHangsEachEntityUnderItsParent() {
        ProjectToImpl project = persist(new ProjectToImpl(), "p", null);
        persist(new ProjectToImpl(), "q", null);
        ScenarioToImpl scenario = persist(new ScenarioToImpl(), "s", project);
        persist(new HttpRequestToImpl(), "r1", scenario);
        persist(new HttpRequestToImpl(), "r2", scenario);
        // A request may hang straight under a project, next to a scenario, and must show up as a
        // child of the project.
        persist(new HttpRequestToImpl(), "r3", project);

        // Passing null asks for the whole tree; its root is a synthetic node of type
        // LocalDriveRoot holding the top-level projects.
        EntityTreeNode root = Promises.get(dao.readEntityTree(null));

        assertEquals(EntityTo.Type.LocalDriveRoot, root.entity.getType());
        assertEquals(new HashSet<>(Arrays.asList("name-p", "name-q")), new HashSet<>(names(root)));
        EntityTreeNode projectNode = root.children.get(names(root).indexOf("name-p"));
        assertEquals(new HashSet<>(Arrays.asList("name-s", "name-r3")), new HashSet<>(names(projectNode)));
        EntityTreeNode scenarioNode = projectNode.children.get(names(projectNode).indexOf("name-s"));
        assertEquals(new HashSet<>(Arrays.asList("name-r1", "name-r2")), new HashSet<>(names(scenarioNode)));
    }

    @Test
    public void findLooksForTheNameAmongTheChildrenOfTheParent() {
        ProjectToImpl project = persist(new ProjectToImpl(), "p", null);
        ScenarioToImpl scenario = persist(new ScenarioToImpl(), "s", project);
        HttpRequestToImpl request = persist(new HttpRequestToImpl(), "r1", scenario);

        assertSame(request, Promises.get(dao.find("name-r1", scenario)));
        // Lookup looks only at direct children: "name-r1" sits under the scenario, so searching
        // the project or the top level finds nothing.
        assertNull(Promises.get(dao.find("name-r1", project)));
        assertNull(Promises.get(dao.find("name-r1", null)));
        assertSame(project, Promises.get(dao.find("name-p", null)));
    }
}
