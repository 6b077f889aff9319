package telsavan.account;

import java.io.Serializable;

/**
 * Name and email of a user signing up, passed to the signup form in its arguments.
 */
public class SignupUserData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String firstName;
	private final String lastName;
	private final String email;

	public SignupUserData(String firstName, String lastName, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}
}
