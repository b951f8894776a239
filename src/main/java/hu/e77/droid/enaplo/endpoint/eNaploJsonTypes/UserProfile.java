/*
 * Holds the signed-in user's account data; the Post and Put classes splice id into their URL
 * paths.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class UserProfile {
	public String email;
	public String fullname;
	public String dateOfBirth;
	public String id;
	public String importId;
	public String roles;
	public boolean privacyAccepted;
	public String connectionToken;

}
