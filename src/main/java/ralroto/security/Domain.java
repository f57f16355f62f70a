package ralroto.security;

import java.util.Map;

/** A SecurityProvider domain
 */
public interface Domain extends Map {
}
