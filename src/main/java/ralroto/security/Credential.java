package ralroto.security;

/** A SecurityProvider credential.
 */
public interface Credential {

    /** The identity associated with the credential.
     * 
     * @return the credential principal
     */
    public SecurityPrincipal getSecurityPrincipal();

    /**
     * Destroys any confidential information in the credential
     * and cleans up resources.
     */
    public void destroy();
}
