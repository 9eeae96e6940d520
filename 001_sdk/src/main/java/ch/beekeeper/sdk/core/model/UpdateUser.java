/*
 * Bundles one user id with its private and public notification settings and digest mail choice,
 * all set once in the constructor; only the id can be read afterwards.
 */
package ch.beekeeper.sdk.core.model;

public class UpdateUser {

    private String id;
    private String notifications_private;
    private String notifications_public;
    private boolean digest_mails;

    public UpdateUser(String id, String notifications_private, String notifications_public,
                      boolean digest_mails) {
        this.id = id;
        this.notifications_private = notifications_private;
        this.notifications_public = notifications_public;
        this.digest_mails = digest_mails;
    }

    public String getId() {
        return id;
    }
}
