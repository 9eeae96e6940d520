/*
 * Serialized as the request body; the two-argument constructor leaves name null, which Gson by
 * default leaves out of the JSON.
 */
package ch.beekeeper.sdk.core.model;

/**
 * Body of a registration or sign-up.
 */
public class RegisterObject
{
    private String email;
    private String password;
    private String name;

    public RegisterObject(String email, String password)
    {
        this.email = email;
        this.password = password;
    }

    public RegisterObject(String email, String password, String name)
    {
        this(email, password);
        this.name = name;
    }
}
