/*
 * Represents one directory account and answers group membership and password requests over the
 * provider's LDAP connection. Each request takes one of two paths, chosen by whether the
 * ldap.disposition property starts with "ADS". On that path, membership compares a group's
 * objectSid, resolved by getGroupSid, with the account's tokenGroups and objectSid. On the other
 * path, membership compares the account's uid, gidNumber and uidNumber with the posix data from
 * getGroupMembers. Group lookups, failed ones included, go into two static caches that all
 * instances share under LOCK.
 */
package ralroto.ldap;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProviderException;
import ralroto.util.Base64;
import ralroto.util.CacheMap;
import ralroto.util.LogStream;
import ralroto.util.SID;

public class LdapAccount extends LdapEntry implements Account {

	/**
	 * Guards the lazy creation of sidCache and membersCache and every get and put on them.
	 * Directory lookups run outside it, so two threads that miss together may both query, and the
	 * later put wins.
	 */
	static final Object LOCK = new Object();
	/**
	 * One generator shared by all instances for password salts; encodePassword synchronizes on it
	 * while drawing bytes.
	 */
	static final SecureRandom RANDOM = new SecureRandom();

	// no sid, guid, objectSid
	static final SID NOSID = new SID(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}, 0);
	// first two items for a group are gidNumber and uidNumber
	static final String[] NOMEMBERS = new String[] {null, null};

	// use cachemap to manage contents of large groups
	static CacheMap<String, SID> sidCache = null;
	/**
	 * Keyed by the lowercased group DN. Each value holds gidNumber at index 0, uidNumber at index
	 * 1 and the memberUid values from index 2, or NOMEMBERS after a failed lookup.
	 */
	static CacheMap<String, String[]> membersCache = null;

	/**
	 * Expires value for accounts that never expire.
	 */
	public static String EXPIRES_NEVER = "<never>";

	/**
	 * Output is gated on LogStream.level: 3 and above for failures and successful password writes,
	 * 4 and above for traces and stack traces.
	 */
	LogStream log = LogStream.getInstance();

	LdapAccount(LdapSecurityProvider provider, String distinguishedName, Attributes attrs)
		throws SecurityProviderException
	{
		super(provider, distinguishedName, attrs);
	}

	/**
	 * With an empty attribute set, isMemberOf fetches every attribute it needs from the directory
	 * on its first call and stores them in this entry.
	 */
	public LdapAccount(LdapSecurityProvider provider, String distinguishedName)
		throws SecurityProviderException
	{
		this(provider, distinguishedName, new BasicAttributes());
	}

	/**
	 * Retrieve the ObjectSid for a group.
	 * @param gname A group name.
	 * @return the ObjectSid for a group.
	 */
	private SID getGroupSid(String gname) throws SecurityProviderException {
		// The canonical form picks the lookup. Form 1 uses gname directly as the entry name. Form
		// 2, or a domain the provider may be authority for, searches by account name. Anything
		// else is logged and answered with NOSID.
		SecurityPrincipal p = new SecurityPrincipal(gname);
		int canonicalForm = p.getCanonicalForm();
		String[] attrs = new String[] {"objectSid"};
		// NOSID is a sentinel that isMemberOf tests by identity, so each unresolved path returns
		// this same instance.
		SID ret = LdapAccount.NOSID;

		try {
			if (canonicalForm == 1) {
				// This path has no cache; any failure falls to the outer catch, where ret is still
				// NOSID.
				ret = (SID)this.provider.getLdapEntry(gname, null, attrs, false).get("objectSid");
			}
			else if (canonicalForm == 2 ||
					 this.provider.isPossibleAuthority(p.getDomain()))
			{
				String dname = (String)this.provider.getProperty("domain.dns.name");
				String uname = p.getUsername();
				// The key ignores case and takes its domain from the provider, not from gname:
				// with domain.dns.name "corp" and username "Sales" the key is "CORP\SALES".
				String cname = (dname+"\\"+uname).toUpperCase();

				// Only the cache check is locked; the search below runs unlocked, so a slow
				// directory does not hold up other threads' cache hits.
				synchronized (LdapAccount.LOCK) {
					if (LdapAccount.sidCache == null) {
						LdapAccount.sidCache = new CacheMap<String, SID>("LdapAccount: sidCache", /* 1 hr */ 3600L, /* 5 min */ 300L);
					}

					ret = LdapAccount.sidCache.get(cname);

					if (ret != null) {
						return ret;
					}
				}

				try {
					// Matches a person or a group by sAMAccountName; the name passes through
					// escapeFilterValue before it is placed in the filter.
					String filter = "(&(|(objectCategory=person)(objectCategory=group))(sAMAccountName="+LdapSecurityProvider.escapeFilterValue(uname)+"))";
					LdapEntry gentry = this.provider.getLdapEntry(gname, filter, attrs, false);
					ret = (SID)gentry.get("objectSid");
				}
				catch (SecurityProviderException spe) {
					if (LogStream.level >= 3) {
						this.log.println("LdapAccount: Failed to retrieve objectSid for "+gname);
						if (LogStream.level >= 4) {
							spe.printStackTrace(this.log);
						}
					}

					// A failed search is cached as NOSID too, so later checks for the same name
					// return the sentinel without searching while the entry stays cached.
					ret = LdapAccount.NOSID;
				}

				synchronized (LdapAccount.LOCK) {
					LdapAccount.sidCache.put(cname, ret);
				}
			}
			else {
				if (canonicalForm == 4) {
					if (LogStream.level >= 3) {
						this.log.println("LdapAccount: Invalid group name canonical form for group: "+gname);
					}
				}
				else {
					if (LogStream.level >= 3) {
						this.log.println("LdapAccount: SecurityProvider is not an authority for domain: "+gname);
					}
				}
			}
		}
		catch (SecurityProviderException spe) {
			if (LogStream.level >= 3) {
				this.log.println("LdapAccount: Failed to retrieve objectSid for group: "+gname);
				if (LogStream.level >= 4) {
					spe.printStackTrace(this.log);
				}
			}
		}

		return ret;
	}

	private String[] getGroupMembers(String gname)
		throws SecurityProviderException
	{
		// Only DN form is accepted. This throw sits outside the try below, so it reaches the
		// caller instead of being cached as NOMEMBERS.
		SecurityPrincipal p = new SecurityPrincipal(gname);
		if (p.getCanonicalForm() != 1) {
			throw new SecurityProviderException(0, "Group name must be in DN form");
		}

		// Lowercasing makes the cache key ignore case, and the directory lookup uses the
		// lowercased name as well.
		gname = gname.toLowerCase();

		synchronized (LdapAccount.LOCK) {
			if (LdapAccount.membersCache == null) {
				LdapAccount.membersCache = new CacheMap<String, String[]>("LdapAccount: membersCache", /* 1 hr */ 3600L, /* 5 min */ 300L);
			}

			String[] ret = LdapAccount.membersCache.get(gname);

			if (ret != null) {
				return ret;
			}
		}

		String[] ret;

		try {
			String[] attrs = new String[] {"objectClass", "gidNumber", "memberUid", "uidNumber"};
			LdapEntry group = this.provider.getLdapEntry(gname, null, attrs, false);
			List<String> list = (List<String>)group.get("memberUid");
			List<String> objectClass = (List<String>)group.get("objectClass");

			// posixAccount is tested first, so an entry with both classes gets the account layout:
			// slot 0 empty, slot 1 its uidNumber. For a posixGroup with gidNumber "100" and
			// memberUid ["u1", "u2"], the result is ["100", "", "u1", "u2"].
			if (objectClass.contains("posixAccount")) {
				// Inserting at 0 and 1 moves the memberUid values to index 2 onward, where
				// isMemberOf's loop starts.
				list.add(0, "");
				list.add(1, (String)group.get("uidNumber"));
			}
			else
			if (objectClass.contains("posixGroup")) {
				list.add(0, (String)group.get("gidNumber"));
				list.add(1, "");
			}
			else {
				// Thrown inside the try, so an entry of neither class is logged and cached as
				// NOMEMBERS, like a failed lookup.
				throw new SecurityProviderException(0, "Not posixAccount or posixGroup");
			}

			ret = list.toArray(new String[list.size()]);
		}
		catch (SecurityProviderException spe) {
			if (LogStream.level >= 3) {
				this.log.println("LdapAccount: Failed to retrieve group data for "+gname);
				if (LogStream.level >= 4) {
					spe.printStackTrace(this.log);
				}
			}

			// NOMEMBERS holds two nulls, so isMemberOf's equals checks on slots 0 and 1 fail, and
			// its member loop has nothing to visit.
			ret = LdapAccount.NOMEMBERS;
		}

		synchronized (LdapAccount.LOCK) {
			LdapAccount.membersCache.put(gname, ret);
		}

		return ret;
	}

	/**
	 * Return indication that this account represents a member of a group.
	 * @param group A group name.
	 * @return True if this account represents a member of <code>group</code>.
 	 * @throws ralroto.security.SecurityProviderException A security provider error has occurred.
	 */
	public boolean isMemberOf(String group)
		throws SecurityProviderException
	{
		if (LogStream.level >= 4) {
			this.log.println("LdapAccount: isMemberOf("+group+")");
		}

		// A null, empty or whitespace-only name is answered false without querying the directory.
		if (group == null || group.trim().length() == 0) {
			if (LogStream.level >= 3) {
				this.log.println("LdapAccount: isMemberOf: Group name is empty string");
			}
			return false;
		}

		String disposition = (String)this.provider.getProperty("ldap.disposition");

		if (disposition.startsWith("ADS")) {
			SID objectSid = getGroupSid(group);

			// getGroupSid returns this sentinel for a group it could not resolve, so such a group
			// never matches.
			if (objectSid == LdapAccount.NOSID) {
				return false;
			}

			// tokenGroups and objectSid are fetched together when either is missing, and both are
			// stored in this entry so later calls reuse them. A reply that lacks either raises
			// SecurityProviderException.
			if (!containsKey("tokenGroups") || !containsKey("objectSid")) {
				try {
					Attributes _tattrs = this.provider.getLdapContext().getAttributes(this.distinguishedName, new String[] {"tokenGroups", "objectSid"});
					Attribute _attr = _tattrs.remove("tokenGroups");
					if (_attr == null) throw new SecurityProviderException(0, "Failed to retrieve tokenGroups");
					this._attrs.put(_attr);
					_attr = _tattrs.remove("objectSid");
					if (_attr == null) throw new SecurityProviderException(0, "Failed to retrieve objectSid");
					this._attrs.put(_attr);
				}
				catch (NamingException ne) {
					throw new SecurityProviderException(0, "Failed to retrieve tokenGroups or objectSid", ne);
				}
			}

			List tokenGroups = (List)get("tokenGroups");
			SID userObjectSid = (SID)get("objectSid");

			if (LogStream.level >= 4) {
				this.log.println("LdapAccount: isMemberOf: user[objectSid="+userObjectSid+",tokenGroups.size="+tokenGroups.size()+",group[objectSid="+objectSid+"]");
			}

			// tokenGroups holds SIDs of the groups the account belongs to; any one equal to the
			// group's SID proves membership.
			Iterator<SID> iter = tokenGroups.iterator();

			while (iter.hasNext()) {
				SID sid = iter.next();
				if (sid.equals(objectSid))
					return true;
			}

			// The account's own objectSid is checked as well, so naming the account itself returns
			// true (the search filter admits person entries).
			if (userObjectSid.equals(objectSid))
				return true;
		}
		else {
			// The same lazy fetch applies to the posix attributes: all three are requested
			// together when any one is missing.
			if (!containsKey("uid") || !containsKey("gidNumber") || !containsKey("uidNumber")) {
				try {
					Attributes _tattrs = this.provider.getLdapContext().getAttributes(this.distinguishedName, new String[] {"uid", "gidNumber", "uidNumber"});
					Attribute _attr = _tattrs.remove("uid");
					if (_attr == null) throw new SecurityProviderException(0, "Failed to retrieve uid");
					this._attrs.put(_attr);
					_attr = _tattrs.remove("gidNumber");
					if (_attr == null) throw new SecurityProviderException(0, "Failed to retrieve gidNumber");
					this._attrs.put(_attr);
					_attr = _tattrs.remove("uidNumber");
					if (_attr == null) throw new SecurityProviderException(0, "Failed to retrieve uidNumber");
					this._attrs.put(_attr);
				}
				catch (NamingException ne) {
					throw new SecurityProviderException(0, "Failed to retrieve attributes", ne);
				}
			}

			String uid = (String)get("uid");
			String gidNumber = (String)get("gidNumber");
			String uidNumber = (String)get("uidNumber");
			// Throws for a name not in DN form, and that exception propagates to the caller.
			String[] members = getGroupMembers(group);

			if (LogStream.level >= 4) {
				this.log.println("LdapAccount: isMemberOf: "+this);
			}

			// Primary group: the account's gidNumber equals a posixGroup's gidNumber in slot 0.
			// For a posixAccount target, slot 0 is empty.
			if (gidNumber.equals(members[0]))
				return true;

			// Secondary membership: the account's uid appears among the memberUid values, which
			// start at index 2.
			for (int gi = 2; gi < members.length; gi++) {
				if (LogStream.level >= 4) {
					this.log.println("LdapAccount: isMemberOf: "+members[gi]);
				}
				if (uid.equals(members[gi]))
					return true;
			}

			// Slot 1 holds a uidNumber only when the group name is a posixAccount DN, so this
			// matches an account compared with itself or with one that shares its uidNumber.
			if (uidNumber.equals(members[1]))
				return true;

			if (LogStream.level >= 4) {
				this.log.println("LdapAccount: isMemberOf: No matches");
			}
		}

		return false;
	}

	/**
	 * Returns a byte array for UNICODEPWD and a String for every other supported encoding; callers
	 * cast by the encoding they pass.
	 */
	private Object encodePassword(String encoding, char[] password)
		throws SecurityProviderException
	{
		try {
			String userPassword = new String(password);

			if (encoding.equals("UNICODEPWD")) {
				// The password is wrapped in double quotes and encoded as UTF-16LE, the form the
				// unicodePwd attribute takes.
				return ("\""+userPassword+"\"").getBytes("UTF-16LE");
			}
			else
			if (encoding.equals("CLEAR")) {
				// stored as is
			}
			else
			if (encoding.equals("MD5") ||
				encoding.equals("SHA") ||
				encoding.equals("SHA256") ||
				encoding.equals("SHA384") ||
				encoding.equals("SHA512"))
			{
				// MD5 and SHA pass straight through as MessageDigest names, while the SHA-2
				// schemes need hyphenated names. The result is "{SCHEME}" followed by the Base64
				// of the digest of the UTF-8 password.
				String algo;
				if (encoding.equals("SHA256"))
					algo = "SHA-256";
				else
				if (encoding.equals("SHA384"))
					algo = "SHA-384";
				else
				if (encoding.equals("SHA512"))
					algo = "SHA-512";
				else
					algo = encoding;

				byte[] bytes = userPassword.getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance(algo);
				md.update(bytes, 0, bytes.length);
				userPassword = "{"+encoding+"}"+Base64.encode(md.digest());
			}
			else
			if (encoding.equals("SMD5") ||
				encoding.equals("SSHA") ||
				encoding.equals("SSHA256") ||
				encoding.equals("SSHA384") ||
				encoding.equals("SSHA512"))
			{
				// Salted schemes drop their leading S to get the algorithm name, so SSHA uses SHA
				// and SMD5 uses MD5.
				String algo;
				if (encoding.equals("SSHA256"))
					algo = "SHA-256";
				else
				if (encoding.equals("SSHA384"))
					algo = "SHA-384";
				else
				if (encoding.equals("SSHA512"))
					algo = "SHA-512";
				else
					algo = encoding.substring(1);

				byte[] pass = userPassword.getBytes("UTF-8");
				// A fresh 8-byte salt is drawn on each call, so the same password encodes
				// differently each time.
				byte[] salt = new byte[8]; /* 64 bits short */
				synchronized (LdapAccount.RANDOM) {
					/* NOTE: Implementations MUST choose unique random salt values
				 	 *       for each salted hash value they create.  Guessing them
					 *       will be relatively easy if they're chosen by a
					 *       nonrandom or low-entropy source (in violation of the
					 *       latter recommendation above).  That, in turn, will
					 *       lower the amount of work required to identify the
					 *       userPassword value.  Also, beware that [POSIX] only
					 *       specifies the use of 12-bit salts, which are quite
					 *       short and thus relatively easy to guess.
					 */
					LdapAccount.RANDOM.nextBytes(salt);
				}
				MessageDigest md = MessageDigest.getInstance(algo);
				// The digest takes the password, then the salt; the stored value is the digest
				// followed by the salt, so the last 8 bytes are the salt. For SSHA that is 20 + 8
				// = 28 bytes before Base64.
				md.update(pass);
				md.update(salt);
				byte[] hash = md.digest();
				byte[] hashAndSalt = new byte[hash.length+salt.length];
				System.arraycopy(hash, 0, hashAndSalt, 0, hash.length);
				System.arraycopy(salt, 0, hashAndSalt, hash.length, salt.length);
				userPassword = "{"+encoding+"}"+Base64.encode(hashAndSalt);
			}
			else {
				// An unknown encoding name fails here instead of storing the password unencoded.
				throw new SecurityProviderException(0, "Unsupported password encoding: "+encoding);
			}

			return userPassword;
		}
		catch (GeneralSecurityException gse) {
			throw new SecurityProviderException(0, "Failed to encode password", gse);
		}
		catch (UnsupportedEncodingException uee) {
			throw new SecurityProviderException(0, "Failed to encode password", uee);
		}
	}

	/**
 	 * Set the password for the account.
 	 * @param password	The new password.
 	 * @throws ralroto.security.SecurityProviderException A security provider error has occurred.
	 */
	public void setPassword(char[] password)
		throws SecurityProviderException
	{
		String attrname, encoding;
		String disposition = (String)this.provider.getProperty("ldap.disposition");
		// ADS directories take the quoted UTF-16LE unicodePwd. Others take userPassword in the
		// ldap.password.encoding scheme, with SSHA passed as the default.
		if (disposition.startsWith("ADS")) {
			attrname = "unicodePwd";
			encoding = "UNICODEPWD";
		}
		else {
			attrname = "userPassword";
			encoding = (String)this.provider.getProperty("ldap.password.encoding", "SSHA");
		}

		Object value = encodePassword(encoding, password);

		try {
			ModificationItem[] mods = new ModificationItem[1];
			// A single REPLACE overwrites every value of the attribute without checking the
			// current password; changePassword performs that check first.
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attrname, value));
			this.provider.getLdapContext().modifyAttributes(this.distinguishedName, mods);

			if (LogStream.level >= 3) {
				this.log.println("LdapAccount: setPassword successful for "+this.distinguishedName);
			}
		}
		catch (NamingException ne) {
			throw new LdapException("Failed to set "+attrname+": "+this.distinguishedName, ne);
		}
	}

	/**
 	 * Change the password for the account.
 	 * @param curpassword The current password to verify.
 	 * @param newpassword The new password.
 	 * @throws ralroto.security.SecurityProviderException A security provider error has occurred.
	 */
	public void changePassword(char[] curpassword, char[] newpassword)
		throws SecurityProviderException
	{
		String disposition = (String)this.provider.getProperty("ldap.disposition");

		if (disposition.startsWith("ADS")) {
			// Removing the old value and adding the new one in a single modify request makes the
			// directory compare the old password as part of the change.
			try {
				byte[] unicodePwdOld = (byte[])encodePassword("UNICODEPWD", curpassword);
				byte[] unicodePwdNew = (byte[])encodePassword("UNICODEPWD", newpassword);
				ModificationItem[] mods = new ModificationItem[2];
				mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwdOld));
				mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwdNew));
				this.provider.getLdapContext().modifyAttributes(this.distinguishedName, mods);
			}
			catch (NamingException ne) {
				LdapException le = new LdapException("Failed to set unicodePwd: "+this.distinguishedName, ne);
				// A constraint violation is reported as invalid credentials; any other directory
				// error is rethrown as the LdapException.
				if (le.getCode() == LdapException.LDAP_CONSTRAINT_VIOLATION) {
					throw new SecurityProviderException(SecurityProviderException.STATUS_INVALID_CREDENTIALS, "Invalid credentials: "+this.distinguishedName, ne);
				}
				throw le;
			}
		}
		else {
			// The current password is checked by authenticating a separate provider as this
			// account's DN. If that throws, setPassword is never reached.
			LdapSecurityProvider tmp = new LdapSecurityProvider(this.provider);
			try {
				tmp.setProperty("authority.dns.name", this.provider.getProperty("authority.dns.name"));
				tmp.authenticate(new PasswordCredential(this.distinguishedName, curpassword));
			}
			finally {
				// Disposed whether authentication succeeds or throws.
				tmp.dispose();
			}

			// The new value is written through this provider by setPassword, so it uses the
			// configured encoding.
			setPassword(newpassword);
		}

		if (LogStream.level >= 3) {
			this.log.println("LdapAccount: changePassword successful for "+this.distinguishedName);
		}
	}
}
