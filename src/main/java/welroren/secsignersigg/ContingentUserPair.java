package welroren.secsignersigg;

/**
 * A user (by user id) and the org the user belongs to, as handed to the
 * {@link ContingentAssignmentService}.
 */
public class ContingentUserPair {

    private final Long userIdId;

    private final Long orgId;

    /**
     * Both ids are stored as given; either may be null, and nothing here checks that the user
     * belongs to the org.
     */
    public ContingentUserPair(Long userIdId, Long orgId) {
        this.userIdId = userIdId;
        this.orgId = orgId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
