package ralroto.ntlm;

import ralroto.security.Domain;
import ralroto.security.Properties;

/**
 * Provides access to information about an NTLM domain.
 */

public class NtlmDomain extends Properties implements Domain {}
