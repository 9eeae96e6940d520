/*
 * Holds an email, stored in field id, and a password, with no getters.
 */
package ch.beekeeper.sdk.core.model;

public class PasswordUser
{
    private String id;
    private String password;

    public PasswordUser(String email, String password)
    {
        this.id = email;
        this.password = password;
    }
}
