/*
 * Contract for every entity in the client's repository model: accessors for identity, naming,
 * description layout, the parent link, sharing and lock flags, remote synchronization markers and
 * import origin. The nested Type enum classifies entities and carries per-type metadata. Its
 * comparator ranks the repository types so callers can ask whether one type sits above another.
 */
package com.obletix.client.model;

import com.obletix.client.model.environment.EnvironmentTo;
import com.obletix.client.net.http.request.HttpRequestTo;
import com.obletix.client.tests.ScenarioTo;
import com.obletix.client.tests.TestResult;
import com.obletix.client.utils.Sequence;
import com.obletix.client.utils.SerializableProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public interface EntityTo extends Serializable {

    /**
     * Each constant fixes its transfer-object class, whether it is a drive, whether it can hold
     * requests, and the policy for deriving a container's test state; only Scenario uses
     * STOP_ON_FAILURE.
     */
    enum Type implements SerializableProperty {

        Request(HttpRequestTo.class, false, false, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE),
        Project(ProjectTo.class, false, true, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE),
        Service(ServiceTo.class, false, true, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE),
        Context(EnvironmentTo.class, false, false, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE),
        Scenario(ScenarioTo.class, false, true, TestResult.ContainerStateComputationPolicy.STOP_ON_FAILURE),
        RemoteUserDrive(RemoteUserDriveTo.class, true, true, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE),
        /**
         * The two drive roots have no transfer-object class, so typeClass() returns null for them.
         */
        LocalDriveRoot(null, true, true, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE),
        SharedDriveRoot(null, true, true, TestResult.ContainerStateComputationPolicy.IN_PROGRESS_OVER_FAILURE);

        final Class<? extends EntityTo> typeClass;
        public final boolean isDrive;
        public final boolean isRequestsContainer; //["request containers" are entity types which can contain some directly or indirectly]
        public final TestResult.ContainerStateComputationPolicy containerStateComputationPolicy;

        Type(Class<? extends EntityTo> typeClass, boolean isDrive, boolean isRequestsContainer, TestResult.ContainerStateComputationPolicy containerStateComputationPolicy) {
            this.typeClass = typeClass;
            this.isDrive = isDrive;
            this.isRequestsContainer = isRequestsContainer;
            this.containerStateComputationPolicy = containerStateComputationPolicy;
        }

        @Override
        public String getSerializedName() {
            // The serialized form is the constant name itself, so renaming a constant changes what
            // is written and read back.
            return name();
        }

        public static RepositoryElementTypeComparator getEntityTypeComparator(){
            return new RepositoryElementTypeComparator();
        }

        public Class<? extends EntityTo> typeClass() {
            return typeClass;
        }

        public boolean is(EntityTo entityTo) {
            // A null entity is never of any type; otherwise the entity's own getType() decides.
            return entityTo != null && Objects.equals(this, entityTo.getType());
        }

        public boolean isGreaterThan(Type otherType){
            // The four relational helpers delegate to the comparator, so they throw
            // IllegalArgumentException when either type is outside the ranked list, such as
            // Context or a drive root.
            return getEntityTypeComparator().compare(this, otherType) > 0;
        }

        public boolean isLowerThan(Type otherType){
            return getEntityTypeComparator().compare(this, otherType) < 0;
        }

        public boolean isGreaterOrEquals(Type otherType){
            return getEntityTypeComparator().compare(this, otherType) >= 0;
        }

        public boolean isLowerOrEquals(Type otherType){
            return getEntityTypeComparator().compare(this, otherType) <= 0;
        }

        public static class RepositoryElementTypeComparator implements  Comparator<Type> {
            @Override
            public int compare(Type type1, Type type2) {
                // The ranking runs from RemoteUserDrive, highest, down to Request, lowest, because
                // the result negates the index comparison. For Project against Request the indices
                // are 1 and 4, Integer.compare gives -1, negated to 1, so
                // Project.isGreaterThan(Request) is true.
                List<Type> order = Arrays.asList(RemoteUserDrive, Project, Service, Scenario, Request);
                int type1Index = order.indexOf(type1);
                int type2Index = order.indexOf(type2);

                if (type1Index != -1 && type2Index != -1) { //both types are present in order list
                    return -Integer.compare(type1Index, type2Index);
                } else {
                    throw new IllegalArgumentException("Compared elements must be repository elements. Got: " + type1 + " and " + type2);
                }
            }
        }

        public boolean isIn(Type... types) {
            // With no arguments the list is empty and the result is false.
            return Sequence.of(types).toList().contains(this);
        }
    }

    Type getType();

    void setType(Type type);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Integer getDescriptionHeight();

    void setDescriptionHeight(Integer descriptionHeight);

    Boolean getDescriptionCollapsed();

    void setDescriptionCollapsed(Boolean descriptionCollapsed);

    String getId();

    void setId(String id);

    String getLastModified();

    void setLastModified(String lastModified);

    EntityTo getParent();

    void setParent(EntityTo parent);

    boolean isShared();

    void setShared(boolean shared);

    boolean isLocked();

    void setLocked(boolean locked);

    String getRemoteId();

    void setRemoteId(String remoteId);

    /**
     * @return the remoteModification
     */
    String getRemoteModification();

    /**
     * @param remoteModification the remoteModification to set
     */
    void setRemoteModification(String remoteModification);

    /**
     * @return the modifiedLocally
     */
    boolean isModifiedLocally();

    /**
     * @param modifiedLocally the modifiedLocally to set
     */
    void setModifiedLocally(boolean modifiedLocally);

    String getImportedFrom();

    void setImportedFrom(String importedFrom);

}
