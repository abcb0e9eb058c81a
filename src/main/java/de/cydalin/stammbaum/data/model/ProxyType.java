/*
 * Defines the proxy kinds HTTP and SOCKS; toString shows each one's translated name rather than
 * the constant name.
 */
package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

/**
 * Art eines Netzwerk-Proxys.
 */
public enum ProxyType {
    HTTP,
    SOCKS;

    @Override
    public String toString() {
        return I18n.translateEnumConstant(this);
    }
}
