package com.obletix.client.utils;

import com.obletix.client.model.EntityTo;
import com.obletix.client.model.EntityTreeNode;
import com.obletix.client.model.UpdateType;
import com.obletix.client.tests.ScenarioTo;

import java.util.ArrayList;

public class RepositoryUtils {

    /**
     * Wraps the given {@link EntityTreeNode} into nodes for each of the parents of its {@link EntityTo}.
     * Parents without an id are marked for creation; a scenario parent whose request order has to be
     * completed with the entity is marked for update, the others are left unchanged.
     *
     * @return the outermost {@link EntityTreeNode}, containing the given node
     */
    public static EntityTreeNode getImportableEntityTreeNodeByCompletingParents(EntityTreeNode entityTreeNode) {
        EntityTo currentEntity = entityTreeNode.entity;
        EntityTo parent = currentEntity.getParent();
        while (parent != null) {
            // A parent without an id is new and must be created; otherwise it is left untouched
            // unless the request order below changes.
            UpdateType parentUpdateType = StringUtils.isBlank(parent.getId()) ? UpdateType.Create : UpdateType.None;

            /* If we are on a request entity, set the order */
            if (currentEntity.getType() == EntityTo.Type.Request && parent.getType() == EntityTo.Type.Scenario) {
                ScenarioTo scenario = (ScenarioTo) parent;

                /* Sanity check */
                if (scenario.getRequestOrder() == null) {
                    scenario.setRequestOrder(new ArrayList<String>());
                }

                /* Did we set it before? Don't if we did */
                if (!scenario.getRequestOrder().contains(currentEntity.getName())) {
                    scenario.getRequestOrder().add(currentEntity.getName());

                    /* The request order changed, so the scenario must be saved */
                    parentUpdateType = StringUtils.isBlank(parent.getId()) ? UpdateType.Create : UpdateType.Update;
                }
            }

            // Each parent wraps the node built so far, so the returned node is the root ancestor.
            entityTreeNode = new EntityTreeNode(parent, parentUpdateType, entityTreeNode);
            parent = parent.getParent();
        }
        return entityTreeNode;
    }

}
