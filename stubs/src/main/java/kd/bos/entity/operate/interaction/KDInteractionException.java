// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.operate.interaction;

/**
 * Thrown by a plug-in to end the operation and ask the user; the answer comes back under the
 * sponsor's key when the operation runs again.
 */
public class KDInteractionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String sponsor;
    private final InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super(sponsor);
        this.sponsor = sponsor;
        this.interactionContext = interactionContext;
    }

    public String getSponsor() {
        return sponsor;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
