package com.obrorix.smartLib.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;

/**
 * Operator account, as the connect call returns it (data "User") and as it is kept in the
 * preference "connected_user". After the connection, password holds the token the server gave,
 * which later requests use for Basic authentication.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({ @JsonSubTypes.Type(name = "group", value = Group.class) })
public class User extends ObrorixJson {

	private static final long serialVersionUID = 3967409917862305416L;

	private Integer id;
	private String login;
	private String password;
	private String name;
	private String firstname;
	private String email;
	// "ADMIN" for a manager account
	private String role;
	private Boolean confirmed;
	// ConnectUser refuses 0, -1 and 2 (inactive) and asks for a confirmation on 3
	private Integer actif;
	private Group group;
	private Integer globalGroup;

	public User() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public Integer getActif() {
		return actif;
	}

	public void setActif(Integer actif) {
		this.actif = actif;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Integer getGlobalGroup() {
		return globalGroup;
	}

	public void setGlobalGroup(Integer globalGroup) {
		this.globalGroup = globalGroup;
	}
}
