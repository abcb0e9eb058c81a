/*
 * Carries proxy settings: whether a proxy is used, its host, port and type, optional credentials,
 * and the hosts that bypass it. All fields are plain bean properties serialized by Jackson except
 * adminPassword, which is read from JSON under "password" but never written back.
 * getEffectivePassword picks between the two password sources to produce the one to use.
 */
package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.SecretCipher;

/**
 * NON_NULL drops only null properties, so empty strings and other defaults still appear in the
 * output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProxyConfig {

	private boolean enabled = false;
	private String host = "";
	/**
	 * Port used when the JSON supplies none.
	 */
	private int port = 8080;
	private ProxyType type = ProxyType.HTTP;
	private boolean authEnabled = false;
	private String username = "";
	/**
	 * Despite its name, getEffectivePassword passes this value through SecretCipher.decrypt before
	 * returning it.
	 */
	private String plainPassword = "";
	/**
	 * WRITE_ONLY lets Jackson fill this from "password" while reading but keeps it out of
	 * serialized output.
	 */
	@JsonProperty(value = "password", access = JsonProperty.Access.WRITE_ONLY)
	private String adminPassword;
	/**
	 * Bypass hosts form one string separated by '|', defaulting to localhost and the loopback
	 * address.
	 */
	private String noProxyHosts = "localhost|127.0.0.1";

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ProxyType getType() {
		return type;
	}

	public void setType(ProxyType type) {
		this.type = type;
	}

	public boolean isAuthEnabled() {
		return authEnabled;
	}

	public void setAuthEnabled(boolean authEnabled) {
		this.authEnabled = authEnabled;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPlainPassword() {
		return plainPassword;
	}

	public void setPlainPassword(String plainPassword) {
		this.plainPassword = plainPassword;
	}

	public String getNoProxyHosts() {
		return noProxyHosts;
	}

	public void setNoProxyHosts(String noProxyHosts) {
		this.noProxyHosts = noProxyHosts;
	}

	/**
	 * Resolves the effective password. A non-empty admin password takes
	 * precedence; otherwise the stored password is decrypted. Never written, so only the
	 * encrypted value is stored.
	 */
	@JsonIgnore
	public String getEffectivePassword() {
		if (adminPassword != null && !adminPassword.isEmpty()) {
			return adminPassword;
		}
		return SecretCipher.decrypt(plainPassword);
	}
}
