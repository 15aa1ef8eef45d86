/*
 * Lists the import policies, flagging which apply to file imports and which to bridge imports, and
 * supplies matching key functions: file policies identify tree nodes by entity name, the others by
 * entity id.
 */
package com.obletix.client.model;

import com.obletix.client.function.Function;
import com.obletix.client.function.Predicate;
import com.obletix.client.utils.Sequence;

import java.util.Set;

public enum ImportPolicy {

    //region Values

    Overwrite("Overwrite", true, true),
    /**
     * Overwrite and Preserve serve both file and bridge imports, Update serves only file imports,
     * and Sharing and Synchronization serve neither.
     */
    Update("Update", true, false),
    Preserve("Preserve", true, true),
    Sharing("Sharing", false, false),
    Synchronization("Synchronization", false, false);

    //endregion

    //region Fields

    public final String label;
    public final boolean isFileImportPolicy; //is it a policy available for restlet files ?
    public final boolean isBridgeImportPolicy;

    //endregion

    //region Constructor

    ImportPolicy(String label, boolean isFileImportPolicy, boolean isBridgeImportPolicy) {
        this.label = label;
        this.isFileImportPolicy = isFileImportPolicy;
        this.isBridgeImportPolicy = isBridgeImportPolicy;
    }

    //endregion

    //region Import policies

    public static Set<ImportPolicy> getFileImportPolicies() {
        // Yields Overwrite, Update and Preserve, the constants whose file flag is true.
        return Sequence.of(values()).filter(isFileImportPolicyFilter()).toSet();
    }

    private static Predicate<ImportPolicy> isFileImportPolicyFilter() {
        return new Predicate<ImportPolicy>() {
            @Override
            public boolean test(ImportPolicy importPolicy) {
                return importPolicy.isFileImportPolicy;
            }
        };
    }

    //endregion

    //region Identifier

    public Function<EntityTreeNode, String> identifierRetriever() {
        return new Function<EntityTreeNode, String>() {
            @Override
            public String apply(EntityTreeNode treeNode) {
                // identifierRetriever and childRetriever must come from the same policy: an
                // identifier taken from one tree is looked up by the same key among a parent's
                // direct children, and a missing child throws IllegalArgumentException.
                return isFileImportPolicy ? treeNode.entity.getName() : treeNode.entity.getId();
            }
        };
    }

    public Function<String, EntityTreeNode> childRetriever(EntityTreeNode parent) {
        return new Function<String, EntityTreeNode>() {
            @Override
            public EntityTreeNode apply(String identifier) {
                return isFileImportPolicy ? parent.retrieveChildByName(identifier) : parent.retrieveChildById(identifier);
            }
        };
    }

    //endregion

}
