/*
 * An identity value used as a map key and in comparisons. equals and hashCode both ignore the case
 * of the role, so ROBOT/5 and robot/5 are the same user.
 */
package com.obvilix.robot.video.command;

/**
 * A user of the video service, identified by (role, id); the role is compared ignoring case.
 */
public class User {
	private String role;
	private long id;
	private String userName;

	public User(String role, long id) {
		this.role = role;
		this.id = id;
	}

	public User(String role, long id, String userName) {
		this(role, id);
		this.userName = userName;
	}

	public String getRole() {
		return role;
	}

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The SSRC of this user's media streams.
	 */
	public int getUniqueId() {
		// Unlike hashCode, this keeps the role's case: role "robot" with id 7 hashes the string
		// "robot7", so case variants give different values, and a null role hashes as "null".
		return (role + id).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof User)) {
			return false;
		}
		User user = (User) obj;
		// userName is ignored, so two objects with different names but the same role and id are
		// equal.
		return id == user.id && (role == null ? user.role == null : role.equalsIgnoreCase(user.role));
	}

	@Override
	public int hashCode() {
		// Lower-casing keeps this consistent with equalsIgnoreCase. A null role hashes like an
		// empty one, which matches equals treating null roles as equal.
		return ((role == null ? "" : role.toLowerCase()) + id).hashCode();
	}

	@Override
	public String toString() {
		return "User [role=" + role + ", id=" + id + ", userName=" + userName + "]";
	}
}
