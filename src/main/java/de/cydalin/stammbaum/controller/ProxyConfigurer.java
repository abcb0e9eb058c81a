package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.ProxyConfig;
import de.cydalin.stammbaum.data.model.ProxyType;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

public class ProxyConfigurer {

    /**
     * For HttpClient builders, which ignore Authenticator.setDefault: asks the default that
     * applyProxy sets, for proxies only.
     */
    public static final Authenticator PROXY_AUTHENTICATOR = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return getRequestorType() != RequestorType.PROXY ? null : Authenticator.requestPasswordAuthentication(
                    getRequestingHost(), getRequestingSite(), getRequestingPort(), getRequestingProtocol(),
                    getRequestingPrompt(), getRequestingScheme(), getRequestingURL(), getRequestorType());
        }
    };

    public static void applyStoredProxy() {
        var appContext = AppContext.getInstance();

        var settingsProxy = appContext.getSettings().getProxySettings();

        // A password still stored as plain text is encrypted and the settings are saved.
        if (settingsProxy != null) {
            String stored = settingsProxy.getPlainPassword();
            // A stored password still in plain text is rewritten in encrypted form; an empty
            // password stays empty.
            if (SecretCipher.isPlainText(stored)) {
                String plain = SecretCipher.decrypt(stored);
                String upgraded = plain.isEmpty() ? "" : SecretCipher.encrypt(plain);
                // The settings are saved only if encryption produced a value, or if the password
                // was empty to begin with.
                if (!upgraded.isEmpty() || plain.isEmpty()) {
                    settingsProxy.setPlainPassword(upgraded);
                    appContext.getSettings().save();
                }
            }
        }

        // A proxy from the options defaults takes precedence over the one from the settings.
        var effectiveProxy = appContext.getOptionsDefaults().getManagedProxy().orElse(settingsProxy);
        // HTTPS goes through the proxy as a tunnel, for which the JDK refuses a Basic login unless
        // the scheme is allowed; it reads this once, before its first HTTP client, so a login
        // entered later in the session is sent too.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        applyProxy(effectiveProxy);
    }

    public static void applyProxy(ProxyConfig proxyConfig) {
        // These are JVM-wide system properties, so they affect every connection in the process
        // made after this call.
        Properties props = System.getProperties();

        if (proxyConfig != null && proxyConfig.isEnabled()) {
            String proxyHost = proxyConfig.getHost();
            String proxyPort = String.valueOf(proxyConfig.getPort());

            if (proxyConfig.getType() == ProxyType.HTTP) {
                props.setProperty("http.proxyHost", proxyHost);
                props.setProperty("http.proxyPort", proxyPort);
                props.setProperty("https.proxyHost", proxyHost);
                props.setProperty("https.proxyPort", proxyPort);

                // Hosts bypassing the proxy: system-wide JVM property
                props.setProperty("http.nonProxyHosts", proxyConfig.getNoProxyHosts()); // Pipe-separiert
            } else if (proxyConfig.getType() == ProxyType.SOCKS) {
                props.setProperty("socksProxyHost", proxyHost);
                props.setProperty("socksProxyPort", proxyPort);
            }

            if (proxyConfig.isAuthEnabled()) {
                // The default Authenticator is process-wide. The password is read each time a
                // connection asks for credentials, not once here.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Only the proxy is answered: HTTP proxy challenges, or the SOCKS5 login.
                        if (getRequestorType() != RequestorType.PROXY
                                && !"SOCKS5".equals(getRequestingProtocol())) {
                            return null;
                        }
                        return new PasswordAuthentication(
                                proxyConfig.getUsername(),
                                proxyConfig.getEffectivePassword().toCharArray());
                    }
                });
            } else {
                // Clearing the Authenticator removes credentials left from an earlier proxy
                // configuration.
                Authenticator.setDefault(null);
            }
        } else {
            // Removing the properties sends connections direct again. http.nonProxyHosts is left
            // set.
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
            props.remove("https.proxyHost");
            props.remove("https.proxyPort");
            props.remove("socksProxyHost");
            props.remove("socksProxyPort");
            Authenticator.setDefault(null);
        }
    }
}
